/*
 * Drives the Radio172956 screen through Robolectric against a PlayerHost built with two station
 * URLs on localhost port 8765, and checks both what the screen shows and what the host's audio
 * service does. Each test opens the screen, usually from the intent the home screen sends for its
 * entry. It then alternates user actions with host.run() before asserting. The tests cover the
 * playback controls, refusal of bad track indexes, the track-info dialog and its lookups, the
 * remote list being expanded, saved and refreshed, a service loading a list it waits for,
 * download-and-play, and binding when the screen stops early.
 */
package com.mivorio.dev130378.app196718;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class Radio172956Test {
	/**
	 * Created before and closed after each test, so every test starts with a host of its own.
	 */
	private PlayerHost host;

	@Before
	public void startHost() throws Exception {
		host = new PlayerHost("http://localhost:8765/one", "http://localhost:8765/two");
	}

	@After
	public void stopHost() throws Exception {
		host.close();
	}

	/**
	 * Builds the screen from the intent the home screen sends when its "Radio 172956" entry is
	 * chosen, and takes it through setup (create, start, resume, visible); the tests that reopen
	 * the screen call it again.
	 */
	static ActivityController<Radio172956> open() throws Exception {
		return Robolectric.buildActivity(Radio172956.class, HomeTest.choose(HomeTest.launch(), "Radio 172956")).setup();
	}

	/**
	 * Reads the text of the TextView with this id whether or not it is shown; the overload taking
	 * a View below instead reads a hidden view as "".
	 */
	static String text(Radio172956 radio, int id) {
		return ((TextView) radio.findViewById(id)).getText().toString();
	}

	@Test
	public void stationsPlayPauseStopAndMoveAlongTheList() throws Exception {
		ActivityController<Radio172956> controller = open();
		Radio172956 radio = controller.get();
		// Lets the host finish what the launch started before the rows are read; row 1 is the
		// second station in the list.
		host.run();
		assertEquals("Station Two", ((TextView) PlayerHost.row(radio, 1)).getText().toString());

		// Clicking row 0 plays the first station, and the title, the pause button shown in place
		// of play, and the service's foreground notification all carry its name.
		PlayerHost.row(radio, 0).performClick();
		host.run();
		assertTrue(host.audio.isPlaying());
		assertEquals("Station One", text(radio, R.id.track_title));
		assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
		assertEquals("Station One", shadowOf(shadowOf(host.audio).getLastForegroundNotification()).getContentTitle());

		// Pause and play swap which of the two buttons is visible, and the service follows each
		// click.
		radio.findViewById(R.id.pause).performClick();
		host.run();
		assertTrue(host.audio.isPaused());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
		radio.findViewById(R.id.play).performClick();
		host.run();
		assertTrue(host.audio.isPlaying());

		// Next then prev moves one step along the list and back again.
		radio.findViewById(R.id.next).performClick();
		host.run();
		assertEquals("Station Two", text(radio, R.id.track_title));
		radio.findViewById(R.id.prev).performClick();
		host.run();
		assertEquals("Station One", text(radio, R.id.track_title));
		// Tapping another row while one plays switches the player to it.
		PlayerHost.row(radio, 1).performClick();
		host.run();
		assertEquals("http://localhost:8765/two", host.audio.adHelper.source);
		// Tapping row 0 again switches back, so the switch works in both directions.
		PlayerHost.row(radio, 0).performClick();
		host.run();
		assertEquals("http://localhost:8765/one", host.audio.adHelper.source);

		// Share starts an activity whose EXTRA_TEXT joins "Listening to", the station title and
		// its URL.
		shadowOf(radio).clickMenuItem(R.id.share);
		assertEquals("Listening to Station One http://localhost:8765/one",
				shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
		// Leaving and coming back finds playback as it was and the stored shuffle mode; the list's
		// reload sets repeat off.
		controller.pause().stop().destroy();
		host.run();
		// A new instance is built from the same home intent, and the service kept playing across
		// the destroy, so pause shows again.
		Radio172956 again = open().get();
		host.run();
		assertTrue(host.audio.isPlaying());
		assertEquals(View.VISIBLE, again.findViewById(R.id.pause).getVisibility());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());

		// Stop leaves the service stopped, resets the elapsed time to 0:00 and shows play again.
		again.findViewById(R.id.stop).performClick();
		host.run();
		assertTrue(host.audio.isStopped());
		assertEquals("0:00", text(again, R.id.time_current));
		assertEquals(View.VISIBLE, again.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void aTrackIndexTheListLacksIsRefused() throws Exception {
		// Built without the home intent; onItemClick(7) asks for an index the list lacks, and the
		// service stays stopped.
		Radio172956 radio = Robolectric.buildActivity(Radio172956.class).setup().get();
		host.run();
		radio.onItemClick(7);
		host.run();
		assertTrue(host.audio.isStopped());
		// The same refusal, sent straight to the service: a play action naming index 3 leaves it
		// stopped with no current track.
		host.audio.onStartCommand(new Intent(host.audio.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 3), 0, 0);
		assertTrue(host.audio.isStopped());
		assertFalse(host.audio.hasTrack());
	}

	/** Chooses track info in the row's context menu and waits for the lookup; the dialog's view. */
	static View trackInfo(Radio172956 radio, int position) throws Exception {
		radio.onContextItemSelected(PlayerHost.longPressItem(PlayerHost.row(radio, position), "Track info"));
		// infoTask is null when no lookup was started, as when the station is already known to be
		// down, so there is nothing to wait on; otherwise the wait is capped at ten seconds.
		if (radio.infoTask != null) {
			radio.infoTask.get(10, TimeUnit.SECONDS);
		}
		// Idling the main looper delivers the lookup's result and shows the dialog before its
		// scroll view is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
	}

	/**
	 * A hidden section reads as "", so a test can assert that a part of the dialog is absent by
	 * comparing with the empty string.
	 */
	static String text(View info, int id) {
		TextView view = info.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	@Test
	public void trackInfoShowsStationStatisticsFileTagsAndAFailedLookup() throws Exception {
		StreamStatusServer server = host.server;
		ActivityController<Radio172956> controller = open();
		Radio172956 radio = controller.get();
		host.run();
		View info = trackInfo(radio, 0);
		// The expected texts are joined with the platform line separator; the title block is the
		// station name, an empty line, then the current song.
		String line = System.getProperty("line.separator");
		assertEquals("Station One" + line + line + "The Band - Morning Song", text(info, R.id.title_text));
		assertEquals("Status: online" + line + "Listeners: 12 (10 unique)" + line + "Peak listeners: 30" + line
				+ "Max listeners: 500" + line + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
		assertEquals("Music around the clock", text(info, R.id.description_text));
		// Rotating keeps the dialog and what it shows.
		controller.recreate();
		host.run();
		// recreate() replaces the activity, so the reference is taken again before any later call.
		radio = controller.get();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Music around the clock", text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.description_text));

		// The server down: title and description only, and the station is not asked again.
		server.stop();
		// Activity.removeDialog discards the managed dialog kept under this id, so the next
		// request cannot reuse the earlier one.
		radio.removeDialog(2);
		info = trackInfo(radio, 0);
		assertEquals("Station One", text(info, R.id.title_text));
		assertEquals("", text(info, R.id.shoutcast_text));
		radio.removeDialog(2);
		// Asked a second time, the screen starts no lookup at all: infoTask stays null and the
		// dialog shows only the title.
		radio.onContextItemSelected(PlayerHost.longPressItem(PlayerHost.row(radio, 0), "Track info"));
		assertEquals(null, radio.infoTask);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Station One", text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));

		// A file track shows its tags.
		String file = "http://localhost:8765/files/morning.mp3";
		// Tags are registered for the file URL in the metadata retriever shadow; row 2 holds that
		// file, so its dialog shows artist, album and year.
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		radio.removeDialog(2);
		info = trackInfo(radio, 2);
		assertEquals("The Band", text(info, R.id.artist_text));
		assertEquals("Mornings", text(info, R.id.album_text));
		assertEquals("2024", text(info, R.id.year_text));

		// Cancelling the wait dialog drops a lookup that has no answer yet.
		try (ServerSocket silent = new ServerSocket(8765)) {
			// The host server is stopped, so this socket binds port 8765 but never answers, and
			// the lookup for row 1 stays pending while the wait dialog is up; try-with-resources
			// closes the socket afterwards.
			radio.onContextItemSelected(PlayerHost.longPressItem(PlayerHost.row(radio, 1), "Track info"));
			Dialog wait = ShadowDialog.getLatestDialog();
			assertTrue(wait.isShowing());
			// Cancelling the wait dialog clears both the running task and the item it was for.
			wait.cancel();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(null, radio.infoTask);
			assertEquals(null, radio.pendingItem);
		}
	}

	@Test
	public void remotePlaylistIsExpandedSavedReloadedAndRefreshed() throws Exception {
		ActivityController<Radio172956> controller = open();
		host.run();
		Radio172956 radio = controller.get();
		// The list shows five rows although the host was built with two URLs; item 4 points at
		// /four, and the status reads SAVED once the list is stored.
		RecyclerView list = radio.findViewById(R.id.recycler);
		assertEquals(5, list.getAdapter().getItemCount());
		assertEquals("http://localhost:8765/four", ((PlaylistAdapter) list.getAdapter()).getItem(4).uri);
		assertEquals(PlaylistStatus.SAVED, Radio172956_PlaylistManager.getStatus(radio));

		// The next visit within a day loads the saved list: no server is needed.
		controller.pause().stop().destroy();
		host.run();
		// The server is stopped before reopening, which shows the five rows come from the saved
		// list.
		host.server.stop();
		controller = open();
		host.run();
		radio = controller.get();
		assertEquals(5, ((RecyclerView) radio.findViewById(R.id.recycler)).getAdapter().getItemCount());

		// Refresh fetches again, showing progress meanwhile; with the server down it fails.
		shadowOf(radio).clickMenuItem(R.id.refresh);
		// While the refresh runs, its menu item's action view is expanded; after host.run() the
		// fetch has failed with the server down, the status is ERROR_EXPANDING and the action view
		// has collapsed.
		assertTrue(shadowOf(radio).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
		host.run();
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio172956_PlaylistManager.getStatus(radio));
		assertFalse(shadowOf(radio).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
	}

	@Test
	public void aServiceWaitingForTheListPlaysItOnceExpanded() throws Exception {
		// The list the manager holds before it expands it: the same id, no tracks yet.
		Radio172956_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Radio172956/list", null).build());
		// The expand intent names the four array resources the manager builds tracks from; wrapped
		// in a PendingIntent, it lets the service ask for the list on its own.
		Intent expand = new Intent(Radio172956_PlaylistManager.ACTION_EXPAND, null, host.app, Radio172956_PlaylistManager.class)
				.putExtra(Radio172956_PlaylistManager.FILES_RES_ID_EXTRA, R.array.Radio172956_track_files)
				.putExtra(Radio172956_PlaylistManager.TITLES_RES_ID_EXTRA, R.array.Radio172956_track_titles)
				.putExtra(Radio172956_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, R.array.Radio172956_track_descriptions)
				.putExtra(Radio172956_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, R.array.Radio172956_track_types);
		// The play action carries the waiting list's id, the load intent and index 1; once the
		// list is expanded, index 1 resolves to the second station, /two.
		host.audio.onStartCommand(new Intent(host.audio.getPlayAction())
				.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID", "Radio172956/list")
				.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 0, expand, 0))
				.putExtra(AudioService.EXTRA_TRACK_INDEX, 1), 0, 0);
		host.run();
		assertTrue(host.audio.isPlaying());
		assertEquals("http://localhost:8765/two", host.audio.getCurrentItem().uri);
	}

	@Test
	public void aDownloadThatPlaysWhenDoneLoadsItsListIntoAServiceHoldingAnother() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every data source reports 180000 ms (three minutes) and no preparation delay, so the
		// downloaded file can prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		Radio172956 radio = open().get();
		host.run();
		// The service first holds a different one-track list, so the download has to replace it.
		host.audio.setPlaylist(PlaylistTest.playlist(1));
		radio.onContextItemSelected(PlayerHost.longPressItem(PlayerHost.row(radio, 2), "Download and play"));
		// The download finishes at its own pace, so the loop runs host.run() up to 500 times with
		// 10 ms sleeps, about five seconds, and stops as soon as playback starts.
		for (int i = 0; i < 500 && !host.audio.isPlaying(); i++) {
			host.run();
			Thread.sleep(10);
		}
		assertTrue(host.audio.isPlaying());
		assertEquals("http://localhost:8765/files/morning.mp3", host.audio.getCurrentItem().uri);
		// The service's list is now the manager's current one, not the list set above.
		assertTrue(Radio172956_PlaylistManager.getCurrentPlaylist().isSamePlaylist(host.audio.getPlaylist()));
	}

	@Test
	public void aScreenLeftBeforeItsServicesConnectUnbindsThemAndBindsAgainOnReturn() throws Exception {
		// The screen is stopped before any service connection is delivered and must have unbound,
		// leaving none; restart binds its two services again.
		ActivityController<Radio172956> controller = Robolectric.buildActivity(Radio172956.class).create().start().stop();
		assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
		controller.restart();
		assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
	}
}
