/*
 * Runs playlist work for the app as a queued background service: LOAD, EXPAND and SAVE intents are
 * handled one at a time in onHandleIntent on the service's worker thread. CANCEL is acted on
 * earlier, in onStartCommand on the main thread, before it joins that queue. Every step records a
 * PlaylistStatus both in the status field and in private SharedPreferences, so the static helpers
 * can report progress to any component. Results go out as local broadcasts carrying filename,
 * playlist id or status extras. The loaded or expanded playlist is kept in one static field, and
 * EXPAND only works once that field holds a playlist from a load or from setCurrentPlaylist.
 */
package com.mivorio.dev130378.app196718;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app196718.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app196718.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio7831_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX        = "com.mivorio.dev130378.app196718.Radio7831.PlaylistManager.";
	private static final String PREFS_NAME           = "com.mivorio.dev130378.app196718.Radio7831.PlaylistManager";
	private static final String PREF_STATUS          = "STATUS";

	private static final String LOAD                 = "com.mivorio.dev130378.app196718.Radio7831.PlaylistManager.action.LOAD";
	private static final String EXPAND               = "com.mivorio.dev130378.app196718.Radio7831.PlaylistManager.action.EXPAND";
	private static final String SAVE                 = "com.mivorio.dev130378.app196718.Radio7831.PlaylistManager.action.SAVE";
	private static final String CANCEL               = "com.mivorio.dev130378.app196718.Radio7831.PlaylistManager.action.CANCEL";

	private static final String PLAYLIST_LOADED      = "com.mivorio.dev130378.app196718.Radio7831.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED  = "com.mivorio.dev130378.app196718.Radio7831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED    = "com.mivorio.dev130378.app196718.Radio7831.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED       = "com.mivorio.dev130378.app196718.Radio7831.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR                = "com.mivorio.dev130378.app196718.Radio7831.PlaylistManager.broadcast.ERROR";

	private static final String FILENAME             = "com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS    = "com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS               = "com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID          = "com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID         = "com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID        = "com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID  = "com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID   = "com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Used only when a LOAD intent has no max-age extra; 86,400,000 ms is 24 hours.
	 * createLoadIntent always passes 0 instead, which loadPlaylist treats as no age limit.
	 */
	private static final long   DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so one playlist is shared by every instance and by the static accessors, and it
	 * outlives a single run of the service.
	 */
	private static Playlist currentPlaylist = null;
	private         LocalBroadcastManager      broadcaster  = null;
	/**
	 * These four are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistLoader             loader       = null;
	private volatile PlaylistExpander           expander     = null;
	private volatile PlaylistStatus             status       = PlaylistStatus.UNKNOWN;
	private volatile boolean                    cancelled    = false;

	public Radio7831_PlaylistManager()
	{
		super("Radio7831_PlaylistManager");
	}

	/**
	 * Creates an intent that asks this service to load the playlist
	 * stored in the specified file.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(LOAD, null, context, Radio7831_PlaylistManager.class);
		intent.putExtra(FILENAME,         filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
	 * or failed. In the cancelled or failed case it sets no status, so the status stays LOADING.
	 * On success AudioService is told before the caller broadcasts.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist result = null;
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so time spent loading is not counted in the
				// file's age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				if ( (!loader.isCancelled()) && (!loader.hasFailed()) )
				{
					// Check if the loaded file is older than what we're willing to accept
					long lastModified = loader.timestamp;
					long age          = now - lastModified;
					// Example: with a 24-hour limit, a file last changed 25 hours ago has an age
					// of 90,000,000 ms, which is more than 86,400,000, so it is STALE. A negative
					// age, meaning a timestamp in the future, is also STALE. A limit of 0 or less
					// skips this check.
					if ( (maxAgeMilliseconds > 0L) && ( (age < 0L) || (age > maxAgeMilliseconds) ) )
					{
						setStatus(PlaylistStatus.STALE);
						result = null;
					}
					else
					{
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
				result = null;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				result = null;
			}
		}

		return result;
	}

	/**
	 * Reads the stored status rather than the field, so it works from any context. It returns
	 * UNKNOWN until a status has first been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus   result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ( (prefs != null) && (prefs.contains(PREF_STATUS)) )
			result = PlaylistStatus.valueOf( prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()) );
		return result;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING without touching the loader.
	 * Storing the new loader in the field lets onDestroy see it, and onDestroy leaves it alone
	 * while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ( (playlist != null) && (filename != null) && (!"".equals(filename)) )
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Broadcast status
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set first, and commit writes synchronously, so getStatus and any broadcast
	 * built right after this call both see the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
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
	 * Sends the current status name, so callers must call setStatus before this; every error path
	 * does them in that order.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Broadcast status
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast path uses this instance, so it must exist before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is not marked cancelled, so an ongoing write is not cut short
		// when the service is destroyed.
		if ( (status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()) )
			loader.state = PlaylistLoader.LoaderState.CANCELLED;

		if ( (expander != null) && (expander.isRunning() || expander.isPending()) )
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename              = intent.getStringExtra(FILENAME);
				// A missing extra falls back to the 24-hour default.
				final long   maxAgeMilliseconds    = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if ( (filename != null) && (!"".equals(filename)) )
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Report a cancellation that happened while loading
					if ( (cancelled) || ( (loader != null) && (loader.isCancelled()) ) || ( (expander != null) && (expander.isCancelled()) ) )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// Broadcast status
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before sending, so receivers that
							// call getCurrentPlaylist get the new one.
							Radio7831_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(FILENAME, filename);
							broadcast.putExtra(PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					}
					else
					{
						// Broadcast status
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why loading failed: STALE, NOT_FOUND or
						// ERROR_LOADING, or LOADING when the loader failed without throwing.
						broadcast.putExtra(STATUS, status.name());
						broadcast.putExtra(FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Load the resources specified then pass them to the expander
				Playlist playlist = null;
				// This local copy hides the static field, so the rest of this branch works on one
				// snapshot even if setCurrentPlaylist runs meanwhile.
				Playlist currentPlaylist = Radio7831_PlaylistManager.currentPlaylist;

				if (currentPlaylist != null)
				{
					String playlistId = currentPlaylist.id;
					// Each resource id defaults to 0 when its extra is missing, so callers are
					// expected to supply all four.
					int    fileResId  = intent.getIntExtra(FILES_RES_ID,        0);
					int    titleResId = intent.getIntExtra(TITLES_RES_ID,       0);
					int    descrResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int    trackResId = intent.getIntExtra(TRACK_TYPES_RES_ID,  0);
					String filename   = intent.getStringExtra(FILENAME);
					// Saving happens only when the flag is set and the filename is not empty. A
					// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean  save = ("".equals(filename)) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expansion started ends the intent here, with no
					// expander built.
					if (cancelled == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else
					{
						if (currentPlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// The expander is kept in the field so that CANCEL or onDestroy
								// can cancel it while it runs.
								expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
								if (expander != null)
								{
									String[] files        = resources.getStringArray(fileResId);
									String[] titles       = resources.getStringArray(titleResId);
									String[] descriptions = resources.getStringArray(descrResId);
									String[] trackTypes   = resources.getStringArray(trackResId);
									expander.url          = currentPlaylist.url;
									expander.baseUrl      = currentPlaylist.baseUrl;
									expander.directory    = currentPlaylist.path;
									expander.description  = currentPlaylist.description;
									// The four arrays are passed in this fixed order, and the
									// expander gets the current playlist's url, base url, path and
									// description before expand and build produce the new
									// playlist.
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Check for cancellation specifically during expansion
					if ( (expander != null) && (expander.isCancelled()) )
					{
						// Cancellation during expansion wins over any playlist the expander
						// returned.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the new playlist before the broadcast and before
						// any save. A later save replaces the EXPANDED status with SAVING, then
						// SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							// Broadcast status
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Radio7831_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}

						if (save)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME);
				// Saves whatever the static playlist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(Radio7831_PlaylistManager.currentPlaylist, filename);
			}
			else if (CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Sets the flag and marks any loader or expander cancelled right away, without waiting
		// behind queued intents. super is still called, so the CANCEL intent is queued and reaches
		// onHandleIntent, where it does nothing.
		if ( (intent != null) && (CANCEL.equals(intent.getAction()) ) )
		{
			cancelled = true;
			if (loader != null)
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
