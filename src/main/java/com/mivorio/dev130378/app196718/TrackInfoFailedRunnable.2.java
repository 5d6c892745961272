package com.mivorio.dev130378.app196718;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast with the failure message.
 */
final class TrackInfoFailedRunnable
		implements Runnable {

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio7825 radio;


	TrackInfoFailedRunnable(Radio7825 radio) {
		this.radio = radio;
		}
}
