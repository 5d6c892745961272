/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reports each
 * outcome through LocalBroadcastManager, and writes a status value to SharedPreferences so other
 * components can poll it with getStatus. onHandleIntent dispatches on the intent action to
 * loadPlaylist, to the expander path, or to savePlaylist. The broadcast helpers set the static
 * currentPlaylist, which later expand and save requests read. Cancel intents are handled in
 * onStartCommand on the main thread, so they can reach a job already running. setStatus must run
 * before any broadcast that copies the status into its extras.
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

public class Radio40675_PlaylistManager extends IntentService
{
    /**
     * Name of the preferences file that holds the persisted status, so getStatus can read it from
     * any ContextWrapper without binding to the service.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app196718.Radio40675.PlaylistManager";

    private static final String ACTION_LOAD = "com.mivorio.dev130378.app196718.Radio40675.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app196718.Radio40675.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app196718.Radio40675.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app196718.Radio40675.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app196718.Radio40675.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app196718.Radio40675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app196718.Radio40675.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app196718.Radio40675.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev130378.app196718.Radio40675.PlaylistManager.broadcast.ERROR";

    private static final String PREF_STATUS = "STATUS";

    static final String EXTRA_STATUS = "com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE = "com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * 86,400,000 ms. It applies only when a load intent lacks EXTRA_MAX_AGE; createLoadIntent
     * always supplies 0L, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE = 60 * 60 * 24 * 1000;    // 1 day.

	/**
	 * Static, so it outlives a single service instance. It is written by the loaded and expanded
	 * broadcasts and by setCurrentPlaylist, and it is read by the expand and save actions.
	 */
	private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
	/**
	 * Kept in step with the persisted value by setStatus. The not-loaded and error broadcasts copy
	 * it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread by the load and
	 * expand branches, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Both jobs are volatile because the worker thread assigns them while onDestroy and
	 * onStartCommand read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * A max age of 0 makes loadPlaylist accept the stored file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
    {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio40675_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		
		return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader field holds the save job created in savePlaylist, so it is not
        // marked cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled whatever the status, but only if it is still pending or
        // running.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
            
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null)
    	{
    		String action = intent.getAction();
    		
    		// Cancel is acted on here, before the intent is queued, so it can reach a load or
    		// expand that is already running on the worker thread.
    		if (ACTION_CANCEL.equals(action))
    		{
    			cancelled = true;
    			
    			if (loader != null)
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			
    			if (expander != null)
            		expander.cancel();
    			
    			stopSelf();
    		}
    	}
    	
        // The super call queues every intent for onHandleIntent, including cancel intents, which
        // then reach the empty branch there.
        return super.onStartCommand(intent, flags, startId);
    }   	
	
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        String action = intent.getAction();
        
        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
            
            // ERROR_LOADING is set first so that broadcastError carries it in EXTRA_STATUS.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Returns null for a stale, missing, failed or cancelled file, after setting STALE,
            // NOT_FOUND or ERROR_LOADING where it applies. The not-loaded broadcast carries that
            // status so receivers can tell the cases apart.
            Playlist playlist = loadPlaylist(filename, maxAge);
           
            // Checked after the load returns because a cancel may arrive mid-load. A cancel
            // overrides whatever status loadPlaylist set and suppresses the loaded broadcast.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist != null)
                broadcastPlaylistLoaded(filename, playlist);
            else
                broadcastPlaylistNotLoaded(filename);
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Takes a local snapshot of the static field, so a concurrent setCurrentPlaylist
            // cannot change the source partway through.
            Playlist sourcePlaylist = currentPlaylist;

            if (sourcePlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String sourcePlaylistId = sourcePlaylist.id;
            // Each resource id defaults to 0 when its extra is absent, so callers supply all four.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables saving. A null filename with the flag true still yields
            // true, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(expandedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
            Playlist expandedPlaylist = null;
            
            // Checked before any resource arrays are read, so a request cancelled early does no
            // work.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylistId);
                return;
            }
            else
            {
	            Resources resources = getResources();
	            
	            if (sourcePlaylist != null && resources != null)
	            {
	            	// Stored in the field so that onDestroy and a cancel intent can reach it while
	            	// expand runs.
	            	expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
	            	
	            	if (expander != null)
	            	{
	            		String[] files = resources.getStringArray(filesResId);
	            		String[] titles = resources.getStringArray(titlesResId);
	            		String[] descriptions = resources.getStringArray(descriptionsResId);
	            		String[] trackTypes = resources.getStringArray(trackTypesResId);
	            		
	            		// Copy the source playlist's details across to the expanded one.
	            		expander.description = sourcePlaylist.description;
	            		expander.copyright = sourcePlaylist.copyright; 
	            		expander.author = sourcePlaylist.author;
	            		expander.imageUrl = sourcePlaylist.imageUrl;
	            		
	            		expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	            	}
	            }
            }
            
            // A cancel during expand discards the result even if build produced one.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylistId);
                return;
            }
                
            if (expandedPlaylist != null)
            {
                // Status is committed before the broadcast so receivers that call getStatus() see
                // EXPANDED.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist);
        
                // The save runs only after the expanded broadcast, so receivers first see EXPANDED
                // and then SAVING followed by SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                	savePlaylist(expandedPlaylist, expandedFilename);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourcePlaylistId);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // Saves the static currentPlaylist; a null playlist or filename ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action))
        {
        	// Cancellation is handled in onStartCommand().
        }
    }

    /**
     * Age is measured from the time captured before the load. For example, with maxAge 86,400,000
     * and a timestamp 90,000,000 ms earlier, the result is STALE; a future timestamp gives a
     * negative age, which is also STALE. A maxAge of 0 skips the check.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        loader = new Playlist.PlaylistLoader();
		
        if (loader == null)
            return null;

        try
        {
            Playlist playlist = null;
            
            long now = System.currentTimeMillis();

            loader.load(this, filename);

            // A cancelled or failed load returns without changing the status, so it stays LOADING
            // unless the caller's cancel check replaces it.
            if (loader.isCancelled() || loader.hasFailed())
                return null;

            long age = now - loader.timestamp;

            if (maxAge > 0 && (age < 0 || age > maxAge))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.read(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService is told before the caller broadcasts; currentPlaylist changes only if
            // that broadcast is sent.
            AudioService.onPlaylistLoaded(playlist);

            return playlist;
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

        return null;
    }

    static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Radio40675_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been written. valueOf throws IllegalArgumentException for
	 * a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper caller)
	{
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = caller.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,  PlaylistStatus.UNKNOWN.name()));

        return status;
	}
	
	static boolean isExpanding(ContextWrapper caller)
	{
		return getStatus(caller) == PlaylistStatus.EXPANDING;
	}
	
    static boolean isLoadingOrExpanding(ContextWrapper caller)
    {
        PlaylistStatus status = getStatus(caller);
        
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper caller)
    {
        PlaylistStatus status = getStatus(caller);
        
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously, so a receiver that calls getStatus after a broadcast sees the
     * value set before it.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        SharedPreferences.Editor prefsEditor = null;
        
        if (prefs != null && (prefsEditor = prefs.edit()) != null)
        {
            prefsEditor.putString(PREF_STATUS, status.name());
            prefsEditor.commit();
        }
    }

	/**
	 * Any rejected input or IOException falls through to ERROR_SAVING and an error broadcast with
	 * the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
    {
		if (playlist != null && filename != null && !"".equals(filename))
    	{
	        setStatus(PlaylistStatus.SAVING);
	
	        // This replaces the loader field, so a loader from an earlier load is no longer
	        // reachable by cancel or onDestroy.
	        loader = new Playlist.PlaylistLoader(playlist);
	        
	        if (loader == null)
	            return;

	        try
	        {
	            loader.save(this, filename);
	            
	            setStatus(PlaylistStatus.SAVED);
	            
	            Intent broadcast = createPlaylistBroadcast(BROADCAST_PLAYLIST_SAVED);
	            broadcast.putExtra(EXTRA_FILENAME, filename);
	            broadcastManager.sendBroadcast(broadcast);
	            return;
	        }
	        catch (IOException e)
	        {
	            e.printStackTrace();
	        }
    	}

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * PREFS_NAME followed by a period.
     */
    public static String getPrefsKeyPrefix()
    {
        return "com.mivorio.dev130378.app196718.Radio40675.PlaylistManager.";
    }
    
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
            Intent broadcast = createPlaylistBroadcast(BROADCAST_PLAYLIST_LOADED);
            // Only a load that reaches this broadcast becomes the current playlist.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // The status set by loadPlaylist, such as STALE or NOT_FOUND, tells receivers why nothing
        // was loaded.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent broadcast = createPlaylistBroadcast(BROADCAST_PLAYLIST_EXPANDED);
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());

        // Filename and playlist id are added only when non-null, so receivers must expect either
        // extra to be missing.
        if (filename != null)
        	broadcast.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcast);
    }

    private Intent createPlaylistBroadcast(String action)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        return broadcast;
    }

    public Radio40675_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio40675_PlaylistManager");
    }
}
