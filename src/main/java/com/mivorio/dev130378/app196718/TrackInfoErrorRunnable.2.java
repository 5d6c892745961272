package com.mivorio.dev130378.app196718;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of track info.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Radio7821 radio;
	
	TrackInfoErrorRunnable(Radio7821 r) {
		radio = r;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
