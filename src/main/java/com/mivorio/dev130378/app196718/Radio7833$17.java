package com.mivorio.dev130378.app196718;

final class Radio7833$17
implements Runnable {

	final Radio7833 owner;
	final AudioItem item;

	Radio7833$17(Radio7833 owner, AudioItem audioItem) {
		super();
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio7833.clearTrackInfoDialog(owner);
		// State is reset before the fields are filled, so the reset cannot clear the new values.
		Radio7833.resetTrackInfoState(owner);

		// Only the item's own info is known here
		owner.trackInfoTitle = item.title;
		// Every other field is blanked so nothing from an earlier track remains in the dialog.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Radio7833.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
