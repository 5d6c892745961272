/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast carrying the status name and a filename or
 * playlist id. Each step first records a PlaylistStatus through setStatus, which keeps it in a
 * field and in private shared preferences, so the static query methods can read progress without a
 * service instance. The loaded or expanded playlist is kept in a static field shared by all
 * callers. A cancel intent is acted on in onStartCommand, where it sets flags that the worker
 * checks after loading or expanding.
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

public class Radio7825_PlaylistManager
	extends IntentService
{
	/**
	 * Action and extra names are built from these prefixes, so changing one renames every intent
	 * and broadcast that uses it.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app196718.Radio7825.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app196718.PlaylistManager.extra.";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}	

	private static final String ACTION_CANCEL_PROCESSING = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String PREF_ACTION_PREFIX = "com.mivorio.dev130378.app196718.Radio7825.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * A max age of 0 disables the freshness check in loadPlaylist, so a saved playlist is accepted
	 * however old it is; the one-day default in onHandleIntent applies only when the extra is
	 * absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio7825_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the last status written by setStatus from preferences and falls back to UNKNOWN when
	 * none was stored; Enum.valueOf throws if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(PREF_ACTION_PREFIX, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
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
	
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
	
	//	Members ----------------------------------------------------------------------------------
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance and is replaced only by a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Holds the loader from the last load or save, so onDestroy and a cancel can reach whichever
	 * one is running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile PlaylistStatus status;
	private LocalBroadcastManager localBroadcastManager;
	
	public Radio7825_PlaylistManager() {
		super("Radio7825_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Returns the playlist only when loading succeeded and passed the age check; otherwise it
	 * returns null, setting STALE, NOT_FOUND or ERROR_LOADING, or leaving the status unchanged if
	 * the loader was cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// For example, a timestamp of 1000 with now at 5000 gives an age of 4000; with
					// a max age of 3000 the playlist is STALE and not read. A negative age,
					// meaning a timestamp in the future, also counts as stale.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			}
		}
		
		return playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// During a save the loader field holds the saving loader, so it is left alone to let the
		// file write finish.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();

			// Each handled action sets its status first, because the broadcasts that follow copy
			// the current status name.
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename != null && !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// The cancel flag and both helpers are checked, because a cancel may arrive
					// while loadPlaylist is running or before it starts.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
								(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here tells receivers why nothing was loaded, such as
							// STALE or NOT_FOUND.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else {
				if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					Playlist playlist = null;
					// Expanding builds on the playlist already in the static field, so a load must
					// have finished first; with none the request ends in ERROR_EXPANDING.
					final Playlist originalPlaylist = currentPlaylist;
					String playlistId = null;
					if (originalPlaylist != null) {
						playlistId = originalPlaylist.id;
						final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						// "".equals(null) is false, so a null filename still allows saving, and
						// savePlaylist then reports ERROR_SAVING for it.
						boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, originalPlaylist.id);
							return;
						} else {
							if (originalPlaylist != null) {
								final Resources resources = getResources();
								if (resources != null) {
									// The expander takes its id and name from the original
									// playlist, and the fields set below copy the rest of its
									// metadata, so only the tracks come from the resource arrays.
									playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
									if (playlistExpander != null) {
										final String[] files = resources.getStringArray(filesResId);
										final String[] titles = resources.getStringArray(titlesResId);
										final String[] descriptions = resources.getStringArray(descriptionsResId);
										final String[] trackTypes = resources.getStringArray(trackTypesResId);
										playlistExpander.title = originalPlaylist.title;
										playlistExpander.author = originalPlaylist.author;
										playlistExpander.description = originalPlaylist.description;
										playlistExpander.artworkUrl = originalPlaylist.artworkUrl;
										playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
									}
								}
							}
						}
						
						// A cancel from onStartCommand during expand() marks the expander
						// cancelled, and that overrides any playlist that was built.
						if (playlistExpander != null && playlistExpander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							if (playlist != null) {
								setStatus(PlaylistStatus.EXPANDED);
								AudioService.onPlaylistExpanded(playlist);
								
								if (playlist != null) {
									Intent broadcast = new Intent();
									broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
									broadcast.addCategory(Intent.CATEGORY_DEFAULT);
									// The static playlist is replaced before the broadcast is
									// sent, so receivers that call getCurrentPlaylist see the
									// expanded version.
									currentPlaylist = playlist;
									broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									localBroadcastManager.sendBroadcast(broadcast);
								}
								
								if (saveAfterExpanding) {

									savePlaylist(playlist, filename);
								}
							} else {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, playlistId);
							}
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					if (ACTION_SAVE.equals(action)) {
						setStatus(PlaylistStatus.SAVING);
						// Saves whatever playlist is current, and savePlaylist broadcasts
						// ERROR_SAVING when there is none or the filename is null or empty.
						savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
					} else {
						if (ACTION_CANCEL_PROCESSING.equals(action)) {
							// Cancelling is handled in onStartCommand
						}
					}
				}
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL_PROCESSING.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (playlistExpander != null)
					playlistExpander.cancel();
				
				// Stopping the service triggers onDestroy, which cancels any loader or expander
				// still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Callers must call setStatus before this, since the status name is read from the field and
	 * sent with the error.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Any path that does not reach the success broadcast, either because of bad input or an
	 * IOException, ends in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename))
		{ 
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field with a loader wrapping the playlist; onDestroy checks for the
			// SAVING status so it does not mark this loader cancelled.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			
			try
			{
				playlistLoader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcast);
			}
			catch (IOException e)
			{
				e.printStackTrace();				
			}
		}
		
		if (!saved)
		{			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
	}
	
	/**
	 * The field serves this instance, and preferences serve the static queries; commit writes
	 * synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		status = newStatus;

		SharedPreferences preferences = getSharedPreferences(PREF_ACTION_PREFIX, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
}
