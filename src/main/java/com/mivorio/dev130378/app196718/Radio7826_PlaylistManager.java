/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent branches on the intent action.
 * Loading reads a file through Playlist.PlaylistLoader, expanding builds a new playlist from four
 * string-array resources through Playlist.PlaylistExpander, and saving writes the static current
 * playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through the static helpers. Cancel requests
 * are acted on in onStartCommand, before they are queued, by setting flags that the worker checks
 * after each step.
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
 * An IntentService subclass for loading, expanding and saving Playlists asynchronously.
 */
public class Radio7826_PlaylistManager extends IntentService {
	static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.mivorio.dev130378.app196718.Radio7826.PlaylistManager.";
	/**
	 * Shared by setStatus and getStatus; renaming it leaves previously stored status unreadable.
	 */
	static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev130378.app196718.Radio7826.PlaylistManager";
	static final String PLAYLIST_MANAGER_STATUS = "STATUS";

	static final String ACTION_LOAD = "com.mivorio.dev130378.app196718.Radio7826.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev130378.app196718.Radio7826.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev130378.app196718.Radio7826.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev130378.app196718.Radio7826.PlaylistManager.action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app196718.Radio7826.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app196718.Radio7826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app196718.Radio7826.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app196718.Radio7826.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev130378.app196718.Radio7826.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 × 60 × 60 × 1000 ms, one day; used only when a load intent carries no max-age extra.
	 */
	static final long DEFAULT_PLAYLIST_MAX_AGE = 86400000L;

	private LocalBroadcastManager broadcastManager;

	public Radio7826_PlaylistManager() {
		super("Radio7826_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, so a saved file is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio7826_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Volatile because onStartCommand runs on the main thread and cancels these objects while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or is unreadable; the
	 * recorded status tells these apart, except that cancel or failure leaves it as the caller set
	 * it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Sampled before loading, so the age is measured from the start of the request.
				long timeNow = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isCancelled() || this.loader.hasFailed()) return null;

				// Example: timestamp 1000, now 5000, max 3000 gives age 4000 > 3000, so STALE; a
				// negative age, a timestamp in the future, is also treated as stale.
				long playlistAge = timeNow - this.loader.timestamp;
				if ( (maxAgeMillis > 0L) && (playlistAge < 0 || playlistAge > maxAgeMillis ) ) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = this.loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the last persisted status; with no stored key the result is UNKNOWN. A stored string
	 * that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		String name = PLAYLIST_MANAGER_STATUS;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains(name)) {
				result = PlaylistStatus.valueOf(prefs.getString(name, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}

	/**
	 * Static, so it outlives a single service instance; set by a successful load or expansion or
	 * by setCurrentPlaylist, and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		Radio7826_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename writes nothing and reports ERROR_SAVING through
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Kept in the field so a cancel from onStartCommand can reach it, although onDestroy
		// leaves it alone while the status is SAVING.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null) return;
		
		try {
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is set first because broadcastError reads it; commit writes synchronously, so
	 * getStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status  = status;
		
		SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
		if (null == prefs) return;
		
		android.content.SharedPreferences.Editor editor = prefs.edit();
		if (null==editor) return;

		editor.putString(PLAYLIST_MANAGER_STATUS, status.name());
		editor.commit();
	}
	
	/**
	 * Carries the current status name so receivers can tell which phase failed; callers set the
	 * status before calling this.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this instance, so it must exist before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled, so a save in progress can finish; loads
		// and expansions are cancelled.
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set before the filename is checked, so the stored status reflects the request even
			// when it is rejected.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra gives the one-day default; 0 disables the age check.
			final long timeout = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, timeout);
				// Cancellation is checked after the load returns and takes priority, so a playlist
				// read just before a cancel is not made current.
				if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null result without a cancel is reported with the status loadPlaylist
					// left, such as STALE, NOT_FOUND or ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);			
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist != null) {
				String id = playlist.id;
				// Callers must supply all four array ids; a missing extra yields 0, which is not a
				// valid resource id and makes getStringArray throw.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename disables saving here; a null filename still passes, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				// The flag is checked once before expanding; a cancel that arrives during
				// expansion is detected later through expander.isCancelled.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								// Copies the source playlist's metadata so the expanded playlist
								// keeps its author, description, image and link.
								this.expander.author = playlist.author;
								this.expander.description = playlist.description;
								this.expander.imageUrl = playlist.imageUrl;
								this.expander.link = playlist.link;
								expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// A value of 1 marks a cancelled expander, which outranks any result the expansion
				// produced.
				short exception = -1;
				if (this.expander != null && this.expander.isCancelled()) {
					exception = 1;
				}
				if (exception == 1) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so a receiver calling getCurrentPlaylist
						// sees the expanded playlist.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Runs after the expanded broadcast, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfter) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Set here and again inside savePlaylist, so the state is already SAVING while the
			// playlist and filename are read.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here because intents given to onHandleIntent wait in a queue behind the
			// running one. The flag stays true for the rest of this service instance, so later
			// loads and expansions it handles report cancellation.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still pending or running.
				stopSelf();
			}
		}
		
		// The superclass queues every intent for onHandleIntent, including the cancel intent,
		// which does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

}
