package com.mivorio.dev130378.app196718;

/**
 * Keeps the item the lookup was started for, so the result is shown for that item and not another
 * one.
 */
final class Radio7833$15
implements RemoteInfoTask.ResultListener {

	final Radio7833 owner;
	final AudioItem item;

	Radio7833$15(Radio7833 owner, AudioItem audioItem) {
		super();
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		// Forwards the result with the item captured when this listener was made.
		Radio7833.showTrackInfo(owner, item, trackInfo);
	}

	// Only error codes -3 and -1 keep the reported string
	@Override
	public final void onError(String additionalInfo, int errorCode) {
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		owner.lastBadUrl = additionalInfo;
	}
}
