/*
 * Runs playlist work on a background worker thread: loading a saved playlist from a file,
 * expanding the current playlist from four string-array resources, and saving it, with each
 * outcome reported to the app through local broadcasts. onStartCommand handles CANCEL at once on
 * the main thread by flagging the live loader and expander, and passes every intent on to
 * onHandleIntent, which handles one queued intent at a time. A static current playlist is shared
 * between these steps: LOAD or EXPAND replaces it, and EXPAND and SAVE read it, so without a prior
 * LOAD or setCurrentPlaylist they report an error. Each step also writes its status to
 * SharedPreferences, which lets the static isLoading, isSaving and isExpanding checks answer from
 * any context.
 */
package com.mivorio.dev130378.app196718;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A manager service to load, expand and save playlists in the background
 */
public class Radio115741_PlaylistManager extends IntentService {
    // extras use a prefix without the "Radio115741" part
    private static final String                  EXTRA_PREFIX                     = "com.mivorio.dev130378.app196718.PlaylistManager.";
    /**
     * getActionPrefix() reads PREF_NAME_PREFIX, which is declared further down but is a
     * compile-time constant string, so it is inlined and never null during static initialisation;
     * ACTION_LOAD therefore becomes PREF_NAME_PREFIX + ".action.LOAD".
     */
    static final String                          ACTION_CANCEL                    = getActionPrefix() + "action.CANCEL";
    static final String                          ACTION_EXPAND                    = getActionPrefix() + "action.EXPAND";
    static final String                          ACTION_LOAD                      = getActionPrefix() + "action.LOAD";
    static final String                          ACTION_SAVE                      = getActionPrefix() + "action.SAVE";
    static final String                          BROADCAST_ERROR                  = getActionPrefix() + "broadcast.ERROR";
    static final String                          BROADCAST_PLAYLIST_EXPANDED      = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String                          BROADCAST_PLAYLIST_LOADED        = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String                          BROADCAST_PLAYLIST_NOT_LOADED    = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String                          BROADCAST_PLAYLIST_SAVED         = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String                          EXTRA_DESCRIPTIONS_RES_ID        = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String                          EXTRA_FILENAME                   = EXTRA_PREFIX + "extra.FILENAME";
    static final String                          EXTRA_FILES_RES_ID               = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String                          EXTRA_MAX_AGE_MILLISECS          = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String                          EXTRA_PLAYLIST_ID                = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String                          EXTRA_SAVE_AFTER_EXPANDING       = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String                          EXTRA_STATUS                     = EXTRA_PREFIX + "extra.STATUS";
    static final String                          EXTRA_TITLES_RES_ID              = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String                          EXTRA_TRACK_TYPES_RES_ID         = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * The value stored under this key is always an enum constant name written by setStatus, which
     * is what lets getStatus turn it back into a PlaylistStatus with valueOf.
     */
    private static final String                  PREF_KEY_STATUS                  = "STATUS";
    private static final String                  PREF_NAME_PREFIX                 = "com.mivorio.dev130378.app196718.Radio115741.PlaylistManager";
    private static final String                  PREF_NAME                        = PREF_NAME_PREFIX;
    /**
     * Static, so the playlist outlives each service instance for as long as the process lives, and
     * later EXPAND and SAVE intents read whatever the last LOAD or EXPAND left here.
     */
    private static Playlist                      currentPlaylist                  = null;
    /**
     * Set to true on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent; volatile makes the write visible across threads, and nothing here sets it
     * back to false.
     */
    private volatile boolean                     cancelled                        = false;
    /**
     * Assigned in onCreate, which the framework runs before any intent is handled, so every
     * broadcast send in this class relies on that ordering.
     */
    private LocalBroadcastManager                broadcastManager                 = null;
    /**
     * Both references are written on the worker thread and read on the main thread by
     * onStartCommand and onDestroy, so that a cancel can reach the object currently doing the
     * work.
     */
    private volatile Playlist.PlaylistExpander   expander                         = null;
    private volatile Playlist.PlaylistLoader     loader                           = null;
    /**
     * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast send its
     * name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus              status                           = PlaylistStatus.UNKNOWN;
    /**
     * Constructor
     */
    public Radio115741_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio115741_PlaylistManager");
    }
    /**
     * Create an intent to load a playlist
     * 
     * @param context
     * @param filename
     * @return intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio115741_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, whose test needs maxAgeMillisecs
        // > 0; an intent built without this extra gets a default of one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Load a playlist from disk
     * 
     * @param filename
     * @param maxAgeMillisecs
     * @return playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field rather than a local, so that onStartCommand and onDestroy can mark
        // this loader as cancelled while load is running.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The time is taken before loading, so the time spent reading the file does not add to
            // the playlist's measured age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // Returns null without changing the status; onHandleIntent then checks the cancel
            // flags to decide which broadcast to send.
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }
            long saved = loader.timestamp;
            long millisecsAgo = now - saved;
            // Example: with a one-day limit of 86,400,000 ms and a file saved 90,000,000 ms ago,
            // the age is over the limit and the result is STALE; a negative age, meaning a
            // timestamp later than now, is also treated as stale.
            if (maxAgeMillisecs > 0 && (millisecsAgo < 0 || millisecsAgo > maxAgeMillisecs)) {
                // loaded playlist is too old to use
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // AudioService gets the playlist here, before onHandleIntent checks for cancellation,
            // so it can receive a playlist that ends up reported as cancelled.
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    /**
     * Get the status of the last operation
     * 
     * @param context
     * @return status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This reads the persisted value instead of the instance field, so callers without a
        // reference to the running service still see the last recorded status, and get UNKNOWN if
        // none was ever stored.
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            // Enum valueOf throws IllegalArgumentException for a name that is not a constant; only
            // setStatus writes this key, and it always writes a constant's name.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * Get the base of a valid action for this service
     * 
     * @return action prefix
     */
    public static String getActionPrefix() {
        return PREF_NAME_PREFIX + '.';
    }
    /**
     * Set the current playlist
     * 
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Save a playlist with a given filename
     * 
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING plus an error broadcast that carries the filename.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a CANCEL sent during a save marks the saving
            // loader; onDestroy, however, leaves the loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here skips the shared error path below, which is reached only after a
                // guard failure or an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * Set the local and persistent status
     * 
     * @param newStatus
     */
    private void setStatus(PlaylistStatus newStatus) {
        // update the internal status
        status = newStatus;
        // save the status in the user's preferences
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously on the worker thread, so a getStatus call made after
        // setStatus returns already sees the new value.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }
    /**
     * Broadcast an error result for the operation
     * 
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is read from the field when this runs, so every caller sets the failure
        // status first and broadcasts second.
        intent.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out of the intent entirely; the EXPAND paths always pass a null
        // filename, so their errors carry only the playlist id, if any.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Get the current playlist
     * 
     * @return currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Test to see whether a playlist is currently being expanded
     * 
     * @param context
     * @return true if expanding, otherwise false
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * Test to see whether a playlist is currently being loaded or expanded
     * 
     * @param context
     * @return true if loading or expanding, otherwise false
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, so one expansion makes
        // both checks true.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * Test to see whether a playlist is currently being saved or expanded
     * 
     * @param context
     * @return true if saving or expanding, otherwise false
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /*
     * (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left untouched, so a save in progress is not
        // marked cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // stop the loader
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // stop the expander
            expander.cancel();
        }
        super.onDestroy();
    }
    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one queued intent at a time, while CANCEL may
        // arrive on the main thread at any point.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the extra is missing; createLoadIntent
                // always sets 0, which turns the age check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The cancel flags are checked after the load, and they win even when a playlist
                // was loaded: it is not made current, and CANCELLED_LOADING is broadcast instead.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // broadcast the playlist loaded intent to update the UI
                    if (playlist != null) {
                        intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast is sent, so a
                        // receiver that calls getCurrentPlaylist sees the newly loaded playlist.
                        setCurrentPlaylist(playlist);
                        intent.putExtra(EXTRA_FILENAME, filename);
                        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent);
                    }
                } else {
                    // broadcast the playlist not loaded intent to update the UI
                    intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status carries the reason set by loadPlaylist, such as STALE, NOT_FOUND
                    // or ERROR_LOADING, so receivers can tell an outdated file from a missing one.
                    intent.putExtra(EXTRA_STATUS, status.name());
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String filename = null;
                Playlist playlist = null;
                // Expansion builds on the current playlist's id, name and settings, so without a
                // current playlist it ends at ERROR_EXPANDING with no id.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // A missing resource id defaults to 0, which is never a valid resource, so
                    // getStringArray would throw Resources.NotFoundException; all four extras have
                    // to be supplied.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING after the expansion
                    // itself has succeeded.
                    boolean shouldSave = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Only the service-wide flag is checked before starting; a cancel that arrives
                    // during expansion is caught afterwards through expander.isCancelled().
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        // expand the playlist from the given string array resources
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander keeps the current playlist's id and name, and the
                            // four assignments below give the expanded playlist the same
                            // properties, settings, options and extras.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                expander.properties = currentPlaylist.properties;
                                expander.settings = currentPlaylist.settings;
                                expander.options = currentPlaylist.options;
                                expander.extras = currentPlaylist.extras;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expansion is discarded even if build produced a playlist, so
                    // neither AudioService nor the current playlist receives it.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, even though the current
                        // playlist is only replaced below.
                        AudioService.onPlaylistExpanded(playlist);
                        // broadcast the playlist expanded intent to update the UI
                        if (playlist != null) {
                            intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                        // The save runs after the EXPANDED broadcast and sends its own SAVED or
                        // error broadcast, moving the status from EXPANDED to SAVING and then to
                        // SAVED or ERROR_SAVING.
                        if (shouldSave) {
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
                // savePlaylist sets SAVING again itself; if no current playlist exists, it goes
                // straight to ERROR_SAVING and broadcasts an error with the given filename.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a CANCEL takes effect while the worker thread is still
        // busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // set state to CANCELLED to stop any current processing
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    // stop any current expanding
                    expander.cancel();
                }
                // stop the service
                stopSelf();
            }
        }
        // The superclass queues every intent to the worker thread, including CANCEL, which
        // onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
