/*
 * Runs the radio screen: it shows a playlist in a RecyclerView, drives playback through a bound
 * AudioService and keeps each row's download state in step with a bound AudioCacheService. The
 * playlist is either built at once from string-array resources or, when it is expandable,
 * requested from Radio7831_PlaylistManager, which answers LOAD, EXPAND and SAVE requests with
 * local broadcasts that PlaylistManagerReceiver turns into a new playlist, a service update and a
 * redrawn list. onStart binds both services and registers up to four receivers, and onStop undoes
 * them, so every callback that reads audioService or audioCacheService checks for null.
 * Context-menu rows lead through permission dialogs to SetRingtoneService, build share intents, or
 * chain a progress dialog (id 3), a background metadata task and an info dialog (id 2) whose text
 * is kept across recreation in the saved instance state.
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
import android.graphics.PorterDuff;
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

public class Radio7831 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean radioControlsEnabled = true;
  /**
   * Static, so all instances of this activity share it; isParentReachable asks it about this
   * activity with the "material" argument.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Set by onToolbarSwatchReady only when the swatch supplies a background other than -1, and then
   * painted onto the controls bar.
   */
  private int controlsBackgroundColor;
  /**
   * The last text passed to setTrackTitle, kept even when the title view cannot be found. It is
   * saved under "StatusText", written back to the view in onCreate, and compared against the
   * no_track string to decide whether a stop or now-playing update should blank the title.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True from the cache service's onServiceConnected until its onServiceDisconnected or onStop;
   * onStop uses it, together with the bind request flag, to decide whether to unbind.
   */
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * A new pass is started each time the cache service connects; onStop cancels it and drops the
   * reference so an unfinished pass does not redraw the list of a stopped activity.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated when dialog 2 is first created and reused by onPrepareDialog and onSaveInstanceState,
   * so both must handle it being null before the info dialog has ever been built.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the info dialog. onSaveInstanceState reads it from the live
   * ScrollView, onPrepareDialog reapplies it, and every path that loads new info resets it to 0 so
   * fresh text opens at the top.
   */
  int trackInfoScrollY;
  /**
   * These six strings are exactly what dialog 2 shows: title, album, artist, year, stream status
   * block and description. They are filled by setTrackInfo or the metadata callbacks, saved one by
   * one in onSaveInstanceState and read back in onCreate.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched while the progress dialog shows. It is parcelled under
   * "GettingTrackInfo", so a recreated activity knows a fetch was cut off, and onPrepareDialog for
   * id 3 reads it to choose which task to start.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running metadata task; cancelled when the progress dialog is cancelled and in onDestroy,
   * and cleared by every result path.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Set from TrackInfoDownloadListener.onError for error codes -1 and -3 and read by isNewBadHtml;
   * a live-stream item whose uri equals it gets empty info without a new remote task. Being
   * volatile, each write is visible to whichever thread reads it next. Saved under "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * Chooses between asking the playlist manager for the saved, expanded playlist and building the
   * playlist straight from resources. It also gates the save in onStop and the reload in
   * onRestart, and is kept across recreation.
   */
  private boolean playlistIsExpandable;
  /**
   * Request to start row 0 once both the playlist and the service are present; onServiceConnected
   * or refreshList consumes it and then clears it.
   */
  private boolean autoPlayFirstTrack;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Records a refresh-spinner request made before the options menu exists; onCreateOptionsMenu
   * replays it once refreshMenuItem has been found, and stopRefreshProgress clears it.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Whether the options menu keeps the refresh item. It is set only for an expandable playlist;
   * otherwise onCreateOptionsMenu removes the item and refreshMenuItem stays null.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is meant to be on screen. Its OK button and cancel listener clear it, and
   * after recreation it tells onPrepareDialog to fill the views again and makes onCreate pass a
   * max age of 0 to loadPlaylist.
   */
  boolean showingTrackInfo;
  /**
   * The screen's own playlist. When the service already holds the same playlist, this field is
   * replaced by the service's instance so both edit one object, which is why index changes here
   * are seen by the service.
   */
  private Playlist playlist;
  private PlaylistLoader playlistLoader;
  private SeekBar seekBar;
  private TextView timeText;
  private TextView trackTitleText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means not resolved yet; onCreate resolves it through AppIconResolver, and the share actions
   * pass it to AppIconResolver.getLabel.
   */
  int accentColor = -1;
  /**
   * Together with pendingItemId this carries the chosen sound action (1 ringtone, 2 notification,
   * 3 alarm) and its row through the rationale dialog, the system settings screen and the
   * permission result. -1 means nothing is pending, and each exit path of that flow resets both
   * fields.
   */
  private int pendingRequestType = -1;
  private int pendingItemId = -1;
  /**
   * Replaced in every onStart with the value from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is created lazily and reused, so a new message replaces the one on screen instead of
   * queuing behind it.
   */
  private Toast toast = null;
  /**
   * Tint for the play, pause and stop icons and the title and time texts; applyToolbarTint
   * replaces it from the toolbar theme or the swatch colour, and controlsSecondaryColor is derived
   * from it there.
   */
  private int controlsColor = -536870913;
  private int controlsSecondaryColor = -536870913;
  /**
   * audioServiceBound is set by the connection callback. audioServiceBinding is set as soon as
   * bindService is called and cleared only in onStop, so onStart does not bind a second time while
   * a connection is still pending.
   */
  private boolean audioServiceBound = false;
  private boolean audioServiceBinding = false;
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareTrackEnabled = true;
  private boolean shareEnabled = true;
  /**
   * Which way the next blink tick turns the time text; flipped on every tick.
   */
  private boolean timeTextVisible = false;
  /**
   * Created together with the activity, so posted runnables run on the thread that constructed it,
   * which for an activity is the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Recorded once in onCreate from the default display.
   */
  private int displayRotation = -1;
  /**
   * Row taken from the launching intent's "AutoPlayTrack" extra on a fresh start; -1 means none.
   * onServiceConnected or refreshList plays it once and resets it to -1.
   */
  private int autoPlayTrack = -1;
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The service reference comes from the binder; the steps below check audioService for null
      // again before using it.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      audioServiceBound = true;
      isStreamOnly();
      updateNowPlayingUi();
      // When the service is paused on this same playlist, the time text starts blinking right away
      // so the paused state shows after reconnecting.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      // A non-empty service playlist that is the same playlist is adopted, so the activity, the
      // adapter and the service share one object and the list shows the service's current row; a
      // different non-empty one is left alone. An empty or missing service playlist is replaced by
      // the activity's.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(isCacheSupported());
            isCacheSupported();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(isCacheSupported());
        }
        isCacheSupported();
        // A specific row from the launching intent wins over autoPlayFirstTrack; both requests are
        // cleared here so a later reconnection does not start playback again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirstTrack = false;
          return;
        }
        if (autoPlayFirstTrack) {
          playTrack(0);
          autoPlayFirstTrack = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      audioServiceBound = false;
    }
  };
  private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      audioCacheService.setCacheFile("audio_cache.dat");
      audioCacheService.mergeCache("Radio7831_cache.dat");
      isCacheSupported();
      // The list's cache states are brought in line with the files now that the cache is known.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Marks the cache service as gone so onStop does not count on a live connection;
      // playlistLoader is dropped at the same time.
      cacheServiceBound = false;
      playlistLoader = null;
      isCacheSupported();
    }
  };
  // Blinks the elapsed time while playback is paused.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // Each tick alternates between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the view's
      // space, so the controls bar does not shift while blinking; stopBlinking sets VISIBLE again.
      if (timeText != null) {
        TextView view;
        int visibility;
        if (timeTextVisible) {
          view = timeText;
          visibility = 0;
        } else {
          view = timeText;
          visibility = 4;
        }
        view.setVisibility(visibility);
        timeTextVisible = !timeTextVisible;
      }
    }
  });
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      // Reposts itself every 1000 ms only while the service reports playing, so the loop stops by
      // itself on pause or stop. A position of -1 shows "0:00"; otherwise TimeFormatter formats
      // the position. Without a seek bar only the time text is updated and the repost goes through
      // that view.
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(formatTime(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }
        isStreamOnly();
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(formatTime(position));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          timeText.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  private String buildListeningText(AudioItem item)
  {
    // Builds "title (artist, album, year)" from the parts that are present. Example: title "Song",
    // artist "Band", no album, year "1999" gives "Song (Band, 1999)"; album "LP" and year "1999"
    // without an artist give "Song (LP, 1999)". A remote item has its uri appended after a space.
    // With no title the uri alone is used, with neither the text is empty, and the result always
    // passes through the listening_to string.
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            String withArtist = details + artist;
            details = hasAlbum ? withArtist + ", " + album : withArtist;
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  private void requestStoragePermissionFor(int type, int itemId)
  {
    // Stores the request, then branches on whether WRITE_EXTERNAL_STORAGE is already granted (0 is
    // PERMISSION_GRANTED). If not, it either shows a rationale whose OK button asks the system, or
    // asks directly; either way the request code is the type, so onRequestPermissionsResult can
    // tell 1, 2 and 3 apart. If granted, the type maps straight to a sound type, 1 to 1, 2 to 2
    // and 3 to 4.
    this.pendingRequestType = type;
    this.pendingItemId = itemId;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // which is -1 for the positive and -2 for the negative button; any other value also
            // drops the pending request.
            switch (which) {
              case -2:
                pendingRequestType = -1;
                pendingItemId = -1;
                return;
              case -1:
                // The stored pendingRequestType is used as the request code so the result handler
                // knows which sound was asked for.
                ActivityCompat.requestPermissions(Radio7831.this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
                return;
              default:
                pendingRequestType = -1;
                pendingItemId = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestType = -1;
            pendingItemId = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      return;
    }
    int ringtoneType;
    switch (type) {
      case 1:
        setItemAsSound(itemId, 1);
        break;
      case 2:
        ringtoneType = 2;
        setItemAsSound(itemId, ringtoneType);
        break;
      case 3:
        ringtoneType = 4;
        setItemAsSound(itemId, ringtoneType);
        break;
      default:
        break;
    }
    this.pendingRequestType = -1;
    this.pendingItemId = -1;
  }

  private void loadPlaylist(long maxAgeMillis)
  {
    // Asks the playlist manager service to load the saved JSON playlist with the given maximum
    // age. onCreate passes 86400000 ms (24 hours) normally and 0 when the info dialog is showing
    // or being restored; onRestart passes 86400000. The answer comes back as a PLAYLIST_LOADED or
    // PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
    Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio7831.PlaylistManager.action.LOAD", null, this, Radio7831_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7831_playlist.json");
    intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
  {
    // The task and pending item are cleared before posting, so a recreation in between saves no
    // pending fetch. The dialog change is posted to handler, so it runs on the handler's thread
    // whatever thread delivered the result; it removes the spinner (3) and shows the filled info
    // dialog (2).
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          setTrackInfo(item, trackInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    // The mode is set on both the activity's playlist and the service's, which can be different
    // objects, and its name is stored under PLAYLIST_MODE, which getPlaylistMode reads when the
    // next playlist is built or received. commit writes synchronously before the toast.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    // Pushes the mode to the service and the local playlist and stores its name under REPEAT_MODE;
    // a null or empty message shows no toast.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo)
  {
    String shoutcastText;
    // With real stream info the title becomes the item title, two line separators and the current
    // song, and a five-line status block is built: online or offline, current and unique
    // listeners, peak listeners, maximum listeners and bitrate. With null or TrackInfo2.empty()
    // only the item title is kept and the status block is empty, which hides that section in
    // onPrepareDialog. Artist, album and year are cleared in both cases.
    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = trackInfo.getSongTitle().length() > 0
          ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
      shoutcastText = new StringBuilder()
          .append(getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
          .append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
          .toString();
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    // The same listener serves both buttons and tells them apart by its which argument; Back or a
    // touch outside goes to cancelListener instead.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // Pause shows only when the service is playing and holds this playlist; otherwise play shows.
    // GONE (8) removes the hidden button from layout so the visible one takes its place. Both
    // views are looked up lazily and may be missing.
    boolean showPause = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(8);
      } else {
        playButton.setVisibility(0);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(0);
        return;
      }
      pauseButton.setVisibility(8);
    }
  }

  private static boolean isDownloadSupported()
  {
    return false;
  }

  private boolean cachedFileExists(String path)
  {
    // A file name can only be resolved to a path through the cache service. With no service or a
    // null or empty name the result is false, which CacheSyncTask treats as a missing file.
    return audioCacheService != null && path != null && path.length() > 0
        && new File(audioCacheService.getPath(path)).exists();
  }

  private boolean isNewBadHtml(String uri)
  {
    // True when uri is non-null and differs from lastBadHtml; a null uri is never new.
    return uri != null && !uri.equals(lastBadHtml);
  }

  private static String formatTime(int position)
  {
    return TimeFormatter.format(position);
  }

  private void requestWriteSettingsPermission(int type, int itemId)
  {
    // Stores the request and shows a rationale. Its OK button opens the system write-settings
    // screen for this package with request code 50; onActivityResult checks again and, if writing
    // is now allowed, continues with the storage step for the stored row.
    this.pendingRequestType = type;
    this.pendingItemId = itemId;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which) {
          case -2:
            pendingRequestType = -1;
            pendingItemId = -1;
            return;
          case -1:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.dev130378.app196718"));
            startActivityForResult(intent, 50);
            return;
          default:
            pendingRequestType = -1;
            pendingItemId = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestType = -1;
        pendingItemId = -1;
      }
    });
  }

  // Hands a freshly loaded playlist to the audio service, keeping the track it is on.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // If the service already holds the activity's current playlist, the new one only takes
        // over the player state. Otherwise the new playlist must be the same playlist as the
        // service's, or the method returns without touching the service.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's index is kept if it still points at the item being played; otherwise
          // that item is searched in the new list by item, then by uri. Example: the service's
          // index is 3 but its row 3 no longer holds the playing item, which now sits at 5 in the
          // new list, so indexOf gives 5 and row 5 becomes current. If nothing matches, the index
          // is -1 and is not applied.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the live player state onto the new object so the rows show playing or paused
        // correctly after the swap.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  private void showToast(String message)
  {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private static boolean isStreamOnly()
  {
    return true;
  }

  private void applyToolbarTint(int color)
  {
    // -1 means take the text colour of the toolbar theme; if the theme cannot be resolved,
    // controlsColor keeps its earlier value. The secondary colour starts as the main one and is
    // then tinted through the theme. SRC_IN keeps each icon's shape and replaces its colour.
    if (color == -1) {
      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        controlsColor = color;
      }
    } else {
      controlsColor = color;
    }
    controlsSecondaryColor = controlsColor;
    int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      controlsSecondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), controlsColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(controlsColor);
    }
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(controlsColor);
    }
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setItemAsSound(int position, int ringtoneType)
  {
    // Checks run in order and each failure ends with its own long toast: external storage mounted,
    // a playlist present, a valid row, not a live stream, and for a ringtone a device with
    // telephony. Only then are the item, the playlist folder and the sound type sent to
    // SetRingtoneService.
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          // Only a ringtone (type 1) needs a phone; notification and alarm sounds are allowed on
          // devices without telephony.
          if (!hasTelephony() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  private void setTimeText(String text)
  {
    if (timeText == null) {
      timeText = (TextView) findViewById(R.id.time_current);
    }
    if (timeText != null) {
      timeText.setText(text);
    }
  }

  private static boolean showsNowPlayingText()
  {
    return true;
  }

  private void playTrack(int position)
  {
    // The index is set on the activity's playlist before it is handed to the service, so the
    // service receives the chosen row. Clearing trackTitleText makes updateNowPlayingUi look the
    // view up again and write the new title. If the service is not bound yet, it is bound with the
    // same intent and onServiceConnected does the UI update; otherwise the update happens now.
    // Nothing happens without a row at that position in the adapter or without a service.
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", position);
      startService(intent);
      trackTitleText = null;
      if (!audioServiceBound) {
        audioServiceBinding = true;
        bindService(intent, audioServiceConnection, 1);
        return;
      }
      updateNowPlayingUi();
    }
  }

  private void setTrackTitle(String text)
  {
    // statusText is recorded even when the view is missing, so the title can still be saved and
    // restored.
    statusText = text;
    if (trackTitleText == null) {
      trackTitleText = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleText != null) {
      trackTitleText.setText(text);
    }
  }

  private static boolean isCacheSupported()
  {
    return false;
  }

  private static Playlist.RepeatMode getRepeatMode()
  {
    return Playlist.RepeatMode.OFF;
  }

  private String getSoundTypeName(int ringtoneType)
  {
    // Maps 1 to ringtone, 2 to notification sound and 4 to alarm sound; any other value throws
    // IllegalArgumentException, so callers pass only these three.
    int resId;
    if (ringtoneType != 4) {
      switch (ringtoneType) {
        case 1:
          resId = R.string.ringtone;
          break;
        case 2:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    } else {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  private static String getAnalyticsEventName()
  {
    // Gives "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  private void refreshPlaylist()
  {
    // Sets a playlist built by the expander, without resource arrays attached here, as the
    // manager's current one, then asks the manager to expand it from the four string arrays and
    // save the result to the JSON file. The spinner started here ends on a PLAYLIST_EXPANDED
    // broadcast or an ERROR with ERROR_EXPANDING.
    Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio7831.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio7831_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.storageKey = "Radio7831/radio_playlist_196718_130378_7831";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Radio7831_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", R.array.Radio7831_track_files);
    intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio7831_track_titles);
    intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio7831_track_descriptions);
    intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio7831_track_types);
    intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7831_playlist.json");
    intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }

  private void refreshList()
  {
    // The adapter is created on first use and later only given the new playlist. The list then
    // scrolls to the row saved by savePlayerState. Finally at most one pending autoplay runs, and
    // only when the service is stopped or paused on another playlist, so it interrupts no playing
    // track and no paused session of this playlist. Without a service the requests stay pending
    // for onServiceConnected.
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio7831));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!autoPlayFirstTrack) {
          return;
        }
        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
          playTrack(0);
        }
      }
      autoPlayFirstTrack = false;
    }
  }

  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.mivorio.dev130378.app196718.AudioActivity", 0);
  }

  private Playlist.ShuffleMode getPlaylistMode()
  {
    // Reads the name stored by setPlaylistMode, with SEQUENTIAL when nothing is stored.
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

  private void savePlayerState()
  {
    // Saves the first fully visible row for refreshList to scroll back to; -1, returned when no
    // row is fully visible such as in an empty list, is stored as 0. The playlist's player state
    // and current index are stored alongside it.
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean isPlayingThisPlaylist()
  {
    // Most updates from the service are gated on this, so playback of a different playlist leaves
    // these controls and rows alone.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private void stopBlinking()
  {
    // Sets VISIBLE after stopping because the last tick may have left the time text hidden.
    if (blinkTimer != null && timeText != null) {
      blinkTimer.stop();
      timeText.setVisibility(0);
    }
  }

  private boolean canWriteSettings()
  {
    // Before API 23 there is no runtime grant for writing system settings, so writing is treated
    // as allowed.
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasTelephony()
  {
    // A missing TelephonyManager counts as having telephony; only a phone type of 0
    // (PHONE_TYPE_NONE) means no phone.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  private void startRefreshProgress()
  {
    // Expands the refresh action view as the spinner. If the menu is not built yet, the flag is
    // set so onCreateOptionsMenu starts it once the item exists.
    boolean pending;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    } else {
      pending = true;
    }
    startProgressWhenActionReady = pending;
  }

  private void resetProgress()
  {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  private void stopRefreshProgress()
  {
    // Also clears the pending flag, so a menu created later does not start the spinner again.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenActionReady = false;
  }

  private void updateNowPlayingUi()
  {
    // Does nothing unless the service holds this playlist. The title is written only when the view
    // has not been looked up since playTrack or onStop cleared it; later titles come from
    // NOW_PLAYING_TEXT_CHANGED. A queued progressUpdater is removed before posting, so repeated
    // calls never run two ticking loops.
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleText == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && timeText != null) {
          timeText.removeCallbacks(progressUpdater);
          timeText.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void savePlaylist()
  {
    // The playlist is passed through the manager's static setCurrentPlaylist rather than the
    // intent, and it is set before startService so it is in place when the request is sent.
    Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio7831.PlaylistManager.action.SAVE", null, this, Radio7831_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7831_playlist.json");
    Radio7831_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startBlinking()
  {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    // The group id carries the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share)
    // and the item id carries the row, which onContextItemSelected decodes. The ringtone entry
    // also needs telephony, and an invalid row gets no menu entries at all.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareTrackEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio7831_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request 50 comes from the write-settings screen. If writing is now allowed and a request is
    // pending, the flow continues with the storage permission step for the stored row; if not, the
    // request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestType != -1 && pendingItemId != -1) {
          requestStoragePermissionFor(pendingRequestType, pendingItemId);
        }
      } else {
        pendingRequestType = -1;
        pendingItemId = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        // Play hands this screen's playlist to the service and starts it at the playlist's current
        // index, or 0 without a playlist. Without a bound service play, pause and stop do nothing.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          return;
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return;
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return;
        }
      } else {
        if (id == R.id.prev) {
          // With the service on this playlist it moves the playback; otherwise only the local
          // index moves and the list redraws, without starting playback.
          if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.next) {
          if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.indicator_shuffle) {
          // Toggles between SEQUENTIAL and SHUFFLE using the stored mode and toasts the new state.
          if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
          }
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          return;
        }
        if (id == R.id.indicator_repeat) {
          // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist counts as OFF.
          Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
          switch (repeatMode) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              return;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              return;
            default:
              return;
          }
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the row set by onCreateItemContextMenu; -1 goes to the superclass. Group 6
    // starts the track-info flow, groups 1 to 3 the two-step permission flow (write settings
    // first, then storage), group 4 sharing, and groups 11 to 19 row cache and playback commands.
    // Every handled group returns true even when its action did nothing.
    int itemId = item.getItemId();
    if (itemId != -1) {
      int groupId = item.getGroupId();
      if (groupId != 6) {
        Intent intent = null;
        int updated = 0;
        outer:
        switch (groupId) {
          case 1:
            // If writing system settings is already allowed, the flow goes straight to the storage
            // step; otherwise the write-settings rationale comes first and the storage step
            // follows from onActivityResult.
            if (ringtoneEnabled) {
              if (canWriteSettings()) {
                requestStoragePermissionFor(1, itemId);
                return true;
              }
              requestWriteSettingsPermission(1, itemId);
              return true;
            }
            break;
          case 2:
            if (notificationSoundEnabled) {
              if (canWriteSettings()) {
                requestStoragePermissionFor(2, itemId);
                return true;
              }
              requestWriteSettingsPermission(2, itemId);
              return true;
            }
            break;
          case 3:
            if (alarmSoundEnabled) {
              if (canWriteSettings()) {
                requestStoragePermissionFor(3, itemId);
                return true;
              }
              requestWriteSettingsPermission(3, itemId);
              return true;
            }
            break;
          case 4:
            if (shareTrackEnabled) {
              int errorResId;
              // A missing playlist or row shows an error toast and no share sheet.
              if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                  String listeningText = buildListeningText(audioItem);
                  String shareText = listeningText.length() == 0
                      ? getString(R.string.listening_to, AppIconResolver.getLabel(this, accentColor)) : listeningText;
                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", shareText);
                } else {
                  errorResId = R.string.error_could_not_get_selected_item;
                  Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                }
              } else {
                errorResId = R.string.error_no_playlist;
                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
              }
              if (intent != null) {
                startActivity(intent);
                return true;
              }
            }
            break;
          default:
            switch (groupId) {
              case 11:
                if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemId);
                  if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    // Each PendingIntent gets a fresh request code from IdGenerator, because the
                    // system treats PendingIntents with equal intents and request codes as the
                    // same one. The play intent also carries a PendingIntent for loading the
                    // playlist file, and it goes to the cache service with the download, or inside
                    // a DOWNLOAD intent as AUTOPLAY_INTENT when that service is not bound.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev130378.app196718.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                      playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX", Radio7831_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                      playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio7831_PlaylistManager.createLoadIntent(this, "Radio7831_playlist.json");
                    playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (service != null) {
                      if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true, service);
                        break;
                      }
                      // Without a bound cache service the same request is sent as a
                      // started-service intent, which starts the service if needed.
                      Intent downloadIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null,
                          getApplicationContext(), AudioCacheService.class);
                      downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", audioItem.uri);
                      downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", true);
                      downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT", service);
                      startService(downloadIntent);
                      break;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                  }
                }
                break outer;
              case 12:
                if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemId);
                  if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    // Downloads without autoplay; live streams and rows that are not cacheable are
                    // skipped.
                    if (audioCacheService != null) {
                      audioCacheService.download(audioItem.uri);
                      return true;
                    }
                    Intent downloadIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                  }
                }
                break outer;
              case 13:
                if (playlist != null && audioCacheService != null) {
                  AudioItem audioItem = playlist.getItem(itemId);
                  if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                    return true;
                  }
                }
                break outer;
              // Both groups play the row.
              case 14:
              case 15:
                playTrack(itemId);
                break;
              case 16:
                // Pause and stop act only when the row is the service's current item of this
                // playlist; autoplay is switched off first.
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                  return true;
                }
                break outer;
              case 17:
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                  return true;
                }
                break outer;
              case 18:
                // If the row is the one playing now, the player seeks to 0 and its stored cache
                // position is reset; otherwise only the stored position is reset, which needs the
                // cache service. The list redraws only if something changed.
                if (audioService != null && playlist != null) {
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                      audioCacheService.setPosition(playlist.getUri(itemId), 0);
                    }
                    updated = 1;
                  } else if (audioCacheService != null) {
                    audioCacheService.setPosition(playlist.getUri(itemId), 0);
                    updated = 1;
                  }
                  if (updated != 0) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                      adapter.notifyDataSetChanged();
                      return true;
                    }
                  }
                }
                break outer;
              case 19:
                if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemId);
                  if (audioItem != null) {
                    if (audioCacheService != null) {
                      audioCacheService.delete(audioItem.uri);
                      return true;
                    }
                    Intent deleteIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", audioItem.uri);
                    startService(deleteIntent);
                    return true;
                  }
                }
                break outer;
              default:
                return super.onContextItemSelected(item);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        }
      } else if (playlist != null) {
        AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem != null) {
          audioItem.type.isLiveStream();
          // The item is stored before showDialog(3), because onPrepareDialog for that id reads it
          // to start the fetch.
          pendingTrackInfoItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio7831_activity_title);
    // The controls layout is inflated into the stub; -1 (View.NO_ID) leaves the inflated root with
    // the id from radio_controls itself, and a failed inflation hides the stub.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(8);
      }
    }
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
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (accentColor == -1) {
      accentColor = AppIconResolver.resolve(this);
    }
    boolean restoringTrackInfo;
    // A parcelled pending item means a fetch was cut off by recreation; restoringTrackInfo then
    // makes loadPlaylist below use a max age of 0.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Puts the saved title back into the controls bar at once.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    // The autoplay extra is read only on a fresh start, so a rotation does not play the track
    // again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirstTrack = false;
    // When the manager is not already loading, an expandable playlist is loaded through it and
    // arrives by broadcast, while a fixed one is built here from the four resource arrays and
    // shown at once. When a load is already running, its broadcast will deliver the playlist; the
    // expandable flags are recomputed only on a fresh start, and a running expansion restarts the
    // spinner.
    if (!Radio7831_PlaylistManager.isLoading(this)) {
      playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio7831_track_types, R.array.Radio7831_track_files);
      if (playlistIsExpandable) {
        needRefreshAction = true;
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Radio7831/radio_playlist_196718_130378_7831";
        Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio7831_track_files,
            R.array.Radio7831_track_titles, R.array.Radio7831_track_descriptions, R.array.Radio7831_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getPlaylistMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio7831_track_types, R.array.Radio7831_track_files);
      }
      if (Radio7831_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume while this screen is
    // in front.
    setVolumeControlStream(3);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null) {
      displayRotation = defaultDisplay.getRotation();
    }
    // -1 takes the control colour from the toolbar theme until onToolbarSwatchReady supplies one.
    applyToolbarTint(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Dialog 2 shows the track info; its content view is kept for onPrepareDialog to fill on every
    // showing, and both OK and cancel clear showingTrackInfo. Dialog 3 is an indeterminate
    // spinner; cancelling it cancels the running task, clears the pending item and removes the
    // dialog so the next showing builds it again.
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public final void onClick(DialogInterface dialog, int which)
              {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public final void onCancel(DialogInterface dialog)
              {
                showingTrackInfo = false;
              }
            }).create();
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    // 2 is SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar instead of the overflow.
    if (shareEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(2);
        if (shareItem != null) {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // Keeps the refresh item only for an expandable playlist and starts a spinner that was
    // requested before the menu existed.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenActionReady) {
        startRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    // Cancels any metadata task and clears the pending item, stops the blink timer and drops the
    // service reference before the activity goes away.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    blinkTimer.stop();
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    int handled;
    // handled 0 passes the item to the superclass. The shuffle items change the mode and still
    // report 0, so the superclass also sees them; the repeat items reach the superclass only when
    // there is no playlist.
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = 1;
        break;
      case R.id.refresh:
        savePlayerState();
        refreshPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = 1;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = 1;
          break;
        }
        handled = 0;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = 1;
          break;
        }
        handled = 0;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = 1;
          break;
        }
        handled = 0;
        break;
      case R.id.share:
        // Uses the service's now-playing text unless it is the no_track placeholder, plus the uri
        // when the current item is remote. Without a service track it describes the playlist's
        // current row, and with nothing at all it shares the app label.
        String listeningText = "";
        if (audioService != null && audioService.hasTrack()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            listeningText = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (listeningText.length() > 0) {
              listeningText = listeningText + " ";
            }
            listeningText = listeningText + currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          listeningText = buildListeningText(playlist.getCurrentItem());
        }
        String shareText = listeningText.length() == 0
            ? getString(R.string.listening_to, AppIconResolver.getLabel(this, accentColor)) : listeningText;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = 1;
        break;
      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setPlaylistMode(shuffleMode, null);
        handled = 0;
        break;
      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setPlaylistMode(shuffleMode, null);
        handled = 0;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = 1;
        break;
      default:
        handled = 0;
        break;
    }
    if (handled == 0) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Saves the list position and player state each time the screen leaves the foreground.
    savePlayerState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Each section of dialog 2 (artist, album, year, stream status, description) shows its
    // heading, divider and text only when the text is non-empty and is GONE otherwise; an empty
    // title falls back to track_has_no_title. The saved scroll offset is applied in a posted
    // runnable, which runs after the current pass, once the new text has been laid out.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(0);
          }
          if (artistLine != null) {
            artistLine.setVisibility(0);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(0);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(8);
          }
          if (artistLine != null) {
            artistLine.setVisibility(8);
          }
          if (artistText != null) {
            artistText.setVisibility(8);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(0);
          }
          if (albumLine != null) {
            albumLine.setVisibility(0);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(0);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(8);
          }
          if (albumLine != null) {
            albumLine.setVisibility(8);
          }
          if (albumText != null) {
            albumText.setVisibility(8);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(0);
          }
          if (yearLine != null) {
            yearLine.setVisibility(0);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(0);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(8);
          }
          if (yearLine != null) {
            yearLine.setVisibility(8);
          }
          if (yearText != null) {
            yearText.setVisibility(8);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(0);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(0);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(0);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(8);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(8);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(8);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(0);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(0);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(0);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(8);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(8);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(8);
          }
        }
        return;
      }
    } else if (id == 3) {
      // Dialog 3 starts the fetch that fits the item: a live stream uses RemoteInfoTask with its
      // uri unless that uri equals lastBadHtml, in which case empty info is shown at once; an
      // asset is read through an AssetFileDescriptor; anything else goes to StreamInfoTask with
      // its uri. Without a pending item the spinner is removed and an error toast shown.
      final AudioItem item = this.pendingTrackInfoItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isNewBadHtml(item.uri)) {
            this.pendingTrackInfoItem = item;
            TrackInfoListener shoutcastListener = new TrackInfoDownloadListener(this, item);
            RemoteInfoTask shoutcastTask = new RemoteInfoTask(shoutcastListener);
            trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, TrackInfo2.empty());
          return;
        }
        this.pendingTrackInfoItem = item;
        TrackInfoCallback metadataListener = new TrackInfoCallback()
        {
          @Override
          public void onTrackInfo(TrackInfo info)
          {
            // Tags that could not be read come as null, as if the file had none of them.
            String title = info != null ? info.title : null;
            String album = info != null ? info.album : null;
            String artist = info != null ? info.artist : null;
            String year = info != null ? info.year : null;
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            removeDialog(3);
            // An empty or missing title tag falls back to the playlist title; album, artist and
            // year may stay null, which onPrepareDialog treats like empty text.
            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
            trackInfoAlbum = album;
            trackInfoArtist = artist;
            trackInfoYear = year;
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
          }
        };
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
          trackInfoTask = assetTask;
          try {
            String uri = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            // Assets sit under the playlist folder when one is set, so folder "music" and uri
            // "a.mp3" open "music/a.mp3"; a null or empty folder uses the uri as it is.
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          } catch (IOException e) {
            e.printStackTrace();
            // A missing or unreadable asset still ends in dialog 2, showing only the title and
            // description.
            trackInfoTask = null;
            this.pendingTrackInfoItem = null;
            if (handler != null) {
              // The progress dialog is still being prepared inside showDialog at this point.
              // Posting the fallback lets it run after showDialog has returned.
              handler.post(new TrackInfoPendingRunnable(this, item));
            }
            return;
          }
        }
        StreamInfoTask urlTask = new StreamInfoTask(metadataListener);
        trackInfoTask = urlTask;
        urlTask.execute(new String[] { item.uri });
        return;
      }
      // Reached only when there is no pending item to fetch.
      if (handler != null) {
        handler.post(new TrackInfoFailedRunnable(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    int itemId;
    int ringtoneType;
    // Codes 1 to 3 come from requestStoragePermissionFor; a granted result continues with the
    // stored row, with code 3 mapped to sound type 4. The pending request is cleared in every
    // case, including denial and codes passed to the superclass.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          itemId = this.pendingItemId;
          ringtoneType = 1;
          setItemAsSound(itemId, ringtoneType);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          itemId = this.pendingItemId;
          ringtoneType = 2;
          setItemAsSound(itemId, ringtoneType);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          itemId = this.pendingItemId;
          ringtoneType = 4;
          setItemAsSound(itemId, ringtoneType);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestType = -1;
    this.pendingItemId = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // For an expandable playlist: when the manager's status is EXPANDED a new expansion starts,
    // when it is SAVED the playlist is reloaded with a 24-hour (86400000 ms) limit, and any other
    // status does nothing.
    if (playlistIsExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio7831_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the activity is being kept for a configuration change; onPause sets it back to
    // false.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Everything dialog 2 needs is saved, so a recreated activity can show it again, or restart
    // the fetch when a pending item was parcelled. The scroll offset is read from the live view
    // only while the dialog shows; otherwise it is not written and restore defaults to 0.
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // Binds both services at most once per start cycle. Flag 1 is BIND_AUTO_CREATE, so each
    // service is created if it is not running. The cache service is bound in the same branch,
    // which is why onStop decides its unbinding from the same request flag.
    playerType = PodcastPreferences.getPlayerType(this);
    if (!audioServiceBound && !audioServiceBinding) {
      audioServiceBinding = true;
      Intent intent = new Intent("com.mivorio.dev130378.app196718.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, 1);
      bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, 1);
    }
    // Each receiver is created and registered only when its field is null, matching onStop, which
    // unregisters each and sets it back to null.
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
    if (audioCacheServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.AudioCache.broadcast.STATUS_CHANGE");
      filter.addCategory("android.intent.category.DEFAULT");
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.Radio7831.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev130378.app196718.Radio7831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev130378.app196718.Radio7831.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev130378.app196718.Radio7831.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev130378.app196718.Radio7831.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Uses whatever audioService holds now; when it is null nothing happens and onServiceConnected
    // does the update later.
    updateNowPlayingUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // Saves an expandable playlist unless a save is already running, and cancels the cache pass.
    if (playlistIsExpandable && !Radio7831_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // The bind-request flag is copied before it is reset, because the cache service was bound in
    // the same onStart step and must be unbound whenever that bind was requested, even if its
    // connection never arrived.
    boolean bindingRequested = audioServiceBinding;
    if (audioServiceBound || audioServiceBinding) {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      audioServiceBinding = false;
    }
    if (cacheServiceBound || bindingRequested) {
      unbindService(audioCacheServiceConnection);
      cacheServiceBound = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (audioCacheServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    if (timeText != null) {
      timeText.removeCallbacks(progressUpdater);
    }
    // The cached views are dropped so they are looked up again after a restart, and
    // updateNowPlayingUi then rewrites the title.
    trackTitleText = null;
    seekBar = null;
    stopRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    // A background of -1 keeps the current bar colour; the foreground is always applied, and -1
    // there means the toolbar theme's text colour.
    if (backgroundColor != -1) {
      controlsBackgroundColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(controlsBackgroundColor);
      }
    }
    applyToolbarTint(foregroundColor);
  }

  /**
   * Overridden with an empty body, so the superclass version does not run when the user leaves the
   * screen.
   */
  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev130378.app196718.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // On LOADED or EXPANDED the manager's current playlist replaces the field, repeat and
      // shuffle are applied again, the service is updated through syncServicePlaylist and the list
      // redraws. serviceUsesPlaylist is decided against the old playlist before the swap: if the
      // service had no playlist or the same one, it is pointed at the new object too. Only the
      // LOADED branch saves the playlist again and refreshes the now-playing controls.
      boolean loaded = "com.mivorio.dev130378.app196718.Radio7831.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean serviceUsesPlaylist = false;
      if (loaded) {
        if (audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
          serviceUsesPlaylist = true;
        }
        // getRepeatMode gives OFF, so each received playlist starts with repeat off, while shuffle
        // comes from the stored preference.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio7831_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          savePlaylist();
          if (serviceUsesPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          isDownloadSupported();
          isStreamOnly();
          updateNowPlayingUi();
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
          isCacheSupported();
        }
        return;
      }
      if ("com.mivorio.dev130378.app196718.Radio7831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be loaded, so one is expanded from the resources and saved.
        refreshPlaylist();
        return;
      }
      if ("com.mivorio.dev130378.app196718.Radio7831.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
          serviceUsesPlaylist = true;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist expandedPlaylist = Radio7831_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          if (serviceUsesPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          isCacheSupported();
        }
        // The spinner stops even when the manager returned no playlist.
        stopRefreshProgress();
        return;
      }
      if (!"com.mivorio.dev130378.app196718.Radio7831.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev130378.app196718.Radio7831.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status name is converted with PlaylistStatus.valueOf; only ERROR_EXPANDING changes
        // anything here, by stopping the spinner.
        String status = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshProgress();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      isCacheSupported();
    }
  }

  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Every broadcast is ignored unless the service holds this screen's playlist.
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");
        intent.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);
        // Preparing shows pause, 0:00 and the now-playing title; Stopped resets the progress and
        // shows play; Playing refreshes through updateNowPlayingUi; Paused shows play and blinks
        // the time. Blinking stops in every state but Paused, and the list redraws afterwards so
        // the rows show the new state.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            // Blanks the title only when it holds real text; the no_track placeholder stays.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            isDownloadSupported();
            isStreamOnly();
            updateNowPlayingUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position comes from the SEEK_POSITION extra, 0 when missing.
          int position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(formatTime(position));
          return;
        }
        isStreamOnly();
        int position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
        setTimeText(formatTime(position));
        return;
      }
      if ("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        showsNowPlayingText();
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");
        // An empty or missing text becomes the no_track placeholder. Real text is blanked while
        // the service is stopped, unless the title currently shows the placeholder, in which case
        // the new text is shown.
        if (nowPlayingText != null && nowPlayingText.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        } else {
          nowPlayingText = getString(R.string.no_track);
        }
        setTrackTitle(nowPlayingText);
        return;
      }
      if (!"com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action)) {
        // An ERROR broadcast shows its message in the title; TRACK_CHANGED changes nothing here.
        String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Brings the cache states of the playlist's items in line with the files and the player.
  final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean>
  {
    /**
     * The pass reads and changes the owning activity's fields directly.
     */
    Radio7831 owner = Radio7831.this;

    @Override
    protected final Boolean doInBackground(Void... params)
    {
      // Runs in doInBackground, off the UI thread. The playlist and service are copied into
      // locals, so a later change of those fields does not switch objects during the pass; without
      // a playlist or cache service it returns false.
      Playlist currentPlaylist = owner.playlist;
      AudioService audioService = owner.audioService;
      boolean changed = false;
      if (currentPlaylist != null && owner.audioCacheService != null) {
        boolean storageReady = CachePrefs.isCachingEnabled();
        boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
        if (audioService != null) {
          boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
          // When the service plays another playlist, AudioItem.empty() is used as the current
          // item, and isCurrentItem is only acted on together with isCurrentPlaylist.
          AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int size = currentPlaylist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = currentPlaylist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.matches(currentItem);
              // A record marked cached loses that mark when storage is off or its file is gone. A
              // DOWNLOADED record without the mark gets it back when the file exists and falls to
              // NONE when not. Rows unknown to the cache service skip these checks.
              if (owner.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                if (cacheItem.cached) {
                  if (!(storageReady && owner.cachedFileExists(cacheItem.fileName))) {
                    owner.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageReady && owner.cachedFileExists(cacheItem.fileName)) {
                    owner.audioCacheService.setDownloaded(uri, true);
                  } else {
                    owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                // A QUEUED row starts downloading when auto-download is on and the item is
                // cacheable and not a live stream. A PLAYING or STREAMING mark on a row that is
                // not the service's current item becomes STOPPED.
                CacheItem.CacheState state = cacheItem.state;
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    owner.audioCacheService.download(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!isCurrentPlaylist || !isCurrentItem)) {
                  owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current row gets the live state, STREAMING or PLAYING while playing
              // and PAUSED while paused; when it is neither, continue leaves the row unchanged.
              // This happens even for rows that have no cache record yet.
              if (isCurrentPlaylist && isCurrentItem) {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    service = owner.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    service = owner.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!audioService.isPaused()) {
                    continue;
                  }
                  service = owner.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setState(uri, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without a service only the file checks run; the continue statements skip rows whose
          // record already agrees with the files, so changed stays false for them.
          int size = currentPlaylist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = currentPlaylist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (owner.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                if (cacheItem.cached) {
                  if (storageReady && owner.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  owner.audioCacheService.setDownloaded(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageReady && owner.cachedFileExists(cacheItem.fileName)) {
                    owner.audioCacheService.setDownloaded(uri, true);
                  } else {
                    owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Boolean changed)
    {
      // The list redraws only when the pass changed something and was not cancelled.
      if (!isCancelled() && changed && owner.recyclerView != null) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Receives RemoteInfoTask results: success goes to showTrackInfo, which posts the dialog change
   * to the handler. Error codes -1 and -3 store the html argument in lastBadHtml; any other code
   * changes nothing.
   */
  final class TrackInfoDownloadListener implements TrackInfoListener {

    TrackInfoDownloadListener(Radio7831 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
      radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int msg) {
      switch (msg) {
        case -1:
        case -3:
          radio.lastBadHtml = html;
          break;

        case -5:
        case -4:
        default:
          break;
      }
    }

    final Radio7831 radio;
    final AudioItem item;
  }

  /**
   * Fills dialog 2 from the file's tags but always keeps the playlist title; null info clears
   * artist, album and year. It removes the spinner, clears the task and pending item and shows the
   * info dialog.
   */
  final class TrackInfoLoadedCallback implements TrackInfoCallback {

    TrackInfoLoadedCallback(Radio7831 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
      radio.removeDialog(3);
      radio.trackInfoTask = null;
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
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      radio.pendingTrackInfoItem = null;
      radio.showDialog(2);
    }

    final Radio7831 radio;
    final AudioItem item;
  }

  /**
   * Used when the asset cannot be opened: replaces the spinner with dialog 2 showing only the
   * item's title and description, with the other fields empty.
   */
  final class TrackInfoPendingRunnable implements Runnable {

    TrackInfoPendingRunnable(Radio7831 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public final void run() {
      radio.removeDialog(3);
      radio.trackInfoTask = null;
      radio.pendingTrackInfoItem = null;
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      radio.showDialog(2);
    }

    final Radio7831 radio;
    final AudioItem item;
  }

  /**
   * Removes the spinner and shows an error toast when there was no item to fetch info for.
   */
  final class TrackInfoFailedRunnable implements Runnable {

    TrackInfoFailedRunnable(Radio7831 radio) {
      this.radio = radio;
    }

    @Override
    public final void run() {
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio7831 radio;
  }
}
