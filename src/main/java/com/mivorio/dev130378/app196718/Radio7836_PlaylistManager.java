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
 * An {@link android.app.IntentService} subclass for asynchronous processing of passed
 * actions. Has a persistent status indicator
 */
public class Radio7836_PlaylistManager extends IntentService {

    /**
     * The playlist from the last load or expand...
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     * setStatus keeps it equal to the value stored in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Local broadcast manager...
    private LocalBroadcastManager broadcastManager = null;

    // When loading we need to be able to interupt if stop is hit
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Held in fields so that onStartCommand and onDestroy, on the main thread, can cancel work
     * running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only in onStartCommand and not cleared in this class, so it stays true for later intents
     * handled by the same instance.
     */
    private volatile boolean cancelled = false;

    /**
     * Creates the service with the name of its worker thread.
     */
    public Radio7836_PlaylistManager () {
        // IntentService runs queued intents one at a time, in arrival order, on a worker thread
        // with this name.
        super ( "Radio7836_PlaylistManager" );
    }

    /*
     * The PlaylistLoader load parameters...
     */
    private static final String PREF_STATUS = "STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. This is below the int limit, so computing it
     * in int before widening to long cannot overflow. Used only when the load intent has no max
     * age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    /*
     * The shared preferences file holding the status...
     */
    private static final String SHARED_PREFS = "com.mivorio.dev130378.app196718.Radio7836.PlaylistManager";
    /*
     * IntentService actions and extras...
     */
    private static final String ACTION_LOAD = "com.mivorio.dev130378.app196718.Radio7836.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app196718.Radio7836.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app196718.Radio7836.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app196718.Radio7836.PlaylistManager.action.CANCEL";

    /**
     * The extras passed to and from the service
     */
    private static final String EXTRA_STATUS                    = "com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME                  = "com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE                   = "com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID              = "com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID             = "com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID       = "com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID        = "com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING      = "com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID               = "com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcast action strings...
    private static final String BROADCAST_ERROR            = "com.mivorio.dev130378.app196718.Radio7836.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED  = "com.mivorio.dev130378.app196718.Radio7836.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.mivorio.dev130378.app196718.Radio7836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED   = "com.mivorio.dev130378.app196718.Radio7836.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED= "com.mivorio.dev130378.app196718.Radio7836.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Get the preferences name followed by a dot, as a prefix
     * @return
     */
    public static String getPrefsName () {
        // For example, this returns SHARED_PREFS followed by a single trailing dot, ready to have
        // a key appended.
        return ( SHARED_PREFS + "." );
    }

    /**
     * Create the intent that loads the playlist in the passed file name. A max age of 0
     * accepts the saved file whatever its age
     * @param context
     * @param fileName
     * @return
     */
    static Intent createLoadIntent ( Context context, String fileName ) {

        // Create the intent...
        Intent intent = new Intent (
                Radio7836_PlaylistManager.ACTION_LOAD, null, context, Radio7836_PlaylistManager.class
        );

        // Populate the extras...
        intent.putExtra ( Radio7836_PlaylistManager.EXTRA_FILENAME, fileName );
        // Must be the long literal 0L. getLongExtra does not return a stored Integer, so an int 0
        // would be ignored and the one-day default would apply instead.
        intent.putExtra ( Radio7836_PlaylistManager.EXTRA_MAX_AGE, 0L );

        // Return the resulting intent...
        return ( intent );

    }

