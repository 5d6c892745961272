/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports
 * results to the app through local broadcasts. LOAD, EXPAND and SAVE intents are queued and
 * handled one at a time in onHandleIntent, while CANCEL is acted on at once in onStartCommand,
 * which flags the shared loader and expander as cancelled and stops the service. Each step's
 * status is kept in a volatile field and also persisted to private shared preferences, so static
 * helpers such as getStatus can read it while the service is inactive. The loaded or expanded
 * playlist lives in a static field that EXPAND reads as its input and SAVE writes out.
 */
package com.mivorio.dev130378.app196718;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app196718.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app196718.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio7829_PlaylistManager extends IntentService
{
    /**
     * Built from the same prefix as the action names, so every result action below shares one
     * namespace.
     */
    private static final String RESULT_BROADCAST = getActionPrefix() + "broadcast";

    /**
     * Extras per result: LOADED carries filename and playlist id, NOT_LOADED carries status and
     * filename, EXPANDED carries playlist id, SAVED carries filename, and ERROR carries status
     * plus filename or playlist id when they are known.
     */
    private static final String RESULT_PLAYLIST_LOADED = RESULT_BROADCAST + ".PLAYLIST_LOADED";
    private static final String RESULT_PLAYLIST_NOT_LOADED = RESULT_BROADCAST + ".PLAYLIST_NOT_LOADED";
    private static final String RESULT_PLAYLIST_EXPANDED = RESULT_BROADCAST + ".PLAYLIST_EXPANDED";
    private static final String RESULT_PLAYLIST_SAVED = RESULT_BROADCAST + ".PLAYLIST_SAVED";
    private static final String RESULT_ERROR = RESULT_BROADCAST + ".ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file written by setStatus and read by the static getStatus, so both must use
     * this same name.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev130378.app196718.Radio7829.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /** Default maximum playlist age - 24 hours */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives a service instance; set after a successful load or expand, and read by
     * EXPAND and SAVE as their input.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because these are replaced on the worker thread and cancelled from the main thread
     * by onStartCommand and onDestroy.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and checked by the LOAD and EXPAND branches.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Radio7829_PlaylistManager()
    {
        // The name is used for the worker thread that runs onHandleIntent.
        super("Radio7829_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio7829_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check, whereas an intent without this extra falls back
        // to the 24 hour default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /** Loads a playlist unless it is older than maxAgeMillis. If maxAgeMillis <= 0L then the max age is disabled. */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // Stored in the field before loading, so that a CANCEL arriving mid-load can mark this
        // loader as cancelled.
        loader = new PlaylistLoader();
        if (loader == null)  { return null; }

        Playlist playlist = null;

        try
        {
            // Captured before load so the age is measured against the time the request started.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            // Returns null without changing the status, so the status stays LOADING for the caller
            // to inspect.
            if (loader.isCancelled() || loader.hasFailed()) { return null; } // Stop if cancelled or failed

            // Example: with a max age of 86,400,000 ms and a timestamp 25 hours old, age is
            // 90,000,000, which exceeds the limit, so the status becomes STALE and null is
            // returned; a timestamp in the future gives a negative age and is also treated as
            // stale.
            long age = now - loader.timestamp;

            // Check max age
            if (maxAgeMillis > 0L)
            {
                if (age < 0L || age > maxAgeMillis)
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }

            // Contents are read only after the age check passes, so a stale file is never parsed.
            playlist = loader.read(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService is told about the new playlist before onHandleIntent sends the LOADED
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException fnfex)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioex)
        {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Null on any failure; the status set above tells the caller why.
        return playlist;
    }

    /** Reads the last stored status of the service, even if the service is currently inactive. */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, 0); // Mode 0 = private (only current app can read these preferences)
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            // valueOf expects an exact enum name, which holds as long as setStatus is the only
            // writer of this key.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Used both for the incoming action names and for RESULT_BROADCAST.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev130378.app196718.Radio7829.PlaylistManager.";
    }

    /**
     * Sets the playlist that later EXPAND and SAVE intents operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saveOkay = false;

        // A null playlist or a null or empty filename skips saving entirely and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader field with a save loader means onDestroy sees this loader, and
            // leaves it alone while the status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader == null)  { return; }

            try
            {
                loader.save(this, filename);

                saveOkay = true;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                saveOkay = false;
            }
        }

        if (saveOkay)
        {
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(RESULT_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /** Stores the new status and writes it to shared preferences. */
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is updated before the write so broadcastError, which reads the field, reports
        // the new status.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, 0); // Mode 0 = private (only current app can read these preferences)
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, newStatus.name());
                // Because commit is synchronous, static readers see the new status as soon as this
                // returns.
                editor.commit(); // Blocks until actually written
            }
        }
    }

    /**
     * Callers must call setStatus first, since the status extra is taken from the current field.
     */
    private void broadcastError(String filename, String currentPlaylistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(RESULT_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) { broadcast.putExtra(EXTRA_FILENAME, filename); }

        if (currentPlaylistId != null) { broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId); }

        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These helpers read the persisted status, so they work from any context even when no service
     * instance exists.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here so it exists before the first intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is not cancelled
        if (status != PlaylistStatus.SAVING)
        {
            // The loader is cancelled by setting its state directly, so a running load sees it
            // through isCancelled.
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status, including when an expansion is followed
        // by a save.
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread; intents are processed strictly in arrival order.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action))
            {
                // LOADING is persisted before the filename is validated, so an invalid request
                // briefly shows as loading.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives 24 hours; 0 or below disables the age limit.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Check whether loading or expanding was cancelled
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(RESULT_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored so later EXPAND and SAVE intents use this playlist.
                        currentPlaylist = playlist;

                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(RESULT_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status extra tells receivers why, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // This local shadows the static field, which is why the assignment further down
                // qualifies it with the class name.
                Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    String currentId = currentPlaylist.id;
                    // Resource ids default to 0 when an extra is missing; each names a string
                    // array used for the expansion.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: an empty filename forces no save even if the flag is true; a null
                    // filename with the flag true reaches savePlaylist, which then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding =
                        "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        playlist = null;
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Load the list of files & titles into arrays
                            String[] files = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;

                            // The expander copies the current playlist's id, name and metadata, so
                            // the expanded playlist keeps the same identity.
                            expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null)
                            {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.author = currentPlaylist.author;
                                expander.link = currentPlaylist.link;

                                // The four arrays are passed to expand in parallel, and build
                                // produces the new playlist.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else
                            {
                                playlist = null;
                            }
                        }
                        else
                        {
                            playlist = null;
                        }
                    }

                    // A cancelled expander takes priority over any playlist it produced, which is
                    // then discarded.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentId);
                    }
                    else if (playlist != null)
                    {
                        // The order is EXPANDED status, AudioService notice, broadcast, then an
                        // optional save that moves the status on to SAVING and SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(RESULT_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful expansion replaces the stored playlist.
                            Radio7829_PlaylistManager.currentPlaylist = playlist;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) { savePlaylist(playlist, filename); }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentId);
                    }
                }
                else
                {
                    // Reached when nothing has been loaded or set yet, so there is no playlist id
                    // to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // If no playlist is stored, savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // This is handled by onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread, so it can flag a cancel while the worker thread is still busy
        // with an earlier intent.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // This MUST be processed in onStartCommand, and when a CANCEL intent is fired off, this method processes it instead of onHandleIntent()
                // If they're both handled by onHandleIntent() then they will be handled sequentially... which we don't want for a CANCEL.

                cancelled = true;

                // The loader's state is written directly, as in onDestroy, so a running load can
                // see it through isCancelled.
                if (loader != null) { loader.state = PlaylistLoader.LoaderState.CANCELLED; }
                if (expander != null) { expander.cancel(); }

                // Stopping the service leads to onDestroy, which checks the loader and expander
                // again.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is passed on so the base class queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
