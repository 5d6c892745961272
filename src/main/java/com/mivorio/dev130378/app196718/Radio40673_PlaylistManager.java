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

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on a single worker thread. CANCEL is acted
 * on in onStartCommand instead, because a queued intent would only run after the current work
 * ends. Each status is persisted so other components can query it through readStatus.
 */
public class Radio40673_PlaylistManager extends IntentService {
    /** The currently expanded playlist. Static, kept in memory for the entire app lifetime. */
	private static Playlist currentPlaylist = null;
    /** The broadcast manager */
    private LocalBroadcastManager broadcastManager;
    /** The playlist loader */
    private volatile Playlist.PlaylistLoader loader;
    /** The playlist expander */
    private volatile Playlist.PlaylistExpander expander;
    /** Whether the service was cancelled */
    private volatile boolean cancelled;
    /** The current service status */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates an intent for loading a playlist with the
     * given filename, without a maximum age.
	 * 
	 * @param context Context to use
	 * @param filename The filename to load
	 * @return The load intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio40673.PlaylistManager.action.LOAD", null,
				context, Radio40673_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", filename);
		// 0 means no age limit. Without this extra, onHandleIntent falls back to 86400000 ms (24 ×
		// 60 × 60 × 1000, one day).
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

    /**
     * Returns the action prefix for intents and actions
     * sent by this service.
     *
     * @return The action prefix
     */
    public static String getActionPrefix() {
        // Actions and broadcasts use this prefix, e.g. prefix + "broadcast.ERROR". Extra keys use
        // "...PlaylistManager.extra." without "Radio40673".
        return "com.mivorio.dev130378.app196718.Radio40673.PlaylistManager.";
    }

