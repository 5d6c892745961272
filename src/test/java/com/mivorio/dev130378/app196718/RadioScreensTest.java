/*
 * Runs one set of screen tests once for each radio activity class listed in screens(). Each screen
 * finds its own titles, files and descriptions through resources named after its class. A default
 * PlayerHost backs every run, and host.run() follows each action so the service state can be
 * asserted. The static helpers array, text and trackInfo are also used by Radio7822Test.
 */
package com.mivorio.dev130378.app196718;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Each radio screen's job as a user does it from the home screen, with its own playlist: the list
 * shows; the first station plays, pauses and plays again; next and previous move along the list;
 * share sends the listening-to text; shuffle and repeat set from the menu and playback are kept
 * when the screen is left and opened again; track info shows the stand-in's statistics, and with
 * the server down the title and description alone; stop stops. A screen left before its services
 * connect lets them go, and a turned screen does not play its launch track again.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RadioScreensTest {

	/**
	 * The name pattern "{0}" labels each run with the class's simple name, which is the first
	 * constructor argument.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		List<Object[]> screens = new ArrayList<>();
		// Radio7822 and Radio172956 are not listed here; each has its own test class.
		for (Class<?> screen : new Class<?>[] {
				Radio7817.class, Radio7818.class, Radio7819.class, Radio7820.class, Radio7821.class, Radio7823.class,
				Radio7824.class, Radio7825.class, Radio7826.class, Radio7827.class, Radio7828.class, Radio7829.class,
				Radio7830.class, Radio7831.class, Radio7832.class, Radio7833.class, Radio7834.class, Radio7835.class,
				Radio7836.class, Radio40671.class, Radio40672.class, Radio40673.class, Radio40674.class, Radio40675.class,
				Radio40676.class, Radio40677.class, Radio40678.class, Radio115741.class, Radio115883.class, Radio162680.class,
				Radio199718.class, Radio241257.class}) {
			screens.add(new Object[] {screen.getSimpleName(), screen});
		}
		return screens;
	}

	private final Class<? extends Activity> screen;
	private PlayerHost host;

	/**
	 * The name only labels the run; the class is what each test opens.
	 */
	public RadioScreensTest(String name, Class<? extends Activity> screen) {
		this.screen = screen;
	}

	@Before
	public void startHost() throws Exception {
		host = new PlayerHost();
	}

	@After
	public void stopHost() throws Exception {
		host.close();
	}

	@Test
	public void stationsPlayFromTheHomeScreen() throws Exception {
		// The home entry's title comes from the string resource named <SimpleName>_activity_title,
		// for example Radio7817_activity_title, so the right entry is picked for every screen.
		String homeTitle = host.app.getString(host.app.getResources().getIdentifier(
				screen.getSimpleName() + "_activity_title", "string", host.app.getPackageName()));
		Intent open = HomeTest.choose(HomeTest.launch(), homeTitle);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, open).setup();
		Activity radio = controller.get();
		host.run();
		Resources res = radio.getResources();
		String[] titles = res.getStringArray(array(radio, "_track_titles"));
		String[] files = res.getStringArray(array(radio, "_track_files"));
		String[] descriptions = res.getStringArray(array(radio, "_track_descriptions"));
		// ShadowMediaPlayer needs media info before a source can prepare, so every file gets
		// 180000 ms with no preparation delay.
		for (String file : files) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(180000, 0));
		}
		assertEquals(titles[1], text(PlayerHost.row(radio, 1)));

		PlayerHost.row(radio, 0).performClick();
		host.run();
		assertTrue(host.audio.isPlaying());
		assertEquals(titles[0], text(radio.findViewById(R.id.track_title)));
		assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
		radio.findViewById(R.id.pause).performClick();
		host.run();
		assertTrue(host.audio.isPaused());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
		radio.findViewById(R.id.play).performClick();
		host.run();
		assertTrue(host.audio.isPlaying());

		// Next then prev moves one step along the list and back to the first title.
		radio.findViewById(R.id.next).performClick();
		host.run();
		assertEquals(titles[1], text(radio.findViewById(R.id.track_title)));
		radio.findViewById(R.id.prev).performClick();
		host.run();
		assertEquals(titles[0], text(radio.findViewById(R.id.track_title)));

		shadowOf(radio).clickMenuItem(R.id.share);
		assertEquals("Listening to " + titles[0] + " " + files[0],
				shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
		// The screen is destroyed and then reopened with the same home intent; it must find the
		// service still playing track 0, with the shuffle and repeat modes set from the menu kept.
		controller.pause().stop().destroy();
		host.run();
		controller = Robolectric.buildActivity(screen, open).setup();
		radio = controller.get();
		host.run();
		assertTrue(host.audio.isPlaying());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
		assertEquals(titles[0], text(radio.findViewById(R.id.track_title)));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);

		// Track info for row 0 is checked while the server is up, and for row 1 after it stops,
		// when only the title shows and the statistics read "".
		View info = trackInfo(radio, 0);
		assertTrue(text(info.findViewById(R.id.title_text)).startsWith(titles[0]));
		assertTrue(text(info.findViewById(R.id.shoutcast_text)).startsWith("Status: online"));
		assertEquals(descriptions[0], text(info.findViewById(R.id.description_text)));
		host.server.stop();
		// Discards the kept dialog so the next request cannot reuse it.
		radio.removeDialog(2);
		info = trackInfo(radio, 1);
		assertEquals(titles[1], text(info.findViewById(R.id.title_text)));
		assertEquals("", text(info.findViewById(R.id.shoutcast_text)));

		// Stop leaves the service stopped and resets the elapsed time to 0:00.
		radio.findViewById(R.id.stop).performClick();
		host.run();
		assertTrue(host.audio.isStopped());
		assertEquals("0:00", text(radio.findViewById(R.id.time_current)));
	}

	/** A station left while paused leaves nothing running on the main thread: its time no longer blinks. */
	@Test
	public void aStationLeftPausedLeavesNothingRunning() throws Exception {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
		Activity radio = controller.get();
		host.run();
		String file = radio.getResources().getStringArray(array(radio, "_track_files"))[0];
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(180000, 0));
		PlayerHost.row(radio, 0).performClick();
		host.run();
		radio.findViewById(R.id.pause).performClick();
		host.run();
		assertTrue(host.audio.isPaused());
		// After the screen is gone, a second of main-looper time runs out anything pending; ZERO
		// as the next scheduled time means nothing is still posted to repeat.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void aScreenLeftBeforeItsServicesConnectUnbindsThemAndBindsAgainOnReturn() throws Exception {
		// The screen is stopped right after start, before connections arrive, so nothing stays
		// bound; restart binds two services again.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).create().start().stop();
		assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
		controller.restart();
		assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
	}

	@Test
	public void aTurnedScreenLeavesItsLaunchTrackPaused() throws Exception {
		Resources res = host.app.getResources();
		// Media info is registered before the launch, because the screen plays a track as soon as
		// it opens.
		for (String file : res.getStringArray(res.getIdentifier(screen.getSimpleName() + "_track_files", "array", host.app.getPackageName()))) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(180000, 0));
		}
		// "AutoPlayTrack" 1 makes the screen start the second track on launch; after pausing and
		// recreate(), the new instance must not start it again, so the service stays paused.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen,
				new Intent(host.app, screen).putExtra("AutoPlayTrack", 1)).setup();
		host.run();
		assertTrue(host.audio.isPlaying());
		controller.get().findViewById(R.id.pause).performClick();
		host.run();
		controller.recreate();
		host.run();
		assertTrue(host.audio.isPaused());
	}

	/**
	 * Returns the resource id of the array named <screen class simple name><suffix>, for example
	 * Radio7817_track_titles; getIdentifier returns 0 when no such array exists.
	 */
	static int array(Activity screen, String suffix) {
		return screen.getResources().getIdentifier(screen.getClass().getSimpleName() + suffix, "array", screen.getPackageName());
	}

	// A shown text view's text; "" when it is hidden.
	static String text(View view) {
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
	}

	/** Chooses track info in the row's context menu and waits for the track-info dialog. */
	static View trackInfo(Activity screen, int position) throws Exception {
		screen.onContextItemSelected(PlayerHost.longPressItem(PlayerHost.row(screen, position), "Track info"));
		// Polls up to 500 times with 20 ms sleeps, about ten seconds, because the lookup may still
		// be running; a dialog that is not showing, or that has no scroll view, does not count.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog.isShowing() && dialog.findViewById(R.id.scrollview) != null) {
				return dialog.findViewById(R.id.scrollview);
			}
			Thread.sleep(20);
		}
		// Reached only when no showing dialog had the scroll view in time.
		throw new AssertionError("no track info");
	}
}
