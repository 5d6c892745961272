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
 * IntentService handles one request at a time on a worker thread. Status is kept in preferences so
 * other components can poll it.
 */
public class Radio7818_PlaylistManager
extends IntentService
{
	// Static definitions
	private static final String PREFS = "com.mivorio.dev130378.app196718.Radio7818.PlaylistManager";
	
	/**
	 * getStatus parses this value with valueOf, so only PlaylistStatus names may be stored. A
	 * renamed constant makes an old stored value throw.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	// Available actions
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	// Available broadcasts
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	// Extra data that can be passed to actions
	static final String EXTRA_FILENAME = "com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS";
	
	// Members
	private volatile PlaylistStatus status;
	/**
	 * volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel and never cleared in this class, so once true it marks every later
	 * request on this instance as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	// Reference to the currently loaded playlist.
	private static Playlist loadedPlaylist = null;
		
	public Radio7818_PlaylistManager()
	{
		super("Radio7818_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

    /**
     * Helper to create an Intent for loading a playlist
     * @param context Context for the intent creation.
     * @param fileName Filename of the playlist to load.
     * @return New Intent for this operation.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
		Intent playlistIntent = new Intent(ACTION_LOAD, null, context,
											Radio7818_PlaylistManager.class);
		playlistIntent.putExtra(EXTRA_FILENAME, fileName);
		// 0 disables the age check, so any saved playlist is accepted.
		playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return playlistIntent;
		
    }

    /** Load the playlist from a file.
     * 
     * @param fileName Playlist file name to load.
     * @param maxPlaylistAgeInMillis  Maximum age of the playlist in milliseconds. If the
     *                                playlist is older that this it will NOT be loaded.
     *                                Zero or less disables the age check.
     * @return Loaded playlist or null if no playlist was loaded (too old or error).
     */
    private Playlist loadPlaylist(String fileName, long maxPlaylistAgeInMillis)
    {
    	// Returns null when stale, missing, unreadable, cancelled or stopped. The last two leave
    	// the status unchanged.
    	Playlist result = null;
    	
    	// Create the loader
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null)
    	{
	    	// The time is read before load, so the load's own duration does not add to the age.
	    	try
	    	{
	            // Determine how old is the playlist
	            long currentTime = System.currentTimeMillis();
	            
	            // Load the playlist. 
	    		playlistLoader.load(this, fileName);
	    		
	    		// Validate the playlist age by first determining the age in milliseconds (now-loaded time) and
	    		// then compare it to the given max age.
	    		// A negative age (saved time later than the current time) also counts as too old.
	    		if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
	    		{
	    			// If load was cancelled or stopped, don't attempt to load the playlist.
	    		}
	    		else
	    		{
		            // With max age 86,400,000 ms (one day) and a file saved 90,000,000 ms ago, age
		            // exceeds max and the result is STALE.
		            long playlistAge = currentTime - playlistLoader.timestamp;
		            boolean isTooOld = (maxPlaylistAgeInMillis > 0) && ((playlistAge < 0) || (playlistAge > maxPlaylistAgeInMillis)); 
		    		if (isTooOld)
		    		{
		    			// Playlist not loaded as it is too old: this is an expected condition, not an error.
		    			setStatus(PlaylistStatus.STALE);
		    		}
		    		else
		    		{
		    			// Create playlist object
						result = playlistLoader.read(this);
						
						// Playlist was loaded
						setStatus(PlaylistStatus.FRESH);
						
						// Pass the loaded playlist to the AudioService.
						AudioService.onPlaylistLoaded(result);
		    		}
	    		}
	    	}
	    	catch (FileNotFoundException e)
	    	{
	    		// Playlist not found: this is an expected condition, not an error.
	    		result = null;
				// This catch must stay before IOException's because FileNotFoundException is a
				// subclass; swapped, Java rejects it as unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
	    	}
	    	catch (IOException ex)
			{
				ex.printStackTrace();
				result = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		
    	return (result);
     }
    
    /**
     * Helper methods to get the saved status of the PlayListManager.
     * 
     * @param ctx Context wrapper used to read the saved status.
     * @return Saved playlist status
     */
    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
    	// Returns UNKNOWN when nothing was ever saved.
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS, 0);
		if ((prefs != null) && prefs.contains(PREF_STATUS))
		{
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
    	return (result);
    }
    
    // Prefix for this service's action and broadcast names.
	public static String getActionPrefix() {
		return("com.mivorio.dev130378.app196718.Radio7818.PlaylistManager.");
	}
	
    /**
     * Set the loaded playlist
     * 
     * @param playlist Playlist to set as the loaded playlist
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
    	loadedPlaylist = playlist;
    }
    
    /**
     * Save a playlist to a file.
     * 
     * @param playlist Playlist object to save.
     * @param fileName Name of file to save to.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
    	// A null or empty name is rejected before any I/O; a null name is left out of the error
    	// broadcast.
    	if ((playlist == null) || (fileName == null) || "".equals(fileName))
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    	}
    	else
    	{
	    	try
	    	{
		    	// Saved before writing, so isSavingOrExpanding is true during the write and
		    	// onDestroy leaves this loader alone.
		    	setStatus(PlaylistStatus.SAVING);
		    	
		    	// Replaces the load loader, so a cancel now targets this save.
		    	playlistLoader = new Playlist.PlaylistLoader(playlist);
		    	if (playlistLoader != null)
		    	{
			    	playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcast);
		    	}

	    	}
			catch (IOException ex)
			{
				ex.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_SAVING);
	    		broadcastError(fileName, null);
			}
    	}
    }
    
    /**
     * Update status to the Intent service and save it.
     * 
     * @param status Status to set.
     */
    private void setStatus(PlaylistStatus status)
    {
    	// The field is set first because broadcastError reads this.status. commit writes
    	// synchronously, so getStatus elsewhere sees each step in order.
    	this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS, 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
    }
    
    /**
     * Send an ERROR broadcast with the current status.
     * 
     * @param filename File being processed.
     * @param playlistId Id of the playlist being processed.
     */
    private void broadcastError(String filename, String playlistId)
    {
    	Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Sent as the enum name so receivers can parse it with valueOf.
		broadcast.putExtra(EXTRA_STATUS, status.name());
    	if(filename != null)
    	{
	    	broadcast.putExtra(EXTRA_FILENAME, filename);
    	}
    	if(playlistId != null)
    	{
	    	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
		broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Return the currently loaded playlist (the one in memory).
     * 
     * @return Reference to the loaded playlist. Can be none if not loaded.
     */
    static Playlist getLoadedPlaylist()
    {
    	return(loadedPlaylist);
    }

   /**
    * Check if the playlist is currently expanding.
    *
    * @param ctx Context used to check for the saved status
    * @return Boolean value stating if the playlist loading process is currently in the EXPANDING state
    */
    static boolean isExpanding(ContextWrapper ctx)
    {
    	return(getStatus(ctx) == PlaylistStatus.EXPANDING);
    }
   /**
    * Check if the playlist is currently loading or expanding.
    *
    * @param ctx Context used to check for the saved status
    * @return Boolean value stating if the playlist loading process is currently in LOADING or EXPANDING states (or both).
    */
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
    	PlaylistStatus status = getStatus(ctx);
    	return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

   /**
    * Check if the playlist is currently saving or expanding.
    *
    * @param ctx Context used to check for the saved status
    * @return Boolean value stating if the playlist is currently in the SAVING or EXPANDING states, or both.
    */
    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
    	PlaylistStatus status = getStatus(ctx);
    	return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast uses this; onCreate always runs before onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running save is not cancelled on destroy; only download or parse work is stopped.
	 */
	@Override
	public void onDestroy() {

		// Stop components that are in the middle of loading (download, parse) a playlist.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Stop the expander if it's in the middle of expanding.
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
				// Saved before the filename check, so isLoadingOrExpanding turns true as soon as a
				// load starts.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// 1000 × 60 × 60 × 24 = 86,400,000 ms, used only when the extra is absent;
				// createLoadIntent always sets 0.
				long maxPlaylistAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

				if((fileName == null) || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
	                Playlist playlist = loadPlaylist(fileName, maxPlaylistAgeInMillis);
	                
					// Any cancel during the load gives CANCELLED_LOADING and an error broadcast,
					// even when a playlist was read. loadPlaylist has already passed that playlist
					// to AudioService by then.
					if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) &&
												((playlistExpander == null) || !playlistExpander.isCancelled()))
					{
	                	// Send responses only if the playlist process wasn't canceled in the middle.
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Updated only on success; a NOT_LOADED result keeps the previous
							// playlist.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						else
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist. It
							// carries LOADING if the loader stopped without being cancelled.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Parse the playlist and to expand the it to be used by the app.
				setStatus(PlaylistStatus.EXPANDING);
				// Taken once into a local, so a setLoadedPlaylist call during expansion does not
				// change the input.
				Playlist inPlaylist = loadedPlaylist;
		   		if(inPlaylist != null)
		   		{
					String playlistId = inPlaylist.id;
					// Id 0 is never a valid resource, so getStringArray throws
					// Resources.NotFoundException if any of these four extras is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && 
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist playlist = null;
					if (cancelled)
					{
	                	// Cancelled before expanding started.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylist.id);
						return;
					}
					else
					{
						Resources resources = getResources();
						if(resources != null)
						{
							// Assigned before addTracks so that a cancel arriving mid-expansion
							// reaches this expander.
							playlistExpander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.name);
							if(playlistExpander != null)
							{
								// Get textual data and expand the playlist out of Java strings
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Set data from the old playlist
								playlistExpander.title = inPlaylist.title;
								playlistExpander.author = inPlaylist.author;
								playlistExpander.description = inPlaylist.description;
								playlistExpander.imageUrl = inPlaylist.imageUrl;
								
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						// Playlist expanding has been cancel midway; do not proceed.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if(playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(playlist);
							if(playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so receivers calling
								// getLoadedPlaylist get the expanded playlist.
								loadedPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							
							if(saveAfterExpanding)
							{
								// Runs after the EXPANDED broadcast, so SAVING and SAVED follow
								// EXPANDED.
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
		   		}
		   		else
		   		{
		   			// No loaded playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
		   		}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// A null loadedPlaylist makes savePlaylist report ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the running request. super is still called, so the CANCEL intent
	 * also reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				// Stop components that are currently loading (download, parse) the playlist.
				if(playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				// stopSelf with no start id stops the service whatever is still queued, so later
				// requests are not guaranteed to run.
				stopSelf();
			}
		}
		return (super.onStartCommand(intent, flags, startId));
	}

}
