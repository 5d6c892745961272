package com.mivorio.dev130378.app196718;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Radio172956Test {

	static String text(Radio172956 radio, int id) {
		return ((TextView) radio.findViewById(id)).getText().toString();
	}

	@Test
	public void stationsPlayPauseStopAndMoveAlongTheList() throws Exception {
		PlayerHost host = new PlayerHost("http://localhost:8765/one", "http://localhost:8765/two");
		Intent open = HomeTest.choose(HomeTest.launch(), "Radio 172956");
		ActivityController<Radio172956> controller = Robolectric.buildActivity(Radio172956.class, open).setup();
		Radio172956 radio = controller.get();
		host.run();
		assertEquals("Station Two", ((TextView) PlayerHost.row(radio.getWindow().getDecorView(), 1)).getText().toString());

		PlayerHost.row(radio.getWindow().getDecorView(), 0).performClick();
		host.run();
		assertTrue(host.audio.isPlaying());
		assertEquals("Station One", text(radio, R.id.track_title));
		assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
		assertEquals("Station One", shadowOf(shadowOf(host.audio).getLastForegroundNotification()).getContentTitle());

		radio.findViewById(R.id.pause).performClick();
		host.run();
		assertTrue(host.audio.isPaused());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
		radio.findViewById(R.id.play).performClick();
		host.run();
		assertTrue(host.audio.isPlaying());

		radio.findViewById(R.id.next).performClick();
		host.run();
		assertEquals("Station Two", text(radio, R.id.track_title));
		radio.findViewById(R.id.prev).performClick();
		host.run();
		assertEquals("Station One", text(radio, R.id.track_title));

		shadowOf(radio).clickMenuItem(R.id.share);
		assertEquals("Listening to Station One http://localhost:8765/one",
				shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
		// Leaving and coming back finds the service's playlist, state and modes as they were.
		controller.pause().stop().destroy();
		host.run();
		Radio172956 again = Robolectric.buildActivity(Radio172956.class, open).setup().get();
		host.run();
		assertTrue(host.audio.isPlaying());
		assertEquals(View.VISIBLE, again.findViewById(R.id.pause).getVisibility());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);

		again.findViewById(R.id.stop).performClick();
		host.run();
		assertTrue(host.audio.isStopped());
		assertEquals("0:00", text(again, R.id.time_current));
		assertEquals(View.VISIBLE, again.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void aTrackIndexTheListLacksIsRefused() {
		PlayerHost host = new PlayerHost();
		Radio172956 radio = Robolectric.buildActivity(Radio172956.class).setup().get();
		host.run();
		radio.onItemClick(7);
		host.run();
		assertTrue(host.audio.isStopped());
		host.audio.onStartCommand(new Intent(host.audio.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 3), 0, 0);
		assertTrue(host.audio.isStopped());
		assertFalse(host.audio.hasTrack());
	}
}
