package com.mivorio.dev130378.app196718;

import android.widget.Toast;

final class Radio40678$18 implements Runnable {
	final Radio40678 radio;

	Radio40678$18(Radio40678 radio$value) {
		radio = radio$value;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// Dialog 3 is removed before the toast. Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(radio,
				R.string.unable_to_get_track_info,
				1).show();
	}
}
