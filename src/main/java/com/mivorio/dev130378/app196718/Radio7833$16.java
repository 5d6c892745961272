package com.mivorio.dev130378.app196718;

final class Radio7833$16
implements TrackInfoCallback {

	final Radio7833 owner;
	final AudioItem item;

	Radio7833$16(Radio7833 owner, AudioItem audioItem) {
		super();
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Radio7833.clearTrackInfoDialog(owner);

		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// Cleared on both paths.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Radio7833.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Radio7833.resetTrackInfoState(owner);
		owner.showDialog(2);

	}
}
