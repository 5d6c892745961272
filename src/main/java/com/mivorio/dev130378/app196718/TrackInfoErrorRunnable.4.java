package com.mivorio.dev130378.app196718;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure in a long toast. No update lock is released here.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Radio7835 owner;

	TrackInfoErrorRunnable(Radio7835 _owner) {
		owner = _owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
