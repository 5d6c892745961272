package com.mivorio.dev130378.app196718;

/**
 * Fills the owner's track-info fields for one track, closes dialog 3 and shows dialog 2.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Radio7835 owner;
	final AudioItem track;

	TrackInfoLoadCallback(Radio7835 _owner, AudioItem _track) {
		owner = _owner;
		track = _track;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.releaseLocalTrackInfoUpdateLock();
		owner.trackInfoTitle = track.title;
		// With no track info, artist, album and year are blanked so that values from an earlier
		// track are not shown.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.initializeTrackInfoDialog();
		owner.showingTrackInfo = true;
		// The online update lock is released only after the dialog fields are initialized.
		owner.releaseOnlineTrackInfoUpdateLock();
		owner.showDialog(2);
	}
}
