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

/** Manages loading, expanding and saving of Playlist objects.
 * Not all three processes are mutually exclusive since it may be necessary to expand and then save a Playlist.
 * A cancel action is available to cancel running operations.
 */
public class Radio7822_PlaylistManager extends IntentService {
    /* The status is stored under this key in the shared preferences file named CANONICAL_NAME. */
    private static final String STATUS = "STATUS";

    // Name used for constructing the value to use as a prefix to actions, broadcasts and the shared preferences file name.
    private static final String CANONICAL_NAME = "com.mivorio.dev130378.app196718.Radio7822.PlaylistManager";

    // Prefix used for extras.
    private static final String PREFIX = "com.mivorio.dev130378.app196718.PlaylistManager.";

    // Actions for this Service.
    private static final String ACTION_LOAD = CANONICAL_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = CANONICAL_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = CANONICAL_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = CANONICAL_NAME + ".action.CANCEL";

    // Broadcast actions from this Service.
    private static final String BROADCAST_PLAYLIST_LOADED = CANONICAL_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = CANONICAL_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = CANONICAL_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = CANONICAL_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = CANONICAL_NAME + ".broadcast.ERROR";

    // Extras that can be sent to or from this Service.
    private static final String EXTRA_FILES_RES_ID = PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";

    // Current status of this Service.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // True if expanding or loading should be cancelled.
    private volatile boolean cancelled;

    // The current Playlist managed by this Service.
    private static Playlist sharedPlaylist;

    // Used to load and save a Playlist object.
    private volatile Playlist.PlaylistLoader loader;

    // Used to expand a Playlist object.
    private volatile Playlist.PlaylistExpander expander;

    // Used to send broadcasts.
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService runs each intent's onHandleIntent one at a time on a single worker thread, so
     * a LOAD, EXPAND or SAVE waits until the previous one finishes.
     */
    public Radio7822_PlaylistManager() {
        super("Radio7822_PlaylistManager");
    }

    // The prefix to use when constructing actions and broadcasts.
    public static String getPrefix() {
        // Actions and broadcasts begin with this prefix. Extras use PREFIX instead, which has a
        // different base, so extra keys cannot be built from getPrefix().
        return CANONICAL_NAME + ".";
    }

    // Set the sharedPlaylist to use.
    static void setPlaylist(Playlist sharedPlaylist) {
        Radio7822_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    // Get the sharedPlaylist being used by the Service.
    // Will be null if it has not been loaded.
    static Playlist getPlaylist() {
        return sharedPlaylist;
    }

    // Create an intent to load the Playlist.
    // The filename is the one under which the Playlist to load was saved.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio7822_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a load started from this
        // intent never reports STALE. The 24 hour default applies only when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    // Returns the current status.
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        // The status is read from preferences rather than the instance field, so callers without a
        // reference to the running service can still query it. Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = context.getSharedPreferences(CANONICAL_NAME, 0);
        // valueOf throws IllegalArgumentException for a name that matches no PlaylistStatus
        // constant. setStatus only stores status.name(), so renaming a constant makes previously
        // stored values unreadable.
        if(prefs != null && prefs.contains(STATUS))
            ret = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

        return ret;
    }

    // Returns true if expanding the Playlist.
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    // Returns true if expanding or loading the Playlist.
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    // Returns true if expanding or saving the Playlist.
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Used to notify the UI of status changes and new Playlists.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Just in case this Service is being destroyed in an unusual way, cancel running loading or expanding operations.
        // Do not cancel saving operations!
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // The expander is cancelled whatever the status is.
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            // Actions other than the four known ones are ignored.
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // Set status and notify UI.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // The max age is in milliseconds.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);   // By default, maxAge is 24 hours.

                // If the filename is not set, notify the UI of the error.
                if(filename == null || "".equals(filename)) {
                    // The broadcast gets a null filename, so EXTRA_FILENAME is left out of it.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Notify UI.
                    broadcastError(filename, null);
                    return;
                }

                // Load the Playlist.
                final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

