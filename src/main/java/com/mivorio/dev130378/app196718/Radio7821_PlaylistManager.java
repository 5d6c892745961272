/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in shared preferences, so other components can poll it through the static helpers. The
 * loaded or expanded playlist is kept in a static field that later expand and save requests read,
 * so one of them must have been set (by a load or setCurrentPlaylist) first. Cancel requests are
 * caught in onStartCommand on the main thread; they set flags and cancel the loader or expander,
 * and the worker checks those flags once loading or expanding finishes.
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

public class Radio7821_PlaylistManager extends IntentService {
    /**
     * Shared by every request and instance: set by a successful load or expand or by
     * setCurrentPlaylist, and read as the input of expand and save.
     */
    private static Playlist currentPlaylist;
    private static final String ACTION_PREFIX =
            "com.mivorio.dev130378.app196718.Radio7821.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Name of the preferences file holding the last status, read through getStatus even when no
     * service instance exists.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app196718.Radio7821.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app196718.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * These four fields are written from onStartCommand and onDestroy on the main thread and read
     * by onHandleIntent on the worker thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader mPlaylistLoader = null;
    private volatile Playlist.PlaylistExpander mPlaylistExpander = null;
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    private volatile boolean mHasBeenCancelled = false;
    /**
     * Set in onCreate; every broadcast goes through it.
     */
    private LocalBroadcastManager mLocalBroadcastManager;
    public Radio7821_PlaylistManager() {
        super("Radio7821_PlaylistManager");
    }
    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio7821_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns null unless the loader finishes without cancel or failure and the age check passes;
     * only that path reads the playlist, sets FRESH and hands it to AudioService.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist result = null;
        mPlaylistLoader = new Playlist.PlaylistLoader();
        if (mPlaylistLoader != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // request.
                long nowMillis = System.currentTimeMillis();
                mPlaylistLoader.load(this, playlistFilename);
                if (!mPlaylistLoader.isCancelled() && !mPlaylistLoader.hasFailed()) {
                    long playlistAgeMillis = nowMillis - mPlaylistLoader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 25 hours old, the age is
                    // 90000000, which is over the limit, so STALE is set and null is returned; a
                    // timestamp in the future gives a negative age and is also treated as stale.
                    if (maxAgeMillis > 0l && (playlistAgeMillis < 0l
                            || playlistAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = mPlaylistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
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
     * Reads the status persisted by setStatus; returns UNKNOWN if no status has ever been written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS)) {
            String status = sp.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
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
     * A null playlist or a null or empty filename skips saving and goes straight to the
     * ERROR_SAVING branch.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
            if (mPlaylistLoader == null) {
                return;
            }
            try {
                mPlaylistLoader.save(this, filename);
                // success becomes true only once save returns without throwing, so any IOException
                // ends in ERROR_SAVING.
                success = true;
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                mLocalBroadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The error broadcast carries the filename so receivers can tell which save failed.
            broadcastError(filename, null);
        }
    }
    /**
     * The status is kept in the field for broadcasts built by this instance and in preferences for
     * the static readers.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        SharedPreferences sp =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS,
                        status.name());
                // commit writes synchronously, so a getStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }
    /**
     * The status extra comes from mStatus, so callers set the failure status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS,
                mStatus.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME,
                    filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        mLocalBroadcastManager.sendBroadcast(broadcastIntent);
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * These checks read the persisted status, so they reflect the last request handled even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, since every handler path broadcasts.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so that an in-progress write is not marked
        // cancelled; any other pending or running load is.
        if (mStatus != PlaylistStatus.SAVING
                && mPlaylistLoader != null
                && (mPlaylistLoader.isPending() || mPlaylistLoader.isRunning())) {
            mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (mPlaylistExpander != null
                && (mPlaylistExpander.isPending()
                || mPlaylistExpander.isRunning()
        )) {
            mPlaylistExpander.cancel();
        }
        super.onDestroy();
    }
    /**
     * IntentService calls this on its single worker thread, so requests run in the order they were
     * queued.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename;
            long maxAgeMillis;
            Playlist playlist = null;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loadPlaylist returns, because
                    // onStartCommand can set these flags while the load is running.
                    if (!mHasBeenCancelled
                            && (mPlaylistLoader == null || !mPlaylistLoader.isCancelled())
                            && (mPlaylistExpander == null || !mPlaylistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before sending so a receiver calling
                                // getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                mLocalBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Here the status left by loadPlaylist is reported: STALE, NOT_FOUND
                            // or ERROR_LOADING, or still LOADING if the loader reported failure or
                            // cancellation without throwing.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            mLocalBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                boolean success = false;
                setStatus(PlaylistStatus.EXPANDING);
                // The input is copied into a local, so a later change to currentPlaylist does not
                // alter this expansion.
                Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist != null) {
                    final String inputPlaylistId = inputPlaylist.id;
                    // Each of the four resource ids defaults to 0 when its extra is absent.
                    int stringArrayFilesResId = intent
                            .getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int stringArrayTitlesResId = intent
                            .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int stringArrayDescriptionsResId = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int stringArrayTypesResId = intent
                            .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // The save flag is read only when the filename is not empty; a null filename
                    // still reads it, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent
                                .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                        false);
                    }
                    // A cancel that arrived before expansion started ends the request here with
                    // the input playlist's id.
                    if (mHasBeenCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else {
                        Resources resources = inputPlaylist != null ? getResources() : null;
                        if (resources != null) {
                            mPlaylistExpander = new Playlist.PlaylistExpander(inputPlaylist.id,
                                    inputPlaylist.name);
                            if (mPlaylistExpander != null) {
                                // The four arrays are read from the app resources by the ids in
                                // the intent and handed together to the expander.
                                final String[] urls = resources.getStringArray(stringArrayFilesResId);
                                final String[] titles = resources.getStringArray(stringArrayTitlesResId);
                                final String[] descriptions = resources.getStringArray(stringArrayDescriptionsResId);
                                final String[] trackTypes = resources.getStringArray(stringArrayTypesResId);
                                mPlaylistExpander.description = inputPlaylist.description;
                                mPlaylistExpander.author = inputPlaylist.author;
                                mPlaylistExpander.imageUrl = inputPlaylist.imageUrl;
                                mPlaylistExpander.copyright = inputPlaylist.copyright;
                                playlist = mPlaylistExpander.expand(urls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander's own cancelled flag decides between reporting a cancel and
                    // judging the result; a null result without cancel is ERROR_EXPANDING.
                    if (!((mPlaylistExpander != null) && mPlaylistExpander.isCancelled())) {
                        if(null != playlist) {
                            success = true;
                        }
                        if (success) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                // Receives the expanded playlist, which becomes currentPlaylist
                                // below.
                                AudioService.onPlaylistExpanded(playlist);
                                if (playlist != null) {
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // As with loading, currentPlaylist changes before the
                                    // broadcast goes out.
                                    currentPlaylist = playlist;
                                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                    mLocalBroadcastManager.sendBroadcast(broadcastIntent);
                                }
                            }
                            // Saving follows the EXPANDED broadcast, so the status then moves on
                            // to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, inputPlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save always writes whatever currentPlaylist holds when the request runs, which
                // may be null and then ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                savePlaylist(playlist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else {
                // Cancel intents also arrive here after onStartCommand has already acted on them,
                // and nothing more is done for them on the worker thread.
                final boolean requestToCancel = ACTION_CANCEL.equals(action);
            }
        }
    }
    /**
     * Runs on the main thread when the intent is delivered, before it is queued, so a cancel takes
     * effect while the worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                mHasBeenCancelled = true;
                if (mPlaylistLoader != null) {
                    mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (mPlaylistExpander != null) {
                    mPlaylistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending or running.
                this.stopSelf();
            }
        }
        // The superclass queues every intent, cancel included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