    /**
     * Load the playlist saved in the passed file. A max age of 0 means loaded file is
     * always assumed to be valid
     * @param fileName Must be provided or loading will fail
     * @param maximumAge See above
     * @return The loaded playlist or null
     */
    private Playlist loadPlaylist ( String fileName, long maximumAge ) {

        // Set up the loader...
        Playlist playlist = null;
        // Stored in the field before load starts, so a cancel arriving mid-load can reach it.
        loader = new Playlist.PlaylistLoader ();
        if ( loader != null ) {

            // Wrap for error detection...
            try {

                // Now load the playlist...
                long start = System.currentTimeMillis();
                // A FileNotFoundException maps to NOT_FOUND and any other IOException to
                // ERROR_LOADING. The narrower catch has to stay first. On cancel or failure no
                // status is set here, and the caller deals with cancellation.
                loader.load ( this, fileName );

                // Neither cancelled nor failed so we can continue?
                if ( ! loader.isCancelled () && ! loader.hasFailed () ) {

                    // Check the age...
                    long ageMilliSecs = start - loader.timestamp;
                    // start is taken before loading, so the load time does not count toward the
                    // age. A max age of 0 or less accepts any file. Otherwise a future timestamp
                    // (negative age) is stale too. For example, a max of 86,400,000 with a file
                    // saved 90,000,000 ms earlier gives STALE.
                    if ( (  maximumAge <= 0L ) || ( ( ageMilliSecs >= 0L ) && ( ageMilliSecs <= maximumAge ) ) ) {

                        // Load it...
                        playlist = loader.read ( this );

                        // Store the load status...
                        this.setStatus(PlaylistStatus.FRESH);

                        // Set the playlist in the audio server...
                        AudioService.onPlaylistLoaded ( playlist );

                    } else {

                        // Store the load status...
                        this.setStatus(PlaylistStatus.STALE);

                    }

                }
            } catch ( FileNotFoundException fnf ) {

                // Store the load status...
                this.setStatus(PlaylistStatus.NOT_FOUND);

            } catch ( IOException ioe ) {

                // Report the error...
                ioe.printStackTrace();

                // Store the load status...
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Return what if anything got loaded...
        return ( playlist );
    }

    /**
     * Get the status of the playlist manager
     * @return
     */
    static PlaylistStatus getStatus ( ContextWrapper cw ) {

        // Set the default...
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Load the stateful settings from preferences...
        SharedPreferences storedSettings = cw.getSharedPreferences (
            SHARED_PREFS, MODE_PRIVATE
        );
        if ( storedSettings != null ) {
            // When nothing has been stored yet, the result is UNKNOWN.
            if ( storedSettings.contains ( PREF_STATUS ) ) {
                String statusAsString = storedSettings.getString ( PREF_STATUS, PlaylistStatus.UNKNOWN.name () );
                // The status is stored by enum name, so renaming a Status constant makes valueOf
                // throw IllegalArgumentException on previously saved values.
                status = PlaylistStatus.valueOf ( statusAsString );
            }
        }

        // Done...
        return ( status );
    }

    /**
     * Set the current playlist
     */
    static void setCurrentPlaylist ( Playlist playlist ) {

        // Simplest...
        currentPlaylist = playlist;
    }

    /**
     * Save the passed playlist at the location in the passed filename
     */
    private void savePlaylist ( Playlist playlist, String fileName ) {

        // Must have a playlist to save....
        if (  ( playlist != null ) && ( fileName != null ) && ! "".equals ( fileName ) ) {

            // Store the save status...
            this.setStatus( PlaylistStatus.SAVING );

            // Set up the loader to act as a saver...
            loader = new Playlist.PlaylistLoader ( playlist );
            if ( loader == null ) {
                return;
            }

            // Ok
            try {

                // Attempt to save...
                loader.save( this, fileName );

                // If we get here then ok...
                this.setStatus( PlaylistStatus.SAVED );

                // Send it...
                Intent intent = new Intent ();
                // Reached only when save returned without throwing. SAVED is committed before
                // receivers are told.
                intent.setAction ( Radio7836_PlaylistManager.BROADCAST_PLAYLIST_SAVED );
                intent.addCategory ( Intent.CATEGORY_DEFAULT );
                intent.putExtra ( EXTRA_FILENAME, fileName );
                broadcastManager.sendBroadcast(intent);
                return;

            } catch ( IOException ioe ) {

                // Display stack trace...
                ioe.printStackTrace ();
            }
        }

        // Store the save status...
        this.setStatus( PlaylistStatus.ERROR_SAVING );
        // Reached for a null playlist, a null or empty file name, or an IOException. A null file
        // name is left out of the broadcast.
        broadcastError ( fileName, null );
    }

    /**
     * Save the passed status
     *
     * @param status
     */
    private void setStatus ( PlaylistStatus status ) {

        // Set the status...
        this.status = status;

        // Store the status in the shared preferences...
        SharedPreferences storedSettings = getSharedPreferences ( SHARED_PREFS, MODE_PRIVATE );
        if ( storedSettings != null ) {

            // Take an editor on the hot settings...
            SharedPreferences.Editor storedSettingsEditor = storedSettings.edit ();
            if ( storedSettingsEditor != null ) {

                // Update the values...
                storedSettingsEditor.putString (PREF_STATUS, status.name () );
                // commit writes synchronously, so getStatus sees the new value as soon as this
                // returns. Every transition is persisted, so the last one outlives the service.
                storedSettingsEditor.commit ();
            }
        }
    }

    /**
     * Broadcast an error message...
     *
     * @param fileName
     */
    private void broadcastError (  String fileName, String playlistId ) {

        // Send it...
        Intent intent = new Intent ();
        intent.setAction (Radio7836_PlaylistManager.BROADCAST_ERROR );
        intent.addCategory ( Intent.CATEGORY_DEFAULT );
        // This carries the status field, so callers must call setStatus before broadcastError, as
        // every caller here does.
        intent.putExtra ( EXTRA_STATUS, status.name () );
        // Optional extras are omitted when null, so receivers must check that they are present.
        if ( fileName != null ) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if ( playlistId != null ) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast (intent );
    }

    /**
     * Get the current play list from the last load command
     * @return Possibly null playlist
     */
    static Playlist getCurrentPlaylist () {

        // Whatever...
        return ( currentPlaylist );
    }

    /**
     * Is the service currently expanding a playlist?
     * @param cw
     * @return
     */
    static boolean isExpanding(ContextWrapper cw) {

        // Get and check the status...
        return ( ( Radio7836_PlaylistManager.getStatus ( cw ) == PlaylistStatus.EXPANDING ) );
    }

    /**
     * Is the service currently loading or expanding a playlist?
     * @param cw
     * @return
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {

        // Get and check the status...
        PlaylistStatus status = Radio7836_PlaylistManager.getStatus ( cw );
        // Based on the persisted status, not on whether the worker thread is currently busy.
        return (
            ( status == PlaylistStatus.LOADING ) ||
                ( status == PlaylistStatus.EXPANDING )
        );
    }

    /**
     * Is the service currently saving or expanding a playlist?
     * @param cw
     * @return
     */
    static boolean isSavingOrExpanding ( ContextWrapper cw ) {

        // Get and check the status...
        PlaylistStatus status = Radio7836_PlaylistManager.getStatus(cw);
        return (
                ( status == PlaylistStatus.SAVING ) ||
                        ( status == PlaylistStatus.EXPANDING )
        );
    }


    /**
     * Called on create of the service
     */
    @Override
    public void onCreate () {

        // We don't use internals...
        super.onCreate ();

        // We'll use the broadcast handler later...
        broadcastManager = LocalBroadcastManager.getInstance ( this );
    }

    /**
     * Take note of onDestroy to stop the loader if it's been created
     */
    @Override
    public void onDestroy () {

        // When being destroyed just abruptly stop loading...
        if ( ( status != PlaylistStatus.SAVING ) && ( loader != null ) ) {
            // A loader running while status is SAVING is left to finish. Only loads are cancelled
            // here, by setting the state directly.
            if ( ( loader.isRunning () || loader.isPending () ) ) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if ( ( expander != null ) ) {
            if ( ( expander.isRunning () || expander.isPending () ) ) {
                expander.cancel();
            }
        }

        // Followup...
        super.onDestroy ();
    }

    /**
     * The main handler of the incoming intents.
     * @param intent The intent describing the task to run,
     */
    @Override
    protected void onHandleIntent ( Intent intent ) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction ();
            if (Radio7836_PlaylistManager.ACTION_LOAD.equals (action)) {

                // Store the load status...
                this.setStatus( PlaylistStatus.LOADING );

                // Values of the on disk stuff...
                String fileName = intent.getStringExtra(Radio7836_PlaylistManager.EXTRA_FILENAME);
                // The one-day default applies only if the extra is absent. createLoadIntent always
                // supplies 0.
                long    maxAge  = intent.getLongExtra ( Radio7836_PlaylistManager.EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS );

                // Reject bad file names outright...
                if ( ( fileName == null ) || "".equals ( fileName ) ) {

                    // Store the load status...
                    this.setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError (  fileName, null );
                    return;
                }

                // Load it...
                Playlist playlist = this.loadPlaylist ( fileName, maxAge );

                // If we have been cancelled then that's it...
                if ( cancelled || ( ( loader != null ) && loader.isCancelled () ) ||
                     ( ( expander != null ) && expander.isCancelled() ) ) {

                    // On load so we've been cancelled so whatever...
                    this.setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError ( fileName, null);
                    return;
                }

                // Loaded? If not then that's it...
                if ( playlist != null ) {
                    if (playlist != null) {

                        // Send it...
                        Intent newIntent = new Intent ();
                        newIntent.setAction (  Radio7836_PlaylistManager.BROADCAST_PLAYLIST_LOADED );
                        newIntent.addCategory ( Intent.CATEGORY_DEFAULT );

                        // Store it as our new cached instance...
                        currentPlaylist = playlist;

                        // Send it...
                        newIntent.putExtra ( EXTRA_FILENAME, fileName );
                        // currentPlaylist is assigned before the broadcast, so a receiver calling
                        // getCurrentPlaylist gets this playlist.
                        newIntent.putExtra ( EXTRA_PLAYLIST_ID, playlist.id );
                        broadcastManager.sendBroadcast ( newIntent );
                    }
                } else {

                    // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart.
                    Intent newIntent = new Intent ();
                    newIntent.setAction(Radio7836_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    newIntent.addCategory (Intent.CATEGORY_DEFAULT);

                    // Report the status and the file...
                    newIntent.putExtra(EXTRA_STATUS, status.name());
                    newIntent.putExtra ( EXTRA_FILENAME, fileName );
                    broadcastManager.sendBroadcast(newIntent);
                }

            } else if (Radio7836_PlaylistManager.ACTION_EXPAND.equals (action)) {

                // Store the load status...
                this.setStatus( PlaylistStatus.EXPANDING );

                // Playlist that we hope to work on...
                Playlist current = currentPlaylist;
                // Expanding works on the static playlist set by a previous load, expand or
                // setCurrentPlaylist.
                if ( current == null ) {

                    // Nothing to expand...
                    this.setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError ( null, null );
                    return;
                }

                Playlist playlist = null;
                // The id is taken from the source playlist, so error broadcasts name the playlist
                // that failed.
                String playlistId = current.id;
                int filesResId = 0;
                int titlesResId = 0;
                int descsResId = 0;
                int typesResId = 0;
                String fileName = null;
                boolean saveAfterExpand = false;

                // Read the parameters...
                fileName = intent.getStringExtra(Radio7836_PlaylistManager.EXTRA_FILENAME);
                // Each id defaults to 0, which is not a valid resource. getStringArray would then
                // throw Resources.NotFoundException, so all four extras are needed.
                filesResId = intent.getIntExtra ( Radio7836_PlaylistManager.EXTRA_FILES_RES_ID, 0 );
                titlesResId = intent.getIntExtra ( Radio7836_PlaylistManager.EXTRA_TITLES_RES_ID, 0 );
                descsResId = intent.getIntExtra ( Radio7836_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0 );
                typesResId = intent.getIntExtra ( Radio7836_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0 );
                // A null file name passes this test (!"".equals(null) is true), so the flag alone
                // decides. savePlaylist then rejects the null name with ERROR_SAVING.
                saveAfterExpand = ! "".equals ( fileName ) &&
                        intent.getBooleanExtra ( Radio7836_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false );

                // Check for someone pre-empting us...
                if ( cancelled ) {

                    // We've been cancelled so whatever...
                    this.setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError ( null, current.id );
                    playlist = null;
                    return;

                } else if ( current != null ) {

                    Resources resources = this.getResources ();
                    if ( resources != null ) {

                        // Set up the new one...
                        expander = new Playlist.PlaylistExpander (
                                current.id, current.name
                        );
                        if ( expander != null ) {

                            // Proceed...
                            final String[] trackFiles = resources.getStringArray ( filesResId );
                            final String[] trackTitles = resources.getStringArray ( titlesResId );
                            final String[] trackDescs = resources.getStringArray ( descsResId );
                            final String[] trackTypes = resources.getStringArray ( typesResId );

                            // Carry over the settings of the current playlist...
                            Playlist.PlaylistExpander currentExpander = expander;
                            // Copies playback settings, so the expanded playlist behaves like the
                            // one it replaces.
                            currentExpander.repeatMode = current.repeatMode;
                            currentExpander.autoPlay = current.autoPlay;
                            currentExpander.shuffle = current.shuffle;
                            currentExpander.continuousPlay = current.continuousPlay;

                            // Now break up the parameter arrays into tracks and build the playlist...
                            playlist = currentExpander.expand ( trackFiles, trackTitles, trackDescs, trackTypes ).build();
                        }
                    }
                }

                // Cancelled...
                if ( ( expander != null ) && expander.isCancelled () ) {

                    // We've been cancelled so whatever...
                    this.setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                    // Catches a cancel made through onStartCommand or onDestroy while tracks were
                    // being added.
                    broadcastError ( null, playlistId );
                    return;
                }

                // Did we generate anything of value?
                if ( playlist != null ) {

                    // Store the load status...
                    this.setStatus( PlaylistStatus.EXPANDED );

                    // Tell the audio service about the expanded playlist...
                    AudioService.onPlaylistExpanded ( playlist );
                    if ( playlist != null ) {

                        // Prepare to broadcast the new playlist...
                        Intent newIntent = new Intent ();
                        newIntent.setAction ( Radio7836_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED );
                        newIntent.addCategory ( Intent.CATEGORY_DEFAULT );

                        // Store it as our new cached instance...
                        currentPlaylist = playlist;

                        // Send it...
                        newIntent.putExtra ( EXTRA_PLAYLIST_ID, playlist.id );
                        // A requested save follows, which replaces EXPANDED with SAVING and then
                        // SAVED or ERROR_SAVING.
                        broadcastManager.sendBroadcast ( newIntent );
                    }

                    // Save the expanded playlist if asked to...
                    if ( saveAfterExpand ) {

                        // Save down...
                        savePlaylist ( playlist, fileName );
                    }
                } else {

                    // Store the load status...
                    this.setStatus( PlaylistStatus.ERROR_EXPANDING );
                    // Reached whenever no playlist was built.
                    broadcastError ( null, playlistId );
                }

            } else if ( Radio7836_PlaylistManager.ACTION_SAVE.equals( action ) ) {

                // Store the load status...
                this.setStatus( PlaylistStatus.SAVING );

                // Values of the on disk stuff...
                String fileName = intent.getStringExtra(Radio7836_PlaylistManager.EXTRA_FILENAME);

                // And save...
                savePlaylist ( currentPlaylist, fileName );

            } else if ( Radio7836_PlaylistManager.ACTION_CANCEL.equals(action) ) {
                // Cancelling is handled in onStartCommand...
            }
        }
    }

    /**
     * Handle the cancel action on the load action item
     * @param intent
     * @param flags
     * @param startId
     * @return
     */
    @Override
    public int onStartCommand ( Intent intent, int flags, int startId ) {

        // Take a look at the intent coming in...
        if ( ( intent != null ) && Radio7836_PlaylistManager.ACTION_CANCEL.equals ( intent.getAction () ) ) {

            // Cancelled...
            cancelled = true;
            // onStartCommand runs on the main thread before the intent is queued. A running load
            // or expand therefore sees the cancel now rather than after it finishes. The CANCEL
            // intent is still queued and does nothing in onHandleIntent.
            if ( loader != null ) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if ( expander != null ) {
                expander.cancel();
            }

            // Kill...
            this.stopSelf ();
        }

        // Continue as planned...
        return ( super.onStartCommand ( intent, flags, startId ) );
    }
}
