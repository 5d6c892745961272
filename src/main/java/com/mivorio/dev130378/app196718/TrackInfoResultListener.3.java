package com.mivorio.dev130378.app196718;

/**
 * Forwards the remote info result for one item to its Radio7817 owner.
 */
final class TrackInfoResultListener implements RemoteInfoTask.ResultListener {
	private final Radio7817 owner;

	/** The item we're showing info for. */
	private final AudioItem item;

	TrackInfoResultListener(Radio7817 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

@Override
public final void onResult(TrackInfo2 info) {
	Radio7817.access$3100(this.owner, this.item, info);
}

@Override
public final void onError(String message, int code) {
	// Keep the message only for error codes -3 and -1.
	switch (code) {
	case -3:
	case -1:
		// This is the last case, so no break is needed; all other codes are ignored.
		this.owner.lastBadHtml = message;

	}
}
}
