/*
 * Runs playlist work as an IntentService: LOAD reads a saved playlist file, EXPAND builds a full
 * playlist from four string-array resources, and SAVE writes a playlist out, each handled one at a
 * time on a worker thread by onHandleIntent. Each step records a status both in a volatile field
 * and in SharedPreferences, so the static readStatus helpers can report it without a service
 * instance. Results go out as local broadcasts and to AudioService. The static currentPlaylist
 * links the actions: LOAD and EXPAND set it, EXPAND and SAVE read it, so a playlist must be loaded
 * or set before expanding or saving. CANCEL is acted on in onStartCommand on the main thread
 * through the shared cancelled, loader and expander fields.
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

public class Radio7823_PlaylistManager extends IntentService {

    /**
     * Mirror of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
     * this field, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so every LOAD or EXPAND this
     * instance handles afterwards reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch this while
     * the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio7823_PlaylistManager() {
        super("Radio7823_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, which turns off the age check in loadPlaylist; an
     * intent without that extra gets one day instead.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(
                "com.mivorio.dev130378.app196718.Radio7823.PlaylistManager.action.LOAD",
                null, context, Radio7823_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME",
                filename);
        intent.putExtra(
                "com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS"
                , 0L);
        return intent;
    }

    /**
     * Returns null and sets STALE, NOT_FOUND or ERROR_LOADING on those failures; when the loader
     * ends cancelled or failed it returns null without touching the status, so it stays LOADING.
     * Example: now 10,000, timestamp 4,000, max age 5,000 gives an age of 6,000, which is STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before load, so time spent loading does not count toward the age.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                final long ageMs = now - loader.timestamp;
                // A max age of zero or less skips the check entirely; a negative age, meaning a
                // timestamp later than now, is treated as stale.
                if (maxAgeMillis > 0) {
                    if (ageMs < 0 || ageMs > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent sets
                // currentPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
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
     * Reads the value setStatus wrote, so it reflects the last status even after the service has
     * stopped; valueOf throws IllegalArgumentException if the stored string names no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences(
                        "com.mivorio.dev130378.app196718.Radio7823.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the preferences file name plus a dot and the start of every action string here, but
     * not the extra keys, which lack the Radio7823 segment.
     */
    public static String getPrefix() {
        return "com.mivorio.dev130378.app196718.Radio7823.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Radio7823_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast, as does an IOException from save. Success sets SAVED and broadcasts
     * PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null &&
                filename != null && !"".equals(filename)) {
            // While the status is SAVING, onDestroy leaves the loader, which is replaced on the
            // next line by this saving loader, uncancelled.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(
                        "com.mivorio.dev130378.app196718.Radio7823.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(
                        "com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME",
                        filename);
                broadcastManager.sendBroadcast(intent);
                // Keeps the success path from falling through to the error status below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus on any thread sees the new value once this
     * returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs =
                getSharedPreferences(
                        "com.mivorio.dev130378.app196718.Radio7823.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field, so callers set the failure status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String expandedPlaylistId) {
        final Intent intent = new Intent();
        intent.setAction(
                "com.mivorio.dev130378.app196718.Radio7823.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(
                "com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            intent.putExtra(
                    "com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME",
                    filename);

        }
        if (expandedPlaylistId != null) {
            intent.putExtra(
                    "com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID",
                    expandedPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status rather than the field, so callers need only a context.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before onStartCommand and onHandleIntent, and every
        // broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone, while an expander still pending or running is cancelled
        // whatever the status.
        if (this.status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app196718.Radio7823.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before the filename is checked, so an empty name briefly
                // shows LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME");
                final long maxAgeMillisToUseWithoutDownload =
                        intent.getLongExtra(
                                "com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L /* 1 day */);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisToUseWithoutDownload);
                    // Cancellation wins even when a playlist was read; the expander check also
                    // covers an expander left over from an earlier EXPAND in this instance.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                             || (expander != null && expander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "com.mivorio.dev130378.app196718.Radio7823.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // Assigned before the broadcast so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(
                                    "com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME",
                                    filename);
                            broadcast.putExtra(
                                    "com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        return;
                    } else {
                        // The STATUS extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
                        // or still LOADING when the loader was cancelled or failed.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(
                                "com.mivorio.dev130378.app196718.Radio7823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra(
                                "com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcast.putExtra(
                                "com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev130378.app196718.Radio7823.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy, so a later change to the static field cannot swap the playlist
                // mid-expansion; its id is kept for error broadcasts.
                final Playlist playlistToBeExpanded = currentPlaylist;
                if (playlistToBeExpanded != null) {
                    Playlist expandedPlaylist = null;
                    final String expandedPlaylistId = playlistToBeExpanded.id;
                    // The four resource ids default to 0 and are passed to getStringArray
                    // unchecked, so a caller must supply all four.
                    final int arraysId =
                            intent.getIntExtra(
                                    "com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    final int titlesId =
                            intent.getIntExtra(
                                    "com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    final int descriptionsId =
                            intent.getIntExtra(
                                    "com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    final int typesId =
                            intent.getIntExtra(
                                    "com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    final String playlistSaveFileName =
                            intent.getStringExtra(
                                    "com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME");
                    // True only when SAVE_AFTER_EXPANDING is set and the filename is not the empty
                    // string; a missing filename passes this test and is then rejected by
                    // savePlaylist as ERROR_SAVING. The save runs on this worker thread.
                    final boolean saveInMainThread =
                            ((!"".equals(playlistSaveFileName)) &&
                                    intent.getBooleanExtra(
                                            "com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                            false));
                    // Checked before any resources are read, so a cancel received earlier skips
                    // the work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToBeExpanded.id);
                        expandedPlaylist = null;
                        return;
                    } else {
                        if (playlistToBeExpanded != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(
                                        playlistToBeExpanded.id,
                                        playlistToBeExpanded.name);
                                if (expander != null) {
                                    final String[] files =
                                            resources.getStringArray(arraysId);
                                    final String[] titles =
                                            resources.getStringArray(titlesId);
                                    final String[] descriptions =
                                            resources.getStringArray(descriptionsId);
                                    final String[] trackTypes =
                                            resources.getStringArray(typesId);
                                    // Copies the metadata onto the expander so the built playlist
                                    // keeps it alongside the expanded tracks.
                                    expander.description = playlistToBeExpanded.description;
                                    expander.imageUrl = playlistToBeExpanded.imageUrl;
                                    expander.author = playlistToBeExpanded.author;
                                    expander.link = playlistToBeExpanded.link;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // A cancel that arrives during expand discards any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // Order: EXPANDED, AudioService, replace currentPlaylist, broadcast, then
                        // the optional save, which moves the status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "com.mivorio.dev130378.app196718.Radio7823.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(
                                    "com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveInMainThread) {
                            savePlaylist(expandedPlaylist, playlistSaveFileName);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                } else {
                    // No current playlist, so the error broadcast carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev130378.app196718.Radio7823.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist sets SAVING again or reports
                // ERROR_SAVING if playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev130378.app196718.Radio7823.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app196718.Radio7823.PlaylistManager.action.CANCEL".equals(action)) {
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
