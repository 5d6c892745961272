/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each outcome as
 * a local broadcast and writing the latest status to shared preferences. A load reads a file
 * through PlaylistLoader, checks its age and stores the result in a static field. An expand fills
 * that stored playlist from string-array resources through PlaylistExpander and may then save it,
 * while a save writes the stored playlist. Cancel requests are handled on the main thread in
 * onStartCommand, which sets volatile fields that the worker checks after each step.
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

public class Radio7833_PlaylistManager extends IntentService {
  /**
   * Differs from PREFERENCES_NAME only by its trailing dot, and is used here only as the return
   * value of getPrefix.
   */
  private static final String PREFERENCES_NAME_PREFIX = "com.mivorio.dev130378.app196718.Radio7833.PlaylistManager.";

  static final String PREFERENCES_NAME = "com.mivorio.dev130378.app196718.Radio7833.PlaylistManager";
  static final String STATUS_PREFERENCE_KEY = "STATUS";

  private static final String ACTION_PREFIX = PREFERENCES_NAME +".action.";
  private static final String BROADCAST_PREFIX = PREFERENCES_NAME +".broadcast.";
  /**
   * A separate literal, so extra keys do not share the Radio7833 prefix that actions and
   * broadcasts take from PREFERENCES_NAME.
   */
  private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app196718.PlaylistManager.extra.";

  /** Intent action: Load a playlist from local storage. */
  private static final String ACTION_LOAD = ACTION_PREFIX +"LOAD";

  /** Intent action: Expand a playlist's tracks using resources. */
  private static final String ACTION_EXPAND = ACTION_PREFIX +"EXPAND";

  /** Intent action: Save a loaded playlist into local storage. */
  private static final String ACTION_SAVE = ACTION_PREFIX +"SAVE";

  /** Intent action: Cancel playlist loading, expanding and/or saving. */
  private static final String ACTION_CANCEL = ACTION_PREFIX +"CANCEL";

  /** Broadcast intent message: playlist was loaded successfully. */
  static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX +"PLAYLIST_LOADED";

  /** Broadcast intent message: playlist was not loaded - see status. */
  static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +"PLAYLIST_NOT_LOADED";

  /** Broadcast intent message: playlist was expanded successfully. */
  static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX +"PLAYLIST_EXPANDED";

  /** Broadcast intent message: playlist was saved successfully. */
  static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX +"PLAYLIST_SAVED";

  /** Broadcast intent message: error occurred, playlist not loaded/expanded/saved. <br />
   *  Extras: STATUS, FILENAME=filename and/or PLAYLIST_ID=id. */
  static final String ACTION_ERROR = BROADCAST_PREFIX +"ERROR";

  /** Intent extra: status of the intent's action. */
  private static final String EXTRA_STATUS = EXTRA_PREFIX +"STATUS";

  /** Intent extra: name of the file to load/save. */
  private static final String EXTRA_FILENAME = EXTRA_PREFIX +"FILENAME";

  /** Intent extra: string array resource ID for file names. */
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +"FILES_RES_ID";

  /** Intent extra: string array resource ID for titles. */
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +"TITLES_RES_ID";

  /** Intent extra: string array resource ID for descriptions. */
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +"DESCRIPTIONS_RES_ID";

  /** Intent extra: string array resource ID for track types. */
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +"TRACK_TYPES_RES_ID";

  /** Intent extra: whether to save the playlist to local storage after expanding it. */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +"SAVE_AFTER_EXPANDING";

  /** Intent extra: indicates age in milliseconds after which a loaded playlist is considered stale, or 0 for any age. */
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +"MAX_AGE_MILLISECS";

  /** Intent extra: ID to identify a playlist. */
  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +"PLAYLIST_ID";

