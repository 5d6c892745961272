/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request at a time,
 * and reports each result through local broadcasts. A LOAD request reads a saved playlist and
 * rejects it if it is older than a maximum age. An EXPAND request builds a new playlist from
 * string-array resources, starting from the current playlist, and can then save it. The current
 * playlist is kept in a static field that the static accessors share. Each status change is also
 * written to shared preferences, so other components can read it without a reference to the
 * service.
 */
package com.mivorio.dev130378.app196718;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio40677_PlaylistManager extends IntentService {
	
	static final String ACTION_PREFIX = "com.mivorio.dev130378.app196718" + ".Radio40677." + "PlaylistManager" + ".action.";
	static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	public static final String BROADCAST_PREFIX = "com.mivorio.dev130378.app196718" + ".Radio40677." + "PlaylistManager" + ".broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	public static final String EXTRA_PREFIX = "com.mivorio.dev130378.app196718" + "." + "PlaylistManager" + ".extra.";
	/**
	 * Each of these resource ID extras defaults to 0 when the EXPAND intent does not carry it.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String PREFS_NAME = "com.mivorio.dev130378.app196718.Radio40677.PlaylistManager",
		PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Local broadcasts stay inside this app, and it is set up in onCreate before any intent is
	 * handled.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * The worker thread writes these volatile fields, and onStartCommand and onDestroy read them
	 * on the main thread. That lets a cancel request reach a task that is still running.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	/**
	 * The same static field serves every service instance and the static accessors, so EXPAND and
	 * SAVE see whatever the last successful LOAD or EXPAND stored.
	 */
	private static Playlist currentPlaylist;
	
	public Radio40677_PlaylistManager() {
		super("Radio40677_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio40677_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check. When the extra is absent,
		// onHandleIntent uses 24 hours (86,400,000 ms) instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)(0 * 60 * 60 * 1000));
		return intent;
	}

	@Override public void onCreate() {
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override public void onDestroy() {
		// While status is SAVING, fileTask holds the save task rather than a loader, so it is not
		// marked cancelled here.
		if (PlaylistStatus.SAVING != status && null != fileTask) {
			if (fileTask.isPending() || fileTask.isRunning()) {
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (null != expander) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * This runs on the main thread before the intent is queued. That lets CANCEL set its flags
	 * while the worker is still busy with an earlier LOAD or EXPAND.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != fileTask) {
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null in every failure case: cancelled, failed, stale, missing file or I/O error. On
	 * a cancel or a plain failure it leaves the status unchanged, so it stays at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		fileTask = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader loader = fileTask;
		if (null == loader) {
			return playlist;
		}

		try {
			long loadStarted = System.currentTimeMillis();
			
			fileTask.load(this, filename);

			if (fileTask.isCancelled() || fileTask.hasFailed()) {
				return playlist;
			}

			// The age is the load start time minus the saved timestamp. For example, with a max
			// age of 86,400,000 ms, a file stamped 90,000,000 ms before the load is STALE. A
			// timestamp later than the load start gives a negative age, which is also STALE.
			long ageMilliSecs = loadStarted - fileTask.timestamp;

			// a non-positive maximum age accepts the saved playlist regardless of its age
			if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			playlist = fileTask.read(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the playlist before onHandleIntent stores it as current
			// or broadcasts it.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save. It falls through to
		// ERROR_SAVING, the same as an IOException does.
		if (null != playlist && null != filename && !"".equals(filename)) {
			Intent intent;
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistLoader(playlist);
			if (null == fileTask) {
				return;
			}
			try {
				fileTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Radio40677_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				// Returning here keeps a successful save from reaching the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String)null);
	}
	
	/**
	 * The broadcast copies the status field, so callers must call setStatus with the error status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistID) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)(24 * 60 * 60 * 1000));
				Playlist playlist;
				Intent broadcast;
				
				// An empty or missing filename is reported as an error without creating a loader.
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String)null);
					return;
				}

				playlist = loadPlaylist(filename, maxAgeMilliSecs);
				
				// The cancel check comes before the result check. A load cancelled midway
				// therefore reports CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
				if (cancelled || (null != fileTask && fileTask.isCancelled()) || (null != expander && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, (String)null);
					return;
				}
				
				if (null != playlist) {
					broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is updated before the broadcast, so a receiver that
					// calls getCurrentPlaylist sees the new playlist.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				} else {
					broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded, for example STALE,
					// NOT_FOUND or ERROR_LOADING, or LOADING when the loader failed.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Intent broadcast;
				Playlist playlist = null;
				Playlist current = currentPlaylist;

				if (null == current) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
					return;
				}

				// The ID is captured now because currentPlaylist may be replaced by the expanded
				// playlist before the error broadcasts use it.
				final String playlistID = current.id;
				Resources res;
				String templateFilename;
				boolean saveAfterExpanding;
				int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				templateFilename = intent.getStringExtra(EXTRA_FILENAME);
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// An empty filename turns saving off. A null filename still reaches savePlaylist,
				// which then reports ERROR_SAVING.
				if ("".equals(templateFilename)) {
					saveAfterExpanding = false;
				}
				
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, current.id);
					return;
				} else if (null != current && null != (res = getResources())) {
					expander = new Playlist.PlaylistExpander(current.id, current.name);
					if (null != expander) {
						String[] tracks;
						String[] titles;
						String[] descriptions;
						String[] trackTypes;
						tracks = res.getStringArray(filesID);
						titles = res.getStringArray(titlesID);
						descriptions = res.getStringArray(descriptionsID);
						trackTypes = res.getStringArray(trackTypesID);
						// The expanded playlist keeps the playback settings of the playlist it was
						// built from.
						expander.shuffle = current.shuffle;
						expander.autoPlay = current.autoPlay;
						expander.repeat = current.repeat;
						expander.startIndex = current.startIndex;
						playlist = expander.expand(tracks, titles, descriptions, trackTypes).build();
					}
				}
				
				// The expander may have been cancelled from onStartCommand while expand was
				// running, so its flag is checked after the build.
				if (null != expander && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, playlistID);
					return;
				}

				if (null != playlist) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (null != playlist) {
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					
					// Saving comes after the EXPANDED broadcast, so receivers get
					// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the error broadcast.
					if (saveAfterExpanding) {
						savePlaylist(playlist, templateFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, playlistID);
				}
				
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The save uses whatever playlist is current at that moment. If none has been
				// loaded or expanded, it ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Updates the in-memory status and the stored copy. commit writes synchronously, so readStatus
	 * in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null == prefs) {
			return;
		}
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (null == prefsEditor) {
			return;
		}
		prefsEditor.putString(PREFS_KEY_STATUS, newStatus.name());
		prefsEditor.commit();
	}

	/**
	 * Returns UNKNOWN until a status has been stored. After that it returns the last status
	 * written by setStatus, including from an earlier run of the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains(PREFS_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * This and the two checks below read the stored status, not an instance field, so any context
	 * can call them.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the shared name stem without the "action." segment that ACTION_PREFIX appends.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app196718.Radio40677.PlaylistManager.";
	}
}
