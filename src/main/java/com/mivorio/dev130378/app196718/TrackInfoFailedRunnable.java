package com.mivorio.dev130378.app196718;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	private final Radio7817 owner;

	TrackInfoFailedRunnable(Radio7817 owner) {
		this.owner = owner;
	}

@Override
public final void run() {
	// Dialog 3 is dismissed before the failure toast is shown.
	owner.removeDialog(3);

	Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
}
}
