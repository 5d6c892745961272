/*
 * Hosts a radio playlist screen: a list of stations with play, pause and stop controls that drive
 * a bound AudioService, plus track info dialogs, ringtone setting and share actions. onCreate
 * either builds the playlist from resource arrays or asks Radio115883_PlaylistManager to load or
 * expand it, and PlaylistManagerReceiver swaps in the result when the manager broadcasts it.
 * onStart binds AudioService and AudioCacheService and registers local broadcast receivers; onStop
 * saves an expandable playlist, unbinds both services and unregisters the receivers. Once
 * connected, audioConnection reconciles this playlist with the one the service holds and runs any
 * pending autoplay. Track info runs as a chain: a context menu choice sets pendingItem and shows
 * progress dialog 3, onPrepareDialog starts a lookup task, and its callback fills the trackInfo
 * fields and shows dialog 2.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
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
 * Acts as click listener for the control buttons and as the adapter's row-click and context-menu
 * listener, so every user action is dispatched from methods of this class.
 */
public class Radio115883 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  
  /**
   * Holds the last text passed to setTrackTitle, even when the title view is missing. It is saved
   * under "StatusText" and compared with the no_track string to decide whether a stop should blank
   * the title.
   */
  private String statusText;
  
  /**
   * These track info strings are filled by the lookup callbacks, read by onPrepareDialog when
   * dialog 2 is shown, and saved and restored across recreation so a reopened dialog shows the
   * same text.
   */
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoTitle;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll offset of the info dialog's scroll view; captured in onSaveInstanceState,
   * reapplied by a posted scroll in onPrepareDialog, and reset to 0 by each new lookup.
   */
  int trackInfoScrollY;
  /**
   * Re-inflated by makeTrackInfoDialog every time dialog 2 is created, so lookups in
   * onPrepareDialog always run against the current dialog's views.
   */
  private View trackInfoView;
  /**
   * True from the moment dialog 2 is requested until its OK button or cancel clears it; onCreate
   * also uses it to load the playlist with a zero age limit.
   */
  boolean showingTrackInfo;
  
  /**
   * Item whose info is being looked up. It is set before showDialog(3), read by onPrepareDialog,
   * and saved as a parcelable so a lookup in progress restarts after recreation.
   */
  AudioItem pendingItem;
  /**
   * The running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
   */
  TrackInfoTask pendingTask;
  /**
   * Set by TrackInfoResultListener.onError for two result codes; isNewHtml compares a live-stream
   * URL against it, and an equal URL skips the remote lookup. volatile makes a write from one
   * thread visible to reads on another.
   */
  volatile String lastBadHtml;
  
  /**
   * When true, the first track is played once both a playlist and a bound service exist;
   * audioConnection and refreshList each clear it after acting on it.
   */
  private boolean autoPlayPending;
  
  /**
   * True when the track arrays describe a playlist that needs expansion; it selects loading from
   * the JSON file in onCreate, saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Remembers that refresh progress should be shown but the refresh menu item did not exist yet;
   * onCreateOptionsMenu replays it once the menu is built.
   */
  private boolean progressActive;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
   */
  private boolean refreshNeeded;
  private MenuItem refreshMenuItem;
  
  private Playlist playlist;
  /**
   * -1 means not yet resolved; onCreate resolves it once and it is later passed to
   * AppIconResolver.getLabel for fallback share text.
   */
  int appColor = -1;
  /**
   * The two pending permission fields carry a ringtone request (type 1 to 3 and row position)
   * across the permission dialogs; -1 in both means nothing is pending.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionItem = -1;
  
  private int toolbarColor;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * Only ever cleared here, when the cache service disconnects.
   */
  private PlaylistLoader cacheInfo;
  private boolean cacheBound;
  
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  
  /**
   * One Toast instance reused by showToast so a new message replaces the shown one instead of
   * queuing another.
   */
  private Toast toast = null;
  
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private CacheSyncTask cacheSyncTask;
  
  /**
   * ARGB colors for the control icons and texts; both are replaced by applyToolbarColors, which
   * falls back to these values when the toolbar theme attribute is missing.
   */
  private int themeColor = 0xdfffffff;
  private int darkThemeColor = 0xdfffffff;
  
  /**
   * audioBinding means bindService was called, audioBound means the connection arrived. onStart
   * binds only when both are false, and onStop unbinds when either is true.
   */
  private boolean audioBound = false;
  private boolean audioBinding = false;
  
  /**
   * Gate the ringtone, notification and alarm context menu entries and their handlers; sharing is
   * the only one enabled from the start.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  
  private boolean shareIconVisible = true;
  
  private boolean blinkVisible = false;
  
  /**
   * Created with the activity on the main thread; lookup results post their UI work through it.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  
  /**
   * Row index from the "AutoPlayTrack" intent extra, -1 for none. It takes priority over
   * autoPlayPending and is reset to -1 after use.
   */
  private int autoPlayTrack = -1;

  private PlayerType streamMode = PlayerType.STREAM;

  private static boolean defaultEnabled = true;
  private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();

  /**
   * Binding callback for AudioService. It takes the service from the binder's reference, refreshes
   * controls, and then reconciles playlists before handling autoplay.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      audioBound = true;
      syncPlaybackUi();
      // A paused track on this playlist is shown by blinking the time view.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkHandler != null) {
          blinkHandler.start();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // If the service already holds a non-empty copy of this same playlist, this screen adopts
        // the service's object so both share the current index and state. If the service's
        // playlist is null or empty it receives ours; a different non-empty playlist is left
        // alone.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // A requested row wins over the generic autoplay; the early return keeps track 0 from also
        // being started.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className) {
      audioBound = false;
    }
  };

  /**
   * Binding callback for AudioCacheService; once the cache is known it starts a CacheSyncTask
   * against this playlist.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      // The cache file is selected and the screen's own cache file merged before the sync task
      // runs, so the task reads entries that include both.
      audioCacheService.setCacheFile("audio_cache.dat");
      audioCacheService.mergeCache("Radio115883_cache.dat");
      // The list's cache states are brought in line with the files now that the cache is known.
      cacheSyncTask = new CacheSyncTask();
      // The task reads the playlist and services through this reference, so it has to be assigned
      // before execute.
      cacheSyncTask.activity = Radio115883.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // cacheInfo is dropped with the binding.
      cacheBound = false;
      cacheInfo = null;
    }
  };

  /**
   * Each tick shows or hides the time view according to blinkVisible and then flips it, so the
   * view alternates between visible and invisible.
   */
  private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  
  /**
   * Refreshes the seek bar and time text from the service position. -1 means no position and shows
   * "0:00". It reposts itself every 1000 ms only while the service is playing, so the ticking ends
   * on its own after a pause or stop.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
        else {
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          }
          else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };
  
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio115883_activity_title);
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
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  /**
   * Colors the play, pause and stop icons and the title and time texts. An accent of -1 means take
   * the toolbar theme's text color; if the theme attribute is missing too, themeColor keeps its
   * previous value, such as the initial 0xdfffffff on the first call from onCreate.
   */
  private void applyToolbarColors(int accentColor) {
    int color = accentColor;
    if (color == -1) {
      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        themeColor = color;
      }
    }
    else {
      themeColor = color;
    }
    // darkThemeColor first copies themeColor so it has a value even when the theme lookup below
    // fails.
    darkThemeColor = themeColor;
    int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      darkThemeColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
    }
    ImageView ivPlay = (ImageView) findViewById(R.id.play);
    if (ivPlay != null) {
      // SRC_IN keeps the icon's shape and replaces its colors with the given one.
      ivPlay.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView ivPause = (ImageView) findViewById(R.id.pause);
    if (ivPause != null) {
      ivPause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(themeColor);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(themeColor);
    }
    ImageView ivStop = (ImageView) findViewById(R.id.stop);
    if (ivStop != null) {
      ivStop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
    if (primaryColor != -1) {
      toolbarColor = primaryColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(accentColor);
  }
  
  private static String eventName() {
    // Evaluates to "radio_event".
    return "Radio".toLowerCase() + "_event";
  }
  
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isParentReachable() {
    return sharedHelper.isReachable(this, "material");
  }
  
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Reloads the content ad into the same layout that onCreate fills.
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Background pass that brings cache entries in line with the files on disk and with the
   * service's playback state. doInBackground returns whether any entry changed, and onPostExecute
   * redraws the list only in that case.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
    Radio115883 activity;
    
    @Override
    protected final Boolean doInBackground(Object... params) {
      boolean changed = false;
      Playlist playlist = activity.playlist;
      AudioService audioService = activity.audioService;
      // Requires both a playlist and a bound cache service; otherwise nothing is checked and false
      // is returned.
      if (playlist != null && activity.audioCacheService != null) {
        // The caching and auto-download preferences are read once for the whole pass.
        boolean autoSaveFiles = CachePrefs.isCachingEnabled();
        boolean resumeDownloading = CachePrefs.isAutoDownloadEnabled();
        // With the audio service, playback states are reconciled along with the files; without it
        // only the file checks in the else branch run.
        if (audioService != null) {
          boolean currentSameAsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          // When the service plays another playlist, the current item is AudioItem.empty(), so no
          // row is treated as the current track.
          AudioItem currentItem = (currentSameAsPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
          int n = playlist.size();
          for (int i = 0; i < n; i++) {
            // Cancellation from onStop is checked once per row, so a long list stops early.
            if (isCancelled()) {
              break;
            }
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              boolean currentTrack = audioItem.matches(currentItem);
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem entry = activity.audioCacheService.getItem(uri);
                // An entry marked cached loses that mark when caching is off, its file name is
                // null or empty, or the file is gone. For example, with caching on and file
                // "a.mp3" deleted, setDownloaded(uri, false) runs and changed becomes true.
                if (entry.cached) {
                  if (autoSaveFiles == false || (activity.audioCacheService == null ||
                      entry.fileName == null || entry.fileName.length() <= 0 ||
                      new File(activity.audioCacheService.getPath(entry.fileName)).exists() == false)) {
                    activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                  if (autoSaveFiles == false || (activity.audioCacheService == null ||
                    entry.fileName == null || entry.fileName.length() <= 0 ||
                    new File(activity.audioCacheService.getPath(entry.fileName)).exists() == false)) {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  else {
                    activity.audioCacheService.setDownloaded(uri, true);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = entry.state;
                // Queued entries resume downloading only when auto-download is enabled, and only
                // for cacheable items that are not live streams.
                if (resumeDownloading && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    activity.audioCacheService.download(audioItem.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentSameAsPlaylist || !currentTrack)) {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's state mirrors the service: STREAMING or PLAYING while it
              // plays, PAUSED while paused. A stopped service changes nothing here.
              if (currentSameAsPlaylist && currentTrack) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                }
                else if (audioService.isPaused()) {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // Same file checks as above without the playback reconciliation.
          int n = playlist.size();
          for (int i = 0; i < n; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem audioItem = playlist.getItem(i);              
            if (audioItem != null) {
              String uri = audioItem.uri;
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem entry = activity.audioCacheService.getItem(uri);
                if (entry.cached) {
                  // This condition is the exact negation of the unusable-file test, so a cached
                  // entry whose file exists is skipped by continue and everything else is
                  // unmarked.
                  if (autoSaveFiles == true && (activity.audioCacheService != null &&
                      entry.fileName != null && entry.fileName.length() > 0 &&
                      new File(activity.audioCacheService.getPath(entry.fileName)).exists() == true)) {
                    continue;
                  }
                  activity.audioCacheService.setDownloaded(uri, false);
                  changed = true;
                }
                else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                  if (autoSaveFiles == false || (activity.audioCacheService == null ||
                      entry.fileName == null || entry.fileName.length() <= 0 ||
                      new File(activity.audioCacheService.getPath(entry.fileName)).exists() == false)) {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  else {
                    activity.audioCacheService.setDownloaded(uri, true);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService ac = activity.audioCacheService;
      }
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {
    }
    
    @Override
    protected final void onPostExecute(Boolean result) {
      // A cancelled or no-change pass leaves the list as it is.
      if (!isCancelled() && result && activity.recyclerView != null) {
        RecyclerView.Adapter rvAdapter = activity.recyclerView.getAdapter();
        if (rvAdapter != null) {
          rvAdapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Sets the item at position as ringtone, notification or alarm sound by starting
   * SetRingtoneService with the item, the playlist folder and the RingtoneManager type. Each
   * precondition that fails shows its own long toast instead: storage not mounted, no playlist,
   * invalid row, live stream, or a ringtone on a device without telephony.
   */
  private void setRingtone(int position, int type) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        // An out-of-range position yields null and the "could not get selected item" toast.
        AudioItem audioItem = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    getSetTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
          }
          else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent serviceIntent = new Intent(this, SetRingtoneService.class);
          serviceIntent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", audioItem);
          serviceIntent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          serviceIntent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", type);
          startService(serviceIntent);
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
              getSetTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Maps a RingtoneManager type to its label for the toasts. Any other value throws
   * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
   */
  private String getSetTypeName(int action) {
    switch (action) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + action);
    }
  }
  
  /**
   * The title view is looked up lazily and cached; onStop and playTrack clear the cache, and
   * syncPlaybackUi uses a null cache as its cue to rewrite the title.
   */
  private void setTrackTitle(String title) {
    this.statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }
  
  /**
   * Shows pause only when playing is true and the service holds this playlist, and play in every
   * other case. For example, while the service plays another screen's playlist, play stays visible
   * here.
   */
  private void updateControls(boolean playing) {
    boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      int visibility = (playingThisPlaylist ? View.GONE : View.VISIBLE);
      playButton.setVisibility(visibility);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      int visibility = (playingThisPlaylist ? View.VISIBLE : View.GONE);
      pauseButton.setVisibility(visibility);
    }
  }
  
  /**
   * Asks the playlist manager to load the JSON file, passing maxAgeMillis through; the outcome
   * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void startPlaylistLoad(long maxAgeMillis) {
    Intent requestIntent = new Intent("com.mivorio.dev130378.app196718.Radio115883.PlaylistManager.action.LOAD", null, this, Radio115883_PlaylistManager.class);
    requestIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio115883_playlist.json");
    requestIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(requestIntent);
  }
  
  /**
   * Expanding the refresh action view shows progress. Before the menu exists, progressActive
   * records the request so onCreateOptionsMenu can apply it later.
   */
  private void showRefreshItem() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressActive = false;
    }
    else {
      progressActive = true;
    }
  }
  
  /**
   * progressActive is cleared even without a menu item, so a later menu build does not show stale
   * progress.
   */
  private void hideRefreshItem() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressActive = false;
  }
  
  /**
   * Refreshes title, time and buttons only when the service holds this playlist. The title is
   * rewritten only when the cached title view is null, and the progress chain is removed before it
   * is posted again so only one chain runs.
   */
  private void syncPlaybackUi() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        String timeText = "0:00";
        if (position != -1) {
          timeText = TimeFormatter.format(position);
        }
        setTimeText(timeText);
        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.removeCallbacks(progressRunnable);
          currentTimeView.postDelayed(progressRunnable, 1000);
        }
      }
      else {
        setTimeText("0:00");
      }
      updateControls(audioService.isPlaying());
    }
  }
  
  /**
   * Moves the playlist to row, hands it to the service and sends the play action with the row as
   * TRACK_INDEX. Clearing the cached title view makes the next sync rewrite the title. When the
   * service is not bound yet, the method binds with the same intent and returns, leaving the UI
   * sync to onServiceConnected.
   */
  private void playTrack(int row) {
    if (playlist != null) {
      playlist.setCurrentIndex(row);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The row's item comes from the adapter, so a missing adapter or row stops the whole method.
    AudioItem audioItem = (adapter != null ? adapter.getItem(row) : null);
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      serviceIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", row);
      startService(serviceIntent);
      trackTitleView = null;
      if (audioBound == false) {
        audioBinding = true;
        bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      syncPlaybackUi();
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
      // If the permission is now granted the stored ringtone request is retried; otherwise the
      // pending values are cleared.
      case 50:
        if (canWriteSettings()) {
          if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
            requestRingtonePermission(pendingPermissionType, pendingPermissionItem);
          }
        }
        else {
          pendingPermissionType = -1;
          pendingPermissionItem = -1;
        }
        break;
      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  /**
   * Inflates the controls, wires the buttons and list, restores dialog and menu state, and starts
   * loading or building the playlist.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio115883_activity_title);
    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    if (musicControls != null) {
      // The stub is replaced by the radio controls layout. An inflated id of -1 (View.NO_ID) lets
      // the inflated root keep its own id.
      musicControls.setLayoutResource(R.layout.radio_controls);
      musicControls.setInflatedId(-1);
      View inflated = musicControls.inflate();
      if (inflated == null) {
        musicControls.setVisibility(View.GONE);
      }
    }
    // All three buttons share this activity as listener; onClick dispatches by view id.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    // The layout is expected to contain the recycler; later code calls it without a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    if (appColor == -1) {
      appColor = AppIconResolver.resolve(this);
    }
    boolean trackInfoPending;
    // trackInfoPending becomes true when the info dialog was showing or a lookup was in progress
    // at save time; it later sets the playlist age limit to zero.
    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        trackInfoPending = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    // Intent extras are read only on a fresh start, so rotating does not replay an autoplay
    // request.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // When the manager is not loading or expanding, an expandable playlist is loaded from its JSON
    // file; otherwise it is built directly from the resource arrays and shown at once. When the
    // manager is busy, expandability is recomputed only on a fresh start, since saved state
    // carries it, and an ongoing expansion shows refresh progress.
    if (Radio115883_PlaylistManager.isLoadingOrExpanding(this) == false) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio115883_track_types, R.array.Radio115883_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // 86400000 ms is 24 hours (24 × 60 × 60 × 1000); the limit drops to 0 while track info is
        // showing or pending.
        startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      }
      else {
        // The non-expandable playlist is built directly from the four resource arrays, with stored
        // shuffle mode and repeat off, and attached to the list at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Radio115883/radio_playlist_196718_130378_115883";
        expander = expander.withResources(this, R.array.Radio115883_track_files, R.array.Radio115883_track_titles, R.array.Radio115883_track_descriptions, R.array.Radio115883_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        refreshList();
      }
    } 
    else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio115883_track_types, R.array.Radio115883_track_files);
        refreshNeeded = playlistExpandable;
      }
      boolean playlistLoading = Radio115883_PlaylistManager.isExpanding(this);
      if (playlistLoading) {
        showRefreshItem();
      }
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 tints the controls from the toolbar theme until onToolbarSwatchReady supplies real
    // colors.
    applyToolbarColors(-1);
  }
  
  /**
   * Pins share as an action when shareIconVisible and removes it otherwise. The refresh item is
   * kept, and remembered for showRefreshItem and hideRefreshItem, only when refreshNeeded; a
   * progress request made before the menu existed is replayed here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareIconVisible) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
        share.setShowAsAction(2);
        if (share != null) {
          share.setShowAsAction(2);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressActive) {
        showRefreshItem();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        // This item always answers with the "no current track" toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The scroll position and player state are saved before the playlist is re-expanded.
        savePlaybackState();
        expandPlaylist();
        eventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        // Both shuffle items leave handled false, so the base class also receives them after the
        // mode is set.
        handled = false;
        break;
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }
      case R.id.repeat_mode_off: {
        // Repeat items count as handled only when a playlist exists.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      case R.id.share: {
        String text = "";
        // Share text is "listening to" plus the service's now-playing title (skipped when it
        // equals no_track), followed by the URI for remote items. Without a track, the playlist's
        // current item is described instead, and an empty result falls back to the app label.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 &&
              title.equals(getString(R.string.no_track)) == false) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + audioItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = describeItem(playlist.getCurrentItem());
        }
        if (text.length() == 0) {
          text = getString(R.string.listening_to, AppIconResolver.getLabel(this, appColor));
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(sendIntent);
        handled = true;
        break;
      }
      case R.id.stop:
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, Radio115883.this, audioService.getClass());
          startService(serviceIntent);
        }
        handled = true;
        break;
      default:
        break;
    }
    if (!handled) {
      // Items not handled here get the base class's answer.
      boolean base = super.onOptionsItemSelected(item);
      if (base) {
        return true;
      }
      return false;
    }
    return true;
  }
  
  /**
   * Applies the repeat mode to the service and the playlist and persists it as REPEAT_MODE with a
   * synchronous commit. A toast appears only for non-empty text, so the menu path, which passes
   * null, stays silent.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String successText) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (successText != null && successText.length() > 0) {
      showToast(successText);
    }
  }
  
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      // Play sends the playlist's current index, or 0 without a playlist, as TRACK_INDEX along
      // with player type 3.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio115883.this, audioService.getClass());
          int index = (playlist != null ? playlist.getCurrentIndex() : 0);
          serviceIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", index);
          serviceIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
          startService(serviceIntent);
          eventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio115883.this, audioService.getClass());
          startService(pauseIntent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio115883.this, audioService.getClass());
          startService(stopIntent);
        }
      }
      else if (id == R.id.prev) {
        // When the service holds this playlist it moves to the previous track itself; otherwise
        // only the local cursor moves and the list is redrawn to show it.
        if (isPlayingThisPlaylist()) {
          Intent serviceIntent = new Intent(audioService.getPrevAction(), null, Radio115883.this, audioService.getClass());
          startService(serviceIntent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
          if (rvAdapter != null) {
            rvAdapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        // Next mirrors previous, with a manual advance of the local cursor.
        if (isPlayingThisPlaylist()) {
          Intent serviceIntent = new Intent(audioService.getNextAction(), null, Radio115883.this, audioService.getClass());
          startService(serviceIntent);
        }
        else if (playlist != null) {
          playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
          if (rvAdapter != null) {
            rvAdapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Toggles between sequential and shuffle and confirms the new mode with a toast.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode counts as
        // OFF, so the first tap selects ONE_TRACK.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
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
      }
    }
  }
  
  /**
   * The playlist is handed to the manager through setLoadedPlaylist before the SAVE request
   * starts, so the service finds it when it runs.
   */
  private void savePlaylist() {
    Intent requestIntent = new Intent("com.mivorio.dev130378.app196718.Radio115883.PlaylistManager.action.SAVE", null, this, Radio115883_PlaylistManager.class);
    requestIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio115883_playlist.json");
    Radio115883_PlaylistManager.setLoadedPlaylist(playlist);
    startService(requestIntent);
  }
  
  /**
   * Sets shuffle on both this playlist and the service's playlist object, which may be a separate
   * instance, and persists PLAYLIST_MODE for getShuffleMode.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String successText) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
    if (serviceList != null) {
      serviceList.shuffleMode = mode;
    }
    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (successText != null && successText.length() > 0) {
      showToast(successText);
    }
  }
  
  private void setTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }
  
  /**
   * Private preferences holding PLAYLIST_MODE and REPEAT_MODE.
   */
  private SharedPreferences getPlayerPreferences() {
    return getSharedPreferences("com.mivorio.dev130378.app196718.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * Compares playlists with isSamePlaylist rather than by identity, and ignores the playback
   * state, so it also holds while the service is paused or stopped on this playlist.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }
  
  /**
   * Reads the stored shuffle mode name, defaulting to SEQUENTIAL when none is stored.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(getPlayerPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    if (shuffleMode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Creates the adapter on first use, otherwise swaps the playlist into it, then scrolls to the
   * "listIndex" saved by savePlaybackState. Autoplay starts only when the service is stopped, or
   * paused on another playlist, so ongoing playback here is not interrupted. For example,
   * AutoPlayTrack 2 while paused on this playlist plays nothing, and autoPlayTrack is still reset
   * to -1.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio115883));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int index = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && samePlaylist == false)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else {
        // Without a pending autoplay nothing more is done.
        if (!autoPlayPending) {
          return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && samePlaylist == false)) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }
  
  /**
   * Stores the first fully visible row (0 when none is fully visible, reported as -1), plus the
   * player state name and current track index, with a synchronous commit.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. The
   * registered playlist is built without the arrays, which travel as resource ids in the intent.
   * Refresh progress is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
   */
  private void expandPlaylist() {
    Intent requestIntent = new Intent("com.mivorio.dev130378.app196718.Radio115883.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio115883_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.storageKey = "Radio115883/radio_playlist_196718_130378_115883";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Playlist playlist = expander.build();
    Radio115883_PlaylistManager.setLoadedPlaylist(playlist);
    
    requestIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", R.array.Radio115883_track_files);
    requestIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio115883_track_titles);
    requestIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio115883_track_descriptions);
    requestIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio115883_track_types);
    requestIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio115883_playlist.json");
    requestIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(requestIntent);
    showRefreshItem();
  }

  private boolean canWriteSettings() {
    // Settings.System.canWrite exists only from API 23; earlier versions need no runtime check, so
    // true is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    else {
      return true;
    }
  }

  /**
   * Returns false only when a TelephonyManager reports PHONE_TYPE_NONE; a missing manager counts
   * as having a phone.
   */
  private boolean hasPhoneService() {
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * Stores the ringtone request, then asks whether to open the system write-settings screen. OK
   * starts it with request code 50, which onActivityResult handles; any other button or cancel
   * clears the pending request.
   */
  private void requestWriteSettingsPermission(int type, int position) {
    pendingPermissionType = type;
    pendingPermissionItem = position;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev130378.app196718"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
            break;
          default:
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
      }
    };
    showConfirmDialog(message, listener, cancelListener);
  }

  // type is the permission request code: 1 ringtone, 2 notification sound, 3 alarm sound
  private void requestRingtonePermission(int type, int position) {
    // Needs storage write permission before setRingtone runs. Without it, a rationale dialog or a
    // direct request follows, using the type as the request code so onRequestPermissionsResult can
    // map the answer back.
    pendingPermissionType = type;
    pendingPermissionItem = position;
    String message;
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // pendingPermissionType still equals the type passed in, so the request code is
                // the same 1, 2 or 3.
                ActivityCompat.requestPermissions(Radio115883.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
                break;
              default:
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
          }
        };
        showConfirmDialog(message, listener, cancelListener);
      }
      else {
        ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    }
    else {
      // Permission already held: the code is mapped to its RingtoneManager type and the pending
      // values are cleared at once.
      switch (type) {
        case 1:
          setRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingPermissionType = -1;
      pendingPermissionItem = -1;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionType = -1;
    pendingPermissionItem = -1;
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener);
    AlertDialog dialog = dialogBuilder.create();
    dialog.show();
  }
  
  /**
   * Empty or null messages are ignored; otherwise the shared toast's text is replaced and shown
   * again.
   */
  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }
  
  /**
   * Builds "title (artist, album, year)" with only the parts present, then appends the URI for
   * remote items. For example, title "Song", artist "A", no album and year "1999" give "Song (A,
   * 1999)". An untitled track uses its URI or "" and skips the details. The result is always
   * passed through the listening_to string.
   */
  private String describeItem(AudioItem track) {
    String title = (track != null ? track.title : null);
    String artist = (track != null ? track.artist : null);
    String album = (track != null ? track.album : null);
    String year = (track != null ? track.year : null);
    if (title == null || title.length() == 0) {
      String url = (track != null ? track.uri : null);
      if (url != null && url.length() > 0) {
        title = track.uri;
      }
      else {
        title = "";
      }
    }
    else {
      boolean hasArtist = (artist != null && artist.length() > 0);
      boolean hasAlbum = (album != null && album.length() > 0);
      boolean hasYear = (year != null && year.length() > 0);
      if (hasArtist || hasAlbum || hasYear) {
        title = title + " (";
        if (hasArtist) {
          title = title + artist;
          if (hasAlbum) {
            title = title + ", " + album;
          }
          if (hasYear) {
            title = title + ", " + year;
          }
        }
        else if (hasAlbum) {
          title = title + album;
          if (hasYear) {
            title = title + ", " + year;
          }
        }
        else if (hasYear) {
          title = title + year;
        }
        title = title + ")";
      }
      boolean isRemote = (track != null && track.isRemote());
      if (isRemote) {
        if (title.length() > 0) {
          title = title + " ";
        }
        title = title + track.uri;
      }
    }
    return getString(R.string.listening_to, title);
  }
  
  /**
   * Clears the pending lookup at once, then on the main thread removes the progress dialog and
   * fills the fields for a live stream. The server's song title is added after a blank line, and
   * the status, listener, peak, max and bitrate lines go into the shoutcast field, while artist,
   * album and year stay blank. Dialog 2 is shown at the end.
   */
  private void showTrackInfo(final AudioItem track, final TrackInfo2 trackInfo) {
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          String info = "";
          // The empty sentinel is compared by identity; it and null both leave only the item
          // title.
          if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");
            String name = trackInfo.getSongTitle();
            if (name.length() > 0) {
              trackInfoTitle = track.title + newLine + newLine + name;
            }
            else {
              trackInfoTitle = track.title;
            }
            // A non-zero online value selects the online status text.
            info += (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine;
            info += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine;
            info += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine;
            info += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine;
            info += getString(R.string.metadata_bitrate, trackInfo.bitrate);
          }
          else {
            trackInfoTitle = track.title;
          }
          trackInfoShoutcast = info;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = track.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(track.uri);
        }
      });
    }
  }
  
  /**
   * False for null or for a URL equal to lastBadHtml. With lastBadHtml still null, any non-null
   * URL counts as new.
   */
  private boolean isNewHtml(String html) {
    return (html != null && html.equals(lastBadHtml) == false);
  }
  
  /**
   * Builds the two managed dialogs. Dialog 2 wraps a freshly inflated info view, and both its OK
   * button and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress whose cancel
   * stops the lookup and removes the dialog, so the next showDialog(3) creates it again and starts
   * a new lookup.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    AlertDialog.Builder builder;
    switch (id) {
      case 2:
        makeTrackInfoDialog();
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        builder.setView(trackInfoView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        AlertDialog alert = builder.create();
        return alert;

      case 3: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        return dialog;
      }
      default: {
        return super.onCreateDialog(id);
      }
    }
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (title != null) {
          // A null or empty title shows the track_has_no_title text.
          String text = (trackInfoTitle == null || trackInfoTitle.length() <= 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
          title.setText(text);
        }
        
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each section's heading, divider and text are shown or hidden together depending on
        // whether its text is non-empty.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artist != null) {
            artist.setText(trackInfoArtist);
            artist.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artist != null) {
            artist.setVisibility(View.GONE);
          }
        }
        
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (album != null) {
            album.setText(trackInfoAlbum);
            album.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (album != null) {
            album.setVisibility(View.GONE);
          }
        }
        
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (year != null) {
            year.setText(trackInfoYear);
            year.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (year != null) {
            year.setVisibility(View.GONE);
          }
        }
        
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcast != null) {
            shoutcast.setText(trackInfoShoutcast);
            shoutcast.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcast != null) {
            shoutcast.setVisibility(View.GONE);
          }
        }
        
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // The scroll is posted so it runs after the dialog is laid out; scrolling earlier
            // would be clamped to an unmeasured view.
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3) {
      // Opening dialog 3 starts the lookup for pendingItem. Live streams go to RemoteInfoTask
      // unless their URL equals lastBadHtml, assets are opened from the playlist folder, and
      // anything else goes to StreamInfoTask.
      final AudioItem dialogItem = pendingItem;
      if (dialogItem != null) {
        if (dialogItem.type.isLiveStream()) {
          if (isNewHtml(dialogItem.uri)) {
            pendingItem = dialogItem;
            TrackInfoListener cb = new TrackInfoResultListener(this, dialogItem);
            RemoteInfoTask streamTask = new RemoteInfoTask(cb);
            pendingTask = streamTask;
            streamTask.execute(new String[] {dialogItem.uri});
            return;
          }
          showTrackInfo(dialogItem, TrackInfo2.empty());
          return;
        }
        pendingItem = dialogItem;
        TrackInfoCallback cb = new TrackInfoLoadedCallback(this, dialogItem);
        if (dialogItem.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(cb);
          pendingTask = assetTask;
          try {
            String url = dialogItem.uri;
            String folder = playlist != null ? playlist.folder : null;
            // The asset path is prefixed with a non-empty playlist folder, so folder "audio" and
            // uri "a.mp3" open "audio/a.mp3".
            String path = (folder != null && !"".equals(folder) ? folder + "/" + url : url);
            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
            return;
          }
          catch (IOException e) {
            // An asset that cannot be opened still gets a dialog, showing only its title and
            // description.
            e.printStackTrace();
            pendingTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new ShowTrackInfoRunnable(this, dialogItem));
            }
            return;
          }
        }
        StreamInfoTask remoteTask = new StreamInfoTask(cb);
        pendingTask = remoteTask;
        remoteTask.execute(new String[] {dialogItem.uri});
        return;
      }
      // Without a pending item, the progress dialog is removed and the failure toast shown.
      if (handler != null) {
        handler.post(new TrackInfoErrorRunnable(this));
      }
    }
  }
  
  /**
   * Inflated with no parent, since the dialog builder attaches the view.
   */
  private void makeTrackInfoDialog() {
    LayoutInflater inflater = LayoutInflater.from(this);
    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
  }

  @Override
  protected void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    blinkHandler.stop();
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    // Saves the scroll position and player state every time the screen is paused.
    super.onPause();
    savePlaybackState();
    retainingConfig = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio115883_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(86400000L);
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
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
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
    outState.putBoolean("StartProgressWhenActionReady", progressActive);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    streamMode = PodcastPreferences.getPlayerType(this);
    if (!audioBound && !audioBinding) {
      audioBinding = true;
      Intent intent = new Intent("com.mivorio.dev130378.app196718.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev130378.app196718.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.AudioCache.broadcast.STATUS_CHANGE");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(cacheReceiver, filter);
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.Radio115883.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev130378.app196718.Radio115883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev130378.app196718.Radio115883.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev130378.app196718.Radio115883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev130378.app196718.Radio115883.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    syncPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is written out when the screen stops, unless the manager is already
    // saving it.
    if (playlistExpandable && !Radio115883_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // audioBinding is captured before it is reset, because onStart binds the cache service
    // together with the audio service, so a pending audio bind also means a pending cache bind.
    boolean bindRequested = audioBinding;
    if (audioBound || audioBinding) {
      unbindService(audioConnection);
      audioBound = false;
      audioBinding = false;
    }
    if (cacheBound || bindRequested) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (cacheReceiver != null) {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Stops the progress ticking and drops the cached views, which are looked up again later.
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressRunnable);
    }
    trackTitleView = null;
    seekBar = null;
    hideRefreshItem();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev130378.app196718.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  
  /**
   * Updates the controls from AudioService broadcasts; every broadcast is ignored while the
   * service holds another playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingThisPlaylist() == false)
        return;
      
      // The state name is parsed with Enum.valueOf, so the extra has to carry one of the
      // PlaybackState names.
      if ("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");
        intent.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
        switch (playbackState) {
          // Preparing shows pause, stops the blink with the time visible, and resets progress to
          // 0.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updateControls(true);
            if (blinkHandler != null && currentTimeView != null) {
              blinkHandler.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          // Stopped resets progress and the play button and blanks the title unless it already
          // reads no_track.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updateControls(false);
            if (blinkHandler != null && currentTimeView != null) {
              blinkHandler.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // Playing restarts the progress ticking through syncPlaybackUi and ends any blink.
          case Playing: {
            syncPlaybackUi();
            updateControls(true);
            if (blinkHandler != null && currentTimeView != null) {
              blinkHandler.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          }
          // Paused shows play and blinks the time view.
          case Paused:
            updateControls(false);
            if (blinkHandler != null) {
              blinkHandler.start();
            }
            break;
          default:
            break;
        }
        // Each state change redraws the list so row indicators follow the service.
        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
        if (rvAdapter != null) {
          rvAdapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED".equals(action)) {
        // A missing position extra counts as 0.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        }
        else {
          int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String msg = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track. While the service is stopped, a title other than no_track
        // is blanked instead of replaced. For example, the text "Song" after a stop with
        // statusText "Song" sets "".
        if (msg == null || msg.length() == 0) {
          msg = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
            msg = "";
          }
        }
        setTrackTitle(msg);
      }
      else if ("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action)) {
        // Error messages replace the title when present.
        String msg = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");
        if (msg != null) {
          setTrackTitle(msg);
        }
      }
    }
  }

  /**
   * Applies playlists published by the playlist manager to this screen and to the service.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    
    // Hands the loaded playlist to the service, keeping the service's current track if it plays the same playlist.
    private void showLoadedBinding(Playlist loadedPlaylist) {
      if (audioService != null && loadedPlaylist != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
          Playlist.prepare();
          // When the service's playlist differs from this screen's but is the same as the loaded
          // one, the service's position is carried into the loaded copy: its current index when
          // that row still holds the service's current item, otherwise the item's index in the
          // loaded list, found first by item and then by URI. When the playlists differ entirely,
          // nothing is handed over.
          if (servicePlaylist.matches(playlist) == false) {
            if (servicePlaylist.isSamePlaylist(loadedPlaylist) == false) {
              return;
            }
            int index = servicePlaylist.getCurrentIndex();
            if (index == -1 || AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false) {
              AudioItem currentItem = audioService.getCurrentItem();
              if (currentItem != null) {
                index = loadedPlaylist.indexOf(currentItem);
                if (index == -1) {
                  index = loadedPlaylist.indexOfUri(currentItem.uri);
                }
              }
              else {
                index = -1;
              }
            }
            if (loadedPlaylist.isValidIndex(index)) {
              loadedPlaylist.setCurrentIndex(index);
            }
          }
          // The loaded playlist also takes over the service's player state before the service
          // receives it.
          loadedPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(loadedPlaylist);
        audioService.playerType = 3;
      }
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev130378.app196718.Radio115883.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed against the playlist held before the swap; a service with no playlist counts as
        // the same.
        boolean sameAsServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Radio115883_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          // The loaded playlist always starts with repeat off and the stored shuffle mode.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          showLoadedBinding(playlist);
          refreshList();
          // After loading, the playlist is saved straight back through the manager.
          savePlaylist();
          if (sameAsServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          syncPlaybackUi();
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkHandler != null) {
              blinkHandler.start();
            }
          }
        }
      }
      else if ("com.mivorio.dev130378.app196718.Radio115883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A playlist that could not be loaded is rebuilt by expansion.
        expandPlaylist();
      }
      else if ("com.mivorio.dev130378.app196718.Radio115883.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same swap as after loading, without the save step, since the expand request already asks
        // the manager to save.
        boolean sameAsServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Radio115883_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          showLoadedBinding(playlist);
          refreshList();
          if (sameAsServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshItem();
      }
      else if ("com.mivorio.dev130378.app196718.Radio115883.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev130378.app196718.Radio115883.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusValue = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");
        if (statusValue != null) {
          // Only an expansion error hides the refresh progress; save and load errors are silent.
          PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              hideRefreshItem();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as a row that is no longer bound, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    eventName();
    getActivityTitleForAnalytics();
  }
  
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasPhoneService()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationAllowed) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmAllowed) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareAllowed) menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id != -1) {
      int groupId = item.getGroupId();
      AudioItem track;
      switch (groupId) {
        case 1:
          // Ringtone, notification and alarm first check the write-settings permission and only
          // then the storage permission.
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              requestRingtonePermission(1, id);
            }
            else {
              requestWriteSettingsPermission(1, id);
            }
            return true;
          }
          break;
        case 2:
          if (notificationAllowed) {
            if (canWriteSettings()) {
              requestRingtonePermission(2, id);
            }
            else {
              requestWriteSettingsPermission(2, id);
            }
            return true;
          }
          break;
        case 3:
          if (alarmAllowed) {
            if (canWriteSettings()) {
              requestRingtonePermission(3, id);
            }
            else {
              requestWriteSettingsPermission(3, id);
            }
            return true;
          }
          break;
        case 4:
          if (shareAllowed) {
            Intent intent = null;
            if (playlist != null) {
              track = playlist.getItem(id);
              if (track != null) {
                String text = describeItem(track);
                if (text.length() == 0) {
                  text = getString(R.string.listening_to, AppIconResolver.getLabel(this, appColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
              return true;
            }
          }
          break;
        case 6: {
          if (playlist != null) {
            track = playlist.getItem(id);
            if (track != null) {
              track.type.isLiveStream();
              // The item is stored before showDialog(3), because onPrepareDialog reads it to start
              // the lookup.
              pendingItem = track;
              showDialog(3);
            }
          }
          return true;
        }
        case 11: {
          if (playlist != null) {
            track = playlist.getItem(id);
            if (track != null && track.isCacheable() && track.type.isLiveStream() == false) {
              // Fresh request codes from IdGenerator keep each PendingIntent distinct, since
              // PendingIntents whose request codes match can share one identity.
              int requestCode = IdGenerator.next();
              Playlist currentPlaylist = playlist;
              String title = track.title;
              Intent playIntent = new Intent("com.mivorio.dev130378.app196718.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", id);
              playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
              if (currentPlaylist != null) {
                playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX", Radio115883_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TITLE", title);
              }
              Intent loadIntent = Radio115883_PlaylistManager.createLoadIntent(this, "Radio115883_playlist.json");
              playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
              PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (pendingPlayIntent != null) {
                // Downloads the track and plays it afterwards through the pending play intent,
                // which also carries a pending load intent for the playlist; without a bound cache
                // service the same request goes out as a DOWNLOAD intent.
                if (audioCacheService != null) {
                  audioCacheService.download(track.uri, false, true, pendingPlayIntent);
                }
                else {
                  Intent intent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", track.uri);
                  intent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", true);
                  intent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                  startService(intent);
                }
                eventName();
                getActivityTitleForAnalytics();
                return true;
              }
              Toast.makeText(Radio115883.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
          }
          return true;
        }
        case 12: {
          if (playlist != null) {
            track = playlist.getItem(id);
            if (track != null && track.isCacheable() && track.type.isLiveStream() == false) {
              if (audioCacheService != null) {
                audioCacheService.download(track.uri);
                return true;
              }
              Intent intent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", track.uri);
              intent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false);
              startService(intent);
              return true;
            }
          }
          return true;
        }
        case 13: {
          if (playlist != null && audioCacheService != null) {
            track = playlist.getItem(id);
            if (track != null) {
              audioCacheService.cancelDownload(track.uri);
              return true;
            }
          }
          return true;
        }
        case 14:
        case 15:
          playTrack(id);
          eventName();
          getActivityTitleForAnalytics();
          return true;
        case 16: {
          // Pause and stop act only when the row is the current track of this playlist in the
          // service; other rows are consumed without effect.
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
            return true;
          }
          return true;
        }
        case 17: {
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
            return true;
          }
          return true;
        }
        case 18: {
          // Restart seeks the current track to 0 and resets its cached position; for any other row
          // only the cached position is reset. The list is redrawn when either happened.
          if (audioService != null && playlist != null) {
            boolean restarted = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setPosition(playlist.getUri(id), 0);
              }
              restarted = true;
            }
            else if (audioCacheService != null) {
              audioCacheService.setPosition(playlist.getUri(id), 0);
              restarted = true;
            }
            if (restarted) {
              RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
              if (rvAdapter != null) {
                rvAdapter.notifyDataSetChanged();
              }
            }
          }
          return true;
        }
        case 19:
          if (playlist != null) {
            track = playlist.getItem(id);
            if (track != null) {
              if (audioCacheService != null) {
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when the cache service is not bound.
                audioCacheService.delete(track.uri);
                return true;
              }
              Intent intent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", track.uri);
              startService(intent);
              return true;
            }
          }
          return true;
        default:
          return super.onContextItemSelected(item);
      }
      // Reached when a gated action is disabled or no share intent was built; the item still
      // counts as handled.
      return true;
    }
  
    return super.onContextItemSelected(item);
  }
  
  /**
   * Bridges RemoteInfoTask results for live streams back to the activity: a result goes to
   * showTrackInfo, and errors can record lastBadHtml.
   */
  final class TrackInfoResultListener implements TrackInfoListener {
      final Radio115883 radio;
      final AudioItem item;

      TrackInfoResultListener(Radio115883 radio, AudioItem item) {
          this.radio = radio;
          this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackInfo2 info) {
          radio.showTrackInfo(item, info);
      }

      @Override
      public final void onError(String info, int code) {
          // only result codes -3 and -1 keep the returned text
          switch (code) {
          case -3:
          case -1:
              // The stored text is compared with later live-stream URLs, so a matching URL skips
              // the remote lookup.
              radio.lastBadHtml = info;
              break;
          }
      }
  }
  
  /**
   * Receives asset and stream lookup results. It removes the progress dialog, fills the fields
   * with blanks when info is null, clears the shoutcast section and shows dialog 2.
   */
  final class TrackInfoLoadedCallback implements TrackInfoCallback {
      final Radio115883 radio;
      final AudioItem item;

      TrackInfoLoadedCallback(Radio115883 radio, AudioItem item) {
          this.radio = radio;
          this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackInfo info) {
          radio.removeDialog(3);
          radio.pendingTask = null;
          radio.trackInfoTitle = item.title;
          if (info != null) {
              radio.trackInfoArtist = info.artist;
              radio.trackInfoAlbum = info.album;
              radio.trackInfoYear = info.year;
          } else {
              radio.trackInfoArtist = "";
              radio.trackInfoAlbum = "";
              radio.trackInfoYear = "";
          }
          radio.trackInfoShoutcast = "";
          radio.trackInfoDescription = item.description;
          // reset the scroll of the track info views and show dialog
          radio.trackInfoScrollY = 0;
          // The flag is set before the pending item is cleared and showDialog runs.
          radio.showingTrackInfo = true;
          radio.pendingItem = null;
          radio.showDialog(2);
      }
  }
  
  /**
   * Fallback posted when an asset cannot be opened; it shows the info dialog with only the title
   * and description.
   */
  final class ShowTrackInfoRunnable implements Runnable {
      final Radio115883 radio;
      final AudioItem item;

      ShowTrackInfoRunnable(Radio115883 radio, AudioItem item) {
          this.radio = radio;
          this.item = item;
      }

      @Override
      public final void run() {
          radio.removeDialog(3);
          radio.pendingTask = null;
          // Unlike the callback path, the pending item is cleared before the fields are filled.
          radio.pendingItem = null;
          radio.trackInfoTitle = item.title;
          radio.trackInfoArtist = "";
          radio.trackInfoAlbum = "";
          radio.trackInfoYear = "";
          radio.trackInfoShoutcast = "";
          radio.trackInfoDescription = item.description;
          radio.trackInfoScrollY = 0;
          // show the track info dialog
          radio.showingTrackInfo = true;
          radio.showDialog(2);
      }
  }
  
  /**
   * Posted when dialog 3 opens without a pending item; it closes the progress dialog and reports
   * the failure.
   */
  final class TrackInfoErrorRunnable implements Runnable {
      final Radio115883 radio;

      TrackInfoErrorRunnable(Radio115883 radio) {
          this.radio = radio;
      }

      @Override
      public final void run() {
          radio.removeDialog(3);
          Toast.makeText(radio, R.string.unable_to_get_track_info, 
                  Toast.LENGTH_LONG).show();
      }
  }
}