                // Any of the three cancel signals counts. cancelled is only ever set to true, so
                // after a CANCEL every later load or expand handled by this instance is reported
                // as cancelled.
                if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {

                    // Broadcast the new playlist if there is one.
                    if(newPlaylist != null) {
                        if(newPlaylist != null) {
                            final Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);

                            // Let the UI thread know the Playlist has been loaded.
                            sharedPlaylist = newPlaylist;
                            result.putExtra(EXTRA_FILENAME, filename);
                            result.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            // Notify UI.
                            broadcastManager.sendBroadcast(result);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. It stays LOADING when the loader failed or was cancelled
                        // without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        // Notify UI.
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    return;
                }

                // Even if the load succeeded, loadPlaylist has already set FRESH and passed the
                // Playlist to AudioService. Only sharedPlaylist and the LOADED broadcast are
                // skipped.
                setStatus(PlaylistStatus.CANCELLED_LOADING);

                // Notify UI.
                broadcastError(filename, null);

            } else if(ACTION_EXPAND.equals(action)) {
                // Set status and notify UI.
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is copied once, so a setPlaylist call during expansion does not
                // change which Playlist is expanded.
                final Playlist oldPlaylist = sharedPlaylist;

                if(oldPlaylist != null) {
                    // This is needed to notify the user if the operation is cancelled before it completes.
                    final String playlistId = oldPlaylist.id;

                    // A missing resource id is 0, and res.getStringArray(0) throws
                    // Resources.NotFoundException, which is not caught here. Callers must supply
                    // all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // The file name used to save the Playlist.
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. In that case savePlaylist rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist newPlaylist;

                    // Cancel operation or expand the Playlist using the str arrays indicated by the resource ids.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Notify UI.
                        broadcastError(null, playlistId);
                        newPlaylist = null;
                        return;
                    } else {
                        if(oldPlaylist != null) {
                            Resources res = getResources();
                            if(res != null) {
                                // The expander is kept in a field so onStartCommand and onDestroy
                                // can cancel it while expand() runs.
                                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                                if(expander != null) {
                                    // Load the string arrays.
                                    final String strFiles[] = res.getStringArray(filesResId);
                                    final String strTitles[] = res.getStringArray(titlesResId);
                                    final String strDescriptions[] = res.getStringArray(descriptionsResId);
                                    final String strTrackTypes[] = res.getStringArray(trackTypesResId);

                                    // Copy the settings of the original Playlist, then expand it.
                                    expander.playMode = oldPlaylist.playMode;
                                    expander.repeatMode = oldPlaylist.repeatMode;
                                    expander.currentTrack = oldPlaylist.currentTrack;
                                    expander.trackPosition = oldPlaylist.trackPosition;
                                    newPlaylist = expander.expand(strFiles, strTitles, strDescriptions, strTrackTypes)
                                            .build();
                                } else
                                    newPlaylist = null;
                            } else
                                newPlaylist = null;
                        } else
                            newPlaylist = null;
                    }

                    // Cancel operation.
                    if(expander != null && expander.isCancelled()) {
                        // Set status and notify UI.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Notify UI and quit.
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Share the expanded Playlist.
                    if(newPlaylist != null) {
                        // Set status and notify UI.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Pass the expanded Playlist to the AudioService.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        // Broadcast the new playlist if there is one.
                        if(newPlaylist != null) {
                            final Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);

                            // Let the UI thread know the Playlist has been expanded.
                            sharedPlaylist = newPlaylist;
                            result.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            // Notify UI.
                            broadcastManager.sendBroadcast(result);
                        }

                        // Save the Playlist if the user requested this operation.
                        if(saveAfterExpanding) {
                            // Save the new Playlist.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // Set status and notify UI.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // Notify UI and quit.
                        broadcastError(null, playlistId);
                    }

                    return;
                }

                // Set status and notify UI.
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                // Notify UI.
                broadcastError(null, null);

            } else if(ACTION_SAVE.equals(action)) {
                // Set status and notify UI.
                setStatus(PlaylistStatus.SAVING);

                // With no shared Playlist, savePlaylist reports ERROR_SAVING.
                final Playlist oldPlaylist = sharedPlaylist;

                // The file name used to save the Playlist.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save the Playlist.
                savePlaylist(oldPlaylist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keep track of whether the Service should be cancelled.
        if(intent != null) {
            if(ACTION_CANCEL.equals(intent.getAction())) {
                // onStartCommand runs on the main thread before the intent is queued, so this
                // reaches an operation already running on the worker thread. Unlike onDestroy, it
                // also cancels a save in progress.
                cancelled = true;

                // Cancel save, expand or load at earliest convenience.
                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null)
                    expander.cancel();

                // stopSelf() without a start id stops the service even with intents still queued.
                stopSelf();
            }
        }

        // The super call queues the intent for onHandleIntent. Without it no intent, CANCEL
        // included, is ever handled.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Create a PlaylistLoader object.
        loader = new Playlist.PlaylistLoader();
        if(loader == null)
            return null;

        try {
            // Start a new load.
            final long currentSystemMillis = System.currentTimeMillis();
            loader.load(this, filename);

            // Cancelled or failed.
            if(loader.isCancelled() || loader.hasFailed())
                return null;

            // Check the age of the saved Playlist.
            final long ageMillis = currentSystemMillis - loader.timestamp;
            // For example, with maxAge 86,400,000 and a file modified 90,000,000 ms earlier, the
            // result is STALE. A negative age, where the file time is later than now, is also
            // STALE. A maxAge of 0 or less skips the check.
            if(maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Fetch the new Playlist.
            final Playlist loadedPlaylist = loader.read(this);

            // Set status and return.
            setStatus(PlaylistStatus.FRESH);

            // Share the loaded Playlist with the AudioService.
            AudioService.onPlaylistLoaded(loadedPlaylist);

            return loadedPlaylist;
        } catch(FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Save the Playlist if it's available and the filename given is valid.
        if(playlist != null && filename != null && !"".equals(filename)) {
            // Set status.
            setStatus(PlaylistStatus.SAVING);

            // Create a PlaylistLoader object.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;

            try {
                // Start to save the Playlist.
                loader.save(this, filename);

                // Set status.
                setStatus(PlaylistStatus.SAVED);

                // Notify UI.
                final Intent result = new Intent();
                result.setAction(BROADCAST_PLAYLIST_SAVED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(result);

                // The return skips the error path. An IOException falls through to ERROR_SAVING.
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        // Set status and notify UI.
        setStatus(PlaylistStatus.ERROR_SAVING);

        // Notify UI.
        broadcastError(filename, null);
    }

    // Set the status and store it in a preferences file.
    private void setStatus(final PlaylistStatus status) {
        // The field is set first because broadcastError reads it. commit() writes synchronously,
        // so getStatus sees the new value as soon as this returns.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(CANONICAL_NAME, 0);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    // Notify user that an error occurred.
    private void broadcastError(final String filename, final String playlistId) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the current field, so setStatus must be called before broadcastError.
        result.putExtra(EXTRA_STATUS, status.name());

        if(filename != null)
            result.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(result);
    }
}
