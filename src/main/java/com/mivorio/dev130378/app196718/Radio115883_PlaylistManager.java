/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by action strings built from getActionPrefix. A load reads a file through
 * Playlist.PlaylistLoader and may reject it by age. An expand turns the held playlist plus four
 * string-array resources into a new playlist through Playlist.PlaylistExpander, and may then save
 * it. Results are kept in the static loadedPlaylist and reported through LocalBroadcastManager
 * broadcasts. Status goes both to a volatile field and to private SharedPreferences, so static
 * helpers can read it from other components. A CANCEL intent is handled in onStartCommand on the
 * main thread, where it can flag work that is already running.
 */
package com.mivorio.dev130378.app196718;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio115883_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance and the static accessors and outlives the service;
     * set after a successful load or expand and used as the source for EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;

    /**
     * Assigned in onCreate; every broadcast below uses it, so no request may be handled before
     * onCreate has run.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile Playlist.PlaylistLoader loadTask;
    /**
     * Set to true only by a CANCEL intent in onStartCommand and not cleared anywhere in this
     * class, so later requests to the same instance also see it.
     */
    private volatile boolean cancelled;

    public Radio115883_PlaylistManager() {
        super("Radio115883_PlaylistManager");
    }

    /**
     * Returns the parsed playlist or null. Null covers cancellation, loader failure, staleness, a
     * missing file and IO errors; only the last three record their own status, so the others leave
     * the caller's LOADING in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist customPlaylist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask == null) {
            return customPlaylist;
        }

        try {
            // Taken before loading, so the age is measured from when the load started.
            long now = System.currentTimeMillis();
            loadTask.load(this, filename);
            if (loadTask.isCancelled() || loadTask.hasFailed()) {
                return customPlaylist;
            }
            // A positive max age rejects playlists that are too old or dated in the future
            long diff = now - loadTask.timestamp;
            // Example: with the default one-day limit of 86,400,000 ms, a file stamped 25 hours
            // ago gives diff 90,000,000 and is STALE; a limit of 0 skips this check entirely.
            if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // The content is only read after the age test passes, so stale files are never parsed.
            customPlaylist = loadTask.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before onHandleIntent sends the PLAYLIST_LOADED
            // broadcast.
            AudioService.onPlaylistLoaded(customPlaylist);
            return customPlaylist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return customPlaylist;
    }

    /**
     * A null or empty name fails with ERROR_SAVING and an error broadcast before anything is
     * written; a successful save broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces any load task, and because status is SAVING here, onDestroy leaves this loader
        // running instead of cancelling it.
        loadTask = new Playlist.PlaylistLoader(playlist);
        if (loadTask == null) {
            return;
        }

        try {
            loadTask.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // The preferences name is the action prefix without its trailing dot; getStatus derives
        // the same name, so both use one file.
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a component reading status right after this call
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status, so every caller sets the failing status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static PlaylistStatus getStatus(ContextWrapper parent) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = parent.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix()
                .length() - 1), MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // An absent key yields UNKNOWN; valueOf throws IllegalArgumentException if the stored
            // string is not a constant name.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper parent) {
        PlaylistStatus status = getStatus(parent);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper parent) {
        PlaylistStatus status = getStatus(parent);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper parent) {
        PlaylistStatus status = getStatus(parent);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE works on.
     */
    static void setLoadedPlaylist(Playlist newPlaylist) {
        loadedPlaylist = newPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is stopped by setting its state directly, while a loader busy saving
        // is left to finish.
        if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isRunning() || loadTask.isPending())) {
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            // Set before any work so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME");
            // Without the extra, playlists older than one day (1000 × 60 × 60 × 24 = 86,400,000
            // ms) are rejected.
            long maxAgeMillis = intent.getLongExtra(
                    "com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after the load returns because CANCEL can arrive from the main thread
            // meanwhile; expandTask may still hold a task from an earlier EXPAND in this instance.
            if (cancelled || (loadTask != null && loadTask.isCancelled())
                    || (expandTask != null && expandTask.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    // Broadcasts the Intent to notify that a playlist is loaded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    this.loadedPlaylist = playlist;
                    broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME",
                            filename);
                    broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else {
                // Broadcasts the Intent to notify that a playlist is not loaded.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Puts the status into the Intent
                broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS",
                        status.name());
                broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local so a setLoadedPlaylist call during expansion does not change
            // the source.
            Playlist source = loadedPlaylist;
            if (source != null) {
                String playlistId = source.id;
                // All four resource ids default to 0, so callers must supply each one for the
                // getStringArray calls below.
                int playlistFilesId = intent.getIntExtra(
                        "com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", 0);
                int playlistTitlesId = intent.getIntExtra(
                        "com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", 0);
                int playlistDescriptionsId = intent.getIntExtra(
                        "com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int playlistTrackTypesId = intent.getIntExtra(
                        "com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String destPlaylist = intent.getStringExtra(
                        "com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME");
                // Saving needs both the flag and a non-empty name; a null name passes this test
                // and then fails in savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(destPlaylist)
                        && intent.getBooleanExtra(
                                "com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist destination = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    Resources r = getResources();
                    if (r != null) {
                        expandTask = new Playlist.PlaylistExpander(source.id, source.name);
                        if (expandTask != null) {
                            String[] playlistFiles = r.getStringArray(playlistFilesId);
                            String[] playlistTitles = r.getStringArray(playlistTitlesId);
                            String[] playlistDescriptions = r.getStringArray(playlistDescriptionsId);
                            String[] playlistTrackTypes = r.getStringArray(playlistTrackTypesId);
                            // Carries the source's image and remote settings over to the expander
                            // before expand runs.
                            expandTask.standardImageId = source.standardImageId;
                            expandTask.remoteImagePrefix = source.remoteImagePrefix;
                            expandTask.remoteAudioPrefix = source.remoteAudioPrefix;
                            expandTask.cdn = source.cdn;
                            destination = expandTask
                                    .expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes)
                                    .build();
                        }
                    }
                }

                // Cancellation is checked again after expand, since CANCEL may have arrived while
                // it ran.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (destination != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the PLAYLIST_EXPANDED broadcast and before any
                    // save.
                    AudioService.onPlaylistExpanded(destination);
                    if (destination != null) {
                        // Broadcasts the Intent to notify that a playlist is
                        // expanded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        this.loadedPlaylist = destination;
                        broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID",
                                destination.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // Runs after the expanded broadcast; its own status changes replace EXPANDED
                    // with SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(destination, destPlaylist);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // Reached when no playlist has been loaded or set, so there is no source to
                // expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME");
            // Saves whatever loadedPlaylist holds; when it is null, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(loadedPlaylist, filename);
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because onStartCommand runs on the main thread while onHandleIntent may be
        // busy; the intent is still queued through super, where onHandleIntent ignores it.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;

            if (loadTask != null) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The prefix must end with a dot, since the preferences name is formed by dropping the last
     * character.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app196718.Radio115883.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent findRadiosIntent = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Radio115883_PlaylistManager.class);
        findRadiosIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check for loads started through this intent.
        findRadiosIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return findRadiosIntent;
    }
}
