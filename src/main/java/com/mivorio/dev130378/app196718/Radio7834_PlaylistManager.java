/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and under the "STATUS" key of a private preferences file, so the static query
 * methods can read progress from any context. Loading sets the static currentPlaylist, expanding
 * reads it and replaces it, and saving writes whatever it holds, so a load or setCurrentPlaylist
 * has to come before expand or save. CANCEL is handled in onStartCommand on the main thread, which
 * sets flags that the worker thread checks between steps.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio7834_PlaylistManager extends IntentService {
	/**
	 * Preferences file shared by setStatus, which writes the status, and getStatus, which reads it
	 * back.
	 */
	public static final String PLAYLIST_PREFERENCES = "com.mivorio.dev130378.app196718.Radio7834.PlaylistManager";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Only CANCEL sets this, and nothing clears it, so every later LOAD or EXPAND handled by this
	 * service instance takes the cancelled path.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives service instances and can be read through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the persisted status; broadcastError and the not-loaded broadcast read it for their
	 * STATUS extra, so set it before calling them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader store;
	private volatile PlaylistExpander expander;

	public Radio7834_PlaylistManager() {
		super("Radio7834_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist; an intent without this extra would
	 * get the 86400000 ms default instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent i = new Intent("com.mivorio.dev130378.app196718.Radio7834.PlaylistManager.action.LOAD", null, context, Radio7834_PlaylistManager.class);
		i.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	/**
	 * Returns null when the load is cancelled or fails, or when the data is stale, missing or
	 * unreadable; a cancelled or failed load leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist updatedPlaylist = null;
		// A new loader for each call, stored in the field so onStartCommand and onDestroy can
		// cancel it while it runs.
		store = new PlaylistLoader();
		if (store != null) {
			PlaylistStatus newStatus;
			try {
				// The start time is taken before loading, so the age is measured from when the
				// request began.
				final long startMillis = System.currentTimeMillis();
				store.load(this, filename);
				if (store.isCancelled() || store.hasFailed()) {
					return updatedPlaylist;
				}
				final long ageMillis = startMillis - store.timestamp;
				// Example: max age 86400000 and a timestamp 90000000 ms before the start give an
				// age above the limit, so the result is STALE and null; a timestamp later than the
				// start gives a negative age and is also STALE.
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				updatedPlaylist = store.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(updatedPlaylist);
				return updatedPlaylist;
			} catch (final FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return updatedPlaylist;
	}

	/**
	 * Gives UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the stored
	 * text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences p = c.getSharedPreferences(PLAYLIST_PREFERENCES, MODE_PRIVATE);
		if (p != null) {
			if (p.contains("STATUS")) {
				result = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app196718.Radio7834.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent actionIntent = new Intent();
					actionIntent.setAction("com.mivorio.dev130378.app196718.Radio7834.PlaylistManager.broadcast.PLAYLIST_SAVED");
					actionIntent.addCategory("android.intent.category.DEFAULT");
					actionIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(actionIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so once this returns, getStatus called from another component
	 * sees the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences p = getSharedPreferences(PLAYLIST_PREFERENCES, MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString("STATUS", newStatus.name());
				e.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent actionIntent = new Intent();
		actionIntent.setAction("com.mivorio.dev130378.app196718.Radio7834.PlaylistManager.broadcast.ERROR");
		actionIntent.addCategory("android.intent.category.DEFAULT");
		actionIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			actionIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			actionIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(actionIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(final ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		// EXPANDING also counts as saving, because an expand may be followed by a save.
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// a running save is left to finish writing the file
		if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
			store.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status is.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app196718.Radio7834.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME");
				// Without the extra, the maximum age is one day in milliseconds.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel from any source (the flag, the loader or an earlier expander) turns
					// the result into CANCELLED_LOADING.
					if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent actionIntent = new Intent();
								actionIntent.setAction("com.mivorio.dev130378.app196718.Radio7834.PlaylistManager.broadcast.PLAYLIST_LOADED");
								actionIntent.addCategory("android.intent.category.DEFAULT");
								currentPlaylist = playlist;
								actionIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", filename);
								actionIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(actionIntent);
							}
						} else {
							// Here the STATUS extra holds STALE, NOT_FOUND or ERROR_LOADING, or
							// LOADING if the loader failed without an exception.
							final Intent actionIntent = new Intent();
							actionIntent.setAction("com.mivorio.dev130378.app196718.Radio7834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							actionIntent.addCategory("android.intent.category.DEFAULT");
							actionIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS", status.name());
							actionIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(actionIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev130378.app196718.Radio7834.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					final String playlistId = playlist.id;
					// All four ids need to be supplied: getStringArray throws
					// Resources.NotFoundException for an id that does not exist, such as the
					// default 0.
					final int filesResId = intent.getIntExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME");
					// A missing filename still counts as non-empty here, so the save is tried and
					// savePlaylist reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A CANCEL received earlier stops the work before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.creator = playlist.creator;
								expander.annotation = playlist.annotation;
								expander.image = playlist.image;
								expander.info = playlist.info;
								// The new playlist keeps the source's id, name, creator,
								// annotation, image and info, and its tracks come from the four
								// arrays.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked first, so a cancelled expansion is reported as
					// cancelled even if it built a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent actionIntent = new Intent();
							actionIntent.setAction("com.mivorio.dev130378.app196718.Radio7834.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							actionIntent.addCategory("android.intent.category.DEFAULT");
							// Replacing the current playlist means a later SAVE writes the
							// expanded version.
							currentPlaylist = expandedPlaylist;
							actionIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(actionIntent);
						}
						// The save runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev130378.app196718.Radio7834.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if it is null, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev130378.app196718.Radio7834.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
	 * earlier intent is still running on the worker thread.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app196718.Radio7834.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (store != null) {
					// Marks the running loader cancelled, so onHandleIntent takes the
					// CANCELLED_LOADING path after loadPlaylist returns.
					store.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also runs onDestroy, which cancels the loader and expander
				// again.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, but onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
