/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are handled at once from onStartCommand on the main thread. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so other components can
 * poll it through the static getters. Each outcome is announced by a local broadcast carrying the
 * filename, playlist id or status. A successful load or expand replaces the static current
 * playlist, and later expand and save requests read it, so they need an earlier load or a
 * setCurrentPlaylist call.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio70448_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread and read on the main thread by onDestroy; volatile so that read
	 * sees the latest value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request on the main thread and checked by the worker before and after its
	 * load and expand steps.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the running load or save, so that a cancel request or onDestroy can mark
	 * it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Holds the expander of the latest expand request and stays set afterwards, so its cancelled
	 * state is also checked by later loads.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives this service instance and is shared by every caller of the static
	 * accessors; no lock guards it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;

    public Audio70448_PlaylistManager() {
        super("Audio70448_PlaylistManager");
    }
    
    /**
     * Builds an explicit load request whose max age of 0 turns the age check off, whereas a
     * request without the extra gets a one-day limit.
     */
    static Intent createLoadIntent(Context context, String playlistFileName){
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio70448_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillis){
    	Playlist playlist = null;
    	// Stored in the field before loading, so a cancel arriving during the load reaches this
    	// loader.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null){
	    	try {
	    		// Taken before load so that the age is measured from the start of the request.
	    		long now = System.currentTimeMillis();
	    		loader.load(this, filename);
	    		// A cancelled or failed load returns null and leaves the status at LOADING, as set
	    		// by onHandleIntent.
	    		if (loader.isCancelled() || loader.hasFailed()){
	    			
	    		}
	    		else{
	    			long playlistAge = now - loader.timestamp;
	    			// A negative age means the stored timestamp is later than now. Example: with
	    			// the default limit of 86,400,000 ms, a playlist stamped 90,000,000 ms ago is
	    			// STALE.
	    			if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)){
	    				setStatus(PlaylistStatus.STALE);
	    				return null;
	    			}
	    			playlist = loader.read(this);
	    			setStatus(PlaylistStatus.FRESH);
	    			// AudioService is notified here, before onHandleIntent makes the playlist
	    			// current and broadcasts it.
	    			AudioService.onPlaylistLoaded(playlist);
	    		}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}

    	return playlist;
    }
    
    
    private void savePlaylist(Playlist playlistToSave, String saveFileName){
    	
    	// A null or empty name is rejected before any file work; for null, the error broadcast
    	// carries no filename.
    	if (playlistToSave == null || saveFileName == null || "".equals(saveFileName)){
    		// Bad playlist or filename
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFileName, null);
			return;
    	}
    	
    	setStatus(PlaylistStatus.SAVING);
    	// Replaces the loader field; onDestroy leaves this loader alone while the status is
    	// SAVING, but a cancel request still marks it cancelled.
    	loader = new Playlist.PlaylistLoader(playlistToSave);
    	if (loader != null){
	    	try {
				loader.save(this, saveFileName);
				setStatus(PlaylistStatus.SAVED);
				Intent plSavedIntent = new Intent();
				plSavedIntent.setAction("com.mivorio.dev130378.app196718.Audio70448.PlaylistManager.broadcast.PLAYLIST_SAVED");
				plSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				plSavedIntent.putExtra(EXTRA_FILENAME, saveFileName);
				// Local broadcasts reach only receivers registered in this process.
				broadcastManager.sendBroadcast(plSavedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(saveFileName, null);
			}
    	}
    }
    
    
	/**
	 * Updates the field first, then stores the enum name under STATUS in MODE_PRIVATE (0)
	 * preferences; commit blocks until the write finishes.
	 */
	private void setStatus(PlaylistStatus s){
		status = s;
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev130378.app196718.Audio70448.PlaylistManager", 0);
		if (sharedPrefs != null){
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null){
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status from the field, so callers set it first; a null filename or id is left out
	 * of the intent.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev130378.app196718.Audio70448.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
    
    /**
     * Reads the persisted value, so it works from any context even when no service is running.
     * With no stored key the result is UNKNOWN, and a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw){
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPrefs = cw.getSharedPreferences("com.mivorio.dev130378.app196718.Audio70448.PlaylistManager", 0);
		if (sharedPrefs != null){
			if (sharedPrefs.contains("STATUS")){
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
    	return status;
    }
    
    static boolean isExpanding(ContextWrapper cw){
    	return getStatus(cw) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as busy here and in isBusySaving.
     */
    static boolean isBusyLoading(ContextWrapper cw){
    	PlaylistStatus status = getStatus(cw);
    	return (status == PlaylistStatus.LOADING
    			|| status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isBusySaving(ContextWrapper cw){
    	PlaylistStatus status = getStatus(cw);
    	return (status == PlaylistStatus.SAVING
    			|| status == PlaylistStatus.EXPANDING);
    }
	
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Created before any intent is handled; every broadcast goes through it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread regardless of queued work, so a cancel can reach the task the
		// worker is running.
		if (intent != null){
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)){
				cancelled = true;
				// For instant cancellation
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// The cancel intent is still handed to super and queued, and onHandleIntent does
				// nothing with it.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not cancelled, so a save in progress is not cut
		// short on destroy.
		if (this.status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null 
				&& (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}



	/**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Set before validation, so even a bad filename passes through LOADING before
            	// ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
            	String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            	// A missing extra means one day (86,400,000 ms); a value of 0 or below disables
            	// the age check in loadPlaylist.
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 24L*3600000L);	// Default of 1 day
            	if (playlistFilename != null && !"".equals(playlistFilename)){
	            	Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
	            	// Cancellation can come from the flag, the loader, or an expander left by an
	            	// earlier expand request, and it discards even a successfully loaded playlist.
	            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(playlistFilename, null);
	            		return;
	            	}
	            	if (playlist != null){
	            		if (playlist != null){
	            			
							Intent plLoadedIntent = new Intent();
							plLoadedIntent.setAction("com.mivorio.dev130378.app196718.Audio70448.PlaylistManager.broadcast.PLAYLIST_LOADED");
							plLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
		            		// The loaded playlist becomes the one that later expand and save
		            		// requests act on.
		            		setCurrentPlaylist(playlist);
		            		
		            		plLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							plLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(plLoadedIntent);
		            		
	            		}
	            	}
	            	else{
						Intent plLoadFailedIntent = new Intent();
						plLoadFailedIntent.setAction("com.mivorio.dev130378.app196718.Audio70448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						plLoadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still
						// LOADING when the loader reported failure without an exception.
						plLoadFailedIntent.putExtra(EXTRA_STATUS, status.name());
						plLoadFailedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcastManager.sendBroadcast(plLoadFailedIntent);
						return;
	            	}
            	}
            	else{
            		// Bad playlist or filename
            		setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
            	}
            } 
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist currentPlaylist = getCurrentPlaylist();
            	if (currentPlaylist != null){
            		
            		// Kept so that error broadcasts name the playlist being expanded, not the
            		// result.
            		String oldPlaylistId = currentPlaylist.id;
            		// A missing resource id defaults to 0, for which getStringArray throws
            		// Resources.NotFoundException.
            		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                	// A null filename passes this test, so saving can still be requested; it then
                	// fails in savePlaylist with ERROR_SAVING.
                	boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                	Playlist exPlaylist = null;
                	// A cancel received before expansion starts ends the request without touching
                	// the current playlist.
                	if (cancelled)
                	{
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, currentPlaylist.id);
                		return;
                	}
                	else if (currentPlaylist != null){

        				Resources res = getResources();
        				if (res != null){
        					// Stored in the field before expanding so that a cancel request can
        					// reach it.
        					expander  = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
        					if (expander != null){
		            			String[] files = res.getStringArray(filesResId);
		            			String[] titles = res.getStringArray(titlesResId);
		            			String[] descs = res.getStringArray(descriptionsResId);
		            			String[] types = res.getStringArray(typesResId);
		            			// Metadata is copied from the current playlist so that the
		            			// expanded playlist keeps it.
		            			expander.description = currentPlaylist.description;
		            			expander.genre = currentPlaylist.genre;
		            			expander.author = currentPlaylist.author;
		            			expander.artwork = currentPlaylist.artwork;
	            				exPlaylist = expander.expand(files, titles, descs, types).build();
        					}
        				}
	            	}
	            	
	            	// Checked after expand returns, so a cancelled expansion discards any result
	            	// it built.
	            	if (expander != null && expander.isCancelled()){
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, oldPlaylistId);
	            		return;
	            	}
	            	
	            	if (exPlaylist != null){
	            		setStatus(PlaylistStatus.EXPANDED);
	                	// AudioService is told first; the expanded playlist then replaces the
	                	// current one before the broadcast goes out.
	                	AudioService.onPlaylistExpanded(exPlaylist);
	                	
	                	if (exPlaylist != null){
							Intent plExpandedIntent = new Intent();
							plExpandedIntent.setAction("com.mivorio.dev130378.app196718.Audio70448.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							plExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
		            		setCurrentPlaylist(exPlaylist);
		            		
							plExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, exPlaylist.id);
							broadcastManager.sendBroadcast(plExpandedIntent);

							// Saving runs on this same worker thread after the expanded broadcast,
							// moving the status through SAVING to SAVED or ERROR_SAVING.
							if (saveAfterExpanding){
		            			savePlaylist(exPlaylist, saveFilename);
	            			}

		            		
	            		}
	            		
	            	}
	            	else{
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, oldPlaylistId);
	            	}
            	}
            	else{
            		// Reached when there is no current playlist, for example when no load has
            		// succeeded yet.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } 
            else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again, or ERROR_SAVING when the playlist or name is
            	// missing.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlistToSave = getCurrentPlaylist();
            	String saveFileName = intent.getStringExtra(EXTRA_FILENAME);

            	savePlaylist(playlistToSave, saveFileName);
            	}
            else if (ACTION_CANCEL.equals(action)){
            }
        }
    }
    
    /**
     * Extra keys used in requests and broadcasts; their prefix differs from the one
     * getActionPrefix returns.
     */
    public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_FILENAME = "com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_MAX_AGE = "com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_STATUS = "com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS";
    
    /**
     * Prefix shared by the action strings and the broadcast actions built in this class.
     */
    public static String getActionPrefix(){
    	return "com.mivorio.dev130378.app196718.Audio70448.PlaylistManager.";
    }
    
    /**
     * Actions handled by onHandleIntent, except CANCEL, which takes effect in onStartCommand.
     */
    public final static String ACTION_LOAD = "com.mivorio.dev130378.app196718.Audio70448.PlaylistManager.action.LOAD";
    public final static String ACTION_EXPAND = "com.mivorio.dev130378.app196718.Audio70448.PlaylistManager.action.EXPAND";
    public final static String ACTION_SAVE = "com.mivorio.dev130378.app196718.Audio70448.PlaylistManager.action.SAVE";
    public final static String ACTION_CANCEL = "com.mivorio.dev130378.app196718.Audio70448.PlaylistManager.action.CANCEL";
}
