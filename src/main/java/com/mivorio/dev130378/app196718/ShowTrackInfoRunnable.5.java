package com.mivorio.dev130378.app196718;

/**
 * Shows only the title and description for a track, after releasing both update locks.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Radio7835 owner;
	final AudioItem track;

	ShowTrackInfoRunnable(Radio7835 _owner, AudioItem _track) {
		owner = _owner;
		track = _track;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.releaseLocalTrackInfoUpdateLock();
		owner.releaseOnlineTrackInfoUpdateLock();
		owner.trackInfoTitle = track.title;
		// The other fields are cleared so that values from a previously shown track do not remain.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.initializeTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
