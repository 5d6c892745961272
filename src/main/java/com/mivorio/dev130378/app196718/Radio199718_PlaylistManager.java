/*
 * Runs playlist work requests one at a time on the IntentService worker thread: LOAD reads a
 * playlist file, EXPAND builds a new playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in the status field and in shared preferences, so the static query methods can read
 * progress without a service instance. Successful loads and expansions replace the static
 * currentPlaylist and notify AudioService. Outcomes are reported through LocalBroadcastManager.
 * CANCEL is intercepted in onStartCommand on the main thread so it can stop work that is already
 * running.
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
public class Radio199718_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives each service instance; it is the source for EXPAND and SAVE and is
	 * replaced after every successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the value last passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast report its name, so it must be set before they are called.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Written on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
	 * this class only ever sets it to true.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel the work in progress; savePlaylist
	 * reuses the loader field for writing.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager; 

    public Radio199718_PlaylistManager() {
        super("Radio199718_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    // creates the Intent which starts this IntentService to load the given playlist file
    static Intent createLoadIntent(Context context, String filename) {
    	// The max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
    	// accepted.
    	Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio199718.PlaylistManager.action.LOAD", null,
    			context, Radio199718_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
    }

	// loads the playlist from the given file; returns null if it is stale, cancelled or could not be read
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    	// Returns null without touching the status when the loader reports cancel or failure,
    	// leaving LOADING in place; onHandleIntent then detects the cancelled case itself.
    	Playlist result = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (null != playlistLoader) {
        	PlaylistStatus resultStatus;
			try {
				long beforeLoad = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if ( playlistLoader.isCancelled() || playlistLoader.hasFailed() ) {
					return result;
				}
				// The loader's timestamp is subtracted from the time taken before loading.
				// Example: timestamp 90,000,000 ms older with a limit of 86,400,000 gives STALE; a
				// timestamp in the future gives a negative duration and is also STALE.
				long duration = beforeLoad - playlistLoader.timestamp;
				if (maxAgeMilliseconds > 0 && (duration < 0 || duration > maxAgeMilliseconds)) {
					resultStatus = PlaylistStatus.STALE;
					setStatus(resultStatus);
					return null;
				}

				// The playlist is read only after the age check passes, and AudioService is told
				// before onHandleIntent stores it in currentPlaylist.
				result = playlistLoader.read(this);
				resultStatus = PlaylistStatus.FRESH;
				setStatus(resultStatus);
				AudioService.onPlaylistLoaded(result);
			} 
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first or NOT_FOUND would never be reported.
				resultStatus = PlaylistStatus.NOT_FOUND;
				setStatus(resultStatus);
			} 
			catch (IOException e) {
				e.printStackTrace();
				resultStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(resultStatus);
			}
		}
	
    	return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
    // returns the last playlist status stored in the shared preferences
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// Mode 0 is MODE_PRIVATE; the name must match the one setStatus writes.
    	SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev130378.app196718.Radio199718.PlaylistManager", 0);
    	// When nothing has been stored yet, the result stays UNKNOWN.
    	if (null != prefs && prefs.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app196718.Radio199718.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// try to save the playlist to the given file
		boolean saved = false;
		// A null playlist, null filename or empty filename skips straight to ERROR_SAVING below.
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if ( (null != playlistLoader) ) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev130378.app196718.Radio199718.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", filename);
					// PLAYLIST_SAVED is sent only when save returns without throwing; an
					// IOException leaves saved false.
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a static getStatus call made right afterwards sees the
		// new value.
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev130378.app196718.Radio199718.PlaylistManager", 0);
    	if (null != prefs) {
    		SharedPreferences.Editor prefsEditor = prefs.edit();
    		if (null != prefsEditor) {
    			prefsEditor.putString("STATUS", status.name());
    			prefsEditor.commit();
    		}
    	}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev130378.app196718.Radio199718.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name comes from the field, so each caller sets the error status first.
		broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
    	return getStatus(wrapper)==PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper wrapper) {
    	PlaylistStatus status = getStatus(wrapper);
    	// EXPANDING counts as loading too.
    	return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    	PlaylistStatus status = getStatus(wrapper);
    	return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
		super.onCreate();
		// Created here so it exists before any intent reaches onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
	@Override
	public void onDestroy() {
		// The loader is left alone while saving, because savePlaylist also uses it; an in-progress
		// save is therefore not cut short.
		if ( (this.status!=PlaylistStatus.SAVING) && (null != playlistLoader) && (playlistLoader.isPending() || playlistLoader.isRunning()) ) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( (null != playlistExpander) && (playlistExpander.isPending() || playlistExpander.isRunning()) ) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app196718.Radio199718.PlaylistManager.action.LOAD".equals(action)) {
            	// LOADING is stored before the filename is checked, so observers see progress even
            	// for requests that end in an error.
            	setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME");
				// The 86,400,000 ms (24 hours) default applies only when the extra is absent;
				// createLoadIntent always sends 0.
				final long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
                if (filename != null && !"".equals(filename) ) {
                	Playlist result = loadPlaylist(filename, maxAgeMilliseconds);
        			// Cancellation takes priority over the result: even a successfully read
        			// playlist is discarded and CANCELLED_LOADING is reported.
        			if ( cancelled || ((null != playlistLoader) && playlistLoader.isCancelled()) || ((null != playlistExpander) && playlistExpander.isCancelled()) ) {
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
        				return;
        			}
                	if (null != result) {
                		handlePlaylistLoaded(filename, result);
                	} else {
						// A null result without cancellation carries STALE, NOT_FOUND or
						// ERROR_LOADING, or LOADING if the loader reported failure.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev130378.app196718.Radio199718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
                	}
                } else {
                	// A missing or empty filename never reaches the loader.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev130378.app196718.Radio199718.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

				// Takes a snapshot so a concurrent replacement of the static field does not change
				// the source partway through.
				final Playlist source = currentPlaylist;
				if (null != source) {
					// The id is captured before expanding so the error broadcasts still name the
					// source playlist.
					String playlistId = source.id;
					// Each of the four IDs defaults to 0; the caller must supply real string-array
					// resources, because getStringArray throws Resources.NotFoundException for an
					// ID it cannot resolve.
					final int filesResId = intent.getIntExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(filename) &&
							intent.getBooleanExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	                Playlist result = null;
					// A CANCEL already received by this instance stops the expansion before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if ( (null != source) ) {
	                	Resources resources = this.getResources();
	                	if (null != resources) {
							playlistExpander = new Playlist.PlaylistExpander(source.id, source.name);
		                	if (null != playlistExpander) {
		        				String[] files = resources.getStringArray(filesResId);
		        				String[] titles = resources.getStringArray(titlesResId);
		        				String[] descriptions = resources.getStringArray(descriptionsResId);
		        				String[] trackTypes = resources.getStringArray(trackTypesResId);
		                		playlistExpander.author = source.author;
		                		playlistExpander.artworkUrl = source.artworkUrl;
		                		playlistExpander.description = source.description;
		                		playlistExpander.link = source.link;
		                		// The expander copies the source's metadata and builds a new
		                		// Playlist from the four parallel arrays.
		                		result = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
	        				}
	                	}
					}

	        		// A cancel that arrives during expand() is checked before the result is used,
	        		// so a partial result is never published.
	        		if ( (null != playlistExpander) && playlistExpander.isCancelled() ) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
	        		} else if (null != result) {
						// The order matters: status, then AudioService, then currentPlaylist and
						// the broadcast, and only then the optional save, which moves the status
						// on to SAVING.
						setStatus(PlaylistStatus.EXPANDED);
	        			AudioService.onPlaylistExpanded(result);
						handlePlaylistExpanded(result);
						if (save) {
							savePlaylist(result, filename);
						}
	        		} else {
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistId);
	        		}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if ("com.mivorio.dev130378.app196718.Radio199718.PlaylistManager.action.SAVE".equals(action)) {
            	// SAVE always writes whatever currentPlaylist holds at this moment.
            	setStatus(PlaylistStatus.SAVING);
				final Playlist source = currentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME");
				savePlaylist(source, filename);
            } else if ("com.mivorio.dev130378.app196718.Radio199718.PlaylistManager.action.CANCEL".equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService runs intents one after another on its worker thread, so CANCEL is
			// handled here on the main thread to reach the loader or expander that is already
			// running.
			if ("com.mivorio.dev130378.app196718.Radio199718.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if ( (null != playlistLoader) ) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( (null != playlistExpander) ) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		// super still queues the CANCEL intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void handlePlaylistLoaded(String filename, Playlist playlist) {
		if (null != playlist) {
			// after successfully loading the playlist,
			// keep the loaded object so it can be retrieved later
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev130378.app196718.Radio199718.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before the broadcast so receivers calling getCurrentPlaylist
			// get the new playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", filename);
			broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
    
	private void handlePlaylistExpanded(Playlist playlist) {
		if (null != playlist) {
			// after successfully expanding the playlist,
			// keep the expanded object so it can be retrieved later
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev130378.app196718.Radio199718.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with a load, the expanded playlist replaces currentPlaylist before receivers are
			// notified.
			currentPlaylist = playlist;
			broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

}
