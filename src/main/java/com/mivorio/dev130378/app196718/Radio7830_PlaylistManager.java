/*
 * Runs playlist work on the IntentService worker thread and reports each outcome as a local
 * broadcast. Requests arrive as intents whose action picks a load, expand or save branch in
 * onHandleIntent. A cancel intent is acted on in onStartCommand before queueing, so it can
 * interrupt the loader or expander that the worker thread is using. Every step records a
 * PlaylistStatus through setStatus, both in a field and in a private SharedPreferences file, so
 * the static isLoading, isExpanding and isBusy checks can read it without a service instance. The
 * last loaded or expanded playlist is kept in a static field that expand and save read and that
 * AudioService is told about.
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

public class Radio7830_PlaylistManager extends IntentService {

    /**
     * Actions and broadcast names share this prefix, so receivers must register for the full
     * strings built from it.
     */
    private static final String ACTION_PREFIX =
        "com.mivorio.dev130378.app196718.Radio7830.PlaylistManager.";

    // extras use a prefix without the "Radio7830." part
    private static final String EXTRA_PREFIX =
        "com.mivorio.dev130378.app196718.PlaylistManager.";

    /**
     * Load, expand and save are handled in onHandleIntent; cancel takes effect in onStartCommand.
     */
    public static final String
        ACTION_LOAD = ACTION_PREFIX +"action.LOAD",
        ACTION_EXPAND = ACTION_PREFIX +"action.EXPAND",
        ACTION_SAVE = ACTION_PREFIX +"action.SAVE",
        ACTION_CANCEL = ACTION_PREFIX +"action.CANCEL";

    /**
     * Sent through the LocalBroadcastManager with CATEGORY_DEFAULT; the NOT_LOADED and ERROR
     * broadcasts carry the current status name in EXTRA_STATUS.
     */
    public static final String
        BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +"broadcast.PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +"broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +"broadcast.PLAYLIST_EXPANDED",
        BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +"broadcast.PLAYLIST_SAVED",
        BROADCAST_ERROR = ACTION_PREFIX +"broadcast.ERROR";

    /**
     * The four RES_ID extras are string-array resource ids read as parallel arrays during
     * expansion, and MAX_AGE is a long in milliseconds.
     */
    public static final String
        EXTRA_STATUS = EXTRA_PREFIX +"extra.STATUS",
        EXTRA_FILENAME = EXTRA_PREFIX +"extra.FILENAME",
        EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +"extra.SAVE_AFTER_EXPANDING",
        EXTRA_PLAYLIST_ID = EXTRA_PREFIX +"extra.PLAYLIST_ID",
        EXTRA_FILES_RES_ID = EXTRA_PREFIX +"extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = EXTRA_PREFIX +"extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +"extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +"extra.TRACK_TYPES_RES_ID",
        EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +"extra.MAX_AGE_MILLISECS";

    /**
     * Name of the private SharedPreferences file in which the status is stored under
     * STATUS_PREF_KEY.
     */
    private static final String STATUS_FILE_PREFIX
        = "com.mivorio.dev130378.app196718.Radio7830.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Static, so it outlives a single service instance; it is written by a successful load or
     * expand and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by a cancel intent; it is checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;

    public Radio7830_PlaylistManager() {
        super("Radio7830_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio7830_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file loads without cancel or failure and is young enough.
     * Example: maxAge 86400000 and a timestamp 90000000 ms old gives STALE and null. If the loader
     * ends cancelled or failed, null is returned and the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    long age = now -fileLoader.timestamp;
                    // maxAge of 0 or less disables the check; otherwise a negative age, meaning a
                    // timestamp in the future, also counts as stale.
                    if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
                        result = fileLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // The caller turns this null result into a PLAYLIST_NOT_LOADED broadcast that
                // carries NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status persisted by setStatus, giving UNKNOWN when none has been stored yet; the
     * stored string must be a PlaylistStatus name for valueOf to accept it.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs
            = ctx.getSharedPreferences(STATUS_FILE_PREFIX, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_PREF_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
     * error broadcast, as does an IOException. Success sends PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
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
     * commit writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs
            = getSharedPreferences(STATUS_FILE_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status into the broadcast, so setStatus must run before this call.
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * Expanding also counts as loading here.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }

    static boolean isBusy(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before the first intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While saving, the loader is left alone so an unfinished write is not marked cancelled;
     * otherwise a pending or running loader and expander are cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null) {
                if (fileLoader.isPending() || fileLoader.isRunning()) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Intents are handled one at a time on the worker thread, in the order they were queued.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Set first so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; createLoadIntent passes 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over the result, so even a playlist that loaded is dropped
                    // and reported as CANCELLED_LOADING.
                    if (cancelled || ((fileLoader != null) && fileLoader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Reached for NOT_FOUND, STALE or ERROR_LOADING, and also when the loader
                        // failed, with the status left at LOADING.
                        Intent notFoundIntent = new Intent();
                        notFoundIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notFoundIntent.putExtra(EXTRA_STATUS, status.name());
                        notFoundIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notFoundIntent);
                    }
                } else {
                    // A missing or empty filename is reported as a loading error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // Expansion always starts from currentPlaylist; with none, the error broadcast
                // carries no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist originalPlaylist = currentPlaylist;
                String id = null;
                if (originalPlaylist != null) {
                    id = originalPlaylist.id;
                    Playlist resultPlaylist = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String originalFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveIfSuccessful = (!"".equals(originalFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Cancellation is checked once before the expander exists; later cancels are
                    // seen through expander.isCancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expanded playlist keeps the original id and name, and the lines
                            // below copy creator, info, annotation and image as well.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (expander != null) {
                                // The four arrays are passed to expand in this order as parallel
                                // lists.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.creator = originalPlaylist.creator;
                                playlistExpander.info = originalPlaylist.info;
                                playlistExpander.annotation = originalPlaylist.annotation;
                                playlistExpander.image = originalPlaylist.image;
                                resultPlaylist = playlistExpander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                    // Cancellation takes precedence over any result the expander produced.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (resultPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and the
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(resultPlaylist);
                        if (resultPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = resultPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving runs on the same worker thread after the expanded broadcast and
                        // sends its own SAVED or ERROR broadcast.
                        if (saveIfSuccessful) {
                            savePlaylist(resultPlaylist, originalFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // SAVING is set here even when savePlaylist goes on to reject the arguments.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the loader or
     * expander while the worker is still busy with them. stopSelf then leads to onDestroy, which
     * cancels them again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // Cancel intents are queued too, and reach the empty cancel branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
