/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread, one
 * queued intent at a time. LOAD reads a saved playlist through a PlaylistLoader and rejects it
 * when it is older than a maximum age. EXPAND builds a full track list from the held playlist and
 * four string-array resources through a PlaylistExpander. SAVE writes the held playlist to a file.
 * The static currentPlaylist carries each result into later requests, every status change is
 * written to shared preferences for other components to poll, and outcomes go out as local
 * broadcasts.
 */
package com.mivorio.dev130378.app196718;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio162680_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so any LOAD or EXPAND still
	 * queued in this service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Hold the most recent loader and expander so that main-thread cancellation can reach work
	 * running on the worker thread; each is replaced on every load, save or expand.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives the service instance, which is destroyed once its queue is
	 * empty; EXPAND and SAVE read it, and LOAD and EXPAND replace it.
	 */
	private static Playlist currentPlaylist;	


	public Radio162680_PlaylistManager() {
		// The name passed to the superclass names the worker thread.
		super("Radio162680_PlaylistManager");
	}


	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent would only reach it
		// after the running job finished. The loader is stopped by setting its state field and the
		// expander through cancel(), and stopSelf then leads to onDestroy.
		if ((intent != null) && "com.mivorio.dev130378.app196718.Radio162680.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (null != loader) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued by the superclass and ends as a no-op in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onDestroy() {
		/*
		 * Cancel loading and expanding threads
		 * Except if saving, prioritize that over cancelling the loader 
		 */
		boolean cancelImmediately = (status != PlaylistStatus.SAVING);  
		// While saving, the loader field holds the saver created by savePlaylist, so it is left
		// running so the write can finish; the expander is cancelled in every case.
		if (cancelImmediately) {
			if (null != loader) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (null != expander) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// The system can deliver a null intent, and there is then nothing to do.
		if (intent == null) return;

		final String action = intent.getAction();

		if ("com.mivorio.dev130378.app196718.Radio162680.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME");
			// Without the extra the limit is 24 hours, 86,400,000 ms; newLoadIntent always sends
			// 0, which turns the age check off.
			final long maxAge = intent.getLongExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					24L * 60L * 60L *1000L);
			if ((filename == null) || (filename.equals(""))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;

			}
			Playlist playlist = null;
			playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked after the load whatever its result, so a CANCEL during the
			// load wins over both success and failure.
			if (cancelled
					|| ((null!=loader) && loader.isCancelled())
					|| ((null!=expander) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				if (null != playlist) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev130378.app196718.Radio162680.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced only on success, so a failed load leaves
					// the earlier one for EXPAND and SAVE.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev130378.app196718.Radio162680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
				// or still LOADING when the loader reported failure without throwing.
				broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			return;
		} else if ("com.mivorio.dev130378.app196718.Radio162680.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// A local snapshot keeps the whole expansion working on one playlist even if the
			// static field is replaced meanwhile.
			final Playlist playlist = currentPlaylist;
			String currentPlaylistId = null;
			if (null != playlist) {
				currentPlaylistId = playlist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// All four resource ids are required; the default 0 is never a valid resource id, and
			// getStringArray throws Resources.NotFoundException for it.
			final int filesArrayResourceId = intent.getIntExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesArrayResourceId = intent.getIntExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descsArrayResourceId = intent.getIntExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int typesArrayResourceId = intent.getIntExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String saveFilename = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME");
			// A null filename still passes this test, because "".equals(null) is false, so with
			// the flag set savePlaylist ends in ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(saveFilename)) ? 
					intent.getBooleanExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
					: false;
			Playlist expandedPlaylist = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				expandedPlaylist = null;
				return;
			} else if (null == playlist) {
				expandedPlaylist = null;
			} else {
				Resources res = getResources();
				if (null !=  res) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (null != expander) {
						String[] filenames = res.getStringArray(filesArrayResourceId);
						String[] titles = res.getStringArray(titlesArrayResourceId);
						String[] descs = res.getStringArray(descsArrayResourceId);
						String[] types = res.getStringArray(typesArrayResourceId);
						// The playback flags are copied onto the expander so that the built
						// playlist keeps the loaded playlist's settings.
						expander.shuffle = playlist.shuffle;
						expander.autoPlay = playlist.autoPlay;
						expander.repeat = playlist.repeat;
						expander.continuous = playlist.continuous;
						expandedPlaylist = expander.expand(filenames, titles, descs, types).build();
					}
				}
			}
			// Cancellation is tested first, so a playlist that was fully built is still discarded
			// when a CANCEL came in during expansion.
			if ((null != expander) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
			} else if (null != expandedPlaylist) {
				setStatus(PlaylistStatus.EXPANDED);
				// The audio service gets the playlist before the broadcast goes out.
				AudioService.onPlaylistExpanded(expandedPlaylist);


				if (null != expandedPlaylist) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev130378.app196718.Radio162680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing the current playlist makes a later SAVE write the expanded list.
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				if (saveAfterExpanding) {
					// Runs after the EXPANDED broadcast and moves the status on to SAVING, then
					// SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, saveFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
			}
			return;
		} else if ("com.mivorio.dev130378.app196718.Radio162680.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME");
			// Writes whatever the current playlist is, loaded or expanded; with none, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(playlist, filename);
			return;
		} else if ("com.mivorio.dev130378.app196718.Radio162680.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation was already applied in onStartCommand.
			return;
		}
	}


	private void setStatus (PlaylistStatus newStatus) {
		status = newStatus;
		// Mode 0 is MODE_PRIVATE; commit writes synchronously, so a reader calling getStatus right
		// afterwards sees the new value.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app196718.Radio162680.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}


	/**
	 * Reads the persisted value, so it still reports the last status after the service has
	 * stopped, and UNKNOWN when none was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.mivorio.dev130378.app196718.Radio162680.PlaylistManager", 0);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				s = PlaylistStatus.valueOf(statusName);
			}
		}
		return s; 
	}


	/**
	 * The status extra is taken from the field, so callers set the status before broadcasting;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String failedFileOrPlaylistFilename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev130378.app196718.Radio162680.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS", status.name());
		if (null != failedFileOrPlaylistFilename) {
			broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", failedFileOrPlaylistFilename);
		}
		if (null != playlistId) {
			broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	static Intent newLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio162680.PlaylistManager.action.LOAD", null, context,
				Radio162680_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", playlistFilename);
		// A maximum age of 0 makes loadPlaylist accept a saved playlist of any age.
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}


	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		// Assigned to the field before load runs, so that a CANCEL arriving during the load can
		// reach it.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (null != loader) {
			try {
				long loadStartTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				// For example, a start at 10,000 ms and a timestamp of 4,000 give an age of 6,000,
				// which is stale with a limit of 5,000. A negative age, where the file is newer
				// than the start, is also stale, while a limit of 0 or less never is.
				long playlistAge = loadStartTime - loader.timestamp;
				boolean stale = ((maxAgeInMillis > 0L)
						&& ((playlistAge < 0L )
								|| (playlistAge > maxAgeInMillis)));
				if (stale) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				} else {
					// The file is read only after it has passed the age check; the audio service
					// is notified before the caller checks for cancellation.
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Reusing the loader field is what lets onDestroy see SAVING and leave this write running.
		loader = new Playlist.PlaylistLoader (playlist);
		if (null == loader) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev130378.app196718.Radio162680.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}


	/**
	 * The common prefix shared by the action strings of both the intents and the broadcasts used
	 * above.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app196718.Radio162680.PlaylistManager."; 
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist; 
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist; 
	}


	/**
	 * Returns true if preferences indicate that a playlist (expanded file list) has been
	 * successfully loaded and an attempt is currently being made to expand it.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return PlaylistStatus.EXPANDING == status;
	}


	/**
	 * Returns true if preferences indicate that a playlist (base file list) is currently being 
	 * loaded and/or attempt is currently being made to expand it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) 
				|| (status == PlaylistStatus.EXPANDING);
	}


	/**
	 * Returns true if preferences indicate that a playlist is currently being 
	 * saved and/or attempt is currently being made to expand it.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) 
				|| (status == PlaylistStatus.EXPANDING);
	}

}
