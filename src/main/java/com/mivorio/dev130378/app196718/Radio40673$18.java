package com.mivorio.dev130378.app196718;

import android.widget.Toast;

final class Radio40673$18 implements Runnable {
	final Radio40673 radio;

	Radio40673$18(Radio40673 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// The duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
