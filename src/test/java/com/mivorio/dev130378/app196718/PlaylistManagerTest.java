/*
 * Drives a Radio172956_PlaylistManager by running its onHandleIntent through PlayerHost.handle on
 * the test thread and then reading getStatus, so each request's outcome is checked synchronously.
 * load() and expand() build the LOAD and EXPAND intents. The current playlist is static and is set
 * directly to prepare each case. A CANCEL delivered through onStartCommand makes the LOAD and
 * EXPAND requests handled after it report cancellation.
 */
package com.mivorio.dev130378.app196718;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Intent;
import android.content.res.Resources;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A playlist manager's status rules: what LOAD, EXPAND and SAVE report, and CANCEL. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * A new manager per test, since JUnit creates a new test instance for each test method.
	 */
	private final Radio172956_PlaylistManager manager = Robolectric.buildService(Radio172956_PlaylistManager.class).create().get();

	PlaylistStatus load(String file, long maxAgeMillis) throws Exception {
		Intent load = Radio172956_PlaylistManager.createLoadIntent(manager, file);
		// The maximum age decides between FRESH and STALE for a file that loads.
		PlayerHost.handle(manager, load.putExtra(Radio172956_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, maxAgeMillis));
		return Radio172956_PlaylistManager.getStatus(manager);
	}

	PlaylistStatus expand(int filesRes) throws Exception {
		Intent expand = new Intent(Radio172956_PlaylistManager.ACTION_EXPAND)
				.putExtra(Radio172956_PlaylistManager.FILES_RES_ID_EXTRA, filesRes)
				.putExtra(Radio172956_PlaylistManager.TITLES_RES_ID_EXTRA, R.array.Radio172956_track_titles)
				.putExtra(Radio172956_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, R.array.Radio172956_track_descriptions)
				.putExtra(Radio172956_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, R.array.Radio172956_track_types);
		PlayerHost.handle(manager, expand);
		return Radio172956_PlaylistManager.getStatus(manager);
	}

	@Test
	public void loadIsFreshStaleNotFoundOrAnError() throws Exception {
		// An empty file name fails to load; a name that was never saved is NOT_FOUND.
		assertEquals(PlaylistStatus.ERROR_LOADING, load("", 0));
		assertEquals(PlaylistStatus.NOT_FOUND, load("list.json", 0));
		// A two-track playlist is saved as list.json, and then the static current playlist is
		// cleared.
		Radio172956_PlaylistManager.setCurrentPlaylist(PlaylistTest.playlist(2));
		PlayerHost.handle(manager, new Intent(Radio172956_PlaylistManager.ACTION_SAVE)
				.putExtra(Radio172956_PlaylistManager.FILENAME_EXTRA, "list.json"));
		assertEquals(PlaylistStatus.SAVED, Radio172956_PlaylistManager.getStatus(manager));
		Radio172956_PlaylistManager.setCurrentPlaylist(null);

		// 86400000 ms is one day, so the just-saved file is fresh and its two tracks load.
		assertEquals(PlaylistStatus.FRESH, load("list.json", 86400000L));
		assertEquals(2, Radio172956_PlaylistManager.getCurrentPlaylist().size());
		// The 5 ms sleep makes the file older than the 1 ms maximum.
		Thread.sleep(5);
		assertEquals(PlaylistStatus.STALE, load("list.json", 1));
		try (FileOutputStream out = manager.openFileOutput("list.json", 0)) {
			// Truncated JSON overwrites the file, so the load fails.
			out.write("{ items: [".getBytes("UTF-8"));
		}
		assertEquals(PlaylistStatus.ERROR_LOADING, load("list.json", 0));
	}

	@Test
	public void expandNeedsItsListItsArraysAndTheServerAndStopsWhenCancelled() throws Exception {
		// With no current playlist, the expand fails.
		assertEquals(PlaylistStatus.ERROR_EXPANDING, expand(R.array.Radio172956_track_files));
		Radio172956_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(manager).build());
		// Resource id 0 throws Resources.NotFoundException, which the reflective call in handle
		// wraps in InvocationTargetException.
		InvocationTargetException missing = assertThrows(InvocationTargetException.class, () -> expand(0));
		assertEquals(Resources.NotFoundException.class, missing.getCause().getClass());
		// No stream server runs: the remote playlist cannot be fetched.
		assertEquals(PlaylistStatus.ERROR_EXPANDING, expand(R.array.Radio172956_track_files));

		// From here on, both the expand and the load report cancellation instead of running.
		manager.onStartCommand(new Intent(Radio172956_PlaylistManager.ACTION_CANCEL), 0, 1);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, expand(R.array.Radio172956_track_files));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, load("list.json", 0));
	}

	@Test
	public void anExpandHandledAfterACancelReportsTheCancelOnly() throws Exception {
		Radio172956_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(manager).build());
		manager.onStartCommand(new Intent(Radio172956_PlaylistManager.ACTION_CANCEL), 0, 1);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, expand(R.array.Radio172956_track_files));
	}
}
