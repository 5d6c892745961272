/*
 * Runs a screen that lists audio tracks and stations, builds or loads that playlist, and drives
 * playback through AudioService. It sends play, pause, stop, next and previous as start intents,
 * and reads state back from the bound service and from its local broadcasts. Loading, expanding
 * and saving the playlist go through Radio40672_PlaylistManager, whose broadcasts replace the
 * playlist, bring the service's copy in line and rebuild the list. onStart binds AudioService and
 * AudioCacheService and registers four local receivers, and onStop unbinds and unregisters them;
 * audioService itself is cleared only in onDestroy. Context menu entries set a track as a system
 * sound (after write-settings and storage permission), share it, manage its cached download or
 * open a track info dialog filled by background tasks.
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
 * The activity is its own click listener for the control buttons and the adapter's item-click and
 * context-menu listener; setupList passes it in all three roles when it builds the
 * PlaylistAdapter.
 */
public class Radio40672 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Static, so every instance shares one checker; isParentReachable asks it with the key
   * "material".
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private static boolean enabled = true;
  int appNameRes;
  private int toolbarColor;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * pendingRequestCode holds the sound type of a set-sound request (1 ringtone, 2 notification, 3
   * alarm) and pendingResultCode holds the track index, across the write-settings screen and the
   * permission dialog; -1 in both means nothing is pending.
   */
  private int pendingRequestCode;
  private int pendingResultCode;

  private PlayerType playerType;

  /**
   * Its runnable flips the time view between visible and invisible on each tick, so while it runs
   * the elapsed time blinks.
   */
  private BlinkTimer blinkHelper;

  private Toast toast;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * pendingTrack is the item whose info is being fetched and pendingTask the fetch itself;
   * onDestroy and the progress dialog's cancel listener cancel the task and drop both.
   */
  AudioItem pendingTrack;
  TrackInfoTask pendingTask;
  /**
   * Written by TrackInfoResultListener.onError and compared with a stream's uri in hasChangedHtml,
   * so a uri that failed once shows empty info instead of fetching again; volatile makes a write
   * from any thread visible to later reads.
   */
  volatile String lastBadHtml;
  private int iconColor;
  private int textColor;
  /**
   * serviceBound turns true only in onServiceConnected, while serviceBinding marks that
   * bindService was already called; onStart checks both so it never binds twice before the first
   * connection arrives.
   */
  private boolean serviceBound;
  private boolean serviceBinding;
  private ServiceConnection playerConnection;
  private ServiceConnection cacheConnection;
  private boolean cacheBound;
  private SetRingtoneReceiver setRingtoneReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;

  private boolean ringtoneAllowed;
  private boolean notificationAllowed;

  private boolean alarmAllowed;

  private boolean shareAllowed;
  private boolean shareVisible;

  private Playlist playlist;
  /**
   * True when the track resources describe a playlist that must be expanded by the playlist
   * manager; it decides whether onRestart reloads and whether onStop saves.
   */
  private boolean playlistExpandable;
  private PlaylistLoader sharedCacheTask;

  private boolean timeBlinkVisible;
  private final Handler handler = new Handler();
  private PlaylistLoadTask playlistTask;

  private boolean showingTrackInfo;

  /**
   * autoPlayTrack holds a track index from the launching intent, -1 for none; pendingPlayFirst
   * asks for track 0. Each is consumed once, either when the service connects or in setupList.
   */
  private boolean pendingPlayFirst;

  private int autoPlayTrack;

  // Views
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private SeekBar seekBar;
  private TextView timeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private MenuItem refreshMenuItem;
  /**
   * refreshSpinning records a refresh spinner that was asked for before the menu item existed;
   * onCreateOptionsMenu then expands the item. refreshVisible decides whether the refresh item is
   * kept at all.
   */
  private boolean refreshSpinning;
  private boolean refreshVisible;
  private String statusText;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean isRetaining;
  // Device orientation
  private int rotation;
  /**
   * Repeats once a second while the service is playing and stops posting itself as soon as
   * isPlaying returns false.
   */
  private Runnable progressUpdater;

  /**
   * Only initialises fields and creates the callbacks; the callbacks read fields at run time, so
   * they act on whatever values the lifecycle methods have set by then.
   */
  public Radio40672() {
    appNameRes = -1;
    pendingRequestCode = -1;
    pendingResultCode = -1;
    playerType = PlayerType.STREAM;
    toast = null;
    iconColor = -536870913;
    textColor = -536870913;
    serviceBound = false;
    serviceBinding = false;
    playerConnection = new ServiceConnection() {
      // Runs when AudioService binds. It takes the service reference, refreshes the now-playing
      // area, then gives the service this playlist or adopts the one it holds, and finally starts
      // any pending auto-play.
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder carries a reference to the service; get() can yield null, which is why every
        // later step checks audioService again.
        audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
        serviceBound = true;
        updateNowPlaying();
        // Stops the blink when the service is already paused on this playlist; the time view keeps
        // whatever visibility the last tick left.
        if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinkHelper != null)
            blinkHelper.stop();
        }

        // Hand our playlist to the service or take over the one it already has
        if (playlist != null && audioService != null) {
          Playlist serviceList = audioService.getPlaylist();
          // An empty or missing service playlist is replaced by ours. A service already holding
          // the same playlist keeps its object, and the activity adopts it so both share one
          // current index and state. A different playlist stays untouched.
          if (serviceList == null || serviceList.size() == 0) {
            audioService.setPlaylist(playlist);
            // 3 is the player type that every request from this screen sets on the service.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
          }
          else if (playlist.isSamePlaylist(serviceList)) {
            playlist = serviceList;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The adapter is pointed at the service's object so the rows show the service's
            // current track.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(serviceList);
          }

          // A track index from the launching intent wins over the play-first request. Both are
          // cleared, so the play starts once; if the playlist was not ready yet, setupList handles
          // the request later.
          if (autoPlayTrack >= 0) {
            playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            pendingPlayFirst = false;
          }
          else if (pendingPlayFirst) {
            playTrack(0);
            pendingPlayFirst = false;
          }
        }
      }

      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      @Override
      public final void onServiceDisconnected(ComponentName name) {
        serviceBound = false;
      }
    };
    ringtoneAllowed = false;
    notificationAllowed = false;
    alarmAllowed = false;
    shareAllowed = true;
    shareVisible = true;
    timeBlinkVisible = false;
    // Shows the view when the flag is true, then flips the flag, so successive ticks alternate
    // between visible and invisible.
    blinkHelper = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
        if (timeView != null) {
          timeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
          timeBlinkVisible = !timeBlinkVisible;
        }
      }

    });
    showingTrackInfo = false;
    pendingPlayFirst = false;
    autoPlayTrack = -1;
    isRetaining = false;
    rotation = -1;
    // Fills the seek bar and time label from the service's position. -1 means the service has no
    // position, and the label then shows "0:00".
    progressUpdater = new Runnable() {
      @Override
      public final void run() {
        if (audioService != null) {
          // seekBar is null until a Stopped broadcast looks it up, so the else branch usually runs
          // and reposts on timeView.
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

            // Reposting only while playing lets the loop end when playback pauses or stops;
            // updateNowPlaying or a Playing broadcast restarts it.
            if (audioService.isPlaying())
              seekBar.postDelayed(progressUpdater, 1000L);
          }
          else {
            int position = audioService.getPosition();
            if (position != -1)
              setTimeText(TimeFormatter.format(position));
            else
              setTimeText("0:00");

            if (audioService.isPlaying())
              timeView.postDelayed(progressUpdater, 1000L);
          }
        }
      }

    };
    playlistTask = null;
    cacheConnection = new ServiceConnection() {
      // Runs when AudioCacheService binds: it sets the cache file names and then starts
      // PlaylistLoadTask, which needs the bound cache service to check each row.
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
        audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        cacheBound = true;
        // The shared cache file is set before this screen's own file is handed to mergeCache. The
        // load task runs only after both calls, because it reads cache entries through the
        // service.
        audioCacheService.setCacheFile("audio_cache.dat");
        audioCacheService.mergeCache("Radio40672_cache.dat");
        // The list's cache states are brought in line with the files now that the cache is known.
        playlistTask = new PlaylistLoadTask();
        // The task reads every field through this reference, so it is set before execute.
        playlistTask.activity = Radio40672.this;
        playlistTask.execute();
      }

      // Clears the flag and sharedCacheTask; audioCacheService itself is left as it was.
      @Override
      public final void onServiceDisconnected(ComponentName name) {
        cacheBound = false;
        sharedCacheTask = null;
      }
    };
  }

  @Override
  protected void  onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Keeps or removes the share and refresh items according to the flags. It keeps the refresh item
   * so showRefreshItem and hideRefreshItem can expand or collapse it, and starts a spinner that
   * was asked for before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(com.mivorio.dev130378.app196718.R.menu.radio_list_options_menu, menu);
    if (shareVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);
    if (refreshVisible) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning)
        showRefreshItem();
    }
    else {
      // With no refresh item both refresh helpers only change refreshSpinning.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * handled records whether a case consumed the item. Unhandled items go to super, and false is
   * returned only when neither handled them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.refresh: {
        // The scroll position is saved first so setupList can scroll back to it once the refreshed
        // list arrives.
        savePlaybackState();
        refreshPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      // The share text comes from the service's current track, then from the playlist's current
      // item, and finally from the app label.
      case R.id.share: {
        // Share what's playing
        String nowPlaying = "";
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          // The "no track" placeholder is never shared as a title.
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
            nowPlaying = getString(R.string.listening_to, trackTitle);

          AudioItem trackItem = audioService.getCurrentItem();
          // For a remote item the uri follows the text after a space; for example title "Jazz
          // Hour" gives the listening_to text for "Jazz Hour", a space, then the item's uri.
          if (trackItem != null && trackItem.isRemote()) {
            if (nowPlaying.length() > 0)
              nowPlaying += " ";
            nowPlaying += trackItem.uri;
          }
        }
        else if (playlist != null) {
          // -1 means the playlist has no current track, and the text stays empty.
          int index = playlist.getCurrentIndex();
          if (index != -1) {
            AudioItem trackItem = playlist.getCurrentItem();
            nowPlaying = getNowPlayingText(trackItem);
          }
        }

        // Last fallback: share the app's label in the listening_to format.
        if (nowPlaying.length() == 0)
          nowPlaying = getString(R.string.listening_to, AppIconResolver.getLabel(this, appNameRes));

        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, nowPlaying);

        startActivity(share);
        handled = true;
        break;
      }
      // A null modeDisplay saves the mode without showing a toast.
      case R.id.shuffle_mode_off: {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      // Stop goes to the service as a start intent for its stop action, so the service handles it
      // in its own command path.
      case R.id.stop: {
        // Request stop
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, Radio40672.this, audioService.getClass()));
        handled = true;
        break;
      }
      // Each repeat item acts only when a playlist exists; otherwise handled stays false and super
      // decides.
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(mode, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(mode, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
          setRepeatMode(mode, null);
          handled = true;
        }
        break;
      }
      // This item only shows a toast and never scrolls the list.
      case R.id.goto_current_track: {
        handled = true;
        Toast.makeText(Radio40672.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
    }

    if (!handled && !super.onOptionsItemSelected(item))
      return false;

    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Update now-playing title and time
   */
  private void updateNowPlaying() {
    // Does nothing unless the bound service is playing this screen's playlist, so another screen's
    // playback never overwrites this one's display.
    if (audioService == null || !isCurrentPlaylistPlaying())
      return;

    // The title is written only while titleView is null; playTrack and onStop clear that field,
    // which forces one fresh write here.
    if (audioService.hasTrack()) {
      int position;

      // Set title
      if (titleView == null)
        setTrackTitle(audioService.getNowPlayingText());

      // -1 means no position, shown as "0:00".
      position = audioService.getPosition();
      if (position != -1)
        setTimeText(TimeFormatter.format(position));
      else
        setTimeText("0:00");

      if (audioService.isPlaying()) {
        if (timeView != null) {
          // Removing the callback first keeps repeated calls from stacking several updaters that
          // each tick once a second.
          timeView.removeCallbacks(progressUpdater);
          timeView.postDelayed(progressUpdater, 1000L);
        }
      }
    }
    else
      setTimeText("0:00");

    // Runs even with no track, so the buttons always follow the service's playing state.
    updatePlayButtons(audioService.isPlaying());
  }

  /**
   * Negative indexes, such as a row with no adapter position, are ignored.
   */
  @Override
  public void onItemClick(int index) {
    if (index < 0)
      return;

    playTrack(index);

    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds a track's context menu. The group id selects the action and the item id carries the
   * track index, which onContextItemSelected decodes.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index) {
    // No menu entries are added for a missing playlist or an index out of range.
    if (playlist == null || !playlist.isValidIndex(index))
      return;

    AudioItem item = playlist.getItem(index);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      // Group 6 opens the track info dialog.
      menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
    }
    else
      menu.setHeaderTitle(R.string.audio_context_menu_title);

    // Groups 1, 2 and 3 match the sound types that setSoundWithPermission and
    // onRequestPermissionsResult use as request codes. The ringtone entry appears only on devices
    // with a phone radio.
    if (ringtoneAllowed && hasTelephony())
      menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);

    if (notificationAllowed)
      menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);

    if (alarmAllowed)
      menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);

    // Group 4 shares the selected track.
    if (shareAllowed) {
      menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
    }
  }

  /**
   * Reports a phone radio. A null TelephonyManager counts as present; only PHONE_TYPE_NONE gives
   * false.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        return false;
    }
    return true;
  }

  /**
   * True only when both the service and the playlist exist and the service's playlist is the same
   * playlist by isSamePlaylist.
   */
  private boolean isCurrentPlaylistPlaying() {
    if (audioService != null && playlist != null)
      return playlist.isSamePlaylist(audioService.getPlaylist());

    return false;
  }

  /**
   * Always yields "radio_event": "Radio" lowercased to "radio", plus "_event".
   */
  private static String getAnalyticsEventName() {
    String cat = "Radio";
    cat = cat.toLowerCase();
    String eventName = cat + "_event";
    return eventName;
  }

  /**
   * Named preferences holding PLAYLIST_MODE and REPEAT_MODE, kept apart from getPreferences, which
   * stores the list position and player state.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev130378.app196718.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Reads the stored shuffle mode name and defaults to SEQUENTIAL. Enum.valueOf throws
   * IllegalArgumentException if the stored name matches no constant.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

    // No stored value, try to get current playlist's value
    if (shuffleMode == null) {
      if (playlist != null)
        shuffleMode = playlist.shuffleMode;
      else if (audioService != null)
        shuffleMode = audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return shuffleMode;
  }

  /**
   * Records the request, then checks storage permission. If granted it runs at once. If not, it
   * asks either directly or after an explanation dialog, passing the sound type as the request
   * code so onRequestPermissionsResult can resume it. Example: notification for row 4 stores 2 and
   * 4, and if already granted calls startSetRingtone(4, TYPE_NOTIFICATION).
   */
  private void setSoundWithPermission(int requestType, int trackIndex) {
    pendingRequestCode = requestType;
    pendingResultCode = trackIndex;

    if (ContextCompat.checkSelfPermission(this,
      android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Explain first, then request the permission if the user agrees

        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            // Only the positive button asks for the permission; every other button clears the
            // pending request.
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // The request code is read from the field when the button is clicked.
                  ActivityCompat.requestPermissions(Radio40672.this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    pendingRequestCode);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                  pendingRequestCode = pendingResultCode = -1;
                default:
                  pendingRequestCode = pendingResultCode = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            // Dismissing the explanation dialog drops the pending request.
            @Override
            public final void onCancel(DialogInterface dialog) {
              pendingRequestCode = pendingResultCode = -1;
            }
          });
      }
      else {
        // No explanation needed; the permission callback continues the request
        ActivityCompat.requestPermissions(Radio40672.this,
          new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestType);
      }
    }
    else {
      // Permission has already been granted, go ahead with the request
      switch (requestType) {
        // Maps the sound type to RingtoneManager's type; any other value starts nothing.
        case 2:
          startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 1:
          startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 3:
          startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }

      // Cleared after the direct run, so onActivityResult cannot replay it.
      pendingRequestCode = pendingResultCode = -1;
    }
  }

  /**
   * Dispatches on the group id set in onCreateItemContextMenu, with the track index taken from the
   * item id. Every listed group returns true, even when a check skips the action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    // Items with id -1 are not track entries and go to super.
    if (index == -1)
      return super.onContextItemSelected(item);

    int groupId = item.getGroupId();

    switch (groupId) {
      // Setting pendingTrack before showDialog(3) matters: onPrepareDialog reads it to start the
      // info fetch behind the progress dialog.
      case 6:
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(index);
          if (trackItem != null) {
            trackItem.type.isLiveStream();
            pendingTrack = trackItem;
            showDialog(3);
          }
        }
        break;
      case 1:
        // Without write-settings access, the system settings page is opened first;
        // onActivityResult with code 50 then continues through setSoundWithPermission.
        if (ringtoneAllowed) {
          if (canWriteSettings())
            setSoundWithPermission(1, index);
          else
            requestWriteSettings(1, index);
        }
        break;
      case 2:
        if (notificationAllowed) {
          if (canWriteSettings())
            setSoundWithPermission(2, index);
          else
            requestWriteSettings(2, index);
        }
        break;
      case 3:
        if (alarmAllowed) {
          if (canWriteSettings())
            setSoundWithPermission(3, index);
          else
            requestWriteSettings(3, index);
        }
        break;
      // Shares one track's text; a missing item or playlist shows an error toast instead.
      case 4: {
        if (shareAllowed) {
          Intent share = null;

          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
              String nowPlaying = getNowPlayingText(trackItem);
              if (nowPlaying.length() == 0) {
                // No text to share, share app name
                nowPlaying = getString(R.string.listening_to, AppIconResolver.getLabel(this, appNameRes));
              }
              share = new Intent(android.content.Intent.ACTION_SEND);
              share.setType("text/plain");
              share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            }
            else
              Toast.makeText(Radio40672.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
          else
            Toast.makeText(Radio40672.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          if (share != null)
            startActivity(share);
        }
        break;
      }
      // Downloads a track and asks for playback when it finishes. It builds a PendingIntent that
      // tells AudioService to play this index from this playlist, with a nested PendingIntent that
      // reloads the saved playlist file, and gives it to the cache service.
      case 11:
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(index);
          // Only cacheable, non-stream items can be downloaded.
          if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
            // Each PendingIntent gets a new request code from IdGenerator.next(). PendingIntents
            // that differ only in extras would otherwise be matched as the same one and share
            // extras.
            int requestCode = IdGenerator.next();
            Playlist thePlaylist = playlist;
            String trackTitle = trackItem.title;
            Intent playIntent = new Intent("com.mivorio.dev130378.app196718.audio.action.PLAY", null, Radio40672.this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
            if (thePlaylist != null)
              playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID", thePlaylist.id);
            playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX",
              com.mivorio.dev130378.app196718.Radio40672_PlaylistManager.getActionPrefix());
            if (trackTitle != null && !trackTitle.isEmpty())
              playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TITLE", trackTitle);
            Intent loadIntent = com.mivorio.dev130378.app196718.Radio40672_PlaylistManager.createLoadIntent(
              Radio40672.this, "Radio40672_playlist.json");
            playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(Radio40672.this, IdGenerator.next(), loadIntent, 0));
            PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (intent != null) {
              // A bound cache service is called directly; otherwise a DOWNLOAD start intent
              // carries the same uri and play-on-finish PendingIntent.
              if (audioCacheService != null) {
                audioCacheService.download(trackItem.uri, false, true, intent);
              }
              else {
                // Start up the background service
                Intent i = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null,
                  Radio40672.this.getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", trackItem.uri);
                i.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", true);
                i.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT", intent);
                startService(i);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            }
            else
              Toast.makeText(Radio40672.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
        break;
      // Uses the same eligibility rule as the download entry.
      case 12:
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(index);
          if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.cancelDownload(trackItem.uri);
            }
            else {
              // Start up the background service
              Intent i = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null,
                Radio40672.this.getApplicationContext(), AudioCacheService.class);
              i.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", trackItem.uri);
              i.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false);
              startService(i);
            }
          }
        }
        break;
      // Deletes the cached copy only when the cache service is bound; group 19 also covers the
      // unbound case.
      case 13:
        if (playlist != null && audioCacheService != null) {
          AudioItem trackItem = playlist.getItem(index);
          if (trackItem != null) {
            audioCacheService.delete(trackItem.uri);
          }
        }
        break;
      // Both groups play the selected track.
      case 14:
      case 15: {
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      }
      // Pause and stop (16, 17) act only when the chosen row is the service's current track in
      // this same playlist; other rows are ignored.
      case 16:
        if (audioService != null && playlist != null) {
          boolean canPlay = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
          if (canPlay) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Ask the service to pause
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio40672.this, audioService.getClass());
            startService(pauseIntent);
          }
        }
        break;
      case 17:
        if (audioService != null && playlist != null) {
          boolean canPlay = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
          if (canPlay) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Ask the service to stop
            Intent pauseIntent = new Intent(audioService.getStopAction(), null, Radio40672.this, audioService.getClass());
            startService(pauseIntent);
          }
        }
        break;
      // Restarts from the beginning. For the service's current track it seeks the player to 0 and
      // resets the stored position; for any other row it only resets the stored position through
      // the cache service.
      case 18:
        if (audioService != null && playlist != null) {
          boolean handled = false;
          boolean canPlay = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
          if (canPlay) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              String uri = playlist.getUri(index);
              audioCacheService.setPosition(uri, 0);
            }
            handled = true;
          }
          else if (audioCacheService != null) {
            String uri = playlist.getUri(index);
            audioCacheService.setPosition(uri, 0);
            handled = true;
          }
          // Rows are redrawn so they show the reset position.
          if (handled) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      // Deletes a cached file, through the bound service when possible or with a DELETE start
      // intent when it is not bound.
      case 19:
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(index);
          if (trackItem != null) {
            if (audioCacheService != null) {
              audioCacheService.delete(trackItem.uri);
            }
            else {
              // Start up the background service
              Intent i = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DELETE", null,
                Radio40672.this.getApplicationContext(), AudioCacheService.class);
              i.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", trackItem.uri);
              startService(i);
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
   * Play specified track
   *
   * @param index
   */
  private void playTrack(int index) {
    // The playlist's current index changes first, so the list handed to the service already points
    // at the track. The track is looked up through the adapter; if that yields null, nothing is
    // sent but the new index stays.
    if (playlist != null)
      playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem track = null;
    if (adapter != null)
      track = adapter.getItem(index);

    if (track == null)
      return;

    // Without a service reference nothing is sent.
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      // Tell player service to start loading audio.
      Intent i = new Intent(audioService.getPlayAction(), null, Radio40672.this, audioService.getClass());
      // The play intent names the track by index within the playlist set just above.
      i.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", index);
      startService(i);
      // Clearing titleView makes updateNowPlaying write the new title.
      if (titleView != null)
        titleView = null;
      // When not yet bound, it binds with the same intent; onServiceConnected then refreshes the
      // display.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(i, playerConnection, BIND_AUTO_CREATE);
      }
      else
        updateNowPlaying();
    }
  }

  /**
   * Shows a stream's info dialog. Pending fields are cleared at once. The dialog work is posted to
   * the handler, created with the activity, so it runs on the thread that owns the dialogs. It
   * removes the progress dialog, fills the fields onPrepareDialog reads and shows dialog 2.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    pendingTask = null;
    pendingTrack = null;

    if (handler == null)
      return;

    // Hide progress dialog
    handler.post(new Runnable() {
      @Override
      public final void run() {
        removeDialog(3);

        String infoText;
        // With info, the title gains the current song after a blank line: item "Night FM" and song
        // "Tune" give "Night FM", two line breaks, "Tune". Listener counts and bitrate go into the
        // shoutcast section.
        if (info != null && info != TrackInfo2.empty()) {
          String newline = System.getProperty("line.separator");

          if (info.getSongTitle().length() > 0)
            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
          else
            trackInfoTitle = item.title;
          // A non-zero online value picks the online status string.
          infoText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
          infoText += newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
          infoText += newline + getString(R.string.metadata_peak_listeners, info.peakListeners);
          infoText += newline + getString(R.string.metadata_max_listeners, info.maxListeners);
          infoText += newline + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
          trackInfoTitle = item.title;
          infoText = "";
        }

        // Stream info has no artist, album or year, so those sections stay hidden.
        trackInfoShoutcast = infoText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);

        hasChangedHtml(item.uri);
      }
    });
  }

  /**
   * True for any non-null string other than the last failed value; null gives false. With
   * lastBadHtml null, every non-null uri passes.
   */
  private boolean hasChangedHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Needs a bound cache service and a non-empty name; the name is resolved through getPath and
   * then checked on disk.
   */
  private boolean cachedFileExists(String path) {
    return audioCacheService != null && path != null && path.length() > 0
      && new File(audioCacheService.getPath(path)).exists();
  }

  /**
   * Looks the view up once and reuses it while it is found.
   */
  private ImageButton getPlayButton() {
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    return playButton;
  }

  /**
   * The pause button shows only while playing and the service's playlist is this one; in every
   * other case the play button shows.
   */
  private void updatePlayButtons(boolean isPlaying) {
    if (isPlaying && isCurrentPlaylistPlaying()) {
      ImageButton playButton = getPlayButton();
      if (playButton != null)
        playButton.setVisibility(View.GONE);
      ImageButton pauseButton = getPauseButton();
      if (pauseButton != null)
        pauseButton.setVisibility(View.VISIBLE);
    }
    else {
      ImageButton playButton = getPlayButton();
      if (playButton != null)
        playButton.setVisibility(View.VISIBLE);
      ImageButton pauseButton = getPauseButton();
      if (pauseButton != null)
        pauseButton.setVisibility(View.GONE);
    }
  }

  private ImageButton getPauseButton() {
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    return pauseButton;
  }

  /**
   * Records the request and asks for confirmation; OK opens the system write-settings page for
   * this package with request code 50, which onActivityResult handles.
   */
  private void requestWriteSettings(int requestType, int trackIndex) {
    pendingRequestCode = requestType;
    pendingResultCode = trackIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.mivorio.dev130378.app196718"));
              startActivityForResult(intent, 50);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              pendingRequestCode = -1;
              pendingResultCode = -1;
            default:
              pendingRequestCode = -1;
              pendingResultCode = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingResultCode = -1;
        }
      });
  }

  /**
   * One Toast is reused, so a new message replaces the shown text instead of queuing another
   * toast. Null or empty messages are ignored.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * 0xFFFFFFFF means "take the colour from the toolbar theme". Then iconColor becomes the theme's
   * text colour, or keeps its old value when no theme is set. textColor is derived from iconColor
   * through getTintColor, but only iconColor is applied to the buttons and labels.
   */
  private void applyToolbarTint(int color) {
    if (color == 0xFFFFFFFF) {
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        Context themed = ThemeUtils.getThemedContext(this, themeId);
        color = ThemeUtils.getTextColor(themed);
        iconColor = color;
      }
    }
    else
      iconColor = color;

    textColor = iconColor;

    int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      Context themed = ThemeUtils.getThemedContext(this, themeId);
      textColor = ThemeUtils.getTintColor(themed, iconColor);
    }

    ImageView iv = (ImageView) findViewById(R.id.play);
    if (iv != null)
      iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

    iv = (ImageView) findViewById(R.id.pause);
    if (iv != null)
      iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

    TextView tv = (TextView) findViewById(R.id.track_title);
    if (tv != null)
      tv.setTextColor(iconColor);

    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null)
      tv.setTextColor(iconColor);

    iv = (ImageView) findViewById(R.id.stop);
    if (iv != null)
      iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * statusText keeps the title so onSaveInstanceState can save it and the Stopped handler can
   * compare against it.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null)
      titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setText(title);
  }

  /**
   * Checks run in order: external storage mounted, playlist present, valid index and item, not a
   * live stream, telephony for ringtones. Each failure shows its own toast and returns; otherwise
   * SetRingtoneService gets the item, folder and type.
   */
  private void startSetRingtone(int trackIndex, int ringtoneType) {
    String state = Environment.getExternalStorageState();

    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem track = null;
    if (playlist != null) {
      if (playlist.isValidIndex(trackIndex))
        track = playlist.getItem(trackIndex);
      if (track != null) {
        // A live stream has no file to copy, so it cannot become a sound.
        boolean actionRequired = track.type.isLiveStream();
        if (actionRequired) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          return;
        }
      }
      else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
    }
    else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    if (ringtoneType == RingtoneManager.TYPE_RINGTONE && !hasTelephony()) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    Intent i = new Intent(this, SetRingtoneService.class);
    i.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", track);
    i.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    i.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(i);
  }

  /**
   * Called here only with the three RingtoneManager types; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int ringtoneType) {
    String typeName;

    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return typeName;
  }

  /**
   * Looks the label up on first use and skips the write while it is missing.
   */
  private void setTimeText(String time) {
    if (timeView == null)
      timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null)
      timeView.setText(time);
  }

  /**
   * Update and save mode
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String modeDisplay) {
    // The mode goes to this playlist and to the service's playlist, which may be the same object,
    // and is saved with commit, which writes synchronously. A toast follows only for a non-empty
    // modeDisplay.
    if (playlist != null)
      playlist.shuffleMode = shuffleMode;

    Playlist currentPlaylist;
    if (audioService != null)
      currentPlaylist = audioService.getPlaylist();
    else
      currentPlaylist = null;
    if (currentPlaylist != null)
      currentPlaylist.shuffleMode = shuffleMode;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (modeDisplay != null && modeDisplay.length() > 0) // Show what mode is now in effect
      showToast(modeDisplay);
  }

  /**
   * The repeat mode goes to the service and the playlist and is saved under REPEAT_MODE; a toast
   * follows only for a non-empty modeDisplay.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeDisplay) {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (modeDisplay != null && modeDisplay.length() > 0) // Show what mode is now in effect
      showToast(modeDisplay);
  }

  /**
   * Builds the adapter the first time and later only swaps its playlist. It restores the saved
   * scroll row and then serves any pending auto-play once.
   */
  private void setupList() {
    if (recyclerView == null)
      return;

    // Make sure default adapter is applied
    if (recyclerView.getAdapter() == null)
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio40672));
    else {
      RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
      PlaylistAdapter adapter = (PlaylistAdapter) baseAdapter;
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    // listIndex is the row that savePlaybackState stored; 0 on first use.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }

    // Start requested track
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        // && binds tighter than ||, so the track plays when the service is active, or when it is
        // paused on a different playlist. A service paused on this playlist keeps its position.
        boolean isResume = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isActive() || audioService.isPaused() && !isResume)
          playTrack(autoPlayTrack);
        // The request is consumed even when the condition blocks the play.
        autoPlayTrack = -1;
      }
      else {
        if (pendingPlayFirst == false)
          return;
        else {
          // Play first track
          boolean isResume = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isActive() || audioService.isPaused() && !isResume)
            playTrack(0);
        }
      }
      // Only reached after a play-first request or an autoPlayTrack has been handled.
      pendingPlayFirst = false;
    }
  }

  /**
   * Saves the first fully visible row (-1 when none is fully visible, stored as 0), plus the
   * player state and current track, in the activity's own preferences.
   */
  private void savePlaybackState() {
    if (layoutManager == null)
      return;
    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (listIndex == -1)
      listIndex = 0;

    // Cache player values
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs == null)
      return;

    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null)
      return;

    editor.putInt("listIndex", listIndex);
    if (playlist != null) {
      editor.putString("playerState", playlist.playerState.name());
      editor.putInt("currentTrack", playlist.getCurrentIndex());
    }

    editor.commit();
  }

  private void refreshPlaylist() {
    // Asks the playlist manager to expand the playlist from the resource arrays. An empty builder
    // with the storage key and modes becomes the manager's current playlist first. The result
    // comes back as PLAYLIST_EXPANDED, and SAVE_AFTER_EXPANDING also asks for a save.
    Intent save = new Intent("com.mivorio.dev130378.app196718.Radio40672.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio40672_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.storageKey = "Radio40672/radio_playlist_196718_130378_40672";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();

    Radio40672_PlaylistManager.setCurrentPlaylist(builder.build());
    save.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev130378.app196718.R.array.Radio40672_track_files);
    save.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev130378.app196718.R.array.Radio40672_track_titles);
    save.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev130378.app196718.R.array.Radio40672_track_descriptions);
    save.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev130378.app196718.R.array.Radio40672_track_types);
    save.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio40672_playlist.json");
    save.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(save);
    // The spinner runs until an EXPANDED or ERROR_EXPANDING broadcast hides it.
    showRefreshItem();
  }

  /**
   * Fills the managed dialogs each time they are shown: dialog 2 from the trackInfo fields, and
   * dialog 3 by starting the info fetch.
   */
  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);
    switch (dialogId) {
      case 2: {
        // trackInfoView exists only after onCreateDialog has built dialog 2.
        if (!showingTrackInfo || trackInfoView == null)
          return;
        final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Artist, album, year, shoutcast and description follow one rule: heading, divider and
        // text are shown together when the text is non-empty and hidden together when it is not.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
          }
          else
            return;

          // The scroll is posted so it runs after layout; restoring it directly would scroll a
          // view that has no height yet.
          final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scrollview != null) {
            scrollview.post(new Runnable() {
              @Override
              public final void run() {
                scrollview.scrollTo(0, trackInfoScrollY);
              }
            });
          }

          return;
        }

        if (heading != null)
          heading.setVisibility(View.GONE);
        if (line != null)
          line.setVisibility(View.GONE);
        if (textView != null)
          textView.setVisibility(View.GONE);
        return;
      }
      // The progress dialog starts the fetch that matches the track. Streams use RemoteInfoTask,
      // asset files AssetInfoTask and other items StreamInfoTask; each result replaces the
      // progress dialog with dialog 2.
      case 3: {
        final AudioItem track = pendingTrack;
        // No pending track, for instance after a cancel, posts the error task, which closes the
        // dialog and shows a toast.
        if (track == null) {
          if (handler != null)
            handler.post(new TrackInfoErrorTask(this));
          return;
        }

        if (track.type.isLiveStream()) {
          // A stream whose uri failed before skips the network fetch and shows empty info.
          if (hasChangedHtml(track.uri)) {
            pendingTrack = track;
            RemoteInfoTask useTask = new RemoteInfoTask(new TrackInfoResultListener(this, track));

            pendingTask = useTask;
            useTask.execute(new String[] { track.uri });
          }
          else
            showTrackInfo(track, TrackInfo2.empty());
        }
        else {
          pendingTrack = track;
          TrackInfoCallback postTask = new TrackInfoLoadedCallback(this, track);

          if (track.isAsset()) {
            AssetInfoTask useTask = new AssetInfoTask(postTask);
            pendingTask = useTask;
            String name;

            try {
              String folder;
              name = track.uri;
              folder = playlist != null ? playlist.folder : null;
              // The playlist folder prefixes the asset name: folder "music" and uri "a.mp3" open
              // "music/a.mp3"; a null or empty folder leaves the uri as it is.
              if (folder != null && !"".equals(folder))
                name = folder + "/" + name;
              AssetFileDescriptor afd = getAssets().openFd(name);
              useTask.execute(new AssetFileDescriptor[] { afd });
            }
            catch (IOException e) {
              // A file that cannot be opened still shows a dialog with title and description,
              // through TrackInfoFallbackTask.
              e.printStackTrace();
              pendingTask = null;
              pendingTrack = null;
              if (handler != null)
                handler.post(new TrackInfoFallbackTask(this, track));
            }

            return;
          }

          // The local variable hides the field, which is why the field is assigned through this.
          StreamInfoTask pendingTask = new StreamInfoTask(postTask);
          this.pendingTask = pendingTask;
          pendingTask.execute(new String[] { track.uri });
        }
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Save current list status
   */
  @Override
  protected void onPause() {
    // Saves the scroll position and player state every time the screen leaves the foreground.
    super.onPause();
    savePlaybackState();
    isRetaining = false;
  }

  /**
   * The request code is the sound type from setSoundWithPermission, and the track index is still
   * in pendingResultCode. Both pending fields are cleared afterwards on every path, including
   * codes passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 3: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingResultCode, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingResultCode, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingResultCode, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingResultCode = -1;
  }

  /**
   * Below API 23 no runtime grant exists, so this is always true there.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }

    return true;
  }

  /**
   * After returning from the write-settings page, it checks again. It resumes the stored request
   * only when both pending fields are set; setSoundWithPermission may still ask for storage
   * permission. If access was not granted, the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingResultCode != -1) {
          setSoundWithPermission(pendingRequestCode, pendingResultCode);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingResultCode = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Expands the refresh action view when it exists. Otherwise it sets refreshSpinning so
   * onCreateOptionsMenu starts it later; for example a refresh started in onCreate, before the
   * menu is built, leaves the flag true.
   */
  private void showRefreshItem() {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    refreshSpinning = refreshMenuItem == null;
  }

  /**
   * Always clears the flag, so a spinner asked for earlier won't start once the menu appears.
   */
  private void hideRefreshItem() {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    refreshSpinning = false;
  }

  /**
   * For an expandable playlist it checks the manager's stored status: EXPANDED expands again,
   * SAVED reloads the file; other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = com.mivorio.dev130378.app196718.Radio40672_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        // Reload the saved playlist unless it is older than a day
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Sends a LOAD request for the playlist file with a maximum age in milliseconds. The outcome
   * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers a refresh.
   */
  private void loadPlaylist(long maxAgeMilliseconds) {
    Intent save = new Intent("com.mivorio.dev130378.app196718.Radio40672.PlaylistManager.action.LOAD", null, this, Radio40672_PlaylistManager.class);
    save.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio40672_playlist.json");
    save.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(save);
  }

  /**
   * Saves the info dialog's content and scroll, the refresh flags and the title under the keys
   * onCreate reads. The scroll is read live from the view only while the dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    if (pendingTrack != null)
      state.putParcelable("GettingTrackInfo", pendingTrack);
    state.putString("LastBad7Html", lastBadHtml);
    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scroll = trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null) {
        trackInfoScrollY = scroll.getScrollY();
        state.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);
    state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    state.putBoolean("NeedRefreshAction", refreshVisible);
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    state.putString("StatusText", statusText);
  }

  /**
   * A white background is skipped for the controls bar, but the text colour is always applied,
   * with white meaning the theme colour.
   */
  @Override
  protected void onToolbarSwatchReady(int bgColor, int textColor) {
    if (bgColor != 0xFFFFFFFF) {
      toolbarColor = bgColor;
      LinearLayout lv = (LinearLayout) findViewById(R.id.music_controls);
      if (lv != null) {
        lv.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTint(textColor);
  }

  /**
   * Order matters here. The controls stub is inflated before the buttons are looked up, saved
   * state is restored before the playlist is chosen, and the intent's auto-play track is read only
   * on a fresh start, so recreating the screen does not replay it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio40672_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // NO_ID lets the inflated layout keep its own root id.
      stub.setInflatedId(View.NO_ID);
      View view = stub.inflate();
      if (view == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Play button
    ImageButton button = getPlayButton();
    if (button != null)
      button.setOnClickListener(this);

    // Pause button
    button = getPauseButton();
    if (button != null)
      button.setOnClickListener(this);

    // Stop button
    button = getStopButton();
    if (button != null)
      button.setOnClickListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // -1 means the app name resource has not been resolved yet.
    if (appNameRes == -1)
      appNameRes = AppIconResolver.resolve(this);

    // Restore saved state
    boolean restartTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch still running when state was saved makes the playlist load below use age 0 instead
      // of a day.
      if (pendingTrack != null)
        restartTrackInfo = true;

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
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshVisible = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent useIntent = getIntent();
    if (useIntent != null && savedInstanceState == null) {
      autoPlayTrack = useIntent.getIntExtra("AutoPlayTrack", -1);
      useIntent.getBooleanExtra("fromNotification", false);
    }

    pendingPlayFirst = false;

    // When no manager load is running, an expandable playlist is loaded through the manager and
    // arrives later by broadcast. Any other playlist is built from the resource arrays here, and
    // setupList runs at once.
    if (!Radio40672_PlaylistManager.isLoading(this)) {
      int files_res = com.mivorio.dev130378.app196718.R.array.Radio40672_track_files;
      int types_res = com.mivorio.dev130378.app196718.R.array.Radio40672_track_types;
      playlistExpandable = Playlist.isExpandable(this, types_res, files_res);
      if (playlistExpandable) {
        refreshVisible = true;
        // Load the stored playlist, reloading it when older than a day
        loadPlaylist(showingTrackInfo || restartTrackInfo ? 0L : 86400000L);
      }
      else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Radio40672/radio_playlist_196718_130378_40672";
        builder = builder.withResources(this, com.mivorio.dev130378.app196718.R.array.Radio40672_track_files, com.mivorio.dev130378.app196718.R.array.Radio40672_track_titles, com.mivorio.dev130378.app196718.R.array.Radio40672_track_descriptions, com.mivorio.dev130378.app196718.R.array.Radio40672_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();

        // Now that we have a playlist, set up the UI
        setupList();
      }
    }
    else {
      // While the manager is still loading, the playlist arrives through PlaylistManagerReceiver;
      // only the flags and spinner are set here.
      if (savedInstanceState == null)  {
        int files_res = com.mivorio.dev130378.app196718.R.array.Radio40672_track_files;
        int types_res = com.mivorio.dev130378.app196718.R.array.Radio40672_track_types;
        refreshVisible = playlistExpandable = Playlist.isExpandable(this, types_res, files_res);
      }

      if (Radio40672_PlaylistManager.isExpanding(this))
        showRefreshItem();
    }

    // Hardware volume keys control the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev130378.app196718.R.id.contentAdLayout));

    // Save device rotation
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      rotation = display.getRotation();

    // White means "use the toolbar theme" until onToolbarSwatchReady supplies colours.
    applyToolbarTint(0xFFFFFFFF);
  }

  /**
   * Looks the view up once and reuses it while it is found.
   */
  private ImageButton getStopButton() {
    if (stopButton == null)
      stopButton = (ImageButton) findViewById(R.id.stop);
    return stopButton;
  }

  /**
   * Play, pause and stop go to the service. Previous and next go to the service only when it plays
   * this playlist; otherwise they move the local current index, so the next play starts there.
   */
  @Override
  public void onClick(View v) {
    if (v == null)
      return;

    int id = v.getId();

    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        // Request play
        Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio40672.this, audioService.getClass());
        // Play sends the playlist's current index, or 0 when there is no playlist.
        playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
        startService(playIntent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null) {
        // Request pause
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio40672.this, audioService.getClass());
        startService(pauseIntent);
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        // Request stop
        Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio40672.this, audioService.getClass());
        startService(stopIntent);
      }
    }
    else if (id == R.id.prev) {
      if (isCurrentPlaylistPlaying()) {
        // Request previous
        Intent prevIntent = new Intent(audioService.getPrevAction(), null, Radio40672.this, audioService.getClass());
        startService(prevIntent);
      }
      else {
        // Set up for previous
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
          if (playlistAdapter != null)
            playlistAdapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(Radio40672.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next) {
      if (isCurrentPlaylistPlaying()) {
        // Request next
        Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio40672.this, audioService.getClass());
        startService(nextIntent);
      }
      else {
        // Set up for next
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
          if (playlistAdapter != null)
            playlistAdapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(Radio40672.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // Switches between the two shuffle modes and shows a toast naming the new one.
      Playlist.ShuffleMode shuffleMode = getPlaylistMode();
      // Toggle shuffle mode
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat) {
      // The cycle runs OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
      Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      // Cycle to the next repeat mode
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
      }
    }
  }

  /**
   * Builds the listening_to text. The title comes first, followed by album, artist and year in
   * brackets, separated by commas. Example: title "Blue", album "Kind", no artist, year "1959"
   * gives "Blue (Kind, 1959)". Remote items add a space and the uri, an untitled item uses its
   * uri, and a null item formats an empty string.
   */
  private String getNowPlayingText(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      String trackTitle = item.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        String albumTitle = item.album;
        String artistTitle = item.artist;
        String yearTitle = item.year;
        boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
        boolean hasArtist = artistTitle != null && artistTitle.length() > 0;
        boolean hasYear = yearTitle != null && yearTitle.length() > 0;
        nowPlaying = trackTitle;
        if (hasAlbum || hasArtist || hasYear) {
          nowPlaying += " (";
          if (hasAlbum) {
            nowPlaying += albumTitle;
            if (hasArtist) {
              nowPlaying += ", ";
              nowPlaying += artistTitle;
            }
            if (hasYear) {
              nowPlaying += ", ";
              nowPlaying += yearTitle;
            }
          }
          else if (hasArtist) {
            nowPlaying += artistTitle;
            if (hasYear) {
              nowPlaying += ", ";
              nowPlaying += yearTitle;
            }
          }
          else if (hasYear)
            nowPlaying += yearTitle;

          nowPlaying += ")";
        }

        // Append the source for stream items
        if (item.isRemote()) {
          if (nowPlaying.length() > 0)
            nowPlaying += " ";
          nowPlaying += item.uri;
        }
      }
      else {
        String path = item.uri;
        if (path != null && path.length() > 0)
          nowPlaying = item.uri;
      }
    }

    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Cancels any info fetch, stops the blink and drops the service reference before the activity
   * goes away.
   */
  @Override
  protected void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingTrack = null;
    blinkHelper.stop();
    audioService = null;
    super.onDestroy();
  }

  /**
   * Undoes onStart. It saves an expandable playlist, cancels the cache-state task, unbinds both
   * services, unregisters the receivers, stops the progress updater and collapses the refresh
   * spinner.
   */
  @Override
  protected void onStop() {
    super.onStop();
    // Save the expanded playlist unless the manager is already saving it
    if (playlistExpandable && !Radio40672_PlaylistManager.isSaving(this))
      savePlaylist();

    if (playlistTask != null) {
      playlistTask.cancel(true);
      playlistTask = null;
    }
    // This branch also unbinds the cache connection and clears cacheBound, so the check below only
    // unbinds the cache when the player was never bound.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      unbindService(cacheConnection);
      serviceBound = false;
      serviceBinding = false;
      cacheBound = false;
    }
    if (cacheBound) {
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
    // Removing the callback from timeView stops the loop that updateNowPlaying posted there.
    if (timeView != null) {
      timeView.removeCallbacks(progressUpdater);
    }
    // Cleared views are looked up again on next use, and updateNowPlaying rewrites the title.
    titleView = null;
    seekBar = null;
    hideRefreshItem();
  }

  /**
   * The playlist object goes to the manager's static slot before the SAVE request, since that
   * request carries only the file name.
   */
  private void savePlaylist() {
    Intent save = new Intent("com.mivorio.dev130378.app196718.Radio40672.PlaylistManager.action.SAVE", null, this, Radio40672_PlaylistManager.class);
    save.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio40672_playlist.json");
    Radio40672_PlaylistManager.setCurrentPlaylist(playlist);
    startService(save);
  }

  /**
   * Hand a newly loaded playlist to the player service, keeping its current track selected
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Gives the service a newly loaded playlist while keeping its current track.
    if (audioService == null || newPlaylist == null)
      return;

    Playlist currentList = audioService.getPlaylist();
    if (currentList != null) {
      Playlist.prepare();
      // If the service's list matches the old playlist, only the player state is carried over.
      // Otherwise the service's list must be the same playlist as the new one, or the method
      // returns and leaves the service's list as it was.
      if (!currentList.matches(playlist)) {
        if (!currentList.isSamePlaylist(newPlaylist))
          return;

        int index = currentList.getCurrentIndex();
        // The index is checked against the track the service is really on. If it disagrees, the
        // track is found in the new list by item and then by uri, so a reordered list still points
        // at it.
        if (index == -1 || !AudioItem.areSame(currentList.getItem(index), audioService.getCurrentItem())) {
          // Look the service's track up by item, then by source
          AudioItem currentTrack = audioService.getCurrentItem();
          if (currentTrack != null) {
            index = newPlaylist.indexOf(currentTrack);
            if (index == -1)
              index = newPlaylist.indexOfUri(currentTrack.uri);
          }
          else
            index = -1;
        }

        // An index of -1 or out of range leaves the new list's current index unchanged.
        if (newPlaylist.isValidIndex(index))
          newPlaylist.setCurrentIndex(index);
      }

      // The new list takes over the service's playback state before the service receives it.
      newPlaylist.playerState = audioService.getState();
    }

    audioService.setPlaylist(newPlaylist);
    audioService.playerType = 3;
  }

  /**
   * Reads the player type and binds both services once, with serviceBinding guarding against a
   * second bind. It registers each receiver that onStop cleared, then refreshes the display from
   * any service that is already connected.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);

    // Establish connections to player service
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      // The bind intent carries the START action and player type 3.
      Intent i = new Intent("com.mivorio.dev130378.app196718.audio.action.START", null, Radio40672.this, AudioService.class);
      i.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
      bindService(i, playerConnection, BIND_AUTO_CREATE);
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      // Register to be notified of player events
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev130378.app196718.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    if (setRingtoneReceiver == null) {
      // Register to be notified of ringtone set events
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }

    // The cache receiver is registered without a null check on the new instance, unlike the
    // others.
    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.AudioCache.broadcast.STATUS_CHANGE");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(cacheReceiver, filter);
    }

    if (playlistManagerReceiver == null) {
      // Register to be notified of playlist loading events
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.Radio40672.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev130378.app196718.Radio40672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev130378.app196718.Radio40672.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev130378.app196718.Radio40672.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev130378.app196718.Radio40672.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }

    updateNowPlaying();
  }

  /**
   * Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch. Dialog 2 inflates
   * the info layout and keeps it in trackInfoView for onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 3: {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingTrack = null;
              removeDialog(3);
            }
          }
        });

        dialog = progress;
        break;
      }
      case 2: {
        LayoutInflater factory = LayoutInflater.from(this);
        View textEntryView = factory.inflate(R.layout.audio_track_info, null);
        trackInfoView = textEntryView;

        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(textEntryView)
                .setPositiveButton(android.R.string.ok,
                  new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                      // Closing the info dialog clears showingTrackInfo, so it is not saved as
                      // open.
                      showingTrackInfo = false;
                    }
                  })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                })
                .create();
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev130378.app196718.R.id.contentAdLayout));
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio40672_activity_title);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    isRetaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * OK and Cancel share one listener, which tells them apart by the which argument; back or an
   * outside tap goes to the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                 DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(Radio40672.this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, onClickListener)
      .setNegativeButton(android.R.string.cancel, onClickListener)
      .setOnCancelListener(onCancelListener)
      .create()
      .show();
  }

  /**
   * Applies the playlist manager's results: a loaded or expanded list replaces the current one, a
   * failed load starts an expansion, and an expansion error hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev130378.app196718.Radio40672.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced, so it compares the service's list with the old
        // one; true when the service has no list or holds the same playlist.
        boolean isResume = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist useNewList = Radio40672_PlaylistManager.getCurrentPlaylist();
        if (useNewList != null) {
          playlist = useNewList;
          // A new list always starts with repeat OFF and the shuffle mode from preferences.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupList();
          // A loaded list is saved again right away; the expanded branch below does not save.
          savePlaylist();
          if (isResume) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updateNowPlaying();

          // Stops the time blink when the service is paused on this playlist.
          if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkHelper != null)
              blinkHelper.stop();
          }
        }
      }
      else if ("com.mivorio.dev130378.app196718.Radio40672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        refreshPlaylist();
      else if ("com.mivorio.dev130378.app196718.Radio40672.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isResume = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist useNewList = Radio40672_PlaylistManager.getCurrentPlaylist();

        if (useNewList != null) {
          playlist = useNewList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupList();
          if (isResume) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // The spinner is hidden even when the manager had no playlist to give.
        hideRefreshItem();
      }
      else if ("com.mivorio.dev130378.app196718.Radio40672.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf needs the status string to name a PlaylistStatus constant; only
          // ERROR_EXPANDING changes the screen.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch(status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING: {
              hideRefreshItem();
              break;
            }
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Runs after the cache service connects and brings each row's cache state in line with the files
   * on disk and with the player. onPostExecute redraws the list only when something changed.
   */
  final class PlaylistLoadTask extends AsyncTask {
    Radio40672 activity;

    /**
     * Brings the cache state of each playlist item in line with the files and the player
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      // The loop checks isCancelled before each row, so the cancel in onStop ends it between rows.
      boolean changed = false;

      Playlist sharedPlaylist = activity.playlist;
      if (sharedPlaylist != null && activity.audioCacheService != null) {
        // allowKept gates whether kept files count; allowDownloaded lets queued items start
        // downloading here.
        boolean allowKept = CachePrefs.isCachingEnabled();
        boolean allowDownloaded = CachePrefs.isAutoDownloadEnabled();
        AudioService playerService = activity.audioService;

        if (playerService != null) {
          boolean matches = sharedPlaylist.isSamePlaylist(playerService.getPlaylist());
          // When the service plays another playlist, no row counts as current, because the matches
          // flag is false.
          AudioItem currentTrack = matches ? playerService.getCurrentItem() : AudioItem.empty();

          int count = sharedPlaylist.size();
          boolean isCurrentTrack;
          for (int row = 0; row < count && !isCancelled(); row++) {
            AudioItem item = sharedPlaylist.getItem(row);
            if (item == null)
              continue;

            String url = item.uri;
            isCurrentTrack = item.matches(currentTrack);
            if (activity.audioCacheService.hasItem(url)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(url);
              // A row marked cached loses that mark when its file is gone or keeping is off. A
              // DOWNLOADED row is marked cached when its file exists and reset to NONE when it
              // does not.
              if (cacheItem.cached) {
                if (!(allowKept && activity.cachedFileExists(cacheItem.fileName))) {
                  // The kept file is gone or keeping is off
                  activity.audioCacheService.setDownloaded(url, false);
                  changed = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (allowKept && activity.cachedFileExists(cacheItem.fileName))
                  activity.audioCacheService.setDownloaded(url, true);
                else
                  activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);

                changed = true;
              }

              CacheItem.CacheState state = cacheItem.state;
              // Queued rows download only when auto-download is on and the item is cacheable and
              // not a live stream; PLAYING or STREAMING on any row but the current track becomes
              // STOPPED.
              if (allowDownloaded && state == CacheItem.CacheState.QUEUED) {
                if (item.isCacheable() && !item.type.isLiveStream())
                  activity.audioCacheService.download(item.uri);
              }
              else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !isCurrentTrack)) {
                activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }

            // The current track takes its state from the player: STREAMING or PLAYING while
            // playing, PAUSED when paused, and unchanged otherwise.
            if (matches && isCurrentTrack) {
              // Current track
              if (playerService.isPlaying()) {
                if (playerService.isStreaming())
                  activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                else
                  activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                changed = true;
              } else if (playerService.isPaused()) {
                activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
        }
        else {
          // With no player, only the file checks run: rows whose kept file is still valid, and
          // rows that are neither cached nor DOWNLOADED, are skipped.
          int count = sharedPlaylist.size();
          for (int row = 0; row < count && !isCancelled(); row++) {
            AudioItem item = sharedPlaylist.getItem(row);
            if (item == null)
              continue;

            String url = item.uri;
            if (activity.audioCacheService.hasItem(url)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(url);
              if (cacheItem.cached) {
                if (allowKept && activity.cachedFileExists(cacheItem.fileName))
                  continue;
                activity.audioCacheService.setDownloaded(url, false);
              }
              else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  continue;
                if (allowKept && activity.cachedFileExists(cacheItem.fileName))
                  activity.audioCacheService.setDownloaded(url, true);
                else
                  activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
              }
              changed = true;
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }

      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Runs on the UI thread after doInBackground, and redraws only when the task was not cancelled
     * and something changed.
     */
    @Override
    protected final void onPostExecute(Object o) {
      final Boolean changed = (Boolean) o;
      // Refresh the view if this isn't canceled
      if (!isCancelled()) {
        if (changed && activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter == null)
            return;

          adapter.notifyDataSetChanged();
        }
      }
    }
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

  /**
   * Updates the controls from player broadcasts, but only while the service is playing this
   * screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Ignore notifications for other playlists
      if (!isCurrentPlaylistPlaying())
        return;

      if ("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action)) {
        // State changed
        String stateString = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");
        intent.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState constant for valueOf.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
          // Preparing shows the pause button, starts the blink and resets the time to "0:00"
          // before playback begins.
          case Preparing: {
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayButtons(true);
            if (blinkHelper != null && timeView != null) {
              blinkHelper.start();
              timeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null)
              seekBar.setProgress(0);
            setTimeText("0:00");
            break;
          }
          // Playing refreshes title and time through updateNowPlaying and starts the blink.
          case Playing: {
            updateNowPlaying();
            updatePlayButtons(true);

            if (blinkHelper != null && timeView != null) {
              blinkHelper.start();
              timeView.setVisibility(View.VISIBLE);
            }
            break;
          }
          // Paused shows the play button and stops the blink.
          case Paused:
            updatePlayButtons(false);
            if (blinkHelper != null)
              blinkHelper.stop();
            break;
          // Stopped is the only place that looks up the seek bar; it resets time and progress and
          // clears the title unless it already shows the no-track text.
          case Stopped: {
            if (seekBar == null)
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            setTimeText("0:00");
            updatePlayButtons(false);
            if (blinkHelper != null && timeView != null) {
              blinkHelper.start();
              timeView.setVisibility(View.VISIBLE);
            }
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;
          }
          default:
            break;
        }

        // Any state change redraws the rows so their play indicators follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text becomes the no-track placeholder. A stopped service blanks the title
        // unless the title already shows that placeholder.
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");
        if (nowPlayingText == null || nowPlayingText.length() == 0)
          nowPlayingText = getString(R.string.no_track);
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);
      }
      else if ("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position extra counts as 0.
          int position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        }
        else {
          int position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action)) {
        // An error message replaces the track title.
        String error = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");
        if (error != null)
          setTrackTitle(error);
      }
    }
  }

  /**
   * Receives the remote fetch result for one stream item. Info goes to showTrackInfo; errors of
   * type -1 or -3 store the given html in lastBadHtml, which later stops a fetch for the same uri.
   */
  final class TrackInfoResultListener
  implements TrackInfoListener
  {

      final Radio40672 owner;
      final AudioItem item;

      TrackInfoResultListener(Radio40672 radio, AudioItem audioItem)
      {
          owner = radio;
          item = audioItem;
      }

      @Override
      public final void onTrackInfo(TrackInfo2 info)
      {
          owner.showTrackInfo(item, info);
      }

      @Override
      public final void onError(String html, int errorType)
      {
          switch (errorType)
          {
          case -3:
          case -1:
              owner.lastBadHtml = html;
              break;

          case -2:
          case 0:
          default:
              break;
          }
      }
  }

  /**
   * Receives the info fetched for a file or asset. It writes the fields straight into the activity
   * and shows dialog 2; a null result gives empty artist, album and year. The shoutcast section is
   * always empty here.
   */
  final class TrackInfoLoadedCallback
      implements TrackInfoCallback
  {

      final AudioItem item;

      final Radio40672 owner;

      TrackInfoLoadedCallback(Radio40672 radio, AudioItem audioItem)
      {
          owner = radio;
          item = audioItem;
      }

      @Override
      public final void onTrackInfo(TrackInfo track_info)
      {
          owner.removeDialog(3);
          owner.pendingTask = null;

          owner.trackInfoTitle = item.title;
          if(track_info != null)
          {
              owner.trackInfoArtist = track_info.artist;
              owner.trackInfoAlbum = track_info.album;
              owner.trackInfoYear = track_info.year;
          } else
          {
              owner.trackInfoArtist = "";
              owner.trackInfoAlbum = "";
              owner.trackInfoYear = "";
          }
          owner.trackInfoShoutcast = "";
          owner.trackInfoDescription = item.description;
          owner.trackInfoScrollY = 0;
          owner.showingTrackInfo = true;
          owner.pendingTrack = null;
          owner.showDialog(2);
      }
  }

  /**
   * Posted when an asset cannot be opened: it replaces the progress dialog with an info dialog
   * showing only the title and description.
   */
  final class TrackInfoFallbackTask
      implements Runnable
  {

      final Radio40672 owner;
      final AudioItem item;

      TrackInfoFallbackTask(Radio40672 radio, AudioItem audioItem)
      {
          owner = radio;
          item = audioItem;
      }


      @Override
      public final void run()
      {
          owner.removeDialog(3);
          owner.pendingTask = null;
          owner.pendingTrack = null;
          owner.trackInfoTitle = item.title;
          owner.trackInfoArtist = "";
          owner.trackInfoAlbum = "";
          owner.trackInfoYear = "";
          owner.trackInfoShoutcast = "";
          owner.trackInfoDescription = item.description;
          owner.trackInfoScrollY = 0;
          owner.showingTrackInfo = true;
          owner.showDialog(2);
      }
  }

  /**
   * Posted when the progress dialog has no track to fetch: it closes that dialog and shows an
   * error toast.
   */
  final class TrackInfoErrorTask implements Runnable {

      final Radio40672 owner;

      TrackInfoErrorTask(Radio40672 radio) {

          owner = radio;
      }

      @Override
      public final void run() {

          owner.removeDialog(3);
          Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }

  }
}
