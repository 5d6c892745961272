package com.mivorio.dev130378.app196718;

import android.os.Handler;

/**
 * Runs its tick every half second from start until stop, on the thread that made it.
 */
public class BlinkTimer {

	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler();
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, INTERVAL_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(loop);
	}
}
