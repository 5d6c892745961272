/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Progress is also stored as a status name in
 * SharedPreferences, so the static isLoading/isSaving/isExpanding helpers can query it from any
 * context without holding the service. The current playlist lives in a static field that outlives
 * each service instance, and EXPAND and SAVE act on whatever it holds. So a LOAD (or
 * setLoadedPlaylist) must come first. CANCEL is caught in onStartCommand, where it sets flags that
 * the worker checks between steps.
 */
package com.mivorio.dev130378.app196718;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio7828_PlaylistManager
    extends IntentService
{
    /**
     * Root for every action name; getActionPrefix returns it with a trailing dot, so callers can
     * build the private action names from the prefix plus their suffix.
     */
    private static final String ACTION_BASE_NAME = "com.mivorio.dev130378.app196718.Radio7828.PlaylistManager";

    // Tasks
    public static final String ACTION_LOAD = ACTION_BASE_NAME + ".action.LOAD";
    private static final String ACTION_SAVE = ACTION_BASE_NAME + ".action.SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE_NAME + ".action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE_NAME + ".action.CANCEL";
    public static final String PREFS_NAME = "com.mivorio.dev130378.app196718.Radio7828.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public static final String BROADCAST_NAME_BASE_NAME = ACTION_BASE_NAME + ".broadcast";
    public static final String BROADCAST_BASE_NAME_PLAYLIST = BROADCAST_NAME_BASE_NAME + ".PLAYLIST";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE_NAME_PLAYLIST + "_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE_NAME_PLAYLIST + "_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE_NAME_PLAYLIST + "_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE_NAME_PLAYLIST + "_EXPANDED";
    public static final String BROADCAST_BASE_NAME_ERROR = BROADCAST_NAME_BASE_NAME + ".ERROR";

    public static final String EXTRA_BASE_NAME = "com.mivorio.dev130378.app196718.PlaylistManager.extra";
    public static final String EXTRA_FILENAME = EXTRA_BASE_NAME + ".FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE_NAME + ".PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_BASE_NAME + ".STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE_NAME + ".SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent assumes one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE_NAME + ".MAX_AGE_MILLISECS";
    /**
     * The four resource-ID extras name string arrays read during expansion; they default to 0 when
     * absent.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE_NAME + ".FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE_NAME + ".TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE_NAME + ".DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE_NAME + ".TRACK_TYPES_RES_ID";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel this loader
     * while onHandleIntent may still be using it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value last passed to setStatus; broadcastError and the NOT_LOADED broadcast read
     * it to explain the outcome.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist survives the service stopping between requests, and the next EXPAND
     * or SAVE request can still reach it.
     */
    private static Playlist loadedPlaylist;

    public Radio7828_PlaylistManager()
    {
        super("Radio7828_PlaylistManager");
    }

    /**
     * The max age is 0, so this load accepts the file no matter how old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String playlistFile)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio7828_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or fails (status is left as set by the caller),
     * when the file is stale, missing or unreadable. Example: with maxAgeMillisecs 86,400,000 and
     * a file timestamp 90,000,000 ms before now, the age exceeds the limit and the status becomes
     * STALE. A timestamp in the future gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist retval = null;

        // Stored in the field rather than a local so a CANCEL arriving during load can mark this
        // loader cancelled.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null)
        {
            try
            {
                // The time is taken before loading, so the age is measured from when the request
                // began.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled() || playlistFile.hasFailed())
                {
                    // Cancelled or failed, so just leave the status unchanged and return.
                    return retval;
                }

                long ageMillisecs = now - playlistFile.timestamp;
                if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
                {
                    setStatus(PlaylistStatus.STALE);
                    return retval;
                }
                // The playlist is read only after the age check passes, so a stale file is never
                // parsed.
                retval = playlistFile.read(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService hears of the new playlist before onHandleIntent stores it in
                // loadedPlaylist and broadcasts LOADED.
                AudioService.onPlaylistLoaded(retval);
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return retval;
    }

    /**
     * Reads the persisted status, so it reflects the last step of whichever instance ran last.
     * Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_STATUS)))
        {
            retval = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return retval;
    }

    public static String getActionPrefix()
    {
        return ACTION_BASE_NAME + ".";
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast. An IOException during save falls through to the same path. Only a successful save
     * broadcasts SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            // While SAVING is set, onDestroy leaves the loader running so the write can finish.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null)
            {
                try
                {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    // Returning here keeps the error status and broadcast below for failures only.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both the field and the stored value. commit writes synchronously, so a component
     * that receives the broadcast sent next will read the new status through getStatus.
     */
    private void setStatus(PlaylistStatus updatedStatus)
    {
        status = updatedStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, updatedStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the failing status first. For example,
     * a cancelled load sets CANCELLED_LOADING, and that name is what receivers see. Filename and
     * ID are added only when non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_BASE_NAME_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null)
        {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set here because IntentService runs onCreate before it delivers any intent, and every
        // branch of onHandleIntent may broadcast.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader is not cancelled while a save is in progress, so a write already under way is
        // not cut short. A load or an expansion that is pending or running is cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()))
        {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before any work starts. If the loader reports failure,
                // loadPlaylist leaves this value in place, so the NOT_LOADED broadcast then
                // carries LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Any of three cancellation signals (the service flag, the loader or the expander)
                // turns the result into CANCELLED_LOADING, even if a playlist was read.
                if (!cancelled &&
                        ((playlistFile == null) || (!playlistFile.isCancelled())) &&
                        ((playlistExpander == null) || (!playlistExpander.isCancelled())))
                {
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers can fetch it at once
                            // through getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    }
                    else
                    {
                        // The status extra tells receivers why nothing loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expansion always works on the static loadedPlaylist, not on anything carried in
                // the intent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (playlist != null)
                {
                    playlistId = playlist.id;

                    // Each of these IDs is passed to getStringArray below, so callers must supply
                    // all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, because the empty-string equals test is
                    // false. savePlaylist then rejects it and reports ERROR_SAVING after the
                    // EXPANDED broadcast.
                    if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
                    {
                        saveAfterExpanding = true;
                    }

                    // A cancel received before expansion starts ends the request without touching
                    // resources.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Copy the details of the original playlist to the expander.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] tracktypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = playlist.description;
                                playlistExpander.artist = playlist.artist;
                                playlistExpander.album = playlist.album;
                                playlistExpander.artwork = playlist.artwork;

                                // The expander builds a new playlist from the four parallel
                                // arrays, keeping the original's ID, name and copied metadata.
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, tracktypes).build();
                            }
                        }
                    }

                    // Checked first so a cancellation wins over any partly built result.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled()))
                    {
                        // Check the status of the expander in case it was cancelled during expansion.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // so later SAVE or EXPAND requests act on it.
                            loadedPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                            if (saveAfterExpanding)
                            {
                                // Saving moves the status on from EXPANDED to SAVING, then to
                                // SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }
                            return;
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no loaded playlist there is no ID to report, so both error extras are
                    // left out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is currently loaded; a null playlist or filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it. That lets
     * CANCEL reach work already running on the worker thread. The intent is still passed to super,
     * and onHandleIntent ignores it when its turn comes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistFile != null)
                {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // Asks the service to stop. onDestroy then cancels any pending or running loader
                // and expander as well.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
