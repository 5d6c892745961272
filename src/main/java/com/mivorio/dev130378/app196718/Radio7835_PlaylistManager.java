/*
 * Runs playlist load, expand and save requests one at a time on the service's background worker
 * thread. Each outcome goes out as a local broadcast, and progress is recorded as a status name in
 * private shared preferences. Other components start the service with an intent whose action picks
 * the work, and they read progress through the static status queries. The resulting playlist is
 * shared through a static field, which is set before the success broadcast goes out. A cancel
 * intent is seen in onStartCommand on the main thread, so it can reach the loader or expander that
 * onHandleIntent is still running.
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

public class Radio7835_PlaylistManager extends IntentService
{
	private static final String PREFIX = "com.mivorio.dev130378.app196718.Radio7835.PlaylistManager.";
	// Extras use a shorter prefix than actions and broadcasts.
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app196718.PlaylistManager.";
	private static final String PREFERENCES = "com.mivorio.dev130378.app196718.Radio7835.PlaylistManager";
	private static final String STATUS = "STATUS";
	/**
	 * Default age limit of 86,400,000 ms (24 hours), used only when a load intent has no max-age
	 * extra.
	 */
	private static final long MAX_MILLISECS = 86400000L;

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_ERROR = PREFIX + "broadcast.ERROR";
	
	/**
	 * Mirrors the last value passed to setStatus, so broadcasts can report it without rereading
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These three are written by onStartCommand and onDestroy on the main thread while
	 * onHandleIntent reads them on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so it is shared by every caller; load and expand replace it only on success, and
	 * save reads it.
	 */
	private static Playlist currentPlaylist;
	
	    
	public Radio7835_PlaylistManager()
	{
        // Used to name the worker thread, important only for debugging.
        super("Radio7835_PlaylistManager");
    }
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any file that reads
	 * successfully is accepted.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio7835_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null unless the loader finished without being cancelled or failing and the file's
	 * timestamp is within timeLimit. A cancelled or failed loader leaves the status unchanged and
	 * returns null.
	 */
	private Playlist loadPlaylist(String filename, long timeLimit)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before load runs, so time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long elapsed = now - loader.timestamp;
					// With timeLimit 86,400,000 and a timestamp written 90,000,000 ms before now,
					// elapsed exceeds the limit and the result is STALE. A timestamp later than
					// now gives a negative elapsed value, which is also treated as STALE.
					if (timeLimit > 0 && (elapsed < 0 || elapsed > timeLimit))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before the caller publishes it and
						// broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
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
		return playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted value, so it works from any component even when the service is not
	 * running. It gives UNKNOWN if no status has ever been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		 PlaylistStatus status = PlaylistStatus.UNKNOWN;
		 SharedPreferences sp = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		 if (sp != null && sp.contains(STATUS))
			 status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		 return status;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public static String getPrefix()
	{
		return PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * result is SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an error broadcast if
	 * writing throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
            // Kept in the shared field so a cancel request can reach it. onDestroy leaves it alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
            	return;
            }
            try {
            	loader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			Intent intent = new Intent();
    			intent.setAction(PLAYLIST_SAVED);
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra(EXTRA_FILENAME, filename);
    			broadcaster.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
    			broadcastError(filename, null);
			}
		}
    }
	
	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows.
	 * Receivers calling getStatus then see it.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences sp = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(STATUS, s.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Reports whatever status the caller set just before this call, so receivers can tell which
	 * step failed and why.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);        
    }

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while an earlier request is still being handled.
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
		// A cancel intent is queued too, but onHandleIntent has no branch for it and ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// Cancels only a loader that is pending or running; a save in progress is allowed to
		// finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
			final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Missing extra falls back to 24 hours; createLoadIntent always sets 0, which
				// disables the age check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
				}
				else {					
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any cancel request seen since the service was created turns the result into
					// CANCELLED_LOADING, even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						Intent broadcast = new Intent();
	    				broadcast.setAction(PLAYLIST_LOADED);
	    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    				// Set before sending, so receivers calling getCurrentPlaylist get the new
	    				// playlist.
	    				currentPlaylist = playlist;
	    				broadcast.putExtra(EXTRA_FILENAME, filename);
	    				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    				broadcaster.sendBroadcast(broadcast);
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
	            	}
				}
			}
	        else if (ACTION_EXPAND.equals(action))
			{
	        	setStatus(PlaylistStatus.EXPANDING);
	        	Playlist playlist = currentPlaylist;
	        	if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
	        	}
	        	else {
		        	Playlist newPlaylist = null;
		        	String playlistId = playlist.id;
	        		// Each missing resource id reads as 0.
	        		int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// A null filename passes the empty-string test, so the save still runs and
	        		// then fails in savePlaylist with ERROR_SAVING.
	        		boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        	
		        	if (cancelled)
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
		        	}
		        	else if (playlist != null)
		    		{
		        		Resources res = this.getResources();
		        		if(res != null)
		        		{
		        			// Stored in the field so onStartCommand and onDestroy can cancel it
		        			// during expand.
		        			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		        			if(expander != null)
		        			{
		        				String[] files = res.getStringArray(filesId);
		        				String[] titles = res.getStringArray(titlesId);
		        				String[] descriptions = res.getStringArray(descriptionsId);
		        				String[] trackTypes = res.getStringArray(trackTypesId);
		        				// Carries the source playlist's location and labels over, so the
		        				// built playlist keeps them.
		        				expander.folder = playlist.folder;
		        				expander.name = playlist.title;
		        				expander.path = playlist.path;
		        				expander.tag = playlist.tag;
		        				newPlaylist = expander.expand(files, titles, descriptions
		        						, trackTypes).build();
		        			}
		        		}
		    		}
					// Checked after expand returns, so a cancel that arrives during expansion
					// discards newPlaylist, even if one was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
					}
					else
					{
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
	                		AudioService.onPlaylistExpanded(newPlaylist);
		    				Intent broadcast = new Intent();
		    				broadcast.setAction(PLAYLIST_EXPANDED);
		    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    				// Replaces the shared playlist before the broadcast, so receivers read
		    				// the expanded version.
		    				currentPlaylist = newPlaylist;
		    				broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		    				broadcaster.sendBroadcast(broadcast);
			        		// The status then moves from EXPANDED to SAVING, and on to SAVED or
			        		// ERROR_SAVING, with a second broadcast.
			        		if (saveAfterExpanding) {
			        			savePlaylist(newPlaylist, filename);
			        		}
		            	}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
	                		broadcastError(null, playlistId);
		            	}
					}
	        	}
			}
	        else if (ACTION_SAVE.equals(action))
			{
				// Set before savePlaylist validates its input, so an invalid request briefly shows
				// SAVING and then ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
        }
    }
}
