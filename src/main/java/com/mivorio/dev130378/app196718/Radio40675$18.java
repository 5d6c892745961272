package com.mivorio.dev130378.app196718;

import android.widget.Toast;

final class Radio40675$18 implements Runnable {
	final Radio40675 radio;

	Radio40675$18(Radio40675 radio) {
		this.radio = radio;
	}

	/**
	 * Failure path: removes dialog 3 and shows a long toast instead.
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
