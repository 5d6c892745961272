package com.mivorio.dev130378.app196718;

final class TrackInfoCallbackListener implements TrackInfoCallback
{
	final Radio7821 radio;
	final AudioItem item;
	
	TrackInfoCallbackListener(Radio7821 r, AudioItem i) {
		radio = r;
		item = i;
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and
		// year empty instead of failing.
		radio.removeDialog(3);
		radio.clearTrackInfoFields();

		// Put info into dialog
		radio.trackTitle = item.title;
		
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
