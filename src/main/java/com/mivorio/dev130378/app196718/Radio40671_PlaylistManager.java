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
 * IntentService that handles load, expand and save requests one at a time on its worker thread.
 * Each step's status is stored in shared preferences, so other components can read it through
 * readStatus without binding to the service.
 */
public class Radio40671_PlaylistManager extends IntentService {

    /**
     * Action for --and intent extra parameter for-- building a "load playlist" intent.
     * An intent with this action is handled by this service by loading the requested {@see Playlist}.
     */
    static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";

    /**
     * Action for --and intent extra parameter for-- building a "expand playlist" intent.
     * An intent with this action is handled by this service by expanding the current playlist.
     */
    static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";

    /**
     * Action for --and intent extra parameter for-- building a "save playlist" intent.
     * An intent with this action is handled by this service by saving the current playlist.
     */
    static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";

    /**
     * Action for --and intent extra parameter for-- building a "cancel" intent.
     * An intent with this action is handled by this service by stopping any
     * concurrently active playlist manager intent task.
     */
    static final String ACTION_CANCEL_MANAGER_TASK = getActionPrefix() + "action.CANCEL";

    /**
     * Action for --and intent extra parameter for-- sending a "loaded playlist" local broadcast.
     * This local broadcast mus be received by listeners interested in broadcasts with this action
     */
    static final String BROADCAST_LOADED_PLAYLIST = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Action for --and intent extra parameter for-- sending a "expanded playlist" local broadcast.
     * This local broadcast mus be received by listeners interested in broadcasts with this action
     */
    static final String BROADCAST_EXPANDED_PLAYLIST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Action for --and intent extra parameter for-- sending a "saved playlist" local broadcast.
     * This local broadcast mus be received by listeners interested in broadcasts with this action
     */
    static final String BROADCAST_SAVED_PLAYLIST = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Action for --and intent extra parameter for-- sending a "unable to load playlist" local
     * broadcast when errors occur. This local broadcast mus be received
     * by listeners interested in broadcasts with this action
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Action for --and intent extra parameter for-- sending a "playlist manager error" local
     * broadcast when errors occur. This local broadcast mus be received
     * by listeners interested in broadcasts with this action
     */
    static final String BROADCAST_PLAYLIST_MANAGER_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Name of the extra parameter whose value is the name of the playlist file.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME";

    /**
     * Name of the extra parameter whose value is the id of the playlist a broadcast refers to.
     */
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of the extra parameter whose value is the resource id of an array of station names
     * with the same index as the other arrays.
     * @see #EXTRA_FILES_RES_ID
     */
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Name of the extra parameter whose value is the resource id of an array of station descriptions
     * with the same index as the other arrays.
     * @see #EXTRA_FILES_RES_ID
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Name of the extra parameter whose value is the resource id of an array of station track types
     * with the same index as the other arrays.
     * @see #EXTRA_FILES_RES_ID
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Name of the extra parameter whose value is the resource id of an array of station file
     * streams with the same index as the other arrays.
     */
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Name of the extra parameter whose value is an indicator of whether stations expanded from
     * the latest playlist loaded must be saved by the playlist manager.
     * @see #ACTION_EXPAND_PLAYLIST
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the extra parameter whose value is the maximum allowed age of a playlist when loaded.
     * If the age exceeds the limit, the playlist cannot be loaded.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Name of the extra parameter whose value is status of playlist manager operations
     * sent as broadcasts.
     */
    static final String EXTRA_STATUS = "com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS";

    /**
     * Action prefix string used to define intent {@link java.lang.String} parameters
     */
    public static String getActionPrefix() {
        // The shared preferences file name is this prefix without its trailing dot,
        // "com.mivorio.dev130378.app196718.Radio40671.PlaylistManager". setStatus and readStatus
        // must derive it the same way.
        return "com.mivorio.dev130378.app196718" + ".Radio40671.PlaylistManager.";
    };

    /**
     * The last playlist set by the manager
     */
    private static Playlist currentPlaylist;

    /**
     * The playlist loading and saving status of the latest playlist manager operation
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A flag indicating whether the running playlist manager task was cancelled
     */
    private volatile boolean cancelled;

    /**
     * Component responsible for loading and saving playlists
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Component responsible for expanding playlists
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * used to send local intent "system broadcast" broadcasts
     */
    private LocalBroadcastManager broadcastManager;


    public Radio40671_PlaylistManager() {
        // The name passed to IntentService is used for its worker thread.
        super("Radio40671_PlaylistManager");
    }

