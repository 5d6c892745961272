package com.mivorio.dev130378.app196718;

/**
 * Shows dialog 2 with only the item's title and description. Unlike the callback, this runs
 * prepareTrackInfoDialog() before filling the fields.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	final Radio7821 radio;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(Radio7821 r, AudioItem i) {
		radio = r;
		item = i;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoFields();
		radio.prepareTrackInfoDialog();

		// Put default info into dialog
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
