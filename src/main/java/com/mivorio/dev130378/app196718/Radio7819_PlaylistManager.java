/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each request first records a PlaylistStatus,
 * which setStatus keeps both in a field and in private SharedPreferences, so the static helpers
 * can read progress from any component through a ContextWrapper. The loaded or expanded playlist
 * is held in a static field that outlives the service instance and is the input for EXPAND and
 * SAVE, so a successful LOAD or a setCurrentPlaylist call must come first. CANCEL is acted on in
 * onStartCommand on the main thread, where it flags the service and cancels the active loader or
 * expander, while onHandleIntent checks those flags after its slow steps. AudioService hears about
 * a new playlist before the matching broadcast goes out.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio7819_PlaylistManager extends IntentService
{

    /**
     * Replaced by each load and each save, and read from the main thread by onStartCommand and
     * onDestroy while the worker uses it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created only by EXPAND; kept after expanding so a later CANCEL or onDestroy can still reach
     * it and LOAD can see whether it was cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist survives the service being stopped between requests and is visible
     * to getCurrentPlaylist without a service instance.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the persisted status; broadcastError and PLAYLIST_NOT_LOADED read it, so
     * it must be set before those broadcasts are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by CANCEL and never reset, so every later request handled by this
     * same instance is treated as cancelled.
     */
    private volatile boolean cancelled;

    public Radio7819_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio7819_PlaylistManager");

    }


    /**
     * Creates an intent for loading to be used with the PlaylistManager service.
     * The intent sets no maximum age for the playlist.
     *
     * @param context   Context for which the intent is created
     * @param filename  The name of the file to load
     * @return          The intent that can be used with the PlaylistManager service
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Addressed explicitly to this service class, so only onHandleIntent here receives it.
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio7819.PlaylistManager.action.LOAD", null, context, Radio7819_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of zero turns the age check off, because loadPlaylist only checks age when
        // maxAgeMillis is positive.
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
	 * loadPlaylist is called by onHandleIntent to load the playlist from the given file.
	 * Returns null if the playlist could not be loaded or is older than maxAgeMillis (when positive).
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis)
	{
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
		if(loader != null)
		{
            try
            {
                // Taken before loading so the time spent reading the file does not add to the
                // measured age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, playlistFilename);

                // Returns null without touching the status, so it stays at LOADING as set by
                // onHandleIntent.
                if(loader.isCancelled() || loader.hasFailed())
                {
                    // loading was cancelled or did not succeed
                    return playlist;
                }

                // For example, with maxAgeMillis 86400000 and a timestamp 90000000 ms before
                // currentTime, the age exceeds the limit and STALE is reported; a timestamp later
                // than currentTime gives a negative age and is also rejected.
                long playlistAge = currentTime - loader.timestamp;
                if(maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis))
                {
                    // the playlist is too old
                    setStatus( PlaylistStatus.STALE );
                    return null;
                }

                playlist = loader.read(this);
                setStatus( PlaylistStatus.FRESH );
                // AudioService is notified here, before onHandleIntent stores the playlist in
                // currentPlaylist and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e)
            {
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch (IOException e)
            {
                e.printStackTrace();

                // Any other I/O failure ends with ERROR_LOADING and a null result; onHandleIntent
                // then sends PLAYLIST_NOT_LOADED carrying this status.
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus, so it works from any component with a context, even
	 * when no service instance is running; with no stored value it gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev130378.app196718.Radio7819.PlaylistManager", MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
        {
			// valueOf throws IllegalArgumentException for a string that is not an enum name; only
			// setStatus writes this key, and it stores status.name().
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Action and broadcast names begin with this prefix. Extra keys use
	 * "com.mivorio.dev130378.app196718.PlaylistManager.extra." instead.
	 */
	public static String getPrefix()
    {
		return "com.mivorio.dev130378.app196718.Radio7819.PlaylistManager.";
	}

	/**
	 * setCurrentPlaylist sets the current playlist.
	 * @param playlist	The updated playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
    {
		currentPlaylist = playlist;
	}

	/**
	 * savePlaylist saves the playlist to the requested location
	 * @param playlist	The playlist to save
	 * @param key		The name of the file to save to
	 */
	private void savePlaylist(Playlist playlist, String key)
    {
		// A null playlist or a null or empty key skips saving and falls through to ERROR_SAVING
		// and an error broadcast carrying the key.
		if(playlist != null && key != null && !"".equals(key))
        {
			//update the status
            setStatus(PlaylistStatus.SAVING);

            // Replaces any earlier loader, so onDestroy and CANCEL now see this saving loader.
            loader = new Playlist.PlaylistLoader(playlist);

        	if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, key);

                setStatus( PlaylistStatus.SAVED );

                // send the broadcast
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev130378.app196718.Radio7819.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", key);
                broadcastManager.sendBroadcast(intent);
                // Returning here keeps the success path from reaching the error status and error
                // broadcast below.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
    	}
		// nothing to save or saving failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		// send the broadcast
		broadcastError(key, null);
    }

    /**
     * Every status change goes through here so the field and the stored copy stay equal.
     */
    private void setStatus(PlaylistStatus status)
    {
        // update the object variable
        this.status = status;

        // update the status in the SharePreferences
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app196718.Radio7819.PlaylistManager", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if(prefsEd != null)
            {
                prefsEd.putString("STATUS", status.name());
                // commit writes synchronously, so getStatus calls made after this returns see the
                // new value.
                prefsEd.commit();
            }
        }
    }

    /**
     * Extras are added only when non-null, so receivers get FILENAME for load and save errors and
     * PLAYLIST_ID for expand errors.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // send the broadcast
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app196718.Radio7819.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status the caller set just before, which tells receivers which step
        // failed.
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        {
            intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null)
        {
            intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist()
    {
		return currentPlaylist;
	}


    /**
	 * @return whether the stored status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
    {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

    /**
     * Like the other helpers, this reflects the last persisted status, which may be a value left
     * by an earlier service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus s = getStatus(contextWrapper);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    /**
	 * @return whether the stored status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
		PlaylistStatus s = getStatus(contextWrapper);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

    @Override
    public void onCreate()
    {
        super.onCreate();

        // onCreate runs before onStartCommand and onHandleIntent, so every broadcast path can use
        // this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // if we're not saving right now, cancel the loader if still in progress
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

        // if the expander is still in progress, cancel it
        if(expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService may deliver a null intent, which is ignored.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app196718.Radio7819.PlaylistManager.action.LOAD".equals(action))
            {
                //update the status
                setStatus( PlaylistStatus.LOADING );

                final String filename = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME");
                // Intents made by createLoadIntent pass 0 and skip the age check; an intent
                // without this extra gets 86400000 ms, which is 24 hours.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000 );

                if(filename == null || "".equals(filename))
                {
                    // no file to load
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    // send the broadcast
                    broadcastError( filename, null );
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after loading because CANCEL can arrive on the main thread while the
                // file is being read; cancellation wins even when a playlist was read.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled() ))
                {
                    // service was cancelled in the meantime
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    // send the broadcast
                    broadcastError( filename, null );
                }
                else
                {
                    if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            // send the broadcast
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev130378.app196718.Radio7819.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on success, so a failed or
                            // stale load keeps the previous playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev130378.app196718.Radio7819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the loader reported cancel or failure without an exception.
                        broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else
            if ("com.mivorio.dev130378.app196718.Radio7819.PlaylistManager.action.EXPAND".equals(action))
            {
                // update the status
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever playlist is current; with none, newPlaylist stays null
                // and the request ends with ERROR_EXPANDING and a null playlist id.
                Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                String playlistId = null;
                String saveFilename = null;
                boolean doSave = false;

                if(oldPlaylist != null)
                {
                    playlistId = oldPlaylist.id;

                    // All four array resource IDs default to 0 when missing, and getStringArray
                    // throws Resources.NotFoundException for an ID with no resource, so callers
                    // must supply each one.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", 0 );
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    saveFilename = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME");
                    // doSave needs both the flag and a filename other than the empty string; a
                    // null filename still passes this test and savePlaylist then reports
                    // ERROR_SAVING.
                    doSave = !"".equals(saveFilename) && intent.getBooleanExtra( "com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

                    // A CANCEL that arrived before this request started ends it here without
                    // building a new playlist.
                    if(cancelled)
                    {
                        // service was cancelled before it started
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        // send the broadcast
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else
                    {
                        Resources res = null;
                        if (oldPlaylist != null)
                        {
                            res = getResources();
                            if (res != null)
                            {
                                this.expander = new Playlist.PlaylistExpander(
                                        oldPlaylist.id,
                                        oldPlaylist.name
                                );
                                if( this.expander != null )
                                {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descs = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // carry over settings from oldPlaylist
                                    this.expander.status = oldPlaylist.status;
                                    this.expander.audioPath = oldPlaylist.audioPath;
                                    this.expander.playlistTitle = oldPlaylist.playlistTitle;
                                    this.expander.jingleResId = oldPlaylist.jingleResId;

                                    newPlaylist = expander
                                                    .expand(files, titles, descs, trackTypes)
                                                    .build();
                                }
                            }
                        }
                    }
                }


                // expanding was cancelled
                if (oldPlaylist != null && expander != null && expander.isCancelled())
                {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    // send the broadcast
                    broadcastError(null, playlistId);
                }
                else if (newPlaylist != null)
                {
                    //update the status
                    setStatus( PlaylistStatus.EXPANDED );

                    // AudioService gets the expanded playlist before currentPlaylist is replaced
                    // and the broadcast is sent.
                    AudioService.onPlaylistExpanded( newPlaylist );

                    if (newPlaylist != null)
                    {
                        // send the broadcast
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev130378.app196718.Radio7819.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving happens after the EXPANDED broadcast, so receivers see
                    // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                    if (doSave)
                    {
                        savePlaylist(newPlaylist, saveFilename);
                    }
                }
                else
                {
                    //update the status
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    // send the broadcast
                    broadcastError(null, playlistId);
                }
            }
            else
            if ("com.mivorio.dev130378.app196718.Radio7819.PlaylistManager.action.SAVE".equals(action))
            {
                //update the status
                setStatus(PlaylistStatus.SAVING);

                // save the currentPlaylist with the filename provided
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME"));
            }
            else
            if ("com.mivorio.dev130378.app196718.Radio7819.PlaylistManager.action.CANCEL".equals(action))
            {
                //handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, unlike onHandleIntent, which waits for
     * earlier queued requests to finish, so CANCEL can interrupt work in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if( intent != null )
        {
            final String action = intent.getAction();
            if( "com.mivorio.dev130378.app196718.Radio7819.PlaylistManager.action.CANCEL".equals(action) )
            {
                this.cancelled = true;

                if( loader != null )
                {
                    // Marking the loader cancelled lets loadPlaylist and onHandleIntent see the
                    // cancellation through isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if( expander != null )
                {
                    expander.cancel();
                }

                // Requests the service to stop; onDestroy then cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
        // has no further effect.
        return super.onStartCommand(intent, flags, startId);
    }
}