    private void setStatus(PlaylistStatus status) {

        // The in-memory field is updated first, so broadcastError in this instance sees the new
        // status even if persisting fails.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0,
                getActionPrefix().lastIndexOf(".")), MODE_PRIVATE);
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }

        }
    }

    /**
     * Reads the status of the latest playlist manager operation from the
     * {@link android.content.SharedPreferences} of the playlist manager
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        // Stays UNKNOWN when the preferences hold no status yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0,
                getActionPrefix().lastIndexOf(".")), MODE_PRIVATE);
        if (prefs != null) {

            if (prefs.contains("STATUS")) {

                // The stored string must be a PlaylistStatus constant name, as written by
                // setStatus.
                status = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Builds a load request that skips the age check for the given playlist file.
     */
    static Intent buildLoadIntent(Context context, String filenameStation) {

        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Radio40671_PlaylistManager.class);

        //set file resource

        intent.putExtra(Radio40671_PlaylistManager.EXTRA_FILENAME, filenameStation);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies a
        // cutoff greater than 0.
        intent.putExtra(Radio40671_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {

        // broadcastManager must be set here, before any intent is handled, because every outcome
        // of onHandleIntent broadcasts through it.
        super.onCreate();

        //initialize the local broadcast manager

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any running loader or expander before the service is destroyed
     */
    @Override public void onDestroy() {

        //make sure to cancel the loader if it still exists

    	if(status!=PlaylistStatus.SAVING && (loader!=null && (loader.isPending()||loader.isRunning())) ) {
            //cancel gracefully only
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        //make sure to cancel the expander if it still exists

        if (expander != null && (expander.isPending() || expander.isRunning())) {

            // The expander is cancelled whenever it has started or is running, whatever the
            // current status.
            expander.cancel();
        }

        //onDestroy at the end to make sure the instance and stations are finalized properly first

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time. Cancellation is not handled here
     * because a queued cancel intent would only arrive after the running task ends.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Guards against a null intent.
        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD_PLAYLIST.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            //obtain load parameter

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Without the extra, playlists older than one day are rejected. buildLoadIntent passes
            // 0 to skip this check.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            //validate filename

            if (filename != null && !"".equals(filename)) {

                //load the playlist from the specified file

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                //now determine the outcome of the load procedure for the specified playlist

                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {

                    //the loading was cancelled, so do nothing

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // Cancellation takes precedence over a playlist that did load, so no loaded
                    // broadcast is sent after a cancel.
                    broadcastError(filename, null);
                }
                else if (playlist != null) {

                    //notify the listener about the loaded playlist

                    if (playlist != null) {

                        //broadcast a local intent notifying of completion and report right conditions

                        Intent toBroadcast = new Intent();
                        // The current playlist is replaced before the broadcast is sent, so
                        // receivers that call getCurrentPlaylist see the newly loaded one.
                        toBroadcast.setAction(BROADCAST_LOADED_PLAYLIST);
                        toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        //add extras to the intent

                        Radio40671_PlaylistManager.setCurrentPlaylist(playlist);
                        toBroadcast.putExtra(EXTRA_FILENAME, filename);
                        // The playlist id lets listeners match this broadcast to a playlist.
                        toBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        //send the local intent broadcast

                        broadcastManager.sendBroadcast(toBroadcast);
                    }
                }
                else {

                    //notify the listener about the load error

                    //broadcast a local intent notifying of completion and report right conditions

                    Intent toBroadcast = new Intent();
                    // The status extra carries whatever loadPlaylist recorded, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    toBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    //add extras to the intent

                    toBroadcast.putExtra(EXTRA_STATUS, Radio40671_PlaylistManager.this.status.name());
                    toBroadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(toBroadcast);
                }
            }
            else {

            	// A null or empty filename is rejected before any loader is created.
            	setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
        else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);
            // Reads the shared playlist once, so a setCurrentPlaylist call elsewhere cannot change
            // it partway through the expansion.
            final Playlist current = Radio40671_PlaylistManager.currentPlaylist;
            if (current != null) {

                // Captured before expanding so that error broadcasts refer to the playlist that
                // was being expanded.
                final String loadedPlaylistId = current.id;

                //obtain expand parameters

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // Every resource id defaults to 0 when its extra is absent.
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs both the flag and a non-empty filename. A null
                // filename passes this test but is rejected later by savePlaylist, which reports
                // ERROR_SAVING.
                final boolean playlistSavePostExpand = !"".equals(playlistFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Stays null unless the expander builds a playlist. A null value leads to the
                // ERROR_EXPANDING branch.
                Playlist expanded = null;

                //check whether the expanding operation was cancelled in a
                // previous call to onStartCommand

                if (cancelled) {

                    //the expanding was cancelled, so do nothing

                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    //broadcast the error

                    broadcastError(null, current.id);
                    return;
                }
                else if (current != null) {

                    Resources r = getResources();

                    if (r != null) {

                        //create the playlist expander component

                        this.expander = new Playlist.PlaylistExpander(current.id, current.name);

                        //validate the instantiated playlist expander

                        Playlist.PlaylistExpander expanderTmp = this.expander;
                        if (expanderTmp != null) {

                            // All four ids must name existing string array resources.
                            // getStringArray throws Resources.NotFoundException for an id of 0 or
                            // an unknown id, and nothing here catches it.
                            String[] streamsArray = r.getStringArray(filesResId);
                            String[] titlesArray = r.getStringArray(titlesResId);
                            String[] descsArray = r.getStringArray(descriptionsResId);
                            String[] trackTypesArray = r.getStringArray(trackTypesResId);

                            //carry the settings of the current playlist over to the expanded one
                            expanderTmp.mode = current.mode;
                            // Mode, state, flags and settings are copied before building, so the
                            // expanded playlist behaves like the current one.
                            expanderTmp.state = current.state;
                            expanderTmp.flags = current.flags;
                            expanderTmp.settings = current.settings;

                            // The arrays are read by the same index, so each index describes one
                            // station across streams, titles, descriptions and track types.
                            expanded =expanderTmp.expand(
                            		streamsArray, titlesArray, descsArray, trackTypesArray).build();
                        }
                    }
                }

                //now determine the outcome of the expansion procedure for the specified playlist

                if (this.expander != null && this.expander.isCancelled()) {

                    //the expanding was cancelled, so do nothing

                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // A cancel takes precedence over a playlist that was built, as it does for
                    // loading.
                    broadcastError(null, loadedPlaylistId);
                }
                else if (expanded != null) {

                    // EXPANDED is recorded before the broadcast and before any save. A following
                    // save then moves the status to SAVING and SAVED, or to ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    //let the audio service know about the expansion

                	AudioService.onPlaylistExpanded(expanded);

                    //notify the listener about the expanded playlist

                    if (expanded != null) {

                        //broadcast a local intent notifying of completion and report
                        //the modified condition

                        Intent toBroadcast = new Intent();
                        // The expanded playlist becomes current before the broadcast, and it is
                        // saved only after listeners have been notified.
                        toBroadcast.setAction(BROADCAST_EXPANDED_PLAYLIST);
                        toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        //add a "loaded" playlist id reference extra to the intent

                        Radio40671_PlaylistManager.setCurrentPlaylist(expanded);
                        toBroadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                        //send the local intent broadcast

                        broadcastManager.sendBroadcast(toBroadcast);

                    }

                    //do save if set to do

                    if (playlistSavePostExpand) {

                        //save the expanded playlist to the specified file

                        savePlaylist(expanded, playlistFilename);
                    }
                }
                else {

                    //notify of the unmodified stations
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // The expander produced no playlist. The original id is reported and the
                    // current playlist is left unchanged.
                    broadcastError(null, loadedPlaylistId);
                }
            }
            else {

                //notify of the unmodified stations
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
                // There is no current playlist to expand, so the error broadcast carries neither a
                // filename nor an id.
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE_PLAYLIST.equals(action)) {

            // Saves whatever playlist is current. With none set, or with no filename, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            //save the specified playlist

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(Radio40671_PlaylistManager.currentPlaylist, filename);
        }
        else if (ACTION_CANCEL_MANAGER_TASK.equals(action)) {

            //cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as soon as an intent is delivered, so a cancel takes effect while
     * the worker is still busy. The cancel intent is still queued through super and then ignored
     * by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_CANCEL_MANAGER_TASK.equals(action)) {

                //flag cancellation

                cancelled = true;

                //if there is a loader, ask it to stop working
                if (loader != null) {

                    // The loader is stopped by setting its state. No loader method is called.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                //if there is a expander, ask it to stop working
                if (expander != null) {

                    expander.cancel();
                }

                //stop the service
                stopSelf();
            }
        }

        //return the superclass behavior

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the playlist stored in the specified file, unless it is older than the
     * given maximum age
     *
     * @return the loaded playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(final String filename, long loadCutoffTimeMillis) {

        Playlist playlist = null;

        //create the playlist loader

        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader loaderTmp = loader;
        if (loaderTmp != null) {

            try {

                // The age is measured from when this request started, not from when loading
                // finished.
                final long loadStartTimeMillis = System.currentTimeMillis();

            	loader.load(this, filename);

                //exit if interrupted

                if (loader.isCancelled() || loader.hasFailed()) {

                    // Returns null and keeps the current status. The caller then checks for
                    // cancellation or sends the not-loaded broadcast.
                    return playlist;
                }

                final long lastLoadedMillis = loader.timestamp;
                // Example: with lastUpdated 30 minutes before the start, the age is 1,800,000 ms,
                // which the default one-day cutoff of 86,400,000 ms accepts. A negative age,
                // meaning a timestamp in the future, is treated as stale.
                final long lastLoadedAgeMillis = loadStartTimeMillis - lastLoadedMillis;

                //validate lastupdated against specified load cutoff

                if (loadCutoffTimeMillis > 0 &&
                        (lastLoadedAgeMillis < 0 || lastLoadedAgeMillis > loadCutoffTimeMillis)) {

                    //we won't be loading any stations as they are too old: indicate the playlist
                    //is stale

                	setStatus(PlaylistStatus.STALE);

                    return null;
                }

                playlist = loader.read(this);

            	// FRESH is set only after createPlaylist returns.
            	setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {

            	// This catch must stay before the IOException catch, because FileNotFoundException
            	// is a subclass of IOException.
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {

                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves the given playlist under the specified filename
     */
    private void savePlaylist(Playlist playlist, String filename) {

        //validate input

        if (playlist != null && filename != null && !"".equals(filename)) {

            //set status saving

        	setStatus(PlaylistStatus.SAVING);

            //create a loader for the playlist to save

            loader = new Playlist.PlaylistLoader(playlist);
            // Replaces the loader field, so onDestroy checks this saving loader and no longer sees
            // any earlier loading one.
            if (loader != null) {

                try {

                	loader.save(this, filename);

                    //set status saved

                	setStatus(PlaylistStatus.SAVED);

                    //broadcast a local intent notifying of completion and report condition

                    Intent toBroadcast = new Intent();
                    toBroadcast.setAction(BROADCAST_SAVED_PLAYLIST);
                    toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    //add the saved playlist filename extra to the intent

                    toBroadcast.putExtra(EXTRA_FILENAME, filename);

                    //send the local intent broadcast

                    broadcastManager.sendBroadcast(toBroadcast);

                    // Returning here skips the ERROR_SAVING path below, which is reached on
                    // invalid input or an IOException.
                    return;
                }
                catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }

        //set status error saving

        setStatus(PlaylistStatus.ERROR_SAVING);

        //broadcast a local intent notifying of completion and report
        //the modified condition

        broadcastError(filename, null);
    }

    /**
     * Always carries the current status. The filename and playlist id are added only when they are
     * not null.
     */
    private void broadcastError(String filename, String loadedPlaylistId) {

        //broadcast a local intent notifying of completion and report
        //the modified condition

        Intent toBroadcast = new Intent();
        toBroadcast.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
        toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

        //add a "manager status" extra to the intent

        toBroadcast.putExtra(EXTRA_STATUS, status.name());

        // add a "filename" extra to the intent whose value
        // is the name of the playlist file

        if (filename != null) {

            toBroadcast.putExtra(EXTRA_FILENAME, filename);
        }

        //add a "loaded" playlist id reference extra to the intent

        if (loadedPlaylistId != null) {

            toBroadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylistId);
        }

        //send the local intent broadcast

        broadcastManager.sendBroadcast(toBroadcast);

    }

    /**
     * Sets the playlist held by the manager
     */
    static void setCurrentPlaylist(Playlist playlist) {

        // Static, so it is shared by every instance and kept after the service is destroyed, for
        // as long as the process lives.
        Radio40671_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Return the playlist held by the manager, i.e. the latest loaded or expanded playlist.
     */
    static Playlist getCurrentPlaylist() {

        return Radio40671_PlaylistManager.currentPlaylist;
    }

    /**
     * Return true if the latest playlist manager operation issued was a playlist expanding request
     */
    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus status = Radio40671_PlaylistManager.readStatus(context);

        // Reads the persisted status, so it reflects the latest step even after this service has
        // stopped.
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Return true if the latest playlist manager operation issued was a playlist loading request
     */
    static boolean isBusyLoading(ContextWrapper context) {

        PlaylistStatus status = Radio40671_PlaylistManager.readStatus(context);

        // EXPANDING counts as busy for both loading and saving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Return true if the latest playlist manager operation issued was a playlist saving request
     */
    static boolean isBusySaving(ContextWrapper context) {

        PlaylistStatus status = Radio40671_PlaylistManager.readStatus(context);

        // EXPANDING also counts here, because an expansion can be followed by a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


}
