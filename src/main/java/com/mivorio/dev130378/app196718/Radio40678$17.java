package com.mivorio.dev130378.app196718;

final class Radio40678$17 implements Runnable {
	final Radio40678 radio;

	final AudioItem item;

	Radio40678$17(Radio40678 radio$value, AudioItem audioItem) {
		radio = radio$value;
		item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio40678.access$5200(radio);
		Radio40678.access$5400(radio);

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio40678.access$5000(radio);
		radio.trackInfoShowing = true;
		radio.showDialog(2);
	}
}
