package com.mivorio.dev130378.app196718;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	private final Radio7817 owner;
	/** The item we're showing info for. */
	private final AudioItem item;

	TrackInfoReadyCallback(Radio7817 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

@Override
public final void onTrackInfo(TrackInfo info) {
	// Dialog 3 is removed before dialog 2 is shown with the track details.
	owner.removeDialog(3);

	Radio7817.access$5200(this.owner);

	owner.trackInfoTitle = this.item.title;
	// A null info clears artist, album and year, so values from an earlier track are not shown.
	if (info != null) {
		owner.trackInfoArtist = info.artist;
		owner.trackInfoAlbum = info.album;
		owner.trackInfoYear = info.year;
	} else {
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
	}

	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = this.item.description;

	Radio7817.access$5000(this.owner);

	// The flag is set before showDialog(2) is called.
	owner.showingTrackInfo = true;

	Radio7817.access$5400(this.owner);

	owner.showDialog(2);
}
}
