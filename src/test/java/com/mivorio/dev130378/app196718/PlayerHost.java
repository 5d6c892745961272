package com.mivorio.dev130378.app196718;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part in the player tests: it runs the AudioService that the screens bind and start,
 * as Android would, and tells the fake MediaPlayer about the media.
 */
final class PlayerHost {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audio = Robolectric.buildService(AudioService.class).create().get();

	PlayerHost(String... media) {
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
		for (String uri : media) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(180000, 0));
		}
	}

	/** Delivers the intents started for AudioService, then lets the main looper run. */
	void run() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
				audio.onStartCommand(intent, 0, 0);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The row of the list at position. */
	static View row(View screen, int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}
}
