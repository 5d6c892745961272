package com.mivorio.dev130378.app196718;

/**
 * Opens the track info dialog after loading finishes. A null info still opens it, with blank
 * artist, album and year.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio241257 radio;
	final AudioItem item;

	TrackInfoLoadedCallback(Radio241257 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		radio.removeDialog(3);
		radio.cancelLoadingTrackInfo();
		// set some of the dialog fields before creating the dialog
		radio.trackInfoTitle = item.title;
		if (null != info) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.carouselEnable();
		radio.showingTrackInfo = true;
		radio.removePhoneListener();
		radio.showDialog(2);
	}

}
