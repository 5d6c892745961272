/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one request at a
 * time, and reports each outcome through local broadcasts. Each step records a status both in a
 * volatile field and in shared preferences, so the static helpers can read it from any context
 * even when no service is running. A successful load or expansion stores the playlist in the
 * static lastPlaylist through sendPlaylistStatusBroadcast. EXPAND and SAVE then work on that
 * stored playlist, so a load or a call to setLastPlaylist must come first. Cancel intents act in
 * onStartCommand on the main thread, by flagging the loader or expander that is running.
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

public class Radio241257_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app196718.Radio241257.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app196718.PlaylistManager.";
    public static final String PREF_NAME = "com.mivorio.dev130378.app196718.Radio241257.PlaylistManager";

    /**
     * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
     * read and cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance: the playlist from one LOAD request is what
     * a later EXPAND or SAVE request works on, for as long as the process lives.
     */
    private static Playlist lastPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set to true only by ACTION_CANCEL in onStartCommand. The LOAD and EXPAND branches read it,
     * and nothing shown here resets it.
     */
    private volatile boolean cancelled;

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Key under which setStatus stores the status name and getStatus reads it back.
     */
    private static final String STATUS = "STATUS";

    public Radio241257_PlaylistManager() {
        super("Radio241257_PlaylistManager");
    }

    /**
     * Starting this service to perform a playlist load
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The max age is set to 0, which turns off the staleness check in loadPlaylist because of
        // its maxAgeMillis > 0 guard. An intent without this extra gets the 24-hour default
        // instead.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio241257_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status from preferences rather than from the field, so it reports what the last
     * instance wrote, even after that instance has stopped. For example, after a finished load
     * that set FRESH, it returns false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = getStatus(contextWrapper);
        final boolean loadingOrExpanding = currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
        return loadingOrExpanding;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = getStatus(contextWrapper);
        final boolean expanding = currentStatus == PlaylistStatus.EXPANDING;
        return expanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = getStatus(contextWrapper);
        final boolean savingOrExpanding = currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
        return savingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //Get an instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish, while a pending or running expander is
        // cancelled in every case.
        if (status != PlaylistStatus.SAVING) { //Saving doesn't get interrupted
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored so that the action checks below never dereference it.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the allowed age is 24 × 60 × 60 × 1000 = 86,400,000 ms.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
            Playlist playlist;

            if (filename == null || "".equals(filename)) {
                //Invalid filename
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAgeMillis);

            // Cancellation is checked before the result, so a cancelled run reports
            // CANCELLED_LOADING even if a playlist was read. An expander cancelled during an
            // earlier request in the same instance also counts here.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                //Loading or expanding was cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                //Loading was successful

                //Announce to the application that the playlist is available
                sendPlaylistStatusBroadcast(BROADCAST_PLAYLIST_LOADED, filename, playlist);
            } else {
                // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING. If the loader was cancelled or failed without an exception, it is
                // still LOADING.
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            //Expanding was requested
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion uses lastPlaylist, which a successful load or expansion, or
            // setLastPlaylist, must have set beforehand.
            final Playlist playlist = lastPlaylist;
            String playlistId = null;

            if (playlist == null) {
                //The last loaded playlist is not available
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else {
                playlistId = playlist.id;
            }

            // A missing extra defaults to 0, which is not a valid resource id for getStringArray,
            // so callers need to supply all four array ids.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving requires both the extra and a filename that is not empty. A null filename
            // still passes this test and is then rejected by savePlaylist with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            final Resources r;
            final String[] defaultFiles;
            final String[] defaultTitles;
            final String[] defaultDescriptions;
            final String[] defaultTrackTypes;

            // This flag is checked only once, before expansion starts. A cancel that arrives while
            // expand runs is detected through playlistExpander.isCancelled() below.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                if (playlist != null && (r = getResources()) != null) {
                    // Stored in the field so that onStartCommand and onDestroy can reach this
                    // expander and cancel it while it runs.
                    if ((playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name)) != null) {
                        //There is an expander to handle
                        defaultFiles = r.getStringArray(filesResId);
                        defaultTitles = r.getStringArray(titlesResId);
                        defaultDescriptions = r.getStringArray(descriptionsResId);
                        defaultTrackTypes = r.getStringArray(trackTypesResId);

                        playlistExpander.description = playlist.description;
                        playlistExpander.author = playlist.author;
                        playlistExpander.imageUrl = playlist.imageUrl;
                        playlistExpander.link = playlist.link;

                        // The four resource arrays are passed to expand as parallel lists of
                        // files, titles, descriptions and track types.
                        expandedPlaylist = playlistExpander.expand(defaultFiles, defaultTitles, defaultDescriptions, defaultTrackTypes).build();
                    }
                }
            }

            if (playlistExpander != null && playlistExpander.isCancelled()) {
                //Expansion was cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                //Expansion was successful
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist before any broadcast receiver does.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                // This also replaces lastPlaylist with the expanded version, so a later SAVE
                // request writes the expanded playlist.
                sendPlaylistStatusBroadcast(BROADCAST_PLAYLIST_EXPANDED, null, expandedPlaylist);

                if (saveAfterExpanding) {
                    //Save after expanding was requested
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                //Expansion failed
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            //Saving was requested
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final Playlist playlist = lastPlaylist;

            // Null checks on both the playlist and the filename happen inside savePlaylist, which
            // sets ERROR_SAVING when either is invalid.
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            //Cancelling is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread as soon as the intent arrives, so these
                // flags take effect during a long load. If they waited in the queue, they would
                // only run after the load finished.
                cancelled = true;
                if (playlistLoader != null) {
                    //This will interrupt the loading process
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    //This will interrupt the expanding process
                    playlistExpander.cancel();
                }
                // Stopping the service also runs onDestroy, which cancels pending work again. The
                // cancel intent itself is still queued by super and does nothing in
                // onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when it is read and fresh; otherwise it returns null. Each failing
     * path either sets its own status or leaves LOADING in place when the loader reports
     * cancellation or failure.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }

        Playlist p = null;
        PlaylistStatus errorStatus;
        try {
            long startMillis = System.currentTimeMillis();
            playlistLoader.load(this, filename); //We may get IOExceptions here
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                return null;
            }
            // Example: with startMillis 10,000,000 and a timestamp of 9,000,000, age is 1,000,000
            // ms, which is within the default 86,400,000, so the playlist is read. A timestamp
            // later than startMillis gives a negative age, which is treated as stale.
            long age = startMillis - playlistLoader.timestamp;
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            p = playlistLoader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(p);
            return p;
        } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(errorStatus);
        return p;
    }

    /**
     * Shared by the SAVE action and by EXPAND with save requested. It replaces playlistLoader, so
     * a cancel during saving marks this saving loader, although onDestroy skips it while the
     * status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            //Invalid parameters
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename); //We may get IOExceptions here
            setStatus(PlaylistStatus.SAVED);

            // SAVED is written before this broadcast, so a receiver that calls getStatus already
            // sees it.
            final Intent playlistSavedIntent = new Intent();
            playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(playlistSavedIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so getStatus in another component sees the new value as soon as
     * this returns. Mode 0 is MODE_PRIVATE.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences settings = getSharedPreferences(Radio241257_PlaylistManager.PREF_NAME, 0);
        if (settings != null) {
            final SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(STATUS, status.name());
                settingsEditor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(Radio241257_PlaylistManager.PREF_NAME, 0);
        // When no status has been stored yet, UNKNOWN is returned. valueOf throws on a stored name
        // that is not a PlaylistStatus constant.
        if (settings != null && settings.contains(STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status comes from the field, so callers set the failure status before calling this
        // method.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    private void sendPlaylistStatusBroadcast(String What, String filename, Playlist playlist) {
        final Intent playlistIntent = new Intent();
        playlistIntent.setAction(What);
        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The playlist is stored as lastPlaylist as a side effect, even when it is null. The
        // filename and id are attached only when a playlist is present.
        lastPlaylist = playlist;
        if (playlist != null) {
            if (filename != null) {
                playlistIntent.putExtra(EXTRA_FILENAME, filename);
            }
            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }

        //Announce to the application that the playlist is available
        broadcastManager.sendBroadcast(playlistIntent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code provide the playlist that a later EXPAND or SAVE request works on, without a
     * LOAD request first.
     */
    static void setLastPlaylist(Playlist lastPlaylist) {
        Radio241257_PlaylistManager.lastPlaylist = lastPlaylist;
    }
}
