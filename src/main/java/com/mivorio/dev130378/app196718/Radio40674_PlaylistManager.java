/*
 * Runs playlist work as an IntentService: load, expand and save requests are handled one at a time
 * on its worker thread, while cancel requests act at once in onStartCommand on the main thread.
 * The loaded or expanded playlist is kept in a static field shared with other components. Each
 * step writes a status to SharedPreferences, so the static query helpers can read progress from
 * any Context. Results go out as local broadcasts carrying the filename, the playlist id or the
 * status name.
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

public class Radio40674_PlaylistManager extends IntentService {

    /**
     * Intent actions accepted by onHandleIntent and onStartCommand.
     */
    public static final String ACTION_EXPAND   = "com.mivorio.dev130378.app196718.Radio40674.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE     = "com.mivorio.dev130378.app196718.Radio40674.PlaylistManager.action.SAVE";
    public static final String ACTION_LOAD     = "com.mivorio.dev130378.app196718.Radio40674.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL   = "com.mivorio.dev130378.app196718.Radio40674.PlaylistManager.action.CANCEL";

	/**
	 * The four *_RES_ID extras are resource ids of string arrays read with
	 * Resources.getStringArray during expansion.
	 */
	public static final String EXTRA_FILES_RES_ID           = "com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID          = "com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID     = "com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID            = "com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME               = "com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS      = "com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS                 = "com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The status is stored under this key as the enum constant's name().
	 */
	static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev130378.app196718.Radio40674.PlaylistManager";
	static final String PLAYLIST_MANAGER_PREF_STATUS = "STATUS";

	/**
	 * Broadcast actions are this prefix plus "broadcast" plus a suffix, e.g. BROADCAST_ERROR ends
	 * in "broadcast.ERROR".
	 */
	public static final String ACTION_PREFIX = "com.mivorio.dev130378.app196718.Radio40674.PlaylistManager.";
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

	/**
	 * Static, so it outlives this service instance within the process and is read by later EXPAND
	 * and SAVE requests.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio40674_PlaylistManager() {
		super("Radio40674_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; a LOAD intent without this
	 * extra gets 24 hours instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio40674_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or failed, when the file is stale, missing or
	 * unreadable; only the last three set a status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can cancel it mid-load.
		loader = new Playlist.PlaylistLoader();
		try {
			if (loader != null) {
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				// Example: maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms before start
				// gives age 90,000,000, so STALE; a timestamp after start gives a negative age,
				// also STALE.
				long age = start - loader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.read(this);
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
		return playlist;
	}

	/**
	 * commit() writes synchronously, so getStatus called from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(PLAYLIST_MANAGER_PREF_STATUS, status.name());
				e.commit();
			}
		}
		return;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException for any
	 * string that is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		PlaylistStatus savedStatus = status;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_MANAGER_PREF_STATUS)) {
				savedStatus = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREF_STATUS, status.name()));
				if (savedStatus != null) {
					status = savedStatus;
				}
			}
		}
		return status;
	}

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end with ERROR_SAVING and
	 * an error broadcast; only a completed save sends BROADCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replaces the loader field; while status is SAVING, onDestroy does not cancel it.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						saved = true;
						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The current status name lets receivers tell which step failed; filename and id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any start request is handled, since every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks a pending or running loader cancelled unless a save is under way, and cancels any
		// active expander, before super.onDestroy stops the worker.
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
		return;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default is 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading finishes; the expander test covers an expander left by
					// an earlier EXPAND in this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist get
							// this playlist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
						// the loader failed without throwing.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
						return;
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist already loaded or set through setCurrentPlaylist;
				// otherwise it ends with ERROR_EXPANDING.
				Playlist source = currentPlaylist;
				if (source != null) {
					String playlistId = source.id;
					// 0 is never a valid resource id, so a missing extra makes getStringArray
					// throw Resources.NotFoundException.
					int resFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int resDescriptions  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int resTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist playlist = null;
					// A cancel that arrived before this intent was handled skips the expansion
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else {
						Resources r = getResources();
						if (r != null) {
							// Stored in the field so a cancel can reach it; metadata is copied
							// from the source playlist.
							expander = new Playlist.PlaylistExpander(source.id, source.name);
							if (expander != null) {
								String[] files = r.getStringArray(resFiles);
								String[] titles = r.getStringArray(resTitles);
								String[] descriptions = r.getStringArray(resDescriptions);
								String[] trackTypes = r.getStringArray(resTrackTypes);
								expander.description = source.description;
								expander.author = source.author;
								expander.imageUri = source.imageUri;
								expander.copyright = source.copyright;
								Playlist expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								playlist = expandedPlaylist;
							}
						}
					}
					// Checked again because a cancel can arrive while expand runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						// Order: EXPANDED status, AudioService, replace currentPlaylist and
						// broadcast, then the optional save, which moves status on to SAVING and
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No source playlist, so the error broadcast carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this point, such as the result of an
				// earlier load or expand.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
		return;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
