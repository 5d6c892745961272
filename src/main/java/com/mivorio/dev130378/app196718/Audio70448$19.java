package com.mivorio.dev130378.app196718;

import android.widget.Toast;

final class Audio70448$19 implements Runnable {
	final Audio70448 outer;

	Audio70448$19(Audio70448 paramAudio70448) {
		this.outer = paramAudio70448;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info,
				1).show();
	}
}
