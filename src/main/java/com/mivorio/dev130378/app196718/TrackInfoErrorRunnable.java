package com.mivorio.dev130378.app196718;

import android.widget.Toast;

/**
 * Shows no track info dialog. The radio serves as the Context for the toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Radio241257 radio;

	TrackInfoErrorRunnable(Radio241257 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// close the loading dialog
		// and show a toast bubble with an error message
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
