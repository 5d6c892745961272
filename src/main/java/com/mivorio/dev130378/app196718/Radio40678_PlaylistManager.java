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
 * An IntentService handles queued intents one at a time on a worker thread, while cancel requests
 * arrive in onStartCommand on the main thread. That is why the shared fields below are volatile.
 */
public class Radio40678_PlaylistManager extends IntentService {
	public Radio40678_PlaylistManager() {
		super("Radio40678_PlaylistManager");
	}

	
	/** Flag indicating if playlist loading or expanding has been requested to cancel. */
	private volatile boolean cancelled;
	
	/** Loads and saves the playlist file. */
	private volatile Playlist.PlaylistLoader loader;

	/** Expands the current playlist with the track resources. */
	private volatile Playlist.PlaylistExpander expander;
	
	/** Reference to the current loaded and expanded playlist. */
	private static Playlist currentPlaylist;
	
	/** Local broadcast manager used to send the status broadcasts. */
	private LocalBroadcastManager broadcastManager;
	
	/** Status of the playlist. Defaults to UNKNOWN. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app196718.Radio40678.PlaylistManager.";
	}
	
	static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
	
	static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
	
	static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
	
	static final String ACTION_CANCEL_PLAYLIST = getActionPrefix() + "action.CANCEL";
	
	
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app196718.PlaylistManager.extra."; 
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/** Flag telling whether the expanded playlist is saved to the given file name. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	
	/**
	 * This is the action prefix without its trailing '.', which gives
	 * "com.mivorio.dev130378.app196718.Radio40678.PlaylistManager" as the preferences file name.
	 */
	private static final String PREFERENCES_FILE_NAME = getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.'));
	
	private static final String STATUS_PREFERENCE = "STATUS";
	
	
	/** 1 day in milliseconds. */
	private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio40678_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts a file of any age. Without this extra, onHandleIntent would fall
		// back to DEFAULT_MAX_AGE (one day).
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}
	
	/**
	 * Load the playlist from the given file.
	 * @param filename The playlist file name.
	 * @param maxAge Maximum age of the file in milliseconds; 0 or less accepts any age.
	 * @return The loaded playlist or null if loading failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward its age.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// This returns null without changing the status, so the caller reports either
				// cancellation or PLAYLIST_NOT_LOADED with status LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				
				// Example: with maxAge 86,400,000, a file 25 hours old has age 90,000,000 and is
				// STALE. A negative age means the file timestamp is in the future, which is also
				// STALE.
				long age = now - loader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					// The playlist file exists but is outside the age threshold, so return that status.
					
					setStatus(PlaylistStatus.STALE);

					return null;
				}
				
				playlist = loader.read(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told about the playlist before the caller broadcasts
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/** Get the status of the playlist from the previously set shared preference. */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// The status is persisted so static callers can read it without a running service
		// instance.
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_PREFERENCE)) {
			String status = preferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name());
			
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(status);
		}
		
		return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Set the currently known playlist. No loading from a file is done, the caller must have already done that.
	 * @param playlist The playlist to be set as current. Passing in null is allowed, meaning the current playlist is unknown.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Expands the given playlist with the track string arrays and broadcasts the result.
	 * @param sourcePlaylist The playlist to expand.
	 * @param filesResId Resource ID for the string array of the URLs of the actual content.
	 * @param titlesResId Resource ID for the string array of the URLs of the titles.
	 * @param saveAfterExpanding If true the playlist will be saved after expanding. If false the playlist will not be saved.
	 * @param filename The file name the expanded playlist is saved to.
	 */
	private void expandPlaylist(Playlist sourcePlaylist, int filesResId, int titlesResId, int descriptionsResId, int typesResId,
			boolean saveAfterExpanding, String filename) {
		// The id is captured up front for the error broadcasts below.
		String playlistId = sourcePlaylist.id;
		Playlist expandedPlaylist = null;

		// When cancellation came in before expansion started, no resources are read.
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			
			broadcastError(null, sourcePlaylist.id);

			return;
		}
		else {
			Resources resources = getResources();
			if (resources != null) {
				expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
				if (expander != null) {
					String[] files = resources.getStringArray(filesResId);
				
					String[] titles = resources.getStringArray(titlesResId);
					
					String[] descriptions = resources.getStringArray(descriptionsResId);
					
					String[] types = resources.getStringArray(typesResId);
					
					expander.description = sourcePlaylist.description;
					expander.imageUrl = sourcePlaylist.imageUrl;
					expander.author = sourcePlaylist.author;
					expander.source = sourcePlaylist.source;
					
					expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
				}
			}
		}
		
		// This is checked before the null result, so a cancelled expansion reports
		// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
		if (expander != null && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			
			broadcastError(null, playlistId);

			return;
		}
		
		if (expandedPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);

			AudioService.onPlaylistExpanded(expandedPlaylist);
			
			if (expandedPlaylist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				// The current playlist is replaced before broadcasting, so receivers calling
				// getCurrentPlaylist() see the expanded playlist.
				currentPlaylist = expandedPlaylist;
				
				broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

				broadcastManager.sendBroadcast(broadcast);
			}
			
			// Saving runs after the EXPANDED broadcast, so the status moves on to SAVED or
			// ERROR_SAVING.
			if (saveAfterExpanding) {
				savePlaylist(expandedPlaylist, filename);
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);

			broadcastError(null, playlistId);
		}
	}
	
	

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * This runs before the intent is queued, so a cancel takes effect while onHandleIntent is busy
	 * with another intent. The cancel intent is still queued and ignored there. cancelled is never
	 * cleared for this instance.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent. createLoadIntent
				// always supplies 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				
				// A missing or empty file name fails with ERROR_LOADING without creating a loader.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation wins over a result, even one that was successfully built.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast so receivers see the new playlist.
							currentPlaylist = playlist;
							
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why loading failed: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING if the loader stopped with its own error.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					// A missing extra yields resource id 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name disables saving after expansion.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					expandPlaylist(playlist, filesRes, titlesRes, descriptionsRes, typesRes, saveAfterExpanding, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// If there is no current playlist, this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Exactly one outcome is broadcast: PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// The loader field is replaced, so onDestroy sees this save loader; it skips
			// cancelling it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					
					saved = true;
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcast.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcast);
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
	
	/** Set the status and save it to preferences. */
	private void setStatus(PlaylistStatus aStatus) {
		// The field is updated first because the broadcasts read status.name() from it.
		status = aStatus;
		
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFERENCE, aStatus.name());
				
				// commit() writes synchronously, so getStatus() sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus first; the status sent here is the last one set.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left to finish rather than being cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}


}
