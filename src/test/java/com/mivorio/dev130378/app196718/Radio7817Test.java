package com.mivorio.dev130378.app196718;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Radio7817Test {
	private PlayerHost host;

	@Before
	public void startHost() throws Exception {
		host = new PlayerHost("http://localhost:8765/three", "http://localhost:8765/four");
	}

	@After
	public void stopHost() throws Exception {
		host.close();
	}

	static ActivityController<Radio7817> open() throws Exception {
		return Robolectric.buildActivity(Radio7817.class, HomeTest.choose(HomeTest.launch(), "Radio 7817")).setup();
	}

	static String text(View view, int id) {
		TextView text = view.findViewById(id);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
	}

	/** Chooses track info in the row's context menu and waits for the lookup; the dialog's view. */
	static View trackInfo(Radio7817 radio, int position) throws Exception {
		radio.onContextItemSelected(PlayerHost.contextItem(radio, position, "Track info"));
		if (radio.infoTask_ != null) {
			radio.infoTask_.get(10, TimeUnit.SECONDS);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
	}

	@Test
	public void stationsPlayFromTheHomeScreenWithModesShareAndTrackInfo() throws Exception {
		ActivityController<Radio7817> controller = open();
		Radio7817 radio = controller.get();
		host.run();
		assertEquals("Station Four", ((TextView) PlayerHost.row(radio.getWindow().getDecorView(), 1)).getText().toString());

		PlayerHost.row(radio.getWindow().getDecorView(), 0).performClick();
		host.run();
		assertTrue(host.audio.isPlaying());
		assertEquals("Station Three", text(radio.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
		radio.findViewById(R.id.pause).performClick();
		host.run();
		assertTrue(host.audio.isPaused());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
		radio.findViewById(R.id.play).performClick();
		host.run();
		assertTrue(host.audio.isPlaying());

		radio.findViewById(R.id.next).performClick();
		host.run();
		assertEquals("Station Four", text(radio.getWindow().getDecorView(), R.id.track_title));
		radio.findViewById(R.id.prev).performClick();
		host.run();
		assertEquals("Station Three", text(radio.getWindow().getDecorView(), R.id.track_title));

		shadowOf(radio).clickMenuItem(R.id.share);
		assertEquals("Listening to Station Three http://localhost:8765/three",
				shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
		// Leaving and coming back finds playback and both modes as they were.
		controller.pause().stop().destroy();
		host.run();
		radio = open().get();
		host.run();
		assertTrue(host.audio.isPlaying());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
		assertEquals("Station Three", text(radio.getWindow().getDecorView(), R.id.track_title));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);

		View info = trackInfo(radio, 0);
		String line = System.getProperty("line.separator");
		assertEquals("Station Three" + line + line + "Jazz till dawn", text(info, R.id.title_text));
		assertEquals("Status: online" + line + "Listeners: 5 (4 unique)" + line + "Peak listeners: 9" + line
				+ "Max listeners: 100" + line + "Bitrate: 96 kbps", text(info, R.id.shoutcast_text));
		assertEquals("Jazz at night", text(info, R.id.description_text));

		// The server down: the lookup fails and the title and description are shown alone.
		host.server.stop();
		radio.removeDialog(2);
		info = trackInfo(radio, 1);
		assertEquals("Station Four", text(info, R.id.title_text));
		assertEquals("", text(info, R.id.shoutcast_text));
		assertEquals("Songs of the city", text(info, R.id.description_text));

		radio.findViewById(R.id.stop).performClick();
		host.run();
		assertTrue(host.audio.isStopped());
		assertEquals("0:00", text(radio.getWindow().getDecorView(), R.id.time_current));
	}
}
