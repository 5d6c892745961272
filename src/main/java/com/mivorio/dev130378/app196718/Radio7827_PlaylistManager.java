/*
 * Runs playlist work as a background service that handles one request at a time: loading a
 * playlist file, expanding the most recent playlist with track data from string-array resources,
 * and saving that playlist to a file. Each step records its progress as a PlaylistStatus, both in
 * a field and in private shared preferences, so the static query methods can read it from any
 * Context. The loaded or expanded playlist is kept in a static field, which is how a later expand
 * or save request finds it. Results go out as local broadcasts whose actions start with
 * getActionPrefix(). A cancel request is acted on at once in onStartCommand: it sets a flag and
 * stops the running loader or expander.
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

public class Radio7827_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file that holds the last status under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app196718.Radio7827.PlaylistManager";

    private static final String ACTION_LOAD = "com.mivorio.dev130378.app196718.Radio7827.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app196718.Radio7827.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app196718.Radio7827.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app196718.Radio7827.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used when a load intent has no max-age extra: 86400000 ms = 24 × 60 × 60 × 1000, one day.
     */
    private static final long DEFAULT_MAX_AGE = 86400000L;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance; set only after a successful load or
     * expand, and read by the expand and save actions.
     */
    private static Playlist lastPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both read these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent on the main thread and checked by the worker between steps.
     */
    private volatile boolean cancelled;

    public Radio7827_PlaylistManager() {
        super("Radio7827_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Return an Intent to load a playlist.
        Intent startIntent = new Intent(ACTION_LOAD, null, context, Radio7827_PlaylistManager.class);
        startIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero turns off the staleness check in loadPlaylist.
        startIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0 = any age
        return startIntent;
    }

    /**
     * Returns null if the load is cancelled, fails, is stale or throws. In those cases the status
     * explains why, apart from the cancelled or failed path, which returns without changing it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        boolean loaded = false;
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus status = PlaylistStatus.UNKNOWN;
            try {
                // The time is taken before loading, so the age compares the file's timestamp with
                // the moment the request started.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed())
                    return playlist;
                long age = currentTime - loader.timestamp;
                // Example: with maxAge 86400000 and a timestamp from 90000000 ms ago, the age
                // exceeds the limit and the playlist is STALE. A timestamp in the future gives a
                // negative age and is also treated as stale. When maxAge is 0, any age is
                // accepted.
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    loaded = true;
                    // AudioService is told about the playlist before the caller broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
                loaded = false;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                loaded = false;
            }
            // The local status starts as UNKNOWN and is replaced only in the catch blocks, so this
            // records NOT_FOUND or ERROR_LOADING after an exception.
            if (!loaded)
                setStatus(status);
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers without a service
     * instance still see the latest state. It is UNKNOWN if nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        PlaylistStatus stat;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf needs the stored text to be exactly the name of a constant; setStatus
                // always writes status.name().
                stat= PlaylistStatus.valueOf(statusName);
            } else
                stat = status;
        } else
            stat = status;
        return stat;
    }

    /**
     * Every broadcast action this class sends is this prefix plus "broadcast." and an event name,
     * such as broadcast.PLAYLIST_LOADED.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app196718.Radio7827.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Status starts as ERROR_SAVING, so a null playlist or a null or empty filename skips the save
     * and is reported as an error with no further check.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    status = PlaylistStatus.SAVED;
                    setStatus(status);

                    Intent broadcastIntent = new Intent();
                    // Receivers get the filename of the saved playlist but no playlist id.
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    status = PlaylistStatus.ERROR_SAVING;
                }
            } else
                return;
        }
        // Covers both invalid input and an IOException from the loader. setStatus runs first
        // because broadcastError reads the status field.
        if (!saved) {
            setStatus(status);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the shared preferences together. commit() writes synchronously, so a
     * status read right after this call sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The intent always carries the current status name, and carries the filename and playlist id
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * All three checks read the persisted status, so they reflect the last step any instance
     * recorded.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast path uses broadcastManager, and onCreate runs
        // before any intent is delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish.
        if (status != PlaylistStatus.SAVING) {
            // The loader is cancelled by setting its state directly, so its isCancelled() check
            // reports the cancel.
            if ((loader != null) && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, the expander is stopped even while a save is in progress.
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        PlaylistStatus status;
        String action;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set before the filename is checked, so readers see LOADING even for a
                // request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent from createLoadIntent carries 0 (any age). Other load intents without
                // the extra fall back to one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                boolean success;
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes priority over the load result, so a playlist loaded just
                    // before a cancel is not broadcast as loaded.
                    if (cancelled || ((loader != null) && loader.isCancelled() || (expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        success = (playlist != null);
                        if (success) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver that reacts by
                            // sending expand or save acts on this playlist.
                            setLastPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = getLastPlaylist();
                // Default failure status for the expand paths that never build a playlist.
                status = PlaylistStatus.ERROR_EXPANDING;
                boolean success = false;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each resource id falls back to 0 when the extra is missing.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int namesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // Only a non-empty filename enables saving. A null filename still reads the
                    // flag, and savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrives before expansion starts stops here with no resources
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        expandedPlaylist = null;
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.sourceUrl);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] names = res.getStringArray(namesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(typesId);
                                // These fields are copied from the source playlist so the built
                                // result keeps the same source and save settings.
                                expander.sourceName = playlist.sourceName;
                                expander.baseDir = playlist.baseDir;
                                expander.sourceType = playlist.sourceType;
                                expander.saveFlag = playlist.saveFlag;
                                expandedPlaylist = expander.expand(files, names, descriptions, trackTypes).build();
                            } else
                                expandedPlaylist = null;
                        } else
                            expandedPlaylist = null;
                    }
                    // Checked after expand returns, so a cancel during expansion drops the result
                    // even if one was built.
                    if ((expander != null) && expander.isCancelled()) {
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        success = false;
                        setStatus(status);

                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        // Order: the status and AudioService are updated, then PLAYLIST_EXPANDED
                        // is sent, then the optional save runs. The save's SAVING and SAVED states
                        // then replace EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        success = (expandedPlaylist != null);
                        if (success) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later save
                            // action writes the expanded version.
                            setLastPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (save)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(status);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    setStatus(status);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its input is valid. Setting it here as well
                // means a save with a null playlist or filename also passes through SAVING before
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                playlist = getLastPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never reset, so it stays set for the rest of this service instance.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which also cancels the loader and
                // expander.
                stopSelf();
            }
        }
        // The cancel intent is still passed to the superclass and queued, where onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
