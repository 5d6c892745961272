/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change is kept in memory and written
 * to private shared preferences, so the static helpers can tell other components whether work is
 * in progress. Loading reads a file through a PlaylistLoader, rejects copies older than the
 * requested age, stores the result in the static current playlist and notifies AudioService.
 * Expanding builds a new playlist from the current one plus four string-array resources, replaces
 * the current playlist and can then save it. A cancel intent is handled in onStartCommand on the
 * main thread, which flags the instance and cancels the loader or expander.
 */
package com.mivorio.dev130378.app196718;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app196718.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app196718.Playlist.PlaylistLoader;
import com.mivorio.dev130378.app196718.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class Radio40672_PlaylistManager extends IntentService {

	/**
	 * Equals 86,400,000 ms. Intents built by createLoadIntent carry 0, so this default applies
	 * only to load intents that leave out the max-age extra.
	 */
	private static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day in milliseconds

	/**
	 * These actions share the prefix returned by getActionPrefix and are dispatched in
	 * onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev130378.app196718.Radio40672.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app196718.Radio40672.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev130378.app196718.Radio40672.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app196718.Radio40672.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Private preferences file that stores the last status name under PREF_STATUS, for readStatus.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev130378.app196718.Radio40672.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * In-memory copy of the stored status, read by broadcastError, the not-loaded broadcast and
	 * onDestroy. It is volatile because onDestroy runs on the main thread while the worker thread
	 * writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives one intent and one service instance and can be read through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
	 * worker thread uses them.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander expander;

	/**
	 * Set by a cancel request and never cleared, so every later load or expand handled by the same
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;

	public Radio40672_PlaylistManager() {
		super("Radio40672_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so any saved copy is accepted however
	 * old.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio40672_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Takes the current time before loading and computes the age as now minus the loader's
	 * timestamp. The copy is stale when that age is negative or above maxAgeMillis: with a one-day
	 * limit, a timestamp 90,000,000 ms old gives STALE and null. A cancelled or failed loader also
	 * gives null, and the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long cacheAge = now - playlistLoader.timestamp;
					if (maxAgeMillis > 0 && (cacheAge < 0 || cacheAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = playlistLoader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends the loaded broadcast.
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

	/**
	 * Reads the stored status so any component can query progress without binding to the service;
	 * it gives UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS))
			currentStatus = PlaylistStatus.valueOf(preferences.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return currentStatus;
	}

	/**
	 * Returns the prefix used for actions and broadcasts.
	 */
	public static String getActionPrefix() {
		// Broadcast actions are built as this prefix plus a suffix such as "broadcast.ERROR".
		return "com.mivorio.dev130378.app196718.Radio40672.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty filename or playlist, or an IOException, ends in ERROR_SAVING and an error
	 * broadcast with the filename. Success sends PLAYLIST_SAVED instead. The new saver replaces
	 * playlistLoader, so cancel and onDestroy act on it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		    	intent.addCategory(Intent.CATEGORY_DEFAULT);
		    	intent.putExtra(EXTRA_FILENAME, filename);
		    	broadcastManager.sendBroadcast(intent);
		    	return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so callers set the failure status before calling this. The
	 * filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
    		intent.putExtra(EXTRA_FILENAME, filename);
    	if (id != null)
    		intent.putExtra(EXTRA_PLAYLIST_ID, id);
    	broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the playlist currently held in memory by the playlist manager service.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading and as saving in the checks below, because an expand can end in
	 * a save.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent reaches onHandleIntent, and every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
    	// An active loader is marked cancelled only while the status is not SAVING, so a save in
    	// progress can finish writing.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
    		playlistLoader.state = LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// A missing filename gives ERROR_LOADING and a cancel gives CANCELLED_LOADING, both as
			// error broadcasts. A null playlist gives PLAYLIST_NOT_LOADED with the status
			// loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a silent
			// failure.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
		    	Playlist playlist = null;
		    	if (filename != null && !"".equals(filename)) {
		    		playlist = loadPlaylist(filename, maxAge);
			    	// An expander from an earlier expand that was cancelled also makes this load
			    	// count as cancelled.
			    	if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (expander == null || !expander.isCancelled())) {
			    		if (playlist != null) {
					    	if (playlist != null) {
						    	Intent broadcastIntent = new Intent();
						    	broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    	// The current playlist is set before the broadcast, so receivers
						    	// can read it through getCurrentPlaylist.
						    	currentPlaylist = playlist;
						    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						    	broadcastManager.sendBroadcast(broadcastIntent);
					    	}
				    		return;
			    		}
				    	Intent broadcastIntent = new Intent();
				    	broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				    	broadcastManager.sendBroadcast(broadcastIntent);
				    	return;
			    	}
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
		    		return;
		    	}
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on whatever playlist the last load or expand left in memory;
				// without one it fails at once.
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId;
				if (playlist == null) {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
		    		return;
				} else {
					playlistId = playlist.id;
				}
				// A missing extra gives 0, so callers must pass all four ids as string-array
				// resources for getStringArray to succeed.
				final int tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, but savePlaylist then reports ERROR_SAVING.
				final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    	if (cancelled) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
		    	} else if (playlist != null) {
		    		final Resources resources = getResources();
		    		if (resources != null) {
				    	// A new expander takes the id and name, and the lines below copy the
				    	// remaining metadata so the expanded playlist keeps it.
				    	expander = new PlaylistExpander(playlist.id, playlist.name);
				    	if (expander != null) {
							final String[] tracks = resources.getStringArray(tracksResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = playlist.author;
					    	expander.imageUrl = playlist.imageUrl;
					    	expander.link = playlist.link;
					    	expander.copyright = playlist.copyright;
							expandedPlaylist = expander.expand(tracks, titles, descriptions, trackTypes).build();
				    	}
		    		}
		    	}
		    	// Checked after expand returns, so a cancel during expansion gives
		    	// CANCELLED_EXPANDING even when a playlist was built.
		    	if (expander == null || !expander.isCancelled()) {
			    	if (expandedPlaylist != null) {
			    		setStatus(PlaylistStatus.EXPANDED);
			    		AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
					    	Intent broadcastIntent = new Intent();
					    	broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	currentPlaylist = expandedPlaylist;
					    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					    	broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast, so the status then moves on
						// from EXPANDED to SAVING and SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
			    	} else {
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
			    	}
		    		return;
		    	}
		    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// Saves the in-memory current playlist, which is null until a load or expand has set
			// it.
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so a cancel takes effect while the worker thread is busy.
		// The intent is still passed to super and queued, and onHandleIntent then ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
