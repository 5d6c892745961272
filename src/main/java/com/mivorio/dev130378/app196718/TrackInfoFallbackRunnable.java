package com.mivorio.dev130378.app196718;

/**
 * Used when no detailed info is available. Unlike TrackInfoLoadedCallback, it always blanks
 * artist, album and year.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	final Radio241257 radio;
	final AudioItem item;

	TrackInfoFallbackRunnable(Radio241257 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// close the loading dialog, cancel loading,
		// and show a track info dialog with no detailed track info
		radio.removeDialog(3);
		radio.cancelLoadingTrackInfo();
		radio.removePhoneListener();
		// set some of the dialog fields before creating the dialog
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.carouselEnable();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
