package com.mivorio.dev130378.app196718;

/**
 * Fills the track info fields from the item and the lookup, then swaps dialog 3 for dialog 2.
 */
final class TrackInfoLoadedCallback
		implements TrackInfoCallback {

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		radio.removeDialog(3);
		Radio7825.clearTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year; title and description always come from the
		// item.
		if(trackinfo != null){
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		}
		else{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio7825.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio7825.updateTrackInfoButtons(radio);
		radio.showDialog(2);
	}

	final Radio7825 radio;
	final AudioItem item;

	TrackInfoLoadedCallback(Radio7825 radio, AudioItem audioitem) {
		this.item = audioitem;
		this.radio = radio;
		}

}
