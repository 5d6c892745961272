/*
 * Runs playlist work on the IntentService worker thread: loading a cached playlist file, expanding
 * the current playlist from string-array resources, and saving a playlist to a file. Each request
 * arrives as an Intent and is handled one at a time in onHandleIntent. Each outcome is reported
 * through a LocalBroadcastManager broadcast. Progress is written to SharedPreferences by
 * updateStatus, so the static isExpanding-style queries can read it with only a Context. The
 * static currentPlaylist carries the latest loaded or expanded playlist between requests, and a
 * CANCEL intent is acted on in onStartCommand on the main thread rather than waiting in the queue.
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

/** Manages loading/caching of a Playlist available to the application.
 */

public class Radio7820_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name is built from this prefix, and getActionPrefix returns it;
	 * extra names use the separate extraPrefix below.
	 */
	private static final String actionPrefix = "com.mivorio.dev130378.app196718.Radio7820.PlaylistManager.";
	private static final String extraPrefix = "com.mivorio.dev130378.app196718.PlaylistManager.";
	private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
	private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";
	private static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
	private static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
	
	private static final String PREFERENCES_NAME = "com.mivorio.dev130378.app196718.Radio7820.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * In-memory copy of the last status passed to updateStatus; broadcastError and the NOT_LOADED
	 * broadcast send its name, and onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because these are assigned on the worker thread but read and cancelled from
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	/* The latest playlist loaded or expanded. */
	private static Playlist currentPlaylist;

	public Radio7820_PlaylistManager()
	{
		super(Radio7820_PlaylistManager.class.getSimpleName());
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD,
				null,
				context, Radio7820_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// We don't use the maxAge parameter, so just set to 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	/**
	 * Returns a playlist only when the loader finished without failure or cancellation and the
	 * file is fresh enough; otherwise it returns null and leaves STALE, NOT_FOUND, ERROR_LOADING
	 * or the caller's LOADING as the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		// Check the cache first...
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				long then = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = then - playlistStore.timestamp;
					// Example: with maxAgeMillis 86,400,000 and a timestamp two days old, age is
					// 172,800,000, so the file is STALE; a timestamp in the future gives a
					// negative age, which is also stale whenever the limit is positive.
					if ((0 < maxAgeMillis) && ((age < 0) || (age > maxAgeMillis))) {
						// Cached file is too old
						updateStatus(PlaylistStatus.STALE);
					} else {
						// We have a reasonably fresh version
						playlist = playlistStore.read(this);
						updateStatus(PlaylistStatus.FRESH);
						// Runs before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// No cached file exists
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}

		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			// The contains check means a missing key yields UNKNOWN; the stored value is an enum
			// name written by updateStatus.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return actionPrefix;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename; if either is missing or save throws, the
	 * status ends as ERROR_SAVING and an error broadcast carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{		
		boolean success = false;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {			
			updateStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					success = true;
					updateStatus(PlaylistStatus.SAVED);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}		
		}

		if (success) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
				
		} else {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	private void updateStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				prefsEdit.commit();
			}
		}
	}
	
	/**
	 * Every caller sets the status first, so EXTRA_STATUS carries the reason for the failure, such
	 * as CANCELLED_LOADING or ERROR_EXPANDING.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistID) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}

		broadcastManager.sendBroadcast(intent);		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (PlaylistStatus.EXPANDING == readStatus(context));
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return ( (PlaylistStatus.LOADING == s) || (PlaylistStatus.EXPANDING == s) );		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return ( (PlaylistStatus.SAVING == s) || (PlaylistStatus.EXPANDING == s) );		
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save, once started, is not cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {			
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String mainFilename = intent.getStringExtra(EXTRA_FILENAME);
				final long FILE_MAX_DAYS = 1L;
				// Example: 1 × 1000 × 60 × 60 × 24 = 86,400,000 ms; it applies only when the
				// intent carries no max-age extra.
				long defaultMaxAgeMillis = FILE_MAX_DAYS * 1000L * 60L * 60L * 24L;	// 1L Day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillis); 

				if ((mainFilename == null) || "".equals(mainFilename)) {
					// mainFilename should not be empty, but just to be safe...
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(mainFilename, null);

				} else {
					Playlist playlist = loadPlaylist(mainFilename, maxAgeMillis);

					// This is checked after loadPlaylist returns, so a cancel that lands mid-load
					// reports CANCELLED_LOADING even if a playlist was read.
					if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						// True whether or not file was successfully loaded above.
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(mainFilename, null);

					} else if (playlist != null) {
						if (playlist != null) {
			
							Intent responseIntent = new Intent();
							responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so a receiver that calls
							// getCurrentPlaylist gets this playlist.
							currentPlaylist = playlist;
							responseIntent.putExtra(EXTRA_FILENAME, mainFilename);
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(responseIntent);
						}
					} else {
						// Report that the playlist could not be loaded, with the current status.
						Intent responseIntent = new Intent();
						responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// With a failed but unthrown load, status is still LOADING here, because
						// loadPlaylist set nothing else.
						responseIntent.putExtra(EXTRA_STATUS, status.name());
						responseIntent.putExtra(EXTRA_FILENAME, mainFilename);
						broadcastManager.sendBroadcast(responseIntent);				
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the paths and directories into individual files
				updateStatus(PlaylistStatus.EXPANDING);
				if (null != currentPlaylist) {
					String playlistID = currentPlaylist.id;
					String[] filesArray;
					String[] titlesArray;
					String[] descriptionsArray;
					String[] trackTypesArray;

					String saveToFile = intent.getStringExtra(EXTRA_FILENAME);
					// Save the expanded playlist afterwards if requested
					boolean save = (!"".equals(saveToFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					final Resources resources;
					Playlist playlist = null;

					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if ((currentPlaylist != null) && ((resources = getResources()) != null)) {
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);							
							if (playlistExpander != null) {
								// The four resource IDs name parallel string arrays of files,
								// titles, descriptions and track types, all passed to expand
								// together.
								filesArray = resources.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0));
								titlesArray = resources.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
								descriptionsArray = resources.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
								trackTypesArray = resources.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
								
								// The expander takes the current playlist's metadata so the
								// expanded playlist keeps the same folder, description, title and
								// type.
								playlistExpander.folder = currentPlaylist.folder;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.title = currentPlaylist.title;
								playlistExpander.type = currentPlaylist.type;
							
								playlist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					
					// playlistID was read before expansion, so a cancelled or failed expansion
					// reports the original playlist's ID.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						
					} else if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);						
						// Notified before currentPlaylist is replaced and the EXPANDED broadcast
						// is sent.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							Intent responseIntent = new Intent();
							responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(responseIntent);
						}
						
						// The save runs after the EXPANDED broadcast, so receivers get EXPANDED
						// and then either SAVED or an error.
						if (save) {
							savePlaylist(playlist, saveToFile);
						}
						
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);						
					}
					
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Save playlist to a file.
				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if nothing has been loaded or set,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so cancellation
		// reaches a running load or expansion at once; the CANCEL intent still reaches
		// onHandleIntent, where it does nothing.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
