/*
 * Shows a list of radio tracks and plays them through a bound AudioService, with an
 * AudioCacheService bound alongside it for per-track cache states and downloads. onCreate builds
 * or requests the playlist, onStart binds both services and registers four local broadcast
 * receivers, and onStop saves, unbinds and unregisters them again. The activity and the service
 * can end up sharing one Playlist object, because whichever side already holds the same list hands
 * its object to the other. The receivers, the play buttons and the now-playing updates all check
 * isPlayingThisPlaylist before touching the screen. Menu choices become service intents, ringtone
 * requests that pass two permission steps, or a track-info dialog filled by background tasks.
 */
package com.mivorio.dev130378.app196718;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener and its own PlaylistAdapter item-click and context-menu
 * listener, so the control buttons and every list row route back into the methods below. The
 * overridden hooks of MivorioActivity supply the toolbar, analytics, parent navigation, ad and
 * layout behaviour for this screen.
 */
public class Radio40676 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Stays -1 until onCreate resolves an id through AppIconResolver.resolve. Both share paths pass
   * it to AppIconResolver.getLabel to build a fallback text when no track name is available.
   */
  int nowPlayingFallbackId = -1;

  private static boolean defaultEnabled = true;
  /**
   * Shared by every instance of this activity. isParentReachable asks it about this activity with
   * the key "material".
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  // region Classes

  public class AudioServiceReceiver extends BroadcastReceiver {
    //region Broadcast Receiver 

    @Override
    public void onReceive(Context context, Intent intent) {
      // Every action is dropped unless the bound service is playing this same playlist. Broadcasts
      // about a different playlist therefore leave this screen untouched.
      String action = intent.getAction();
      if (!isPlayingThisPlaylist())
        return;
      if ("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action)) {
        // The state extra holds a PlaybackState constant name, which valueOf maps back to the enum
        // for the switch below.
        String eventState = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");
        int audioType = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(eventState)) {
          // A new track is starting. Its title comes from the service, pause replaces play, any
          // pause blink stops with the time label left visible, and the progress resets to 0:00.
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayButtons(true);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null)
              seekBar.setProgress(0);
            setTimeText("0:00");
            break;
          case Stopped:
            // onStop drops the seek bar reference, so the bar is looked up again here before it is
            // reset.
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null)
              seekBar.setProgress(0);
            setTimeText("0:00");
            updatePlayButtons(false);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // The title is blanked only when it shows something other than the no-track string, so
            // that message stays visible after a stop.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // updateNowPlaying restarts the once-a-second progress updater. The blink is stopped
            // here because it only belongs to the paused state.
            updateNowPlaying();
            updatePlayButtons(true);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            // Play comes back and the blink timer starts toggling the time label on and off until
            // another state stops it.
            updatePlayButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          default:
            break;
        }
        // Rows are redrawn after every state change so any row drawn from the playback state
        // follows the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED".equals(action)) {
        // Both branches read the same extra, which defaults to 0. The only difference is that the
        // seek bar moves as well when it is present.
        int seekPos;
        if (seekBar != null) {
          seekPos = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setTimeText(TimeFormatter.format(seekPos));
        }
        else {
          seekPos = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPos));
        }
      }
      else if ("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String eventText = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");
        // Missing or empty text shows the no-track string. Non-empty text is blanked while the
        // service is stopped and the title shows something other than the no-track string, the
        // same rule the Stopped case applies.
        if (eventText == null || eventText.length() == 0)
          eventText = getString(R.string.no_track);
        else {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
          statusText != null && !statusText.equals(getString(R.string.no_track))) {
            eventText = "";
          }
        }
        setTrackTitle(eventText);
      }
      else if ("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED".equals(action)) {

      }
      else if ("com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");
        // A null error message leaves the current title in place.
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }

    //endregion
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    //region Broadcast Receiver

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    //endregion
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    //region Broadcast Receiver

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR".equals(action)) {
      }
    }

    //endregion
  }

  /**
   * Handles the results of the load, expand and save requests sent to Radio40676_PlaylistManager.
   * The playlist is not carried in the intent; it is read back through getLoadedPlaylist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    //region Broadcast Receiver

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev130378.app196718.Radio40676.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // samePlaylist is computed before the field is replaced, so it compares the service's list
        // with the old activity list. A service holding no list at all also counts as the same.
        boolean samePlaylist = false;
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
          samePlaylist = true;
        // A loaded list starts with repeat off and takes its shuffle mode from the stored
        // preference, overriding whatever the loaded object held.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist tmpPlaylist = Radio40676_PlaylistManager.getLoadedPlaylist();
        if (tmpPlaylist != null) {
          playlist = tmpPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // syncServicePlaylist runs first so the current index and player state are carried onto
          // the new object before the view and the save use it.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          // Only the LOADED path saves here. The EXPAND request already asks the manager to save
          // with SAVE_AFTER_EXPANDING.
          savePlaylist();
          // When the service was on this list, it is given the new object again so the activity
          // and the service keep sharing one instance.
          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updateNowPlaying();
          // A service paused on this list restarts the time-label blink, the same as when the
          // audio service connects.
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      }
      else if ("com.mivorio.dev130378.app196718.Radio40676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A failed load falls back to expanding the list again from the resource arrays.
        expandPlaylist();
      }
      else if ("com.mivorio.dev130378.app196718.Radio40676.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean samePlaylist = false;
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
          samePlaylist = true;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist tmpPlaylist = Radio40676_PlaylistManager.getLoadedPlaylist();
        if (tmpPlaylist != null) {
          playlist = tmpPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The refresh spinner opened by expandPlaylist is collapsed even when no list came back.
        hideRefreshAction();
      }
      else if ("com.mivorio.dev130378.app196718.Radio40676.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev130378.app196718.Radio40676.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra names a PlaylistStatus constant. Only an expand failure changes the
        // screen, by collapsing the refresh spinner; save and load failures are left without a UI
        // change.
        String playlistStatus = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");
        if (playlistStatus != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }

    //endregion
  }

  /**
   * Walks the playlist on a background thread and brings the cache service's per-uri records in
   * line with the files on disk and with what the audio service is playing. The activity field
   * must be set before execute, and the cache service connection does both. doInBackground returns
   * whether any record changed, and onPostExecute redraws the list only then.
   */
  final class CacheSyncTask extends AsyncTask {
    //region Cache sync task

    Radio40676 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean modified = false;
      Playlist playlist = activity.playlist;
      AudioService audioService = activity.audioService;
      // Nothing is checked until a playlist exists and the cache service is bound.
      if (playlist != null && activity.audioCacheService != null) {
        // With caching disabled, every fileExists check below is false. Records flagged as cached
        // then lose that flag, and DOWNLOADED records go back to NONE.
        boolean validCache = CachePrefs.isCachingEnabled();
        boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
        if (audioService != null) {
          //  Synchronize the cache states, including the playback state of the current track
          boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          // Only when the service holds the same list is its current item used. Otherwise
          // AudioItem.empty() is matched, and the playback-state step at the end of the loop is
          // skipped anyway because samePlaylist is false.
          AudioItem currentItem = (samePlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          // isCancelled is checked on each pass, so the cancel issued in onStop ends the walk
          // between items.
          for (int i = 0; i < count && !this.isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item == null)
              continue;
            String uri = item.uri;
            boolean isCurrentItem = item.matches(currentItem);
            if (activity.audioCacheService.hasItem(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(uri);
              // A record flagged as cached whose file is gone loses its downloaded flag. A
              // DOWNLOADED record without the flag is settled either way: the flag is set if the
              // file exists, otherwise the state returns to NONE, and both count as a change.
              if (cacheItem.cached) {
                // The file is looked up at getPath(fileName). A null or empty file name counts as
                // missing, without touching the disk.
                boolean fileExists = (validCache && activity.audioCacheService != null && cacheItem.fileName != null &&
                cacheItem.fileName.length() > 0 &&
                new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());
                if (!fileExists) {
                  activity.audioCacheService.setDownloaded(uri, false);
                  modified = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean fileExists = (validCache && activity.audioCacheService != null && cacheItem.fileName != null &&
                cacheItem.fileName.length() > 0 &&
                new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());
                if (fileExists) {
                  activity.audioCacheService.setDownloaded(uri, true);
                }
                else {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                }
                modified = true;
              }

              CacheItem.CacheState state = cacheItem.state;
              // Queued records start downloading only while auto download is on, and only for
              // items that are cacheable and are not live streams.
              if (state == CacheItem.CacheState.QUEUED && autoDownload) {
                if (item.isCacheable() && !item.type.isLiveStream()) {
                  activity.audioCacheService.download(item.uri);
                }
              }
              else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                // A PLAYING or STREAMING state left on an item the service is not playing now is
                // reset to STOPPED.
                if (!samePlaylist || !isCurrentItem) {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  modified = true;
                }
              }
            }
            // The current item's state is written from the service whether or not the cache had a
            // record for its uri. It becomes STREAMING or PLAYING while it plays and PAUSED while
            // paused, and is otherwise left alone.
            if (samePlaylist && isCurrentItem) {
              if (audioService.isPlaying()) {
                if (audioService.isStreaming()) {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                  modified = true;
                }
                else {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                  modified = true;
                }
              }
              else if (audioService.isPaused()) {
                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                modified = true;
              }
            }
          }
        }
        else {
          //  Clear the cache flags whose files are missing
          int count = playlist.size();
          // Without an audio service only the file checks are repeated, and playback states stay
          // as they are.
          for (int i = 0; i < count && !this.isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item == null)
              continue;
            String uri = item.uri;
            if (activity.audioCacheService.hasItem(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(uri);
              if (cacheItem.cached) {
                boolean fileExists = (validCache && activity.audioCacheService != null && cacheItem.fileName != null &&
                cacheItem.fileName.length() > 0 &&
                new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());
                if (!fileExists) {
                  activity.audioCacheService.setDownloaded(uri, false);
                  modified = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean fileExists = (validCache && activity.audioCacheService != null && cacheItem.fileName != null &&
                cacheItem.fileName.length() > 0 &&
                new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());
                if (fileExists) {
                  activity.audioCacheService.setDownloaded(uri, true);
                }
                else {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                }
                modified = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService audioCacheService = activity.audioCacheService;
      }
      return new Boolean(modified);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean modified = (Boolean)result;
      // A cancelled task skips the redraw, and so does a pass that changed no record.
      if (!isCancelled() && modified && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected final void onCancelled() {
    }

    //endregion
  }

  //endregion

  // region Event handlers

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    //region Service Connection

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      // The cache file name is set and Radio40676_cache.dat merged in before the sync task starts,
      // so the task reads the combined records.
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      Radio40676.this.cacheBound = true;
      audioCacheService.setCacheFile("audio_cache.dat");
      audioCacheService.mergeCache("Radio40676_cache.dat");

      // The list's cache states are brought in line with the files now that the cache is known.
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Radio40676.this;
      cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      Radio40676.this.cacheBound = false;
      dialogHelper = null;
    }

    //endregion
  };

  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    //region Service Connection

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      // Once bound, the now-playing text, time and buttons are refreshed. If the service is paused
      // on this list, the time label starts blinking again.
      audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      serviceBound = true;

      updateNowPlaying();

      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }
      // A service with no list, or an empty one, takes the activity's list without auto play. A
      // service already on the same list keeps its object, which the activity and the adapter
      // adopt, so both sides share one Playlist. A service on a different non-empty list is left
      // alone.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        else {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
              playlistAdapter.setPlaylist(servicePlaylist);
            }
          }
        }
        // A track named by the launching intent takes priority over a pending start from the first
        // track. Both markers are cleared once used so a later reconnect does not play them again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          startPlaybackPending = false;
        }
        else {
          if (startPlaybackPending) {
            playTrack(0);
            startPlaybackPending = false;
          }
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }

    //endregion
  };

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  @Override
  public final void onItemClick(int pos) {
    // Negative positions are ignored. Any other row is played through playTrack, which also moves
    // the list's current index.
    if (pos < 0)
      return;
    playTrack(pos);
    String title = getActivityTitleForAnalytics();
    String event = getEventName();
  }

  @Override
  public final void onCreateItemContextMenu(android.view.ContextMenu menu, int pos) {
    // Create the context menu
    if (playlist == null)
      return;
    // Each entry uses its action as the group id and the row position as the item id, which is how
    // onContextItemSelected recovers both: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
    // sound, 4 share. An invalid position gets no entries at all.
    if (playlist.isValidIndex(pos)) {
      AudioItem item = playlist.getItem(pos);
      // Track info is offered only for a non-null item. Without an item the header falls back to
      // the generic menu title.
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, the same condition setAsRingtone checks again
      // before acting.
      if (ringtoneAllowed && hasTelephony())
        menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
      if (notificationSoundAllowed)
        menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
      if (alarmAllowed)
        menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
      if (shareAllowed) {
        menu.add(4, pos, 0, R.string.audio_context_menu_share);
      }
    }
  }

  // endregion

  private LocalBroadcastManager localBroadcastManager;

  /**
   * The running cache sync, kept so onStop can cancel it.
   */
  private CacheSyncTask cacheTask;

  private PlaylistLoader dialogHelper;

  // region Variables

  private boolean showShareAction = true;
  /**
   * The visibility the blink timer applies on its next tick. It flips after each tick.
   */
  private boolean labelBlinkVisible = false;
  /**
   * The list shown by the adapter. After the service connects it may be the very object the
   * service holds.
   */
  private Playlist playlist;
  /**
   * The item whose track info is being fetched. It is set before the progress dialog opens,
   * cleared when the info dialog is shown, and saved in instance state so a recreated activity can
   * fetch again.
   */
  AudioItem pendingTrackItem;
  private PlayerType audioType = PlayerType.STREAM;
  /**
   * Created with the activity on the main thread, so runnables posted to it run there.
   */
  private final Handler uiHandler = new Handler();
  /**
   * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none.
   */
  private int autoPlayTrack = -1;
  /**
   * Marks that playback from the first track should start once the service and the list are ready.
   * onCreate resets it to false.
   */
  private boolean startPlaybackPending;
  /**
   * Set when the activity is retained across a configuration change, and cleared again in onPause.
   */
  private boolean retainedForConfigChange;

  // endregion
  // region Initialization

  private SharedPreferences getPrefs() {
    // Named preference file holding PLAYLIST_MODE and REPEAT_MODE. savePlaybackState and
    // refreshPlaylistView use the activity's own getPreferences file instead, so the two sets of
    // keys live apart.
    return this.getSharedPreferences("com.mivorio.dev130378.app196718.AudioActivity", MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getPlaylistMode() {
    // Reads the stored shuffle mode name and defaults to SEQUENTIAL when none has been saved yet.
    Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private boolean isPlayingThisPlaylist() {
    // False whenever the service is unbound or no list exists. Otherwise Playlist.isSamePlaylist
    // decides, comparing this list with the service's list.
    boolean isSame = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    return isSame;
  }

  private boolean canWriteSettings() {
    boolean canWrite = true;
    // Before Android 6.0 (API 23) there is no runtime write-settings grant, so the result is true.
    // From then on Settings.System.canWrite decides.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
      canWrite = android.provider.Settings.System.canWrite(this);
    }
    return canWrite;
  }

  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE gives
    // false.
    boolean hasCellular = (tm == null || tm.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE);
    return hasCellular;
  }

  private String getRingtoneTypeName(int ringtoneType) {
    int resId = 0;
    // Maps the three RingtoneManager types to display names. setAsRingtone only ever passes these
    // three; any other value throws IllegalArgumentException.
    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }

  private static String getEventName() {
    // Lowercases the activity type and appends a suffix, giving radio_event.
    String activityType = "Radio".toLowerCase();
    return activityType + "_event";
  }

  private String getFriendlyName(AudioItem currentItem) {
    String friendlyName = "";
    // A null item gives an empty name, which is still wrapped in the listening_to string at the
    // end.
    if (currentItem != null) {

      String title = currentItem.title;
      if (title != null && title.length() > 0) {
        String artist = currentItem.artist;
        String album = currentItem.album;
        String year = currentItem.year;
        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveYear = (year != null && year.length() > 0);
        // Whatever metadata exists is added in brackets in artist, album, year order, separated by
        // commas. For example, title Song with artist A, no album and year 1999 becomes Song (A,
        // 1999).
        if (haveArtist || haveAlbum || haveYear) {
          title = title + " (";
          if (haveArtist) {
            title += artist;
            if (haveAlbum)
              title += ", " + album;
            if (haveYear)
              title += ", " + year;
          }
          else if (haveAlbum) {
            title += album;
            if (haveYear)
              title += ", " + year;
          }
          else if (haveYear)
            title += year;
          title += ")";
        }
        // Remote items also get their uri appended after a space.
        if (currentItem.isRemote()) {
          if (title.length() > 0)
            title += " ";
          title += currentItem.uri;
        }
        friendlyName = title;
      }
      else {
        // Without a title the uri alone is used; with neither a title nor a uri the name stays
        // empty.
        String uri = currentItem.uri;
        if (uri != null && uri.length() > 0) {
          friendlyName = currentItem.uri;
        }
      }
    }
    // The name is always wrapped in the listening_to string, even when it is empty.
    String nowPlaying = getString(R.string.listening_to, friendlyName);
    return nowPlaying;
  }

  //endregion

  // region Dialogs

  String trackInfoTitle;
  /**
   * The trackInfo fields hold what the info dialog shows. showTrackInfo and the info callbacks
   * fill them, onPrepareDialog reads them, and onSaveInstanceState carries them across recreation.
   */
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  /**
   * Scroll offset of the info dialog's text. It is captured in onSaveInstanceState and reapplied
   * after the dialog is prepared.
   */
  int trackInfoScrollY;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private View trackInfoView;
  /**
   * True while the info dialog is open. Its OK and cancel listeners clear it.
   */
  boolean showingTrackInfo;
  /**
   * The info fetch in flight. The progress dialog's cancel listener and onDestroy cancel it.
   */
  TrackInfoTask currentTask;
  /**
   * String recorded by TrackInfoResultListener.onError. A live item whose uri equals it opens the
   * info dialog without a remote fetch.
   */
  volatile String lastBadHtml;
  /**
   * Whether the track list is built through Radio40676_PlaylistManager. It is set in onCreate and
   * saved in instance state.
   */
  private boolean playlistExpandable;

  private boolean isNewHtml(String uri) {
    // False for a null uri or for one equal to lastBadHtml.
    boolean newUri = (uri != null && !uri.equals(lastBadHtml));
    return newUri;
  }

  private void showTrackInfo(final AudioItem item, final TrackInfo2 liveInfo) {
    // The task and the pending item are cleared at once. The field work is posted to the UI
    // handler, so a task listener can call this from any thread.
    currentTask = null;
    pendingTrackItem = null;

    if (uiHandler != null) {

      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed before the info dialog is shown.
          removeDialog(PROGRESS_DIALOG_ID);
          String description = "";
          String shoutcastInfo = "";
          // Live info is used only when it is neither null nor the TrackInfo2.empty() instance.
          // Its song title goes under the item title after a blank line, and five lines report the
          // stream's online status, current and unique listeners, peak, maximum and bitrate.
          if (liveInfo != null && liveInfo != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");
            String itemDescription = liveInfo.getSongTitle();
            if (itemDescription.length() > 0)
              description = item.title + newLine + newLine + itemDescription;
            else
              description = item.title;
            shoutcastInfo = getString(liveInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
            getString(R.string.metadata_current_listeners, liveInfo.currentListeners, liveInfo.uniqueListeners) + newLine +
            getString(R.string.metadata_peak_listeners, liveInfo.peakListeners) + newLine +
            getString(R.string.metadata_max_listeners, liveInfo.maxListeners) + newLine +
            getString(R.string.metadata_bitrate, liveInfo.bitrate);
          }
          else {
            description = item.title;
          }
          // Album, artist and year are cleared, so onPrepareDialog hides those sections for live
          // items.
          trackInfoTitle = description;
          trackInfoAlbum = "";
          trackInfoArtist = "";
          trackInfoYear = "";
          trackInfoShoutcast = shoutcastInfo;
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(INFO_DIALOG_ID);
          isNewHtml(item.uri);
        }
      });
    }
  }

  private void showPermissionDialog(String messageText, DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener, which tells them apart by its which argument. A back press
    // or a touch outside goes to the cancel listener instead.
    new AlertDialog.Builder(this)
        .setMessage(messageText)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  //endregion

  // region Implementation

  private Toast toastMessage = null;

  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    // The mode is written to the activity's list and to the service's list, which may be one
    // object, and stored as PLAYLIST_MODE so getPlaylistMode returns it later. commit writes
    // synchronously, and a toast appears only for a non-empty message.
    if (playlist != null)
      playlist.shuffleMode = mode;
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null)
      servicePlaylist.shuffleMode = mode;
    SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor prefEditor = prefs.edit();
      if (prefEditor != null) {
        prefEditor.putString("PLAYLIST_MODE", mode.name());
        prefEditor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    // The service's mode is set through its own setter, the local list's field directly, and the
    // mode is stored as REPEAT_MODE.
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor prefEditor = prefs.edit();
      if (prefEditor != null) {
        prefEditor.putString("REPEAT_MODE", mode.name());
        prefEditor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void showToast(String message) {
    // One Toast is created lazily and reused, so a new message replaces the text of the toast
    // already showing instead of queueing another.
    if (message != null && message.length() > 0) {
      if (toastMessage == null) {
        toastMessage = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toastMessage != null) {
        toastMessage.setText(message);
        toastMessage.show();
      }
    }
  }

  /**
   * -1 means no sound request is waiting. The code is 1, 2 or 3, as in the context-menu group ids,
   * and the argument is the row position; together they let the permission callbacks resume the
   * request.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestArg = -1;

  private void setRingtoneWithPermission(int requestCode, int item) {
    // Second step for setting a sound: it checks WRITE_EXTERNAL_STORAGE. Without it, the code
    // either explains first and asks on OK, or asks at once, and the answer arrives in
    // onRequestPermissionsResult under the same request code. With it, setAsRingtone runs at once
    // with the mapped type.
    pendingRequestCode = requestCode;
    pendingRequestArg = item;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
      if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
      android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
                             new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                 // OK requests the permission with the stored code. Cancel, or any
                                 // other button, drops the waiting request.
                                 switch (which) {
                                   case DialogInterface.BUTTON_POSITIVE:
                                     android.support.v4.app.ActivityCompat.requestPermissions(Radio40676.this,
                                     new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                     break;
                                   default:
                                     pendingRequestCode = -1;
                                     pendingRequestArg = -1;
                                     break;
                                   case DialogInterface.BUTTON_NEGATIVE:
                                     pendingRequestCode = -1;
                                     pendingRequestArg = -1;
                                     break;
                                 }
                               }
                             },
                             new DialogInterface.OnCancelListener() {
                               @Override
                               public void onCancel(DialogInterface dialog) {
                                 pendingRequestCode = -1;
                                 pendingRequestArg = -1;
                               }
                             });
      }
      else {
        android.support.v4.app.ActivityCompat.requestPermissions(this,
        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    }
    else {
      // Codes map 1 to ringtone, 2 to notification sound and 3 to alarm. Any other code does
      // nothing but still clears the waiting request.
      switch (requestCode) {
        case 1:
          setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtone(item, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingRequestArg = -1;
    }
  }

  private void requestWriteSettingsPermission(int requestCode, int item) {
    // First step when the system write-settings grant is missing. On OK it opens the system screen
    // for this package with request code 50, and onActivityResult resumes from the stored code and
    // position.
    pendingRequestCode = requestCode;
    pendingRequestArg = item;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
                         new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                             switch (which) {
                               case DialogInterface.BUTTON_POSITIVE:
                                 Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                 intent.setData(Uri.parse("package:" + "com.mivorio.dev130378.app196718"));
                                 startActivityForResult(intent, 50);
                                 break;
                               default:
                                 pendingRequestCode = -1;
                                 pendingRequestArg = -1;
                                 break;
                               case DialogInterface.BUTTON_NEGATIVE:
                                 pendingRequestCode = -1;
                                 pendingRequestArg = -1;
                                 break;
                             }
                           }
                         },
                         new DialogInterface.OnCancelListener() {
                           @Override
                           public void onCancel(DialogInterface dialog) {
                             pendingRequestCode = -1;
                             pendingRequestArg = -1;
                           }
                         });
  }

  private void loadPlaylist(long maxAge) {
    // Asks Radio40676_PlaylistManager to load the saved JSON list. maxAge is in milliseconds, and
    // PlaylistManagerReceiver handles the outcome.
    Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio40676.PlaylistManager.action.LOAD", null,
                               this, Radio40676_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio40676_playlist.json");
    intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio40676.PlaylistManager.action.SAVE", null,
                               this, Radio40676_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio40676_playlist.json");
    // The list is handed over through setLoadedPlaylist before the SAVE intent starts, because the
    // intent carries only the file name.
    Radio40676_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  private void syncServicePlaylist(Playlist newPlaylist) {
    // Moves the service onto newPlaylist while keeping its place. If the service's list matches
    // neither the activity's list nor newPlaylist, nothing changes. Otherwise the current index
    // comes from the service's list when its item there is still the service's current item, or
    // else is looked up in newPlaylist.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.matches((Object)playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int currentIndex = servicePlaylist.getCurrentIndex();
          if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
          audioService.getCurrentItem())) {
            AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null) {
              // Lookup by item first, then by uri. For example, if the playing item's object is
              // not in the new list but its uri is at index 4, indexOf gives -1 and indexOfUri
              // gives 4.
              currentIndex = newPlaylist.indexOf(serviceItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
              }
            }
            else {
              currentIndex = -1;
            }
          }
          // An index of -1, or one outside the new list, leaves newPlaylist's own current index
          // unchanged.
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // Also reached when the service's list matches the activity's list; in that case the index
        // is not looked up again before the state is copied.
        newPlaylist.playerState = audioService.getState();
      }
      // A service holding no list at all simply receives the new one.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  // endregion

  // region State description

  private void savePlaybackState() {
    if (layoutManager != null) {
      // Stores the first fully visible row, and the list's player state and current index, in the
      // activity's own preferences. refreshPlaylistView later scrolls back to listIndex.
      int adapterIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

      //  The visible index is -1 if no item is completely visible; start from the top then.
      if (adapterIndex == -1)
        adapterIndex = 0;
      SharedPreferences prefs = this.getPreferences(android.content.Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        if (prefEditor != null) {
          prefEditor.putInt("listIndex", adapterIndex);
          if (playlist != null) {
            prefEditor.putString("playerState", playlist.playerState.name());
            prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          prefEditor.commit();
        }
      }
    }
  }

  //endregion

  // region Activity events

  @Override
  protected String getActivityTitleForAnalytics() {
    String title = getString(R.string.Radio40676_activity_title);
    return title;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The parent activity class names come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Asks the shared ParentChecker with the key "material".
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
    // the grant is now present and a request is waiting, it goes on to the storage-permission
    // step; otherwise the waiting request is dropped. All codes still reach the superclass.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingRequestArg != -1) {
          setRingtoneWithPermission(pendingRequestCode, pendingRequestArg);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view == null)
      return;

    String title;
    String event;
    switch (view.getId()) {
      case R.id.next:
        // When the service plays this list, the service moves to the next track itself. Otherwise
        // only the local list advances and the rows are redrawn, and a toast reports a missing
        // list.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(Radio40676.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.play:
        // The service is given this list before the play intent, which starts from the list's
        // current index, or 0 when there is no list.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
          startService(intent);
          event = getEventName();
          title = getActivityTitleForAnalytics();
        }
        break;
      case R.id.pause:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.prev:
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(Radio40676.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.indicator_shuffle:
        // The toggle reads the stored preference rather than the list object, so both always agree
        // after setShuffleMode.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      case R.id.indicator_repeat:
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no list the cycle starts
        // from OFF, so the first tap asks for ONE_TRACK.
        switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
        break;
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The row position comes from the item id and the action from the group id, as set when the
    // menu is built. Id -1 and unknown groups go to the superclass. Every handled group returns
    // true, even when its conditions fail and nothing happens.
    int pos = item.getItemId();
    if (pos == -1) {
      return super.onContextItemSelected(item);
    }
    AudioItem mediaItem;
    int category = item.getGroupId();
    switch (category) {
      case 6:
        // Track info: the item is parked in pendingTrackItem and the progress dialog is shown.
        // onPrepareDialog then starts the fetch for it.
        if (playlist != null) {
          mediaItem = playlist.getItem(pos);
          if (mediaItem != null) {
            boolean live = mediaItem.type.isLiveStream();
            pendingTrackItem = mediaItem;
            showDialog(PROGRESS_DIALOG_ID);
          }
        }
        break;
      case 1:
        // For each sound type, the request goes through requestWriteSettingsPermission first when
        // the write-settings grant is missing, and otherwise straight to the storage-permission
        // step. Each type acts only while its allowed flag is set.
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(1, pos);
          }
          else {
            requestWriteSettingsPermission(1, pos);
          }
        }
        break;
      case 2:
        if (notificationSoundAllowed) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(2, pos);
          }
          else {
            requestWriteSettingsPermission(2, pos);
          }
        }
        break;
      case 3:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(3, pos);
          }
          else {
            requestWriteSettingsPermission(3, pos);
          }
        }
        break;
      case 4:
        // Sends the item's friendly name as plain text to whatever app handles ACTION_SEND. Toasts
        // report a missing list or item.
        if (shareAllowed) {
          Intent eventIntent = null;
          if (playlist != null) {
            AudioItem currentItem = playlist.getItem(pos);
            if (currentItem != null) {
              String title = getFriendlyName(currentItem);
              if (title.length() == 0)
                title = getString(R.string.listening_to, AppIconResolver.getLabel(this, nowPlayingFallbackId));
              eventIntent = new Intent(Intent.ACTION_SEND);
              eventIntent.setType("text/plain");
              eventIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
            }
            else {
              Toast.makeText(Radio40676.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(Radio40676.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (eventIntent != null) {
            startActivity(eventIntent);
          }
        }
        break;
      case 11:
        // Download then play, only for cacheable items that are not live streams. A play intent
        // for this row is wrapped in a PendingIntent and passed with AUTOPLAY to the cache
        // download. It carries the index, player type, playlist id, manager action prefix and
        // title, plus a second PendingIntent that reloads the saved list.
        if (playlist != null) {
          mediaItem = playlist.getItem(pos);
          if (mediaItem != null && mediaItem.isCacheable() && !mediaItem.type.isLiveStream()) {
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String itemTitle = mediaItem.title;
            Intent playIntent = new Intent("com.mivorio.dev130378.app196718.audio.action.PLAY", null, this,
                                           AudioService.class);
            playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", pos);
            playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio40676_PlaylistManager.getActionPrefix());
            if (itemTitle != null && !itemTitle.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TITLE", itemTitle);
            }
            Intent loadIntent = Radio40676_PlaylistManager.createLoadIntent(this, "Radio40676_playlist.json");
            playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            // If no PendingIntent is returned, no download starts and a toast reports the failure.
            if (autoplayIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // A bound cache service is called directly. Otherwise the same request goes out as a
            // DOWNLOAD intent, which starts the service.
            if (audioCacheService != null) {
              audioCacheService.download(mediaItem.uri, false, true, autoplayIntent);
            }
            else {
              Intent downloadIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null,
                                                 getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", mediaItem.uri);
              downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(downloadIntent);
            }
            String event = getEventName();
            String screenName = getActivityTitleForAnalytics();
          }
        }
        break;
      case 12:
        // Download only, with autoplay off, under the same cacheable and non-live conditions.
        if (playlist != null) {
          mediaItem = playlist.getItem(pos);
          if (mediaItem != null && mediaItem.isCacheable() && !mediaItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(mediaItem.uri);
            }
            else {
              Intent downloadIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null,
                                                 getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", mediaItem.uri);
              downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      case 13:
        // Cancelling needs a bound cache service; there is no intent route for it.
        if (playlist != null && audioCacheService != null) {
          mediaItem = playlist.getItem(pos);
          if (mediaItem != null) {
            audioCacheService.cancelDownload(mediaItem.uri);
          }
        }
        break;
      case 14:
      case 15: {
        // Both groups simply play the row.
        playTrack(pos);
        String event = getEventName();
        String screenName = getActivityTitleForAnalytics();
        break;
      }
      case 16:
        // Pause acts only on the row the service is currently playing from this list.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(pos)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17:
        // Stop acts only on the row the service is currently playing from this list.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(pos)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case 18:
        // Rewind: the playing row is sought to 0 in the service and its stored cache position
        // reset. Any other row only has its stored position reset, which needs the cache service.
        // The list is redrawn only when something changed.
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setPosition(playlist.getUri(pos), 0);
            }
            changed = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setPosition(playlist.getUri(pos), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        // Deletes the item's cached copy, directly through a bound cache service or through a
        // DELETE intent.
        if (playlist != null) {
          mediaItem = playlist.getItem(pos);
          if (mediaItem != null) {
            if (audioCacheService != null) {
              audioCacheService.delete(mediaItem.uri);
            }
            else {
              Intent deleteIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DELETE", null,
                                               getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", mediaItem.uri);
              startService(deleteIntent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Builds the controls and the list, restores dialog and title state, and starts getting the
   * playlist. The recycler view and layout manager must exist before any refreshPlaylistView call,
   * which is why they are set up before the playlist branch.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio40676_activity_title);

    // The radio controls layout is inflated into the stub. NO_ID keeps the id of the inflated
    // layout's root view.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(android.view.View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Each button is looked up once and wired to this activity's onClick.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (nowPlayingFallbackId == -1)
      nowPlayingFallbackId = AppIconResolver.resolve(this);

    boolean showingTrackProgress = false;
    // The restored keys mirror those written in onSaveInstanceState. A restored pendingTrackItem
    // means a track-info fetch was in progress, and the restored title is shown again at once.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      showingTrackProgress = (pendingTrackItem != null);
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // The AutoPlayTrack extra is read only on a fresh start, so a recreated activity does not play
    // it again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    startPlaybackPending = false;

    // When the manager is idle, an expandable list is loaded from its saved file and arrives later
    // through the receiver. Any other list is built right away from the resource arrays and shown.
    if (!Radio40676_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio40676_track_types, R.array.Radio40676_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The max age is one day, 60 * 60 * 24 * 1000 = 86,400,000 ms, except while an info dialog
        // or its progress is being restored, when 0 is passed.
        long validAge = 0 * 60 * 60 * 24 * 1000;
        if (!showingTrackInfo && !showingTrackProgress)
          validAge = 60 * 60 * 24 * 1000;
        loadPlaylist(validAge);
      }
      else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Radio40676/radio_playlist_196718_130378_40676";
        Playlist.PlaylistExpander expander = builder.withResources(
        this,
        R.array.Radio40676_track_files,
        R.array.Radio40676_track_titles,
        R.array.Radio40676_track_descriptions,
        R.array.Radio40676_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        refreshPlaylistView();
      }
    }
    else {
      // While the manager is busy, expandability is worked out again only on a fresh start, since
      // restored state already holds it. The refresh spinner is shown if an expand is running.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio40676_track_types, R.array.Radio40676_track_files);
        needRefreshAction = playlistExpandable;
      }
      boolean expanding = Radio40676_PlaylistManager.isExpanding(this);
      if (expanding) {
        showRefreshAction();
      }
    }

    // The volume keys control the music stream while this screen is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Show the ads in the content layout
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 selects the toolbar theme's text color as the accent.
    applyToolbarColors(-1);
  }

  /**
   * Ids for the managed showDialog calls: the track-info dialog and the progress dialog shown
   * while info is fetched.
   */
  private static final int INFO_DIALOG_ID = 2;
  private static final int PROGRESS_DIALOG_ID = 3;

  /**
   * Called once per id by showDialog, while onPrepareDialog fills the content each time it is
   * shown. The info view is kept in trackInfoView so onPrepareDialog can reach its fields.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case INFO_DIALOG_ID:
        final LayoutInflater inflater = android.view.LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          //region Button Listener
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
          //endregion
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          //region Cancel Listener
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
          //endregion
        });
        dialog = builder.create();
        break;
      case PROGRESS_DIALOG_ID:
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          //region Cancel Listener
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling stops the fetch and drops the pending item, but only when a task exists.
            if (currentTask != null) {
              currentTask.cancel(true);
              currentTask = null;
              pendingTrackItem = null;
              removeDialog(PROGRESS_DIALOG_ID);
            }
          }
          //endregion
        });
        dialog = progress;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * The refresh item is kept only when needRefreshAction is set. If showRefreshAction ran before
   * the menu existed, startProgressWhenReady makes the spinner start now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final boolean handled;
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // Share
    if (this.showShareAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      MenuItem item = menu.findItem(R.id.refresh);
      refreshMenuItem = item;
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    handled = super.onCreateOptionsMenu(inflater, menu, false);
    return handled;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // The info task is cancelled and the service reference dropped; the service bindings
    // themselves are released in onStop.
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final boolean handled;
    // Items left unhandled, including both shuffle items, are also passed to the superclass.
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        else
          handled = false;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        else
          handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        else
          handled = false;
        break;
      case R.id.refresh: {
        // The scroll position is saved first so the list returns there after the expand, then a
        // new expansion is requested.
        savePlaybackState();
        expandPlaylist();
        String event = getEventName();
        String title = getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.share: {
        // Prefers the service's now-playing text unless it is the no-track string, adding the uri
        // for remote items. Without a service track it names the list's current item. Empty text
        // falls back to the app label.
        String nowPlaying = "";
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, trackTitle);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }
            nowPlaying += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlaying = getFriendlyName(playlist.getCurrentItem());
        }
        if (nowPlaying.length() == 0)
          nowPlaying = getString(R.string.listening_to, AppIconResolver.getLabel(this, nowPlayingFallbackId));
        Intent eventIntent = new Intent(Intent.ACTION_SEND);
        eventIntent.setType("text/plain");
        eventIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
        startActivity(eventIntent);
        handled = true;
        break;
      }
      default:
        handled = false;
        break;
    }
    boolean result;
    if (!handled) {
      result = super.onOptionsItemSelected(item);
    }
    else
      result = true;
    return result;
  }

  @Override
  protected void onPause() {
    super.onPause();

    // The scroll position and player state are saved each time the screen loses focus.
    savePlaybackState();
    retainedForConfigChange = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case INFO_DIALOG_ID:
        // Each section, artist, album, year, stream status and description, is shown with its
        // heading and divider only when its text is non-empty, and set to GONE otherwise. An empty
        // title shows track_has_no_title instead.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
              titleText.setText(trackInfoTitle);
            else
              titleText.setText(R.string.track_has_no_title);
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null)
              artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
              artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (artistHeading != null)
              artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
              artistLine.setVisibility(View.GONE);
            if (artistText != null)
              artistText.setVisibility(View.GONE);
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null)
              albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null)
              albumLine.setVisibility(View.VISIBLE);
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (albumHeading != null)
              albumHeading.setVisibility(View.GONE);
            if (albumLine != null)
              albumLine.setVisibility(View.GONE);
            if (albumText != null)
              albumText.setVisibility(View.GONE);
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null)
              yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null)
              yearLine.setVisibility(View.VISIBLE);
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (yearHeading != null)
              yearHeading.setVisibility(View.GONE);
            if (yearLine != null)
              yearLine.setVisibility(View.GONE);
            if (yearText != null)
              yearText.setVisibility(View.GONE);
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(View.GONE);
            if (shoutcastText != null)
              shoutcastText.setVisibility(View.GONE);
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll offset is applied in a posted runnable, so it runs after the new text
                // has been set on the view.
                scrollView.post(new Runnable() {
                  //region Timer callback

                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }

                  //endregion
                });
              }
            }
          }
          else {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.GONE);
            if (descriptionText != null)
              descriptionText.setVisibility(View.GONE);
          }
        }
        break;
      case PROGRESS_DIALOG_ID:
        // Picks the fetcher by item kind. Live streams use RemoteInfoTask unless the uri matches
        // lastBadHtml, in which case the dialog opens without live info. Assets are opened under
        // the list folder, so folder music and uri a.mp3 give music/a.mp3. Anything else uses
        // StreamInfoTask, and each task is kept in currentTask so the dialog's cancel can stop it.
        final AudioItem pendingItem = pendingTrackItem;
        if (pendingItem != null) {
          if (pendingItem.type.isLiveStream()) {
            if (isNewHtml(pendingItem.uri)) {
              pendingTrackItem = pendingItem;
              TrackInfoListener listener = new TrackInfoResultListener(this, pendingItem);
              RemoteInfoTask task = new RemoteInfoTask(listener);
              currentTask = task;
              task.execute(new String[] {pendingItem.uri});
            }
            else {
              showTrackInfo(pendingItem, TrackInfo2.empty());
            }
          }
          else {
            pendingTrackItem = pendingItem;
            TrackInfoCallback listener = new TrackInfoLoadedCallback(this, pendingItem);
            if (pendingItem.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(listener);
              currentTask = task;
              try {
                String assetPath = pendingItem.uri;
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder))
                  assetPath = folder + "/" + assetPath;
                // openFd fails for missing or compressed assets. The IOException path below then
                // drops the task and shows the item's title and description alone.
                task.execute(new AssetFileDescriptor[] {this.getAssets().openFd(assetPath)});
              }
              catch (IOException e) {
                e.printStackTrace();
                currentTask = null;
                pendingTrackItem = null;
                if (uiHandler != null) {
                  uiHandler.post(new ShowTrackInfoRunnable(this, pendingItem));

                }
              }
            }
            else {
              StreamInfoTask task = new StreamInfoTask(listener);
              currentTask = task;
              task.execute(new String[] {pendingItem.uri});
            }
          }
        }
        else {
          // No pending item, so the dialog is removed and the failure reported through the handler
          // rather than inline.
          if (uiHandler != null) {
            uiHandler.post(new TrackInfoErrorRunnable(this));
          }
        }
        break;
      default:
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean handled = super.onPrepareOptionsMenu(menu);
    return handled;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Request codes 1 to 3 come from setRingtoneWithPermission. A grant resumes the stored row
    // with the matching type; a denial or an empty result does nothing; the waiting request is
    // cleared in every case.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingRequestArg = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // For expandable lists only: after an ad refresh, an expanded list is requested again and a
    // saved one is reloaded with the one-day max age.
    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Radio40676_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(60 * 60 * 24 * 1000);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being kept across a configuration change.
    retainedForConfigChange = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The pending item is saved only while a fetch is in progress, and the scroll offset only
    // while the info dialog is open.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        // Read from the live view, so the value onPrepareDialog restores matches what the user
        // last saw.
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    audioType = PodcastPreferences.getPlayerType(this);
    // Both services are bound in one step per start. serviceBindRequested stops a second bind
    // while the first is pending, and onStop clears it again.
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev130378.app196718.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, android.content.Context.BIND_AUTO_CREATE);
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, android.content.Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only while its field is null. onStop unregisters it and clears
    // the field, so each start and stop pair registers it once.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev130378.app196718.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.Radio40676.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev130378.app196718.Radio40676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev130378.app196718.Radio40676.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev130378.app196718.Radio40676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev130378.app196718.Radio40676.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.AudioCache.broadcast.STATUS_CHANGE");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(cacheReceiver, filter);
    }

    // updateNowPlaying does nothing until the audio service is bound, so the connection callback
    // repeats it.
    updateNowPlaying();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable list is saved unless a save is already running.
    if (playlistExpandable) {
      if (!Radio40676_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // serviceBindRequested is cleared in the next step, so its earlier value is kept to decide
    // whether the cache connection, bound in the same onStart step, must be released too.
    boolean bindingRequested = serviceBindRequested;
    if (serviceBound || serviceBindRequested) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (cacheBound || bindingRequested) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
    }
    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    if (cacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    // The position updates and the blink stop while hidden; onStart and the service connection start them again.
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressUpdater);
    }
    if (blinkTimer != null) {
      blinkTimer.stop();
      if (currentTimeView != null) {
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
    // The title and seek bar references are dropped so they are looked up again on the next use.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  /**
   * Display rotation read in onCreate.
   */
  private int lastRotation = -1;
  /**
   * Whether the options menu keeps a refresh item. It is true for expandable lists and saved
   * across recreation.
   */
  private boolean needRefreshAction;
  private android.widget.SeekBar seekBar;
  private TextView currentTimeView;
  /**
   * The menu's refresh item, or null when the menu has none or has not been built yet.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when a spinner was asked for before the menu existed, so onCreateOptionsMenu can start it
   * later.
   */
  private boolean startProgressWhenReady;

  private void expandPlaylist() {
    // Seeds the manager with a list built from the same storage key and modes as onCreate, then
    // sends an EXPAND request with the four resource array ids and the file name, asking for a
    // save afterwards. The receiver collapses the spinner opened here on PLAYLIST_EXPANDED or on
    // an ERROR carrying ERROR_EXPANDING.
    Intent eventIntent = new Intent("com.mivorio.dev130378.app196718.Radio40676.PlaylistManager.action.EXPAND", null,
                                    getApplicationContext(), Radio40676_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.storageKey = "Radio40676/radio_playlist_196718_130378_40676";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();

    Radio40676_PlaylistManager.setLoadedPlaylist(builder.build());
    eventIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", R.array.Radio40676_track_files);
    eventIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio40676_track_titles);
    eventIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio40676_track_descriptions);
    eventIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio40676_track_types);
    eventIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio40676_playlist.json");
    eventIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(eventIntent);
    showRefreshAction();
  }

  void showRefreshAction() {
    boolean needProgress;
    // With the menu built, the refresh item's action view is expanded now. Otherwise
    // startProgressWhenReady defers it to onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      needProgress = false;
    }
    else {
      needProgress = true;
    }
    startProgressWhenReady = needProgress;
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      // Collapsing also clears any deferred request, so a later menu build does not start the
      // spinner.
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  // Toggles the visibility of the time label while playback is paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    //region Timer callback

    @Override
    public final void run() {
      if (currentTimeView != null) {
        // Each tick applies labelBlinkVisible and then flips it. Since the flag starts false, the
        // first tick hides the label and the next one shows it again.
        currentTimeView.setVisibility(labelBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        labelBlinkVisible = !labelBlinkVisible;
      }
    }

    //endregion
  });

  /**
   * Shows the service position and reposts itself one second later while the service plays, so the
   * chain ends by itself on pause or stop. A position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    //region Timer callback
    @Override
    public final void run() {
      if (audioService != null) {
        int sec;
        if (seekBar != null) {
          sec = audioService.getPosition();
          if (sec != -1) {
            seekBar.setProgress(sec);
            setTimeText(TimeFormatter.format(sec));
          }
          else {
            seekBar.setProgress(sec);
            setTimeText("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
        else {
          sec = audioService.getPosition();
          if (sec != -1) {
            setTimeText(TimeFormatter.format(sec));
          }
          else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
    //endregion
  };

  private void updateNowPlaying() {
    // Acts only when the service is playing this list. The title is taken from the service only
    // while trackTitleView is null, which playTrack and onStop arrange by clearing it.
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        TextView statusView = trackTitleView;
        if (statusView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int sec = audioService.getPosition();
        setTimeText(sec != -1 ? TimeFormatter.format(sec) : "0:00");
        if (audioService.isPlaying()) {
          if (currentTimeView != null) {
            // Pending updater callbacks are removed before a new one is posted, so only one chain
            // runs at a time.
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
      else {
        setTimeText("0:00");
      }
      // With no track, only the time resets, but the buttons still follow the service.
      updatePlayButtons(audioService.isPlaying());
    }
  }

  private int accentColor = -536870913;
  private int tintedColor = -536870913;
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  private boolean ringtoneAllowed = false;
  private boolean notificationSoundAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;

  private void applyToolbarColors(int accentColor) {
    // An argument of -1 takes the text color of the toolbar theme when that theme attribute
    // resolves. Any other value is used as given. The accent then tints the play, pause and stop
    // icons and colors the title and time text.
    if (accentColor == -1) {
      int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (resId != 0) {
        accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
        this.accentColor = accentColor;
      }
    }
    else
      this.accentColor = accentColor;
    tintedColor = this.accentColor;
    int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (resId != 0) {
      tintedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), this.accentColor);
    }

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.accentColor);
    }
    titleView = (TextView)findViewById(R.id.time_current);
    if (titleView != null) {
      titleView.setTextColor(this.accentColor);
    }
    imageView = (ImageView)findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
    // A background of -1 leaves the control card's color as it is.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout cardLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (cardLayout != null) {
        cardLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(accentColor);
  }

  private void updatePlayButtons(boolean playbackEnabled) {
    // Pause replaces play only when playback is on and the service is playing this list. For any
    // other list the play button stays visible.
    boolean isPlaying = (playbackEnabled) && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Creates the adapter on first use, or gives the existing one the current list, then scrolls
   * back to the saved row. With a bound service it plays the requested track, or the first one,
   * when the service is active or paused on a different list. The autoplay index is cleared either
   * way; startPlaybackPending is cleared only when one of those two paths ran.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null)
      return;
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist,
                                                    R.layout.audio_list_row_radio40676);
      recyclerView.setAdapter(adapter);
    }
    else {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = this.getPreferences(android.content.Context.MODE_PRIVATE);
    if (prefs != null) {
      int adapterIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(adapterIndex);
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (startPlaybackPending) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
      }
      else
        return;
      startPlaybackPending = false;
    }
  }

  private void playTrack(int pos) {
    // The list's current index moves first, then the item is looked up through the adapter.
    // Nothing is sent unless that item exists and the service is bound.
    if (playlist != null)
      playlist.setCurrentIndex(pos);
    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem currentItem = null;
    if (playlistAdapter != null) {
      currentItem = playlistAdapter.getItem(pos);
    }

    if (currentItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", pos);
      startService(intent);

      // Clearing the title view makes updateNowPlaying take the new title from the service.
      trackTitleView = null;

      // If the connection is not marked bound, the same play intent is used to bind again;
      // otherwise the now-playing view updates at once.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, audioServiceConnection, android.content.Context.BIND_AUTO_CREATE);
      }
      else {
        updateNowPlaying();
      }
    }
  }

  private void setTimeText(String timeText) {
    // The time view is looked up lazily because the controls come from the inflated stub.
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private int toolbarColor;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private String statusText;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private TextView trackTitleView;
  private ImageButton stopButton;
  private AudioServiceReceiver audioReceiver;

  private void setTrackTitle(String title) {
    // statusText keeps the text even when no view is found, so it is saved in instance state and
    // reapplied in onCreate.
    statusText = title;

    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setAsRingtone(int pos, int type) {
    // Final step after both permissions. It refuses, with a toast each, without mounted external
    // storage, without a list or a valid item, for live streams, and for a ringtone on a device
    // without telephony. Otherwise SetRingtoneService receives the item, the list folder and the
    // type.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(pos)) {
          item = playlist.getItem(pos);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          }
          else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this,
                     getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  // endregion

  // region Activity layout

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    // audio_main holds the music_controls stub that onCreate fills with the radio controls.
    setContentView(R.layout.audio_main);
  }

  // endregion

  final class TrackInfoResultListener
    implements TrackInfoListener
  {
    final Radio40676 radio;
    final AudioItem item;

    TrackInfoResultListener(Radio40676 radio, AudioItem item)
    {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info)
    {
      // Live info goes to showTrackInfo, which posts the dialog work to the UI handler.
      this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int statusCode)
    {
      // Only the two status codes tested here record the html string in lastBadHtml, which
      // isNewHtml later compares uris against. Other errors leave it unchanged.
      if ((statusCode == -3) || (statusCode == -1))
        this.radio.lastBadHtml = html;
    }
  }

  final class TrackInfoLoadedCallback
    implements TrackInfoCallback
  {
    final Radio40676 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio40676 radio, AudioItem item)
    {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
      // Removes the progress dialog before the info dialog is shown.
      this.radio.removeDialog(PROGRESS_DIALOG_ID);
      this.radio.currentTask = null;
      // The dialog fields are filled from the info's artist, album and year, or with empty strings
      // when no info came back, so onPrepareDialog hides those sections. The stream status section
      // is always empty for these items.
      this.radio.trackInfoTitle = this.item.title;

      if (info != null)
      {
        this.radio.trackInfoArtist = info.artist;
        this.radio.trackInfoAlbum = info.album;
        this.radio.trackInfoYear = info.year;
      }
      else
      {
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.pendingTrackItem = null;
      this.radio.showDialog(INFO_DIALOG_ID);
    }
  }

  /**
   * Shows the info dialog with only the item's title and description.
   */
  final class ShowTrackInfoRunnable
    implements Runnable
  {
    final Radio40676 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio40676 radio, AudioItem item)
    {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public final void run()
    {
      this.radio.removeDialog(PROGRESS_DIALOG_ID);
      this.radio.currentTask = null;
      // Unlike the loaded-info callback, the pending item is cleared before the fields are filled.
      this.radio.pendingTrackItem = null;
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(INFO_DIALOG_ID);
    }
  }

  final class TrackInfoErrorRunnable
    implements Runnable
  {
    final Radio40676 radio;

    TrackInfoErrorRunnable(Radio40676 radio)
    {
      this.radio = radio;
    }

    /**
     * Posted when the progress dialog is prepared without a pending item.
     */
    @Override
    public final void run()
    {
      this.radio.removeDialog(PROGRESS_DIALOG_ID);
      // The progress dialog is removed first.
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
}
