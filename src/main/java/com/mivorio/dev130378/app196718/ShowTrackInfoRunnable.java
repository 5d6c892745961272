package com.mivorio.dev130378.app196718;

final class ShowTrackInfoRunnable implements Runnable {
	private final Radio7817 owner;
	/** The item we're showing info for. */
	private final AudioItem item;


	ShowTrackInfoRunnable(Radio7817 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

@Override
public final void run() {
	// Same flow as TrackInfoReadyCallback without lookup data, so artist, album and year are
	// always empty.
	owner.removeDialog(3);

	Radio7817.access$5200(this.owner);

	Radio7817.access$5400(this.owner);

	owner.trackInfoTitle = this.item.title;
	owner.trackInfoArtist = "";
	owner.trackInfoAlbum = "";
	owner.trackInfoYear = "";

	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = this.item.description;

	Radio7817.access$5000(this.owner);

	owner.showingTrackInfo = true;
	owner.showDialog(2);
}
}
