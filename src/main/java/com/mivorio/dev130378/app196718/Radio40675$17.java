package com.mivorio.dev130378.app196718;

final class Radio40675$17 implements Runnable {
	final Radio40675 radio;
	final AudioItem item;

	Radio40675$17(Radio40675 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Same as the track info path without details: only title and description keep values.
	 * access$5400 runs before the fields are set here.
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio40675.access$5200(radio);
		Radio40675.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio40675.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