  /**
   * Static, so the playlist outlives this service instance between intents. Load and expand write
   * it; expand and save read it, and expand fails with ERROR_EXPANDING when no load has stored
   * one.
   */
  private static Playlist loadedPlaylist;
  /**
   * Set only by a cancel intent and never reset, so once set, every later intent this instance
   * handles sees it.
   */
  private volatile boolean cancelled;
  /**
   * Volatile because the worker thread assigns it and the main thread reads or changes it in
   * onStartCommand and onDestroy.
   */
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;
  /**
   * Kept in step with the STATUS preference by setStatus; broadcastError sends this value as the
   * STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager broadcastManager;

  public Radio7833_PlaylistManager() {
    super("Radio7833_PlaylistManager");
  }

  /**
   * A maximum age of 0 turns off the staleness check in loadPlaylist and overrides the 24-hour
   * default in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio7833_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel acts at once instead of
   * waiting behind queued work. The cancel intent is still passed to super, and onHandleIntent
   * ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stopping the service leads to onDestroy, which also cancels any pending work.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running save is left alone when status is SAVING, so the file write can finish; a pending
    // or running load is cancelled. The expander is cancelled whatever the status.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isPending() || loader.isRunning()) {
          loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      Playlist playlist = null;
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // The default applies only when the extra is absent: 86,400,000 ms is 24 × 60 × 60 × 1000.
      // createLoadIntent always sets 0 instead.
      long maxAgeMs = 86400000L;  // default: 24 hours
      maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMs);
      // A null or empty filename gives ERROR_LOADING; the error broadcast then omits FILENAME when
      // it is null.
      if (filename != null && !"".equals(filename)) {
        playlist = loadPlaylist(filename, maxAgeMs);
        // cancelled while loading/expanding?
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else {
          // Null covers STALE, NOT_FOUND and ERROR_LOADING. It also covers a loader that was
          // cancelled or failed without an exception, in which case status is still LOADING when
          // it is broadcast.
          if (playlist != null) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast so receivers calling getLoadedPlaylist see the new
              // playlist.
              setLoadedPlaylist(playlist);
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      } else {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      String playlistId = null;
      // Expands the playlist kept by an earlier load, not anything carried in the intent.
      Playlist incompleteList = loadedPlaylist;
      Resources resources;
      Playlist expandedList = null;
      if (incompleteList != null) {
        playlistId = incompleteList.id;
        // Each ID must name a string-array resource, because Resources.getStringArray throws for
        // an ID, including the default 0, that does not.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename marks a playlist that came from resources, which is never saved. A
        // null filename leaves save possible, but savePlaylist then rejects it with ERROR_SAVING.
        boolean loadedFromResource = "".equals(filename);
        boolean save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        if (loadedFromResource) save = false;
        // cancelled while loading/expanding?
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, incompleteList.id);
          return;
        } else if (incompleteList != null && (resources = getResources()) != null) {
          // Assigned to the field so that a cancel arriving during expand() reaches this expander.
          expander = new PlaylistExpander(incompleteList.id, incompleteList.name);
          if (expander != null) {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // The source fields come from the loaded playlist so the expanded one keeps them.
            expander.filesSource = incompleteList.filesSource;
            expander.descriptionsSource = incompleteList.descriptionsSource;
            expander.titlesSource = incompleteList.titlesSource;
            expander.trackTypesSource = incompleteList.trackTypesSource;
            expandedList = expander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
        // cancelled while expanding?
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else {
          if (expandedList != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told before the playlist is stored and broadcast.
            AudioService.onPlaylistExpanded(expandedList);
            if (expandedList != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setLoadedPlaylist(expandedList);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            // Runs after the EXPANDED broadcast; savePlaylist sets its own status and sends either
            // SAVED or ERROR.
            if (save) savePlaylist(expandedList, filename);
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // Saves the stored playlist; if none is stored or the filename is null or empty, the result
      // is ERROR_SAVING.
      savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    } else if (ACTION_CANCEL.equals(action)) {
      // cancelling is handled in onStartCommand
    }
  }

  /**  
   *  Loads a playlist from a local file.<br />
   *  If a positive maximum age is given and the playlist is older than it (or dated in the future),
   *  the status is set to STALE and null is returned.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMs) {
    // Age is measured from the time captured before load(). Example: with maxAgeMs 86,400,000 and
    // a timestamp 90,000,000 ms before start, age 90,000,000 exceeds the limit, so status becomes
    // STALE and null is returned. A timestamp after start gives a negative age, which is also
    // STALE. A maxAgeMs of 0 or less skips the check.
    Playlist playlist = null;
    loader = new PlaylistLoader();
    if (loader != null) {
      try {
        long start = System.currentTimeMillis();
        loader.load(this, filename);
        // Returns null without changing status, leaving it at LOADING.
        if (loader.isCancelled() || loader.hasFailed()) return playlist;
        long age = start -loader.timestamp;
        if (maxAgeMs > 0L && (age < 0L || age > maxAgeMs)) {
          setStatus(PlaylistStatus.STALE);
        } else {
          playlist = loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          // Only a fresh playlist is read and passed to AudioService; a stale one is never read.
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

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * commit() writes the preference synchronously, so getStatus in other components sees the new
   * value before this thread moves on.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    SharedPreferences.Editor editor = null;
    if (preferences != null) editor = preferences.edit();
    if (editor != null) {
      editor.putString(STATUS_PREFERENCE_KEY, status.name());
      editor.commit();
    }
  }
  
  /** Returns what the (latest) status of a playlist operation is. */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains(STATUS_PREFERENCE_KEY)) {
        String statusName = preferences.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusName);
      }
    }
    return status;
  }

  /**
   * EXPANDING also counts as loading, because an expand completes the load.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**  
   *  Saves a playlist to a local file and broadcasts the result.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename falls through to ERROR_SAVING, as does an
    // IOException from save.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field with one wrapping the playlist. Because status is SAVING,
      // onDestroy does not cancel it.
      loader = new PlaylistLoader(playlist);
      if (loader == null) return;
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * STATUS comes from the status field, so setStatus must be called first; FILENAME and
   * PLAYLIST_ID are added only when not null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  public static String getPrefix() {
    return PREFERENCES_NAME_PREFIX;
  }

}