    /**
     * Returns the last persisted status of the service.
     *
     * @return The current status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // File name and "STATUS" key must match setStatus.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev130378.app196718.Radio40673.PlaylistManager",
                Radio40673_PlaylistManager.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a name that is not a constant, so
            // renaming a PlaylistStatus constant breaks reading a previously stored value.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

	/**
	 * Returns the currently expanded playlist. The playlist is static
     * and kept in memory for the entire app lifetime.
	 * 
	 * @return The currently expanded playlist or null if not available.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the currently expanded playlist. The playlist is static and kept
     * in memory for the entire app lifetime.
	 * 
	 * @param playlist Loaded current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * @return Whether the expanding of the current playlist is ongoing.
	 */
	static boolean isExpanding(ContextWrapper context) {
        // Read from persisted preferences, so it reflects the last setStatus even from another
        // process run.
        PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

    /**
     * @return Whether the loading OR expanding of a playlist is ongoing.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Also true while expanding.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

	/**
	 * @return Whether the saving OR expanding of a playlist is ongoing.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * Loads a playlist from the given playlist file.
     *
     * @param filename The filename to load
     * @param maxAgeMillisecs Maximum age of the file, or 0 for no limit
     * @return The loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus;
            try {
                // Taken before open, so time spent opening does not count toward the age. Example:
                // with maxAge 86400000 and a file stamped 90000000 ms before now, the age exceeds
                // the limit and the result is STALE. A timestamp in the future (negative age) is
                // also STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel or failure this returns null and leaves the status at LOADING for
                // onHandleIntent to resolve.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    p = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Runs before currentPlaylist is set and before PLAYLIST_LOADED is broadcast.
                    AudioService.onPlaylistLoaded(p);
                }
                return p;
            } catch (FileNotFoundException e) {
                // Must stay before the IOException catch, since FileNotFoundException is a
                // subclass of it.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return p;
    }

	/**
	 * Saves the given playlist with the given filename.
	 * 
	 * @param playlist The playlist to save
	 * @param filename The filename to save the playlist as
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty filename is rejected like null. The error broadcast then carries the empty
		// name, or none at all.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
			return;
		}
		// From here on, onDestroy leaves the loader running.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast a message
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev130378.app196718.Radio40673.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
	}

    /**
     * Sets the status and persists it to shared preferences.
     *
     * @param status The status to set
     */
    private void setStatus(PlaylistStatus status) {
        // Store
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app196718.Radio40673.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error intent, setting the status and optional filename and playlist ID.
     *
     * @param filename Optional filename to add to the intent. Can be null.
     * @param playlistId Optional playlist ID to add to the intent. Can be null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast a message
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app196718.Radio40673.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current status field, so callers must call setStatus before this.
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Android needs a public no-argument constructor to instantiate the service.
     */
    public Radio40673_PlaylistManager() {
        // The super constructor takes a name for this worker thread, which is helpful for debugging
        super("Radio40673_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtain broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Kill any running work
        if (status != PlaylistStatus.SAVING) {
            // Not possible to interrupt save
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if ("com.mivorio.dev130378.app196718.Radio40673.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME");
            // Defaults to one day (86400000 ms) when the extra is absent.
            long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist p = loadPlaylist(filename, maxAgeMillisecs);
            // Check whether the user cancelled the loading, in that case don't do anything
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (p != null) {
                if (p != null) {
                    // Broadcast a message
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev130378.app196718.Radio40673.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before broadcasting so that receivers calling getCurrentPlaylist see the
                    // new playlist.
                    currentPlaylist = p;
                    loadedIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID", p.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else {
                // Broadcast a message
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.mivorio.dev130378.app196718.Radio40673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the
                // loader failed without throwing.
                notLoadedIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
        } else if ("com.mivorio.dev130378.app196718.Radio40673.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Just expand the current playlist
            Playlist fullPlaylist = null;
            // Snapshot of the static field, so a concurrent replacement does not affect this run.
            Playlist original = currentPlaylist;
            if (original == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String id = original.id;
            // Each id must name a string-array resource. getStringArray throws
            // Resources.NotFoundException for 0 or an unknown id.
            int filesResId = intent.getIntExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME");
            boolean defaultBoolValue = false;
            // Saving requires the extra to be true (default false) and a filename that is not
            // empty.
            boolean saveAfterwards = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", defaultBoolValue);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original.id);
                return;
            } else {
                Resources r = getResources();
                if (r != null) {
                    expander = new Playlist.PlaylistExpander(original.id, original.name);
                    if (expander != null) {
                        String[] files = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descriptionsResId);
                        String[] trackTypes = r.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander currentExpander = expander;
                        // Flags are carried over from the unexpanded playlist.
                        currentExpander.shuffle = original.shuffle;
                        currentExpander.repeat = original.repeat;
                        currentExpander.autoPlay = original.autoPlay;
                        currentExpander.continuousPlay = original.continuousPlay;
                        Playlist p = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                        fullPlaylist = p;
                    }
                }
            }
            // The expander may have been cancelled by CANCEL while expand was running.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            if (fullPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(fullPlaylist);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
            if (fullPlaylist != null) {
                Intent expandedIntent = new Intent();
                expandedIntent.setAction("com.mivorio.dev130378.app196718.Radio40673.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before broadcasting so receivers see the expanded playlist.
                currentPlaylist = fullPlaylist;
                expandedIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID", fullPlaylist.id);
                broadcastManager.sendBroadcast(expandedIntent);
                // The status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING,
                // after the EXPANDED broadcast.
                if (saveAfterwards) {
                    // Save the playlist and broadcast a message when done
                    savePlaylist(fullPlaylist, filename);
                }
            }
        } else if ("com.mivorio.dev130378.app196718.Radio40673.PlaylistManager.action.SAVE".equals(action)) {
            // A null current playlist makes savePlaylist report ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME");
            // Save the playlist and broadcast a message when done
            savePlaylist(currentPlaylist, filename);
        } else if ("com.mivorio.dev130378.app196718.Radio40673.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so it can flag work that is running on the worker thread.
        if ((intent != null) && "com.mivorio.dev130378.app196718.Radio40673.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Shut down the service
            stopSelf();
        }
        // CANCEL is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
