package com.mivorio.dev130378.app196718;

final class Radio40673$17 implements Runnable {
	final Radio40673 radio;
	final AudioItem item;

	Radio40673$17(Radio40673 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Fallback that shows only the item's own title and description. All remote-sourced fields are
	 * set to empty strings.
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio40673.access$5200(radio);
		Radio40673.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio40673.access$5000(radio);
		radio.trackInfoShowing = true;
		radio.showDialog(2);
	}
}
