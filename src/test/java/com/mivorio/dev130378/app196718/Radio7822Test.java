/*
 * Runs the Radio7822 screen against a PlayerHost serving two station URLs. It checks the saved
 * list, play, pause and stop, the track-info dialog with and without the status server, and
 * unbinding when the screen stops before its service connects. It reuses RadioScreensTest's text
 * and trackInfo helpers, whose text reads a hidden view as "".
 */
package com.mivorio.dev130378.app196718;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Radio7822Test {
	private PlayerHost host;

	@Before
	public void startHost() throws Exception {
		host = new PlayerHost("http://localhost:8765/two", "http://localhost:8765/three");
	}

	@After
	public void stopHost() throws Exception {
		host.close();
	}

	@Test
	public void stationsPlayPauseStopAndShowTheirTrackInfo() throws Exception {
		Radio7822 radio = Robolectric.buildActivity(Radio7822.class, HomeTest.choose(HomeTest.launch(), "Radio 7822")).setup().get();
		host.run();
		// The list counts as saved after the first run, and row 1 shows the second URL's station.
		assertEquals(PlaylistStatus.SAVED, Radio7822_PlaylistManager.getStatus(radio));
		assertEquals("Station Three", RadioScreensTest.text(PlayerHost.row(radio, 1)));

		PlayerHost.row(radio, 0).performClick();
		host.run();
		assertTrue(host.audio.isPlaying());
		assertEquals("Station Two", RadioScreensTest.text(radio.findViewById(R.id.track_title)));
		assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
		radio.findViewById(R.id.pause).performClick();
		host.run();
		assertTrue(host.audio.isPaused());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
		radio.findViewById(R.id.stop).performClick();
		host.run();
		assertTrue(host.audio.isStopped());

		// With the server up, the title starts with the station name and the statistics start with
		// the online status; once it stops, row 1 shows only its title and description, and the
		// statistics read "".
		View info = RadioScreensTest.trackInfo(radio, 0);
		assertTrue(RadioScreensTest.text(info.findViewById(R.id.title_text)).startsWith("Station Two"));
		assertTrue(RadioScreensTest.text(info.findViewById(R.id.shoutcast_text)).startsWith("Status: online"));
		host.server.stop();
		// Discards the kept dialog so the next request builds a fresh one.
		radio.removeDialog(2);
		info = RadioScreensTest.trackInfo(radio, 1);
		assertEquals("Station Three", RadioScreensTest.text(info.findViewById(R.id.title_text)));
		assertEquals("", RadioScreensTest.text(info.findViewById(R.id.shoutcast_text)));
		assertEquals("Jazz at night", RadioScreensTest.text(info.findViewById(R.id.description_text)));
	}

	@Test
	public void aScreenLeftBeforeItsServiceConnectsUnbindsIt() throws Exception {
		// Unlike Radio172956, this screen binds a single service, so restart leaves one
		// connection.
		ActivityController<Radio7822> controller = Robolectric.buildActivity(Radio7822.class).create().start().stop();
		assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
		controller.restart();
		assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
	}
}
