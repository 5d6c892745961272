/*
 * Runs playlist load, expand and save requests one at a time on a background worker, storing each
 * step's status in shared preferences and reporting results through local broadcasts. A LOAD reads
 * a saved playlist and makes it the process-wide current playlist. An EXPAND builds a larger
 * playlist from the current one plus four string-array resources, and can then save it. A SAVE
 * writes the current playlist to a named file. A CANCEL is caught in onStartCommand before it is
 * queued, so it can reach a job that is already running; other components check progress through
 * the static helpers, which read the stored status rather than this instance.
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

public class Radio7824_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance and is shared by every intent handled in the
     * process; a successful LOAD or EXPAND sets it, as does setCurrentPlaylist, and EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written from onStartCommand on the main thread and read on the worker thread, hence
     * volatile; nothing in this class clears it once set.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field so onStartCommand and onDestroy can cancel the expansion the worker is
     * running.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Kept in a field for the same reason; load and save each replace it with a fresh loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Copy of the last value given to setStatus; broadcastError and the not-loaded broadcast read
     * this field, so the status must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;

    public Radio7824_PlaylistManager()
    {
        super("Radio7824_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which turns off the staleness check in loadPlaylist; an intent without
     * this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(final Context context, String fileName)
    {
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio7824.PlaylistManager.action.LOAD", null, context, Radio7824_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null for a cancelled or failed load, a stale copy, a missing file or an I/O error;
     * only the last three change the status, so a cancelled or failed loader leaves the LOADING
     * status set by onHandleIntent.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis)
    {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader == null)
            return playlist;

        long now;

        try
        {
            // Read before loading, so subtracting the loader's timestamp gives the copy's age as
            // of the start of this request.
            now = System.currentTimeMillis();
            playlistLoader.load(this, fileName);
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
            {
                // Example: with a max age of 86400000 and a timestamp 86400001 ms before now, the
                // age exceeds the limit and the result is STALE; a timestamp later than now gives
                // a negative age, which is also STALE.
                now -= playlistLoader.timestamp;
                // A positive max age rejects copies older than it or dated in the future
                if (maxAgeMillis > 0L && (now < 0L || now > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = playlistLoader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent stores it as
                // current and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException e)
        {
            // Caught ahead of IOException, its superclass, so a missing file gets its own status
            // and no stack trace.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Lets any component read the stored status without a service instance; a missing key gives
     * UNKNOWN, and valueOf throws IllegalArgumentException if the stored text is not a constant
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev130378.app196718.Radio7824.PlaylistManager", 0);
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Shared prefix of the action strings; it ends with a dot, so callers append only the action
     * name.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev130378.app196718.Radio7824.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name skips straight to ERROR_SAVING and an error
     * broadcast; a successful save returns early after PLAYLIST_SAVED, so only failures reach the
     * tail.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try
            {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev130378.app196718.Radio7824.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", fileName);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException e)
            {
                // After logging, control falls through to the shared ERROR_SAVING tail below.
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Mode 0 is MODE_PRIVATE; commit writes synchronously, so once this returns getStatus in other
     * components sees the same value as the field.
     */
    private void setStatus(PlaylistStatus playlistStatus)
    {
        status = playlistStatus;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev130378.app196718.Radio7824.PlaylistManager", 0);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field; the file name and playlist id are added only when
     * they are non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev130378.app196718.Radio7824.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", fileName);

        if (playlistId != null)
            broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
       return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        // True while a load or expansion is recorded as in progress in preferences, even if that
        // run was ended by process death before it finished.
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;

    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained once here; every broadcast in this class goes through it, so the results stay
        // inside the app.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Leaves the loader alone while status is SAVING, so a write in progress is not marked
        // cancelled; a pending or running load is marked cancelled when the service goes away.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // Intents reach here one at a time on the worker thread, so LOAD, EXPAND and SAVE
            // never overlap within one instance.
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app196718.Radio7824.PlaylistManager.action.LOAD".equals(action))
            {
                this.setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME");
                // Without the extra, the max age is 86400000 ms, which is 24 hours.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName != null && !"".equals(fileName))
                {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Checked before the result, so a playlist that loaded despite a cancel
                    // request is dropped and never stored as current.
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist == null)
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev130378.app196718.Radio7824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader failed.
                        broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", fileName);
                        this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev130378.app196718.Radio7824.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // Stored before the broadcast, so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", fileName);
                        broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // Reached when the request has a null or empty file name.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else
            {
                if ("com.mivorio.dev130378.app196718.Radio7824.PlaylistManager.action.EXPAND".equals(action))
                {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Needs an earlier LOAD or setCurrentPlaylist; without one the request ends in
                    // ERROR_EXPANDING with neither file name nor id in the broadcast.
                    Playlist basePlaylist = currentPlaylist;
                    Resources resources;
                    Playlist playlist = null;
                    if(basePlaylist == null)
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                    else
                    {
                        String baseId = basePlaylist.id;
                        // Callers must supply all four array ids; the default 0 names no resource.
                        int filesResId = intent.getIntExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String compactFileName = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME");
                        boolean persistAfterExpanding = false;
                        // A null file name also passes this test, so the save flag is still read;
                        // savePlaylist then rejects the null name and reports ERROR_SAVING after
                        // the expansion has succeeded.
                        if(!"".equals(compactFileName))
                        {
                            boolean saveRequested;
                            saveRequested = intent.getBooleanExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
                            persistAfterExpanding = saveRequested ? true:false;
                        }

                        // A cancel that arrived before expansion began ends the request here,
                        // without reading any resources.
                        if(cancelled)
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, basePlaylist.id);
                            return;
                        }
                        else
                        {
                            resources = null;
                                if(basePlaylist != null)
                                {
                                    resources = this.getResources();
                                    if(resources != null)
                                    {
                                        // The expander takes the base playlist's id and name; the
                                        // next lines copy its URL, format, media type and options.
                                        playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                                        if(playlistExpander != null)
                                        {
                                            String[] files = resources.getStringArray(filesResId);
                                            String[] titles = resources.getStringArray(titlesResId);
                                            String[] descriptions = resources.getStringArray(descriptionsResId);
                                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                                            playlistExpander.baseUrl = basePlaylist.baseUrl;
                                            playlistExpander.fileFormat = basePlaylist.fileFormat;
                                            playlistExpander.mediaType = basePlaylist.mediaType;
                                            playlistExpander.options = basePlaylist.options;
                                            // Both expand and build run on this worker thread; if
                                            // resources is null, playlist stays null and the error
                                            // branch below runs.
                                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                        }
                                    }
                                }


                        }
                        // A null expander means no expansion ran, which leaves playlist null and
                        // leads to ERROR_EXPANDING rather than a cancel report.
                        if(null == playlistExpander || !playlistExpander.isCancelled()) {
                            if(playlist != null)
                            {
                                this.setStatus(PlaylistStatus.EXPANDED);
                                // Order matters: AudioService is told first, then the current
                                // playlist is replaced and announced, and only then is the
                                // optional save run, so a failed save sends an error without
                                // undoing the expansion.
                                AudioService.onPlaylistExpanded(playlist);
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.mivorio.dev130378.app196718.Radio7824.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = playlist;
                                expandedIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.localBroadcastManager.sendBroadcast(expandedIntent);
                                if(persistAfterExpanding) {
                                    this.savePlaylist(playlist, compactFileName);
                                }
                            }
                            else
                            {
                                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                                this.broadcastError(null, baseId);
                            }
                        }
                        else
                        {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, baseId);
                        }
                    }
                }
                else if("com.mivorio.dev130378.app196718.Radio7824.PlaylistManager.action.SAVE".equals(action)) {
                    // Set before any checks; savePlaylist overwrites it with ERROR_SAVING when
                    // there is no current playlist or no file name.
                    this.setStatus(PlaylistStatus.SAVING);
                    this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME"));
                }
                else if("com.mivorio.dev130378.app196718.Radio7824.PlaylistManager.action.CANCEL".equals(action)) {
                    // Cancelling is handled in onStartCommand
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread when the request arrives, ahead of the queue, which is the only
        // way to reach a job already running on the worker.
        if (intent != null && "com.mivorio.dev130378.app196718.Radio7824.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (playlistExpander != null)
                playlistExpander.cancel();

            // Stopping leads to onDestroy, which also cancels a pending or running loader or
            // expander.
            stopSelf();
        }

        // The CANCEL intent is still handed to the queue; onHandleIntent takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
