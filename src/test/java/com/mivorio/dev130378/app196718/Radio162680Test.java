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
public class Radio162680Test {
	private PlayerHost host;

	@Before
	public void startHost() throws Exception {
		host = new PlayerHost("http://localhost:8765/one", "http://localhost:8765/two");
	}

	@After
	public void stopHost() throws Exception {
		host.close();
	}

	static ActivityController<Radio162680> open() throws Exception {
		return Robolectric.buildActivity(Radio162680.class, HomeTest.choose(HomeTest.launch(), "Radio 162680")).setup();
	}

	static String text(View view, int id) {
		TextView text = view.findViewById(id);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
	}

	/** Chooses track info in the row's context menu and waits for the lookup; the dialog's view. */
	static View trackInfo(Radio162680 radio, int position) throws Exception {
		radio.onContextItemSelected(PlayerHost.contextItem(radio, position, "Track info"));
		if (radio.metadataTask != null) {
			radio.metadataTask.get(10, TimeUnit.SECONDS);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
	}

	@Test
	public void stationsPlayMoveAlongTheListShowTrackInfoAndKeepPlayingWhenLeft() throws Exception {
		ActivityController<Radio162680> controller = open();
		Radio162680 radio = controller.get();
		host.run();
		assertEquals("Station Two", ((TextView) PlayerHost.row(radio.getWindow().getDecorView(), 1)).getText().toString());

		PlayerHost.row(radio.getWindow().getDecorView(), 0).performClick();
		host.run();
		assertTrue(host.audio.isPlaying());
		assertEquals("Station One", text(radio.getWindow().getDecorView(), R.id.track_title));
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
		assertEquals("Station Two", text(radio.getWindow().getDecorView(), R.id.track_title));
		radio.findViewById(R.id.prev).performClick();
		host.run();
		assertEquals("Station One", text(radio.getWindow().getDecorView(), R.id.track_title));

		shadowOf(radio).clickMenuItem(R.id.share);
		assertEquals("Listening to Station One http://localhost:8765/one",
				shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);

		// Track info of a live station: its statistics; with the server down, title and description only.
		View info = trackInfo(radio, 0);
		String line = System.getProperty("line.separator");
		assertEquals("Station One" + line + line + "The Band - Morning Song", text(info, R.id.title_text));
		assertEquals("Status: online" + line + "Listeners: 12 (10 unique)" + line + "Peak listeners: 30" + line
				+ "Max listeners: 500" + line + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
		host.server.stop();
		radio.removeDialog(2);
		info = trackInfo(radio, 1);
		assertEquals("Station Two", text(info, R.id.title_text));
		assertEquals("", text(info, R.id.shoutcast_text));
		assertEquals("News and talk", text(info, R.id.description_text));
		radio.removeDialog(2);

		// Leaving and coming back finds playback and both modes as they were.
		controller.pause().stop().destroy();
		host.run();
		Radio162680 again = open().get();
		host.run();
		assertTrue(host.audio.isPlaying());
		assertEquals(View.VISIBLE, again.findViewById(R.id.pause).getVisibility());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getSavedRepeatMode());

		again.findViewById(R.id.stop).performClick();
		host.run();
		assertTrue(host.audio.isStopped());
		assertEquals("0:00", text(again.getWindow().getDecorView(), R.id.time_current));
		assertEquals(View.VISIBLE, again.findViewById(R.id.play).getVisibility());
	}
}
