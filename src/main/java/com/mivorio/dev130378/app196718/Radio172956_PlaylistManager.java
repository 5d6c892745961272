/*
 * Runs playlist jobs on the IntentService worker thread: it loads a playlist from a named file,
 * expands the current playlist from string-array resources, and saves a playlist back to a file.
 * Each job records its progress as a PlaylistStatus, both in a field and in private
 * SharedPreferences, so other components can poll it through the static getStatus helpers. Results
 * go out as local broadcasts carrying the filename, the playlist id or the status name. A loaded
 * or expanded playlist is kept in a static field, and the expand and save jobs read that field, so
 * they have nothing to work on until a load or expand has stored one. Cancel requests are handled
 * in onStartCommand, which flags the service and cancels the active loader or expander while the
 * worker thread may still be busy.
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

public class Radio172956_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcast names use PACKAGE_PREFIX, while extra keys use the shorter
	 * EXTRA_PREFIX, so senders and receivers must use these constants rather than rebuilding the
	 * keys.
	 */
	static final String PACKAGE_PREFIX = "com.mivorio.dev130378.app196718.Radio172956.PlaylistManager.";
	static final String EXTRA_PREFIX = "com.mivorio.dev130378.app196718.PlaylistManager.";

	/**
	 * Name of the private preferences file where setStatus writes the status under STATUS_KEY.
	 */
	static final String PREFERENCES_NAME = "com.mivorio.dev130378.app196718.Radio172956.PlaylistManager";

	static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

	static final String PLAYLIST_LOADED_BROADCAST_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED_BROADCAST_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ERROR_BROADCAST_ACTION = PACKAGE_PREFIX + "broadcast.ERROR";

	static final String STATUS_KEY = "STATUS";

	static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
	static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
	static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String EMPTY_STR = "";

	/**
	 * Static so the playlist outlives a single service instance; an IntentService stops once its
	 * queue is empty, and later expand and save requests read the playlist from here.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates a PlaylistManager intent to load a playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio172956_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
        // Default to max age is zero (don't check)
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		// Because this helper always sets the extra, the one-day fallback in onHandleIntent never
		// applies to intents built here.
		return intent;
	}

	public static String getPrefix() {
		return PACKAGE_PREFIX;
	}

	/**
	 * Returns the read playlist only when the load completes without cancellation or failure and
	 * passes the age check. Otherwise it returns null after setting STALE, NOT_FOUND or
	 * ERROR_LOADING; a cancelled or failed loader leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader has been cancelled halt
				if (loader.isCancelled() || loader.hasFailed()) {
					return result;
				}
				// Check the playlist hasn't gone stale (if a max age is set)
				long ageMillis = now - loader.timestamp;
				// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, the
				// age exceeds the limit and the playlist is STALE. A timestamp in the future gives
				// a negative age, which is also treated as stale.
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				result = loader.read(this);

				setStatus(PlaylistStatus.FRESH);

				// AudioService is notified before onHandleIntent stores the playlist and sends the
				// loaded broadcast.
				AudioService.onPlaylistLoaded(result);

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return result;
	}

	/**
	 * Reads the persisted status, so callers see the last recorded state even when no service
	 * instance is running; returns UNKNOWN if the key was never written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio172956_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING ;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;
	}

	public Radio172956_PlaylistManager() {
		super("Radio172956_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save is left to finish, but a pending or running load or expansion is cancelled when the
	 * service is torn down.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// Cancel the loader immediately
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		} // else never cancel a save
		// Cancel the expander
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * commit() writes synchronously, so getStatus sees the new value as soon as this returns; the
	 * field copy is what broadcastError and onDestroy read.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// When the extra is absent, the limit falls back to 86400000 ms, which is 24 × 60
				// × 60 × 1000, or one day.
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
				Playlist playlist = null;
				// A null or empty filename skips loading entirely and reports ERROR_LOADING.
				if (filename != null && ! EMPTY_STR.equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (loader!= null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent broadcasted = new Intent();
						broadcasted.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
						broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast goes out, so receivers that call
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						broadcasted.putExtra(FILENAME_EXTRA, filename);
						broadcasted.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						broadcastManager.sendBroadcast(broadcasted);
					} else {
						Intent broadcasted = new Intent();
						broadcasted.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whichever one loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader failed.
						broadcasted.putExtra(STATUS_EXTRA, status.name());
						broadcasted.putExtra(FILENAME_EXTRA, filename);
						broadcastManager.sendBroadcast(broadcasted);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion starts from the static playlist; without one, the outer else reports
				// ERROR_EXPANDING with neither a filename nor an id.
				Playlist sourcePlaylist = currentPlaylist;
				String playlistId = null;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// All four resource-id extras must be set. A missing one defaults to 0, and
					// getStringArray throws Resources.NotFoundException for that id.
					final int fileResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename also passes the first test, so it can enable saving.
					// savePlaylist then rejects the null and reports ERROR_SAVING.
					final boolean savePlaylist = (!EMPTY_STR.equals(filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false) ;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(fileResId);
								final String[] titles  = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] types = resources.getStringArray(typesResId);
								// The expander is built only from the id and the name, so the
								// remaining metadata is copied across from the source playlist.
								expander.creator = sourcePlaylist.creator;
								expander.info = sourcePlaylist.info;
								expander.annotation = sourcePlaylist.annotation;
								expander.image = sourcePlaylist.image;
								playlist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// A cancel sent through onStartCommand during expand() shows up here as a
					// cancelled expander.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcasted = new Intent();
							broadcasted.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
							// This replaces the static playlist, so a later ACTION_SAVE writes the
							// expanded version.
							currentPlaylist = playlist;
							broadcasted.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcastManager.sendBroadcast(broadcasted);
						}

						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set in the field before anything else, so that onDestroy will not
				// cancel the loader during this request.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				; // Do nothing - already handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread for every start request, before the intent is queued for the worker.
	 * A cancel therefore takes effect immediately, and the cancel intent itself still reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Flag the cancellation immediately
				cancelled = true;
				// Cancel the loader immediately
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// Cancel the expander
				if (expander != null) {
					expander.cancel();
				}
				// Stop this service
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}


	/**
	 * Wraps the playlist in a new loader, replacing the loader field, and broadcasts
	 * PLAYLIST_SAVED on success. A null playlist, a null or empty filename, or an IOException
	 * instead falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist sourcePlaylist, String filename) {
		if (sourcePlaylist != null && filename != null && !EMPTY_STR.equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(sourcePlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(FILENAME_EXTRA, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Fall through in the case of error or null source playlist
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sends the current status name so receivers can tell which job failed; the filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR_BROADCAST_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			broadcast.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);

	}

}
