/*
 * Loads, expands and saves playlists on the IntentService worker thread, driven by action intents.
 * Each step records a PlaylistStatus both in the volatile field and in shared preferences, so
 * other components can poll it through readStatus. Results go out as local broadcasts, and the
 * playlist in use is kept in the static currentPlaylist. A load publishes to it, and an expand
 * reads it, builds a new playlist from string-array resources, replaces it and can then save it. A
 * cancel intent is acted on in onStartCommand, on the main thread, while a queued operation may
 * still be running.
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

public class Radio7832_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names share PACKAGE_PREFIX, which getPrefix exposes; extra keys use the
	 * shorter APP_PREFIX instead.
	 */
	private static final String
	APP_PREFIX = "com.mivorio.dev130378.app196718.",
	PACKAGE_PREFIX = "com.mivorio.dev130378.app196718.Radio7832.PlaylistManager.",
	PREFS_NAME = "com.mivorio.dev130378.app196718.Radio7832.PlaylistManager",
	ACTION_LOAD =
		PACKAGE_PREFIX + "action.LOAD",
	ACTION_EXPAND =
		PACKAGE_PREFIX + "action.EXPAND",
	ACTION_SAVE =
		PACKAGE_PREFIX + "action.SAVE",
	ACTION_CANCEL =
		PACKAGE_PREFIX + "action.CANCEL",
	BROADCAST_PLAYLIST_LOADED =
		PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED",
	BROADCAST_PLAYLIST_NOT_LOADED =
		PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
	BROADCAST_PLAYLIST_EXPANDED =
		PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED",
	BROADCAST_PLAYLIST_SAVED =
		PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED",
	BROADCAST_ERROR =
		PACKAGE_PREFIX + "broadcast.ERROR",
	EXTRA_FILENAME =
		APP_PREFIX + "PlaylistManager.extra.FILENAME",
	EXTRA_PLAYLIST_ID =
		APP_PREFIX + "PlaylistManager.extra.PLAYLIST_ID",
	EXTRA_STATUS =
		APP_PREFIX + "PlaylistManager.extra.STATUS",
	EXTRA_FILES_RES_ID =
		APP_PREFIX + "PlaylistManager.extra.FILES_RES_ID",
	EXTRA_TITLES_RES_ID =
		APP_PREFIX + "PlaylistManager.extra.TITLES_RES_ID",
	EXTRA_DESCRIPTIONS_RES_ID =
		APP_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	EXTRA_TRACK_TYPES_RES_ID =
		APP_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID",
	EXTRA_SAVE_AFTER_EXPANDING =
		APP_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING",
	EXTRA_MAX_AGE_MILLISECS =
		APP_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public Radio7832_PlaylistManager() {
		super("Radio7832_PlaylistManager");
		// Only the in-memory copy starts as UNKNOWN; the persisted value keeps whatever an earlier
		// instance wrote until the first setStatus.
		status = PlaylistStatus.UNKNOWN;
	}

	// The status is persisted, so it can be read from other components
	static PlaylistStatus readStatus(ContextWrapper cWrapper) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cWrapper.getSharedPreferences(PREFS_NAME, 0);

		if (sp != null && sp.contains("STATUS")) {
			// The stored string must be a PlaylistStatus constant name, since valueOf throws for
			// anything else.
			s = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return s;
	}

	public static String getPrefix() {
		return PACKAGE_PREFIX;
	}

	static boolean isExpanding(ContextWrapper cWrapper) {
		return readStatus(cWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cWrapper) {
		PlaylistStatus s = readStatus(cWrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cWrapper) {
		PlaylistStatus s = readStatus(cWrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Being static, the playlist outlives each service instance, which IntentService stops once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		
		currentPlaylist = p;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			ACTION_LOAD, null, context,	Radio7832_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
		// extra gets 86400000 ms instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		PlaylistStatus newStatus = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return p;
		}

		try {
			// The age is measured from just before loading starts.
			long startTime = System.currentTimeMillis();
			loader.load(this, filename);

			// On failure or cancellation this returns null without setting a status, and
			// onHandleIntent then reports CANCELLED_LOADING.
			if (loader.hasFailed() || loader.isCancelled()) {
				return p;
			}

			// A file older than maxAge (or dated in the future) is stale
			long ageOnDisk = startTime - loader.timestamp;
			// With maxAge 86400000 and a file stamped 90000000 ms before startTime, ageOnDisk
			// exceeds maxAge, so STALE is set and null is returned.
			if (maxAge > 0 && (ageOnDisk < 0 || ageOnDisk > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return p;
			}

			// Success
			p = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService receives the playlist before onHandleIntent publishes it and
			// broadcasts.
			AudioService.onPlaylistLoaded(p);
		} catch (FileNotFoundException e) {
			// This catch must stay ahead of IOException, because FileNotFoundException is a
			// subclass and would otherwise be reported as ERROR_LOADING.
			newStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}

		if (newStatus != null) {
			setStatus(newStatus);
		}

		return p;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel running file operations, unless a save is in progress
		if (status != PlaylistStatus.SAVING && loader != null) {
			// The expander below is cancelled whatever the status is.
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	private void savePlaylist(Playlist loadedPlaylist, String filename) {
		if (loadedPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing the field means a cancel arriving during the save targets this loader.
		loader = new Playlist.PlaylistLoader(loadedPlaylist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			// SAVED is stored before the broadcast, so a receiver calling readStatus sees it.
			setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(i);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reached only when save threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {

		// Keep a copy
		status = newStatus;

		SharedPreferences sp = getSharedPreferences(PREFS_NAME, 0);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", newStatus.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the next step runs.
				spe.commit();
			}
		}
	}

	// Either the file name or the playlist id may be given
	private void broadcastError(String selectedPlaylistFilename, String selectedPlaylistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is the current one, so every caller sets the error status before calling
		// this.
		i.putExtra(EXTRA_STATUS, status.name());
		if (selectedPlaylistFilename != null) {
			i.putExtra(EXTRA_FILENAME, selectedPlaylistFilename);
		}
		if (selectedPlaylistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, selectedPlaylistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Handle load
			final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
			// Any of these conditions yields the generic error broadcast with CANCELLED_LOADING,
			// so a failed load is reported the same way as a cancelled one.
			if (cancelled 
					|| (loader != null && loader.hasFailed()) 
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (loadedPlaylist != null) {
				if (loadedPlaylist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast, so a receiver can call
					// getCurrentPlaylist for the new playlist.
					currentPlaylist = loadedPlaylist;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(i);
				}
			} else {
				// A null playlist here carries STALE, NOT_FOUND or ERROR_LOADING in EXTRA_STATUS,
				// set inside loadPlaylist.
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
			}

			return;
		}

		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on whatever a prior load or setCurrentPlaylist left in place.
			final Playlist loadedPlaylist = currentPlaylist;
			if (loadedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			Playlist expandedPlaylist = null;
			final String loadedPlaylistId = loadedPlaylist.id;
			// The four resource IDs default to 0, and getStringArray throws
			// Resources.NotFoundException for an ID that does not exist, so callers must supply
			// all of them.
			final int filesResId =
				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId =
				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId =
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId =
				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String newFilename =
				intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this check; savePlaylist then rejects it and reports
			// ERROR_SAVING.
			final boolean doSave =
				(!"".equals(newFilename) 
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
						false));
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
			} else {
				// Set up to expand
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(
						loadedPlaylist.id,
						loadedPlaylist.name);
					if (expander != null) {
						String[] filesArray = res.getStringArray(filesResId);
						String[] titlesArray = res.getStringArray(titlesResId);
						String[] descriptionsArray = 
							res.getStringArray(descriptionsResId);
						String[] trackTypesArray = 
							res.getStringArray(trackTypesResId);
						// Copying these settings makes the expanded playlist use the same sources,
						// suffix, directory and type filter as the loaded one.
						expander.sourceFlags = loadedPlaylist.sourceFlags;
						expander.fileSuffix = loadedPlaylist.fileSuffix;
						expander.fileDirectory = loadedPlaylist.fileDirectory;
						expander.typeFilter = loadedPlaylist.typeFilter;
						expandedPlaylist = expander
							.expand(
								filesArray, 
								titlesArray, 
								descriptionsArray, 
								trackTypesArray)
							.build();
					}
				}
			}

			// Recheck for cancellation
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylistId);
				return;
			}

			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist before currentPlaylist is replaced and
				// the broadcast goes out.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(i);
				}

				// Save the playlist, if requested
				if (doSave) {
					// Saving comes after the EXPANDED broadcast, so the status then moves on
					// through SAVING to SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, newFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, loadedPlaylistId);
			}

			return;
		}

		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A save with no current playlist ends in ERROR_SAVING and an error broadcast.
			final Playlist loadedPlaylist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(loadedPlaylist, filename);
			return;
		}

		// Cancelling is handled in onStartCommand
		if (ACTION_CANCEL.equals(action)) {
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs as soon as the intent is delivered, while onHandleIntent handles
		// intents one at a time, so this is the only point where a running load or expand can be
		// stopped.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Nothing in this class resets the flag, so for the rest of this instance any LOAD or
			// EXPAND still queued is reported as cancelled.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
