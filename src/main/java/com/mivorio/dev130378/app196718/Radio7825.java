/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService while keeping a bound AudioCacheService in step with the list. The
 * playlist is either built at once from resource arrays or requested from
 * Radio7825_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * turns into a new playlist field. Commands reach the service as intents, and its state comes back
 * as broadcasts to AudioServiceReceiver, which ignores them unless the service holds this screen's
 * playlist. onStart binds both services and registers the receivers, and onStop undoes both. Track
 * details use a progress dialog (id 3) whose lookup task then opens the info dialog (id 2).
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
import android.support.v4.content.LocalBroadcastManager;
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

public class Radio7825
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * The list this screen shows. Manager broadcasts replace it, and onServiceConnected swaps in the
   * service's own instance when both describe the same playlist, so index and state are shared
   * with the player.
   */
  private Playlist playlist;
  /**
   * Set only in playerConnection.onServiceConnected and cleared in onDestroy, so every use first
   * checks it for null.
   */
  private AudioService audioService;
  protected RecyclerView recyclerView;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  /**
   * True while the info dialog (id 2) is meant to be open. It is saved across recreation, and when
   * restored as true it makes onCreate load the playlist with a zero max age.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * Volatile because the remote info listener writes it from its error callback. isNewHtml
   * compares a track URI against it to decide whether a remote lookup is tried.
   */
  volatile String lastBadHtml;
  /**
   * Track whose details are being fetched. It is set before showDialog(3) and saved in the bundle,
   * so a restored value tells onCreate that a lookup was under way.
   */
  AudioItem pendingTrack;
  /**
   * -1 means not yet resolved. onCreate fills it from AppIconResolver, and the share fallback text
   * passes it back to AppIconResolver.getLabel.
   */
  int accentColor = -1;
  private boolean configRetained;
  /**
   * -1 means no pending request. It holds the context menu group (1, 2 or 3) across the settings
   * screen or a permission prompt.
   */
  private int pendingRequestCode = -1;
  /**
   * -1 means no pending request. It holds the playlist index of the track to set as a sound, not a
   * ringtone type.
   */
  private int pendingRingtoneType = -1;
  private PlayerType streamType = PlayerType.STREAM;
  private Toast toast = null;
  private int toolbarColor;
  /**
   * Overwritten by applyThemeColors and used as the colour filter and text colour of the controls.
   */
  private int activeColor = -536870913;
  /**
   * Derived from activeColor in applyThemeColors through ThemeUtils.getTintColor.
   */
  private int tintColor = -536870913;
  /**
   * True from onServiceConnected until onStop or a disconnect. Together with serviceStartRequested
   * it stops onStart and playTrack from binding twice.
   */
  private boolean serviceBound = false;
  /**
   * Set when bindService is called and reset in onStop, so a bind that has not yet connected still
   * counts and still gets unbound.
   */
  private boolean serviceStartRequested = false;
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;
  /**
   * Records that the refresh spinner should show but the menu item did not exist yet.
   * onCreateOptionsMenu replays it, and it is saved across recreation.
   */
  private boolean refreshSpinning;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item or removes it from the menu.
   */
  private boolean needRefreshAction;
  /**
   * Result of Playlist.isExpandable on the track resource arrays. It selects between the manager
   * round trip and a playlist built directly in onCreate.
   */
  private boolean playlistExpandable;
  private MenuItem refreshMenuItem;
  protected LinearLayoutManager layoutManager;
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private boolean blinkVisible = false;
  // Toggles the elapsed time view on and off while playback is paused.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    public void run()
    {
      if (Radio7825.this.timeCurrentView != null)
      {
        if (Radio7825.this.blinkVisible) {
          Radio7825.this.timeCurrentView.setVisibility(0);
        } else {
          Radio7825.this.timeCurrentView.setVisibility(4);
        }
        Radio7825.this.blinkVisible = !Radio7825.this.blinkVisible;
      }
    }
  });
  /**
   * Bound to the thread that constructs the activity, which is the main thread. Task callbacks
   * post dialog work through it.
   */
  private final Handler uiHandler = new Handler();
  private PlaylistManagerReceiver playlistManagerReceiver;
  private int rotation = -1;
  /**
   * Index from the starting intent's AutoPlayTrack extra, or -1 for none. It is consumed and reset
   * by whichever of setupPlaylistList or onServiceConnected first has both a playlist and a
   * service.
   */
  private int autoPlayTrack = -1;
  private boolean autoPlayPending;
  /**
   * Created anew on each cache service connection and cancelled in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private PlaylistLoader cacheListener;
  /**
   * Running lookup for the info dialog. Cancelling the progress dialog or destroying the activity
   * cancels it, and the result handlers clear it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Scroll offset of the info dialog. It is captured in onSaveInstanceState and reapplied in
   * onPrepareDialog, and each new result resets it to 0.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum; 
  String trackInfoArtist; 
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing so it survives
   * recreation. The Stopped and NOW_PLAYING handling compares it with the no_track string.
   */
  private String statusText;
  private static boolean enabled = true;
  /**
   * Shared by every instance. isParentReachable asks it about the "material" parent.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  // Fixed settings of this player type.
  private static boolean isPodcast()
  {
    return false;
  }

  private static boolean isRadio()
  {
    return true;
  }

  private static boolean hasNowPlayingText()
  {
    return true;
  }

  private static boolean isCacheEnabled()
  {
    return false;
  }

  /**
   * Elapsed-time text for a position reported by the service or the player, via TimeFormatter.
   */
  private static String formatTime(int position)
  {
    return TimeFormatter.format(position);
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Radio7825_activity_title);
    
    // The control bar is inflated from a stub into the radio_controls layout. setInflatedId(-1)
    // (View.NO_ID) keeps the stub's own id off the inflated view, and the stub is hidden (8 =
    // GONE) if nothing was inflated.
    ViewStub musicControlStub = (ViewStub)findViewById(R.id.music_controls);
    if (musicControlStub != null)
    {
      musicControlStub.setLayoutResource(R.layout.radio_controls);
      musicControlStub.setInflatedId(-1);
      
      View musicControls = musicControlStub.inflate();
      if (musicControls == null) {
        musicControlStub.setVisibility(8);
      }
    }
    // Each button is looked up only if it is not already known. All three route clicks to onClick.
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    if (this.stopButton == null) {
      this.stopButton = ((ImageButton)findViewById(R.id.stop));
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    
    // Becomes true when a saved, unfinished track-info lookup is found. It then forces a zero
    // max-age load below.
    boolean areTracksResolved = false;
    if (this.accentColor == -1) {
      this.accentColor = AppIconResolver.resolve(this);
    }
    if (savedInstanceState != null)
    {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      
      this.pendingTrack = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingTrack != null) {
        areTracksResolved = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      
      // Restoring the status text also puts it back into the title view.
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent startingIntent = getIntent();
    // Intent extras are read only on first creation, so a rotation does not replay the autoplay
    // request.
    if (startingIntent != null && savedInstanceState == null)
    {
      this.autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
      startingIntent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    // When the manager is already loading or expanding, its result broadcast will deliver the
    // playlist. Only an idle manager lets onCreate choose the source.
    if (!Radio7825_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, 
        R.array.Radio7825_track_types, R.array.Radio7825_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        
        // A lookup or open info dialog gives 0 ms, any other case 86400000 ms (one day). The value
        // goes to the manager's LOAD action as MAX_AGE_MILLISECS, and the result arrives as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        long maxAgeMillis = (areTracksResolved) || (this.showingTrackInfo) ? 0L : 86400000L;loadPlaylistWithMaxAge(maxAgeMillis); 
      }
      else
      {
        // A playlist that does not need expanding is built at once from the file, title,
        // description and type arrays. It is shown without a broadcast round trip, with repeat off
        // and shuffle taken from the stored preference.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Radio7825/radio_playlist_196718_130378_7825";
        expander = expander.withResources(this, R.array.Radio7825_track_files, R.array.Radio7825_track_titles, R.array.Radio7825_track_descriptions, R.array.Radio7825_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        
        
        this.playlist = expander.build();
        setupPlaylistList();
      }
    }
    else
    {
      // While the manager is busy, expandability is recomputed only on first creation, and the
      // refresh action is required exactly when the list is expandable. On recreation the restored
      // values stand.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, 
          R.array.Radio7825_track_types, R.array.Radio7825_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Radio7825_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
    setVolumeControlStream(3);
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.rotation = display.getRotation();
    }
    // -1 tells applyThemeColors to derive the control colour from the toolbar theme instead of a
    // given colour.
    applyThemeColors(-1);
    
  }
  
  /**
   * Turns AudioService broadcasts into control, title and time updates. Every broadcast is dropped
   * unless the service currently holds this screen's playlist, so another player's events leave
   * this UI alone.
   */
  public class AudioServiceReceiver
  extends BroadcastReceiver
{
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if (!Radio7825.this.isPlaylistPlaying()) {
      return;
    }
    if ("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action))
    {
      String stateName = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");
      
      intent.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);
      // PlaybackState.valueOf throws if the STATE extra is missing or not a constant name. Playing
      // and Preparing show the pause button and a steady time, while Paused shows play and starts
      // the time view blinking.
      switch (AudioService.PlaybackState.valueOf(stateName))
      {
      case Playing: 
        Radio7825.isPodcast();
        Radio7825.isRadio();
        Radio7825.this.refreshPlaybackUi();
        
        Radio7825.this.updatePlayPauseButtons(true);
        Radio7825.this.showTimeView();
        break;
      case Paused: 
        Radio7825.this.updatePlayPauseButtons(false);
        if (Radio7825.this.blinkTimer != null) {
          Radio7825.this.blinkTimer.start();
        }
        break;
      case Stopped: 
        // Stopped resets the seek bar and time to 0:00. It then blanks the title unless the title
        // already shows the no_track text.
        Radio7825.this.resetSeekBar();
        
        Radio7825.this.updatePlayPauseButtons(false);
        Radio7825.this.showTimeView();
        if ((Radio7825.this.statusText != null) && 
          (!Radio7825.this.statusText.equals(Radio7825.this.getString(R.string.no_track)))) {
          Radio7825.this.setTrackTitle("");
        }
        break;
      case Preparing: 
        // Preparing shows the service's now-playing text at once and zeroes progress before any
        // position arrives.
        if (Radio7825.this.audioService != null) {
          Radio7825.this.setTrackTitle(Radio7825.this.audioService.getNowPlayingText());
        }
        Radio7825.this.updatePlayPauseButtons(true);
        Radio7825.this.showTimeView();
        if (Radio7825.this.seekBar != null) {
          Radio7825.this.seekBar.setProgress(0);
        }
        Radio7825.this.setTimeText("0:00");
        break;
      default:
        break;
      }
      // Rows are redrawn after every state change so the list can reflect the new player state.
      RecyclerView.Adapter adapter = Radio7825.this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
    else if ("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED".equals(action))
    {
      // seekBar is nulled in onStop and looked up again only by resetSeekBar, so a position may
      // arrive with only the time text to update.
      if (Radio7825.this.seekBar != null)
      {
        int position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
        
        Radio7825.this.seekBar.setProgress(position);
        
        Radio7825.this.setTimeText(Radio7825.formatTime(position));
      }
      else
      {
        Radio7825.isRadio();
        int position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
        
        Radio7825.this.setTimeText(Radio7825.formatTime(position));
      }
    }
    else if ("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
    {
      Radio7825.hasNowPlayingText();
      String text = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");
      // An empty or missing text shows no_track. A non-empty text is replaced by "" when the
      // service is stopped and the title is not no_track, so a stopped player keeps a blank title.
      if ((text == null) || (text.length() == 0))
      {
        text = Radio7825.this.getString(R.string.no_track);
      }
      else if ((Radio7825.this.audioService != null) && (Radio7825.this.audioService.getState() == AudioService.PlaybackState.Stopped) && 
        (Radio7825.this.statusText != null) && 
        (!Radio7825.this.statusText.equals(Radio7825.this.getString(R.string.no_track)))) {
        text = "";
      }
      Radio7825.this.setTrackTitle(text);
    }
    else if ("com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action))
    {
      String errorMsg = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");
      if (errorMsg != null) {
        Radio7825.this.setTrackTitle(errorMsg);
      }
    }
  }
}

public class SetRingtoneReceiver
extends BroadcastReceiver
{
public void onReceive(Context context, Intent intent)
{
  String action = intent.getAction();
  if (!"com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET".equals(action)) {
    "com.mivorio.dev130378.app196718.SetRingtoneService.ERROR".equals(action);
  }
}
}

public class AudioCacheServiceReceiver
extends BroadcastReceiver
{
public void onReceive(Context context, Intent intent)
{
  Radio7825.isCacheEnabled();
}
}

/**
 * Handles the results of the LOAD, EXPAND, SAVE and error actions sent to
 * Radio7825_PlaylistManager. The new playlist is read from the manager's static current playlist,
 * not from the intent.
 */
public class PlaylistManagerReceiver
  extends BroadcastReceiver
{
  public void onReceive(Context context, Intent intent)
  {
    boolean updateService = false;
    
    String action = intent.getAction();
    if ("com.mivorio.dev130378.app196718.Radio7825.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
    {
      // Worked out before the playlist field is replaced. The service is switched to the new list
      // only if it had none or was holding the list this screen showed until now.
      if ((Radio7825.this.audioService != null) && 
        ((Radio7825.this.audioService.getPlaylist() == null) || 
        (Radio7825.this.audioService.getPlaylist().isSamePlaylist(Radio7825.this.playlist)))) {
        updateService = true;
      }
      Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
      Playlist.ShuffleMode shuffleMode = Radio7825.this.getPlaybackOrder();
      
      Playlist plist = Radio7825_PlaylistManager.getCurrentPlaylist();
      if (plist != null)
      {
        Radio7825.this.playlist = plist;
        // Repeat is always reset to OFF and shuffle comes from the stored preference, whatever the
        // loaded list held.
        Radio7825.this.playlist.repeatMode = repeat;
        Radio7825.this.playlist.shuffleMode = shuffleMode;
        // updateServicePlaylist carries the service's current track over to the new list before
        // the adapter switches to it.
        Radio7825.this.updateServicePlaylist(Radio7825.this.playlist);
        Radio7825.this.setupPlaylistList();
        // A loaded list is handed back to the manager with a SAVE action.
        Radio7825.this.savePlaylist();
        if (updateService)
        {
          Radio7825.this.audioService.setPlaylist(Radio7825.this.playlist);
          
          Radio7825.this.audioService.playerType = 3;
        }
        Radio7825.isPodcast();
        Radio7825.isRadio();
        Radio7825.this.refreshPlaybackUi();
        // A paused player found after loading restarts the blinking time view.
        if ((Radio7825.this.audioService != null) && (Radio7825.this.isPlaylistPlaying()) && 
          (Radio7825.this.audioService.getState() == AudioService.PlaybackState.Paused) && 
          (Radio7825.this.blinkTimer != null)) {
          Radio7825.this.blinkTimer.start();
        }
        Radio7825.isCacheEnabled();
      }
    }
    else if ("com.mivorio.dev130378.app196718.Radio7825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
    {
      // When the manager could not load a saved list, the list is rebuilt from resources through
      // EXPAND.
      Radio7825.this.expandPlaylist();
    }
    else if ("com.mivorio.dev130378.app196718.Radio7825.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
    {
      // Follows the same steps as PLAYLIST_LOADED without a save here, since expandPlaylist
      // already asked for SAVE_AFTER_EXPANDING. The refresh spinner is hidden even when no
      // playlist came back.
      if ((Radio7825.this.audioService != null) && 
        ((Radio7825.this.audioService.getPlaylist() == null) || 
        (Radio7825.this.audioService.getPlaylist().isSamePlaylist(Radio7825.this.playlist)))) {
        updateService = true;
      }
      Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
      Playlist.ShuffleMode shuffleMode = Radio7825.this.getPlaybackOrder();
      
      Playlist plist = Radio7825_PlaylistManager.getCurrentPlaylist();
      if (plist != null)
      {
        Radio7825.this.playlist = plist;
        Radio7825.this.playlist.repeatMode = repeat;
        Radio7825.this.playlist.shuffleMode = shuffleMode;
        Radio7825.this.updateServicePlaylist(Radio7825.this.playlist);
        Radio7825.this.setupPlaylistList();
        if (updateService)
        {
          Radio7825.this.audioService.setPlaylist(Radio7825.this.playlist);
          
          Radio7825.this.audioService.playerType = 3;
        }
        Radio7825.isCacheEnabled();
      }
      Radio7825.this.hideRefreshAction();
    }
    else if ("com.mivorio.dev130378.app196718.Radio7825.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    }
    else if ("com.mivorio.dev130378.app196718.Radio7825.PlaylistManager.broadcast.ERROR".equals(action))
    {
      String status = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");
      if (status != null)
      {
        // PlaylistStatus.valueOf throws on an unknown name. Only an expanding error stops the
        // refresh spinner; saving and loading errors change nothing here.
        PlaylistStatus plistStatus = PlaylistStatus.valueOf(status);
        switch (plistStatus)
        {
        case ERROR_SAVING: 
        case ERROR_LOADING: 
          break;
        case ERROR_EXPANDING: 
          Radio7825.this.hideRefreshAction();
          break;
        default:
          break;
        }
      }
    }
  }
}

/**
 * Play, pause and stop reach the service as intents built from its own action strings, and each
 * does nothing until the service is bound. Prev and next move the service when it plays this list,
 * and otherwise move only the local selection.
 */
public void onClick(View view)
{
  if (view == null) {
    return;
  }
  int id = view.getId();
  if (id == R.id.play)
  {
    if (this.audioService != null)
    {
      // The service is given this playlist before the play intent, so TRACK_INDEX refers to this
      // list's current index, or 0 when there is no list.
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      
      int playerIndex = 0;
      if (this.playlist != null) {
        playerIndex = this.playlist.getCurrentIndex();
      }
      serviceIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", playerIndex);
      serviceIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
      
      startService(serviceIntent);
      getAnalyticsEventName();getActivityTitleForAnalytics();
    }
  }
  else
  {
    Intent serviceIntent;
    if (id == R.id.pause)
    {
      if (this.audioService != null)
      {
        serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
        startService(serviceIntent);
      }
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null)
      {
        serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(serviceIntent);
      }
    }
    else if (id == R.id.prev)
    {
      // isPlaylistPlaying implies audioService is non-null, so the service methods are safe to
      // call in this branch.
      if (isPlaylistPlaying())
      {
        serviceIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
        startService(serviceIntent);
      }
      else if (this.playlist != null)
      {
        this.playlist.previous();
        // Without the service the playlist's selection moves, and the rows are redrawn to show it.
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlaylistPlaying())
      {
        serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
        startService(serviceIntent);
      }
      else if (this.playlist != null)
      {
        this.playlist.advance(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Toggles between SEQUENTIAL and SHUFFLE based on the stored order, not the playlist field,
      // and toasts the new state.
      if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, 
          getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, 
          getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      // The repeat mode cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist
      // counts as OFF, so the first tap then selects ONE_TRACK.
      Playlist.RepeatMode repeat = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeat)
      {
      case OFF: 
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
          getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK: 
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
          getString(R.string.repeating_all_songs));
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

public void onItemClick(int position)
{
  // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
  if (position < 0) {
    return;
  }
  playTrack(position);
  getAnalyticsEventName();getActivityTitleForAnalytics();
}

/**
 * Each entry carries the track position as its item id and its action as its group: 6 info, 1
 * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both, and nothing is
 * added for an invalid position.
 */
public void onCreateItemContextMenu(ContextMenu menu, int position)
{
  if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
  {
    AudioItem track = this.playlist.getItem(position);
    if (track != null)
    {
      menu.setHeaderTitle(track.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry also requires telephony, as judged by hasTelephony.
    if ((this.ringtoneAllowed) && (hasTelephony())) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (this.notificationAllowed) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (this.alarmAllowed) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (this.shareAllowed) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }
}

/**
 * Cancels a running info lookup and stops the blink so neither touches the activity after it is
 * gone.
 */
protected void onDestroy()
{
  if (this.trackInfoTask != null)
  {
    this.trackInfoTask.cancel(true);
    this.trackInfoTask = null;
  }
  this.pendingTrack = null;
  this.blinkTimer.stop();
  this.audioService = null;
  super.onDestroy();
}

protected void onUserLeaveHint() {}

public void onBackPressed()
{
  super.onBackPressed();
}

/**
 * Binds the player and cache services once per start and registers the four local receivers only
 * when they are not already registered. It then redraws the controls from whatever the service
 * already knows.
 */
protected void onStart()
{
  super.onStart();
  this.streamType = PodcastPreferences.getPlayerType(this);
  if ((!this.serviceBound) && (!this.serviceStartRequested))
  {
    this.serviceStartRequested = true;
    
    Intent intent = new Intent("com.mivorio.dev130378.app196718.audio.action.START", null, this, AudioService.class);
    intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
    
    // Flag 1 is Context.BIND_AUTO_CREATE, so binding creates the service if needed. The START
    // action and player type extra travel with the bind intent.
    bindService(intent, this.playerConnection, 1);
    // The cache service is bound inside the same guard, so it follows the player binding and
    // onStop unbinds it on the same condition.
    bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
  }
  if (this.audioServiceReceiver == null)
  {
    IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED");
    filter.addAction("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED");
    filter.addAction("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED");
    filter.addAction("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED");
    filter.addAction("com.mivorio.dev130378.app196718.broadcast.ERROR");
    filter.addCategory("android.intent.category.DEFAULT");
    this.audioServiceReceiver = new AudioServiceReceiver();
    if (this.audioServiceReceiver != null) {
      this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
    }
  }
  if (this.setRingtoneReceiver == null)
  {
    IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET");
    filter.addAction("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR");
    filter.addCategory("android.intent.category.DEFAULT");
    this.setRingtoneReceiver = new SetRingtoneReceiver();
    if (this.setRingtoneReceiver != null) {
      this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
    }
  }
  if (this.cacheReceiver == null)
  {
    IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.AudioCache.broadcast.STATUS_CHANGE");
    filter.addCategory("android.intent.category.DEFAULT");
    this.cacheReceiver = new AudioCacheServiceReceiver();
    this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
  }
  if (this.playlistManagerReceiver == null)
  {
    IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.Radio7825.PlaylistManager.broadcast.PLAYLIST_LOADED");
    filter.addAction("com.mivorio.dev130378.app196718.Radio7825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    filter.addAction("com.mivorio.dev130378.app196718.Radio7825.PlaylistManager.broadcast.PLAYLIST_SAVED");
    filter.addAction("com.mivorio.dev130378.app196718.Radio7825.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    filter.addAction("com.mivorio.dev130378.app196718.Radio7825.PlaylistManager.broadcast.ERROR");
    filter.addCategory("android.intent.category.DEFAULT");
    this.playlistManagerReceiver = new PlaylistManagerReceiver();
    if (this.playlistManagerReceiver != null) {
      this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
    }
  }
  refreshPlaybackUi();
}

/**
 * Only expandable playlists are refreshed when the activity comes back. EXPANDED re-runs the
 * expansion and SAVED reloads with a one-day max age, while other statuses do nothing.
 */
protected void onRestart()
{
  super.onRestart();
  if (this.playlistExpandable)
  {
    AdManager.refresh();
    PlaylistStatus status = Radio7825_PlaylistManager.getStatus(this);
    if (status == PlaylistStatus.EXPANDED) {
      expandPlaylist();
    } else if (status == PlaylistStatus.SAVED) {
      loadPlaylistWithMaxAge(86400000L);
    }
  }
}

public boolean onCreateOptionsMenu(Menu menu)
{
  MenuInflater inflater = getMenuInflater();
  inflater.inflate(R.menu.radio_list_options_menu, menu);
  // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share stays in the toolbar. It is removed entirely
  // when shareMenuVisible is false.
  if (this.shareMenuVisible)
  {
    MenuItem menuItem = menu.findItem(R.id.share);
    if (menuItem != null)
    {
      menuItem.setShowAsAction(2);
      if (menuItem != null)
      {
        menuItem.setShowAsAction(2);
        menuItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
  }
  else
  {
    menu.removeItem(R.id.share);
  }
  // The refresh item is kept in refreshMenuItem so the spinner helpers can expand its action view.
  // A spinner requested before the menu existed is started now.
  if (this.needRefreshAction)
  {
    this.refreshMenuItem = menu.findItem(R.id.refresh);
    if (this.refreshSpinning) {
      showRefreshAction();
    }
  }
  else
  {
    this.refreshMenuItem = null;
    menu.removeItem(R.id.refresh);
  }
  return super.onCreateOptionsMenu(inflater, menu, false);
}

public boolean onPrepareOptionsMenu(Menu menu)
{
  return super.onPrepareOptionsMenu(menu);
}

public boolean onOptionsItemSelected(MenuItem item)
{
  boolean processed = false;
  // Repeat items count as handled only when a playlist exists. Shuffle items apply the order and
  // still report unprocessed, so the superclass sees them too.
  switch (item.getItemId())
  {
  case R.id.repeat_mode_single:
    if (this.playlist != null)
    {
      Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
      setRepeatMode(mode, null);
      processed = true;
    }
    break;
  case R.id.repeat_mode_all: 
    if (this.playlist != null)
    {
      Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
      setRepeatMode(mode, null);
      processed = true;
    }
    break;
  case R.id.repeat_mode_off: 
    if (this.playlist != null)
    {
      Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
      setRepeatMode(mode, null);
      processed = true;
    }
    break;
  case R.id.shuffle_mode_on: 
    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
    setPlaylistOrder(mode, null);
    processed = false;
    break;
  case R.id.shuffle_mode_off: 
    mode = Playlist.ShuffleMode.SEQUENTIAL;
    setPlaylistOrder(mode, null);
    processed = false;
    break;
  case R.id.refresh: 
    // The scroll position is saved before re-expanding so the rebuilt list can scroll back to it.
    savePlaybackState();
    expandPlaylist();
    getAnalyticsEventName();getActivityTitleForAnalytics();
    processed = true;
    break;
  case R.id.share: 
    // Example: a remote track "News" at uri U gives listening_to("News") + " " + U. With no
    // service track, the local current item is used, and an empty message falls back to the app
    // label.
    String message = "";
    if ((this.audioService != null) && (this.audioService.hasTrack()))
    {
      String trackTitle = this.audioService.getNowPlayingText();
      if ((trackTitle != null) && (trackTitle.length() > 0) && 
        (!trackTitle.equals(getString(R.string.no_track)))) {
        message = getString(R.string.listening_to, new Object[] { trackTitle });
      }
      AudioItem currentItem = this.audioService.getCurrentItem();
      if ((currentItem != null) && (currentItem.isRemote()))
      {
        if (message.length() > 0) {
          message = message + " ";
        }
        message = message + currentItem.uri;
      }
    }
    else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
    {
      message = getNowPlayingText(this.playlist.getCurrentItem());
    }
    if (message.length() == 0)
    {
      message = getString(R.string.listening_to, new Object[] { AppIconResolver.getLabel(this, this.accentColor) });
    }
    Intent intent = new Intent("android.intent.action.SEND");
    intent.setType("text/plain");
    intent.putExtra("android.intent.extra.TEXT", message);
    startActivity(intent);
    processed = true;
    break;
  case R.id.goto_current_track: 
    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    
    processed = true;
    break;
  case R.id.stop: 
    if (this.audioService != null)
    {
      Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
      startService(serviceIntent);
    }
    processed = true;
    break;
  default:
    processed = false;
    break;
  }
  if (!processed)
  {
    boolean passedUp = super.onOptionsItemSelected(item);
    if (passedUp) {
      return true;
    }
    return false;
  }
  return true;
}

protected void onResume()
{
  super.onResume();
}

public void onDelayedAdLoad()
{
  super.onDelayedAdLoad();
  AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
}

public Object onRetainCustomNonConfigurationInstance()
{
  this.configRetained = true;
  return super.onRetainCustomNonConfigurationInstance();
}

/**
 * Every pause saves the list position and player state, so setupPlaylistList can restore the
 * scroll later.
 */
protected void onPause()
{
  super.onPause();
  savePlaybackState();
  this.configRetained = false;
}

/**
 * Saves an expandable playlist unless the manager is already saving or expanding. It cancels the
 * cache sync, unbinds both services, unregisters every receiver and stops the progress updates.
 */
protected void onStop()
{
  super.onStop();
  if ((this.playlistExpandable) && 
    (!Radio7825_PlaylistManager.isSavingOrExpanding(this))) {
    savePlaylist();
  }
  if (this.cacheSyncTask != null)
  {
    this.cacheSyncTask.cancel(true);
    this.cacheSyncTask = null;
  }
  // Read before the flags are reset, because the cache unbind below depends on whether a player
  // bind was requested.
  boolean bindingRequested = this.serviceStartRequested;
  if (this.serviceBound || this.serviceStartRequested)
  {
    unbindService(this.playerConnection);
    this.serviceBound = false;
    this.serviceStartRequested = false;
  }
  if (this.cacheBound || bindingRequested)
  {
    unbindService(this.cacheConnection);
    this.cacheBound = false;
  }
  if (this.audioServiceReceiver != null)
  {
    this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
    this.audioServiceReceiver = null;
  }
  if (this.setRingtoneReceiver != null)
  {
    this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
    this.setRingtoneReceiver = null;
  }
  if (this.cacheReceiver != null)
  {
    this.broadcastManager.unregisterReceiver(this.cacheReceiver);
    this.cacheReceiver = null;
  }
  if (this.playlistManagerReceiver != null)
  {
    this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
    this.playlistManagerReceiver = null;
  }
  // Removes pending progressUpdater posts on the time view. Posts made on the seek bar are not
  // removed here.
  if (this.timeCurrentView != null)
  {
    this.timeCurrentView.removeCallbacks(this.progressUpdater);
  }
  // The title and seek bar views are dropped so they are looked up again after restart. A null
  // title view also lets refreshPlaybackUi set the title afresh.
  this.trackTitleView = null;
  this.seekBar = null;
  hideRefreshAction();
}

/**
 * Keys mirror the ones onCreate reads. The info dialog's scroll offset is captured only while that
 * dialog is shown.
 */
public void onSaveInstanceState(Bundle outState)
{
  super.onSaveInstanceState(outState);
  if (this.pendingTrack != null) {
    outState.putParcelable("GettingTrackInfo", this.pendingTrack);
  }
  outState.putString("LastBad7Html", this.lastBadHtml);
  
  outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
  if ((this.showingTrackInfo) && (this.trackInfoView != null))
  {
    View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
    if (scrollView != null)
    {
      this.trackInfoScrollY = scrollView.getScrollY();
      outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
    }
  }
  outState.putString("TrackInfoTitle", this.trackInfoTitle);
  outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
  outState.putString("TrackInfoArtist", this.trackInfoArtist);
  outState.putString("TrackInfoYear", this.trackInfoYear);
  outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
  outState.putString("TrackInfoDescription", this.trackInfoDescription);
  
  outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
  outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
  outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
  outState.putString("StatusText", this.statusText);
}

protected void onRestoreInstanceState(Bundle savedInstanceState)
{
  super.onRestoreInstanceState(savedInstanceState);
}

/**
 * Dialog 2 fills the title and five optional sections from the trackInfo fields. Dialog 3 starts
 * the lookup, so a new task runs each time the progress dialog is prepared.
 */
protected void onPrepareDialog(int id, Dialog dialog)
{
  super.onPrepareDialog(id, dialog);
  if (id == 2)
  {
    if ((!this.showingTrackInfo) || (this.trackInfoView == null)) {
      return;
    }
    TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
    if (titleText != null)
    {
      String title = this.trackInfoTitle;
      // A missing or empty title shows the track_has_no_title text instead.
      if ((title == null) || (title.length() == 0)) {
        title = getString(R.string.track_has_no_title);
      }
      titleText.setText(title);
    }
    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
    TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
    // Each section hides its heading, rule and text together (8 = GONE) when its value is null or
    // empty, and shows them (0 = VISIBLE) otherwise. The album, year, shoutcast and description
    // sections follow the same pattern.
    if ((this.trackInfoArtist == null) || (this.trackInfoArtist.length() <= 0))
    {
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
    else
    {
      if (artistHeading != null) {
        artistHeading.setVisibility(0);
      }
      if (artistLine != null) {
        artistLine.setVisibility(0);
      }
      if (artistText != null)
      {
        artistText.setText(this.trackInfoArtist);
        artistText.setVisibility(0);
      }
    }
    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
    TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
    if ((this.trackInfoAlbum == null) || (this.trackInfoAlbum.length() <= 0))
    {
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
    else
    {
      if (albumHeading != null) {
        albumHeading.setVisibility(0);
      }
      if (albumLine != null) {
        albumLine.setVisibility(0);
      }
      if (albumText != null)
      {
        albumText.setText(this.trackInfoAlbum);
        albumText.setVisibility(0);
      }
    }
    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
    TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
    if ((this.trackInfoYear == null) || (this.trackInfoYear.length() <= 0))
    {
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
    else
    {
      if (yearHeading != null) {
        yearHeading.setVisibility(0);
      }
      if (yearLine != null) {
        yearLine.setVisibility(0);
      }
      if (yearText != null)
      {
        yearText.setText(this.trackInfoYear);
        yearText.setVisibility(0);
      }
    }
    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
    TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
    if ((this.trackInfoShoutcast == null) || (this.trackInfoShoutcast.length() <= 0))
    {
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
    else
    {
      if (shoutcastHeading != null) {
        shoutcastHeading.setVisibility(0);
      }
      if (shoutcastLine != null) {
        shoutcastLine.setVisibility(0);
      }
      if (shoutcastText != null)
      {
        shoutcastText.setText(this.trackInfoShoutcast);
        shoutcastText.setVisibility(0);
      }
    }
    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
    TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
    if ((this.trackInfoDescription == null) || (this.trackInfoDescription.length() <= 0))
    {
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
    else
    {
      if (descriptionHeading != null) {
        descriptionHeading.setVisibility(0);
      }
      if (descriptionLine != null) {
        descriptionLine.setVisibility(0);
      }
      if (descriptionText != null)
      {
        descriptionText.setText(this.trackInfoDescription);
        descriptionText.setVisibility(0);
        
        // The saved scroll offset is applied in a post, so it runs after the dialog has laid out
        // its new text.
        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          scrollView.post(new Runnable()
          {
            public void run()
            {
              scrollView.scrollTo(0, Radio7825.this.trackInfoScrollY);
            }
          });
        }
      }
    }
  }
  else if (id == 3)
  {
    final AudioItem item = this.pendingTrack;
    if (item != null)
    {
      // A live stream is queried remotely unless its URI is the one recorded in lastBadHtml. In
      // that case the dialog opens at once with empty info.
      if (item.type.isLiveStream())
      {
        if (isNewHtml(item.uri))
        {
          this.pendingTrack = item;
          TrackInfoListener taskListener = new TrackInfoResultListener(this, item);
          RemoteInfoTask shoutcastTask = new RemoteInfoTask(taskListener);
          this.trackInfoTask = shoutcastTask;
          shoutcastTask.execute(new String[] { item.uri });
          return;
        }
        showTrackInfo(item, TrackInfo2.empty());
        return;
      }
      this.pendingTrack = item;
      TrackInfoCallback taskListener = new TrackInfoLoadedCallback(this, item);
      // Assets are read through a file descriptor from the APK. Other tracks are handed to
      // StreamInfoTask by URI.
      if (item.isAsset())
      {
        AssetInfoTask assetTask = new AssetInfoTask(taskListener);
        this.trackInfoTask = assetTask;
        try
        {
          String trackUri = item.uri;
          String folder = this.playlist != null ? this.playlist.folder : null;
          // Example: folder "music" and uri "a.mp3" give "music/a.mp3". A null or empty folder
          // leaves "a.mp3".
          String filename = (folder != null) && 
            (!"".equals(folder)) ? folder + "/" + 
            trackUri : trackUri;
          AssetFileDescriptor afd = getAssets().openFd(filename);
          assetTask.execute(new AssetFileDescriptor[] { afd });
        }
        catch (IOException e)
        {
          e.printStackTrace();
          this.trackInfoTask = null;
          this.pendingTrack = null;
          if (this.uiHandler != null) {
            this.uiHandler.post(new ShowTrackInfoRunnable(this, item));
          }
        }
        return;
      }
      StreamInfoTask streamTask = new StreamInfoTask(taskListener);
      this.trackInfoTask = streamTask;
      streamTask.execute(new String[] { item.uri });
    }
    else if (this.uiHandler != null) {
      this.uiHandler.post(new TrackInfoFailedRunnable(this));
    }
  }
}

protected Dialog onCreateDialog(int id)
{
  Dialog dialog = null;
  switch (id)
  {
  case 3: 
    ProgressDialog progDialog = new ProgressDialog(this);
    String msg = getString(R.string.getting_track_info);
    progDialog.setMessage(msg);
    progDialog.setIndeterminate(true);
    // Cancelling the progress dialog cancels the lookup and removes the dialog, so the next
    // showDialog(3) builds and prepares it anew.
    progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      public void onCancel(DialogInterface dialog)
      {
        if (Radio7825.this.trackInfoTask != null)
        {
          Radio7825.this.trackInfoTask.cancel(true);
          Radio7825.this.trackInfoTask = null;
          Radio7825.this.pendingTrack = null;
          Radio7825.this.removeDialog(3);
        }
      }
    });
    return progDialog;
  case 2: 
    // The inflated view is kept in trackInfoView because onPrepareDialog and onSaveInstanceState
    // look up its children.
    this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView);
    

    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        // Both OK and cancel clear the flag, so a recreated activity does not reopen the dialog.
        Radio7825.this.showingTrackInfo = false;
      }
    });
    builder.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      public void onCancel(DialogInterface dialog)
      {
        Radio7825.this.showingTrackInfo = false;
      }
    });
    dialog = builder.create();
    break;
  default: 
    return super.onCreateDialog(id);
  }
  return dialog;
}

/**
 * Clears the task and pending track right away, then posts the dialog work to the UI handler. This
 * takes the result from the remote listener's callback to the main thread.
 */
private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
{
  this.trackInfoTask = null;
  
  this.pendingTrack = null;
  if (this.uiHandler != null) {
    this.uiHandler.post(new Runnable()
    {
      public void run()
      {
        Radio7825.this.removeDialog(3);
        Radio7825.this.fillTrackInfo(item, trackInfo);
        Radio7825.this.trackInfoScrollY = 0;
        
        Radio7825.this.showingTrackInfo = true;
        Radio7825.this.showDialog(2);
        
        Radio7825.this.isNewHtml(item.uri);
      }
    });
  }
}

private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo)
{
  // With no info, or the shared empty instance, only the item's title and description are shown.
  if ((trackInfo == null) || (trackInfo == TrackInfo2.empty()))
  {
    this.trackInfoTitle = item.title;
    
    this.trackInfoAlbum = "";
    this.trackInfoArtist = "";
    this.trackInfoYear = "";
    this.trackInfoShoutcast = "";
    this.trackInfoDescription = item.description;
  }
  else
  {
    String newLine = System.getProperty("line.separator");
    
    this.trackInfoTitle = item.title;
    if (trackInfo.getSongTitle().length() > 0) {
      // Example: item "Station" with song "Tune" gives "Station", two line separators, then
      // "Tune".
      this.trackInfoTitle += newLine + newLine + trackInfo.getSongTitle();
    }
    this.trackInfoAlbum = "";
    this.trackInfoArtist = "";
    this.trackInfoYear = "";
    
    this.trackInfoDescription = item.description;
    
    // Any non-zero online value counts as online. The shoutcast section becomes five lines:
    // status, current and unique listeners, peak, maximum, and bitrate.
    int statusId = trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
    this.trackInfoShoutcast = (getString(statusId) + newLine + 
      getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners) }) + newLine + 
      getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(trackInfo.peakListeners) }) + newLine + 
      getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(trackInfo.maxListeners) }) + newLine + 
      getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(trackInfo.bitrate) }));
  }
}

/**
 * False for a null URI or for the value stored in lastBadHtml, so a remote lookup is skipped in
 * those cases.
 */
private boolean isNewHtml(String uri)
{
  return (uri != null) && (!uri.equals(this.lastBadHtml));
}

/**
 * Private preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
 */
private SharedPreferences getPlayerPreferences()
{
  return getSharedPreferences("com.mivorio.dev130378.app196718.AudioActivity", 0);
}

protected boolean getHandleCustomWindowColor()
{
  return false;
}

protected boolean isParentReachable()
{
  return parentChecker.isReachable(this, "material");
}

public String[] getParentClassNamesArray()
{
  return getResources().getStringArray(R.array.activity_000_classes);
}

protected void setContentView()
{
  setContentView(R.layout.audio_main);
}

protected boolean isToolbarEnabled()
{
  return true;
}

protected boolean isDetailActivity()
{
  return false;
}

protected String getActivityTypeForAnalytics()
{
  return "Radio";
}

protected String getActivityTitleForAnalytics()
{
  return getString(R.string.Radio7825_activity_title);
}

/**
 * Carries the service's current track over to a replacement list and hands that list to the
 * service. It returns early when the service holds a different list that neither matches the
 * current list nor is the same playlist as the new one.
 */
private void updateServicePlaylist(Playlist newPlaylist)
{
  if ((this.audioService == null) || (newPlaylist == null)) {
    return;
  }
  Playlist servicePlaylist = this.audioService.getPlaylist();
  if (servicePlaylist != null)
  {
    Playlist.prepare();
    if (!servicePlaylist.matches(this.playlist))
    {
      if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
        return;
      }
      // If the service's index is unset or points at an item other than the one the service
      // reports, the track is found in the new list by item, then by URI. Example: a service item
      // at index 4 that moved to index 2 gives setCurrentIndex(2).
      int currentTrackIndex = servicePlaylist.getCurrentIndex();
      if ((currentTrackIndex == -1) || 
        (!AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), this.audioService.getCurrentItem())))
      {
        AudioItem track = this.audioService.getCurrentItem();
        currentTrackIndex = -1;
        if (track != null)
        {
          currentTrackIndex = newPlaylist.indexOf(track);
          if (currentTrackIndex == -1) {
            currentTrackIndex = newPlaylist.indexOfUri(track.uri);
          }
        }
      }
      if (newPlaylist.isValidIndex(currentTrackIndex)) {
        newPlaylist.setCurrentIndex(currentTrackIndex);
      }
    }
    // The new list takes the service's playback state so the rows show the right status.
    newPlaylist.playerState = this.audioService.getState();
  }
  this.audioService.setPlaylist(newPlaylist);
  this.audioService.playerType = 3;
}

/**
 * The manager reads the list to save from its static current playlist, so that is set before the
 * SAVE intent starts.
 */
private void savePlaylist()
{
  Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio7825.PlaylistManager.action.SAVE", null, this, Radio7825_PlaylistManager.class);
  
  intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7825_playlist.json");
  Radio7825_PlaylistManager.setCurrentPlaylist(this.playlist);
  
  startService(intent);
}

private void savePlaybackState()
{
  if (this.layoutManager == null) {
    return;
  }
  // The first fully visible row is stored, or 0 when none is fully visible. setupPlaylistList
  // scrolls back to it.
  int lastTrackIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
  if (lastTrackIndex == -1) {
    lastTrackIndex = 0;
  }
  SharedPreferences prefs = getPreferences(0);
  if (prefs == null) {
    return;
  }
  SharedPreferences.Editor editor = prefs.edit();
  if (editor == null) {
    return;
  }
  editor.putInt("listIndex", lastTrackIndex);
  if (this.playlist != null)
  {
    editor.putString("playerState", this.playlist.playerState.name());
    
    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
  }
  editor.commit();
}

/**
 * The result comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
 */
private void loadPlaylistWithMaxAge(long maxAgeMillis)
{
  Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio7825.PlaylistManager.action.LOAD", null, this, Radio7825_PlaylistManager.class);
  
  intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7825_playlist.json");
  intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
  
  startService(intent);
}

/**
 * Installs an expander-built playlist without resource arrays as the manager's current list. The
 * manager receives the four resource ids to fill it and saves the result itself. The spinner stays
 * on until PLAYLIST_EXPANDED or an expanding error arrives.
 */
private void expandPlaylist()
{
	  Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio7825.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio7825_PlaylistManager.class);
    
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.storageKey = "Radio7825/radio_playlist_196718_130378_7825";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getPlaybackOrder();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Playlist plist = expander.build();
    Radio7825_PlaylistManager.setCurrentPlaylist(plist);
    
    intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", R.array.Radio7825_track_files);
    intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio7825_track_titles);
    intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio7825_track_descriptions);
    intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio7825_track_types);
    intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7825_playlist.json");
    intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    

    startService(intent);
    showRefreshAction();
 
}

/**
 * Creates the adapter once and later only swaps its playlist, then scrolls to the saved row. When
 * the service is bound, it also serves a pending autoplay request.
 */
private void setupPlaylistList()
{
  if (this.recyclerView == null) {
    return;
  }
  PlaylistAdapter adapter;
  if (this.recyclerView.getAdapter() == null)
  {
    adapter = new PlaylistAdapter(this, this, this, this.playlist, 
      R.layout.audio_list_row_radio7825);
    this.recyclerView.setAdapter(adapter);
  }
  else
  {
    adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setPlaylist(this.playlist);
    }
  }
  SharedPreferences prefs = getPreferences(0);
  if (prefs != null)
  {
    int firstTrackIndex = prefs.getInt("listIndex", 0);
    if (this.layoutManager != null) {
      this.layoutManager.scrollToPosition(firstTrackIndex);
    }
  }
  if ((this.playlist != null) && (this.audioService != null))
  {
    boolean samePlaylist;
    // The requested track plays only if the service is stopped, or is paused on another list. The
    // request is cleared either way, so it runs at most once.
    if (this.autoPlayTrack >= 0)
    {
      samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
      if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && 
        (!samePlaylist))) {
        playTrack(this.autoPlayTrack);
      }
      this.autoPlayTrack = -1;
    }
    else if (this.autoPlayPending)
    {
      samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
      if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && 
        (!samePlaylist)))
      {
        playTrack(0);
      } else
      {
        this.autoPlayPending = false;
        return;
      }
    }
    else
    {
      return;
    }
    this.autoPlayPending = false;
  }
}

/**
 * A value of -1 takes the text colour of the toolbar theme, leaving the previous colour if no
 * theme is set. Any other value is used as given, then applied as an SRC_IN filter on the buttons
 * and as the colour of the title and time text.
 */
private void applyThemeColors(int i)
{
  if (i == -1)
  {
    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
    {
      i = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      
      this.activeColor = i;
    }
  }
  else
  {
    this.activeColor = i;
  }
  this.tintColor = this.activeColor;
  int appTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
  if (appTheme != 0) {
    this.tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, appTheme), this.activeColor);
  }
  ImageView imageView = (ImageView)findViewById(R.id.play);
  if (imageView != null) {
    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
  }
  imageView = (ImageView)findViewById(R.id.pause);
  if (imageView != null) {
    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
  }
  TextView textView = (TextView)findViewById(R.id.track_title);
  if (textView != null) {
    textView.setTextColor(this.activeColor);
  }
  textView = (TextView)findViewById(R.id.time_current);
  if (textView != null) {
    textView.setTextColor(this.activeColor);
  }
  imageView = (ImageView)findViewById(R.id.stop);
  if (imageView != null) {
    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
  }
}

protected void onToolbarSwatchReady(int backgroundColor, int textColor)
{
  // -1 means no background colour; the control bar then keeps its colour while the text colour is
  // still applied.
  if (backgroundColor != -1)
  {
    this.toolbarColor = backgroundColor;
    LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setBackgroundColor(this.toolbarColor);
    }
  }
  applyThemeColors(textColor);
}

/**
 * Does nothing unless the service plays this screen's list. Otherwise it shows the position, or
 * 0:00 when the service reports -1, and starts the one-second progressUpdater while playing.
 */
private void refreshPlaybackUi()
{
  if ((this.audioService == null) || (!isPlaylistPlaying())) {
    return;
  }
  if (this.audioService.hasTrack())
  {
    if (this.trackTitleView == null) {
      setTrackTitle(this.audioService.getNowPlayingText());
    }
    String timeStr = "0:00";
    int position = this.audioService.getPosition();
    if (position != -1) {
      timeStr = TimeFormatter.format(position);
    }
    setTimeText(timeStr);
    if (this.audioService.isPlaying()) {
      if (this.timeCurrentView != null) {
        // Removing pending posts before posting again keeps a single progress loop running.
        this.timeCurrentView.removeCallbacks(this.progressUpdater);
        this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
      }
    }
  }
  else
  {
    setTimeText("0:00");
  }
  updatePlayPauseButtons(this.audioService.isPlaying());
}

private void updatePlayPauseButtons(boolean isPlaying)
{
  // The pause button shows only while the service plays this list, and play shows in every other
  // case, so exactly one of them is visible.
  boolean hasTracks = (isPlaying) && (isPlaylistPlaying());
  if (this.playButton == null) {
    this.playButton = ((ImageButton)findViewById(R.id.play));
  }
  if (this.playButton != null) {
    if (hasTracks) {
      this.playButton.setVisibility(8);
    } else {
      this.playButton.setVisibility(0);
    }
  }
  if (this.pauseButton == null) {
    this.pauseButton = ((ImageButton)findViewById(R.id.pause));
  }
  if (this.pauseButton != null) {
    if (hasTracks)
    {
      this.pauseButton.setVisibility(0);
    }
    else
    {
      this.pauseButton.setVisibility(8);
      return;
    }
  }
}

/**
 * The position is checked through the adapter, and an index with no item stops before anything is
 * sent. Otherwise the service is given this list and told to play that index.
 */
private void playTrack(int position)
{
  if (this.playlist != null) {
    this.playlist.setCurrentIndex(position);
  }
  AudioItem currentItem = null;
  PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
  if (adapter != null) {
    currentItem = adapter.getItem(position);
  }
  if (currentItem == null) {
    return;
  }
  if (this.audioService != null)
  {
    this.audioService.setPlaylist(this.playlist);
    this.audioService.playerType = 3;
    this.audioService.setAutoPlay(false);
    
    Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
    serviceIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", position);
    startService(serviceIntent);
    
    // Clearing the title view makes refreshPlaybackUi set the title again for the new track.
    this.trackTitleView = null;
    // If the service is not bound yet, it is bound with the same play intent, and
    // onServiceConnected refreshes the controls.
    if (!this.serviceBound)
    {
      this.serviceStartRequested = true;
      bindService(serviceIntent, this.playerConnection, 1);
    }
    else
    {
      refreshPlaybackUi();
    }
  }
}

private void resetSeekBar()
{
  if (this.seekBar == null) {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
  }
  if (this.seekBar != null) {
    this.seekBar.setProgress(0);
  }
  setTimeText("0:00");
}

/**
 * True only when the service is bound and holds the same playlist as this screen, as judged by
 * isSamePlaylist.
 */
private boolean isPlaylistPlaying()
{
  if ((this.audioService == null) || (this.playlist == null)) {
    return false;
  }
  Playlist p = this.audioService.getPlaylist();
  return this.playlist.isSamePlaylist(p);
}

private Playlist.ShuffleMode getPlaybackOrder()
{
  // The saved PLAYLIST_MODE preference, SEQUENTIAL when none is stored.
  Playlist.ShuffleMode order = Playlist.ShuffleMode.valueOf(getPlayerPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
  // valueOf throws on a stored name that is not a ShuffleMode constant.
  if (order == null)
  {
    if (this.playlist != null) {
      order = this.playlist.shuffleMode;
    } else if (this.audioService != null) {
      order = this.audioService.getShuffleMode();
    } else {
      order = Playlist.ShuffleMode.SEQUENTIAL;
    }
  }
  return order;
}

/**
 * Example: title "Song" with album "A", artist "B" and year "Y" gives "Song (A, B, Y)". A remote
 * item then gets " " and its URI, an untitled item uses the URI alone, and the result is wrapped
 * in the listening_to string.
 */
private String getNowPlayingText(AudioItem item)
{
  String text = "";
  if (item != null)
  {
    String title = item.title;
    if ((title != null) && (title.length() > 0))
    {
      String album = item.album;
      String artist = item.artist;
      String year = item.year;
      
      boolean hasAlbum = (album != null) && (album.length() > 0);
      boolean hasArtist = (artist != null) && (artist.length() > 0);
      boolean hasYear = (year != null) && (year.length() > 0);
      if ((hasAlbum) || (hasArtist) || (hasYear))
      {
        title = title + " (";
        if (hasAlbum)
        {
          title = title + album;
          if (hasArtist)
          {
            title = title + ", ";
            title = title + artist;
          }
          if (hasYear) {
            title = title + ", " + year;
          }
        }
        else if (hasArtist)
        {
          title = title + artist;
          if (hasYear) {
            title = title + ", " + year;
          }
        }
        else if (hasYear)
        {
          title = title + year;
        }
        title = title + ")";
      }
      boolean trackHasShoutcast = item.isRemote();
      if (trackHasShoutcast)
      {
        if (title.length() > 0) {
          title = title + " ";
        }
        title = title + item.uri;
      }
      text = title;
    }
    else
    {
      title = item.uri;
      if ((title != null) && (title.length() > 0)) {
        text = item.uri;
      }
    }
  }
  int resId = R.string.listening_to;
  return getString(resId, new Object[] { text });
}

/**
 * The order is applied to the local list, to the service's list when bound, and to the stored
 * preference that getPlaybackOrder reads. A toast follows only for a non-empty message, so menu
 * picks stay silent.
 */
private void setPlaylistOrder(Playlist.ShuffleMode order, String userMessage)
{
  if (this.playlist != null) {
    this.playlist.shuffleMode = order;
  }
  Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
  if (servicePlaylist != null) {
    servicePlaylist.shuffleMode = order;
  }
  SharedPreferences prefs = getPlayerPreferences();
  if (prefs != null)
  {
    SharedPreferences.Editor editor = prefs.edit();
    if (editor != null)
    {
      editor.putString("PLAYLIST_MODE", order.name());
      editor.commit();
    }
  }
  if ((userMessage != null) && (userMessage.length() > 0)) {
    showToast(userMessage);
  }
}

/**
 * The service, the local list and the REPEAT_MODE preference are all updated. A toast follows only
 * for a non-empty message.
 */
private void setRepeatMode(Playlist.RepeatMode mode, String userMessage)
{
  if (this.audioService != null) {
    this.audioService.setRepeatMode(mode);
  }
  if (this.playlist != null) {
    this.playlist.repeatMode = mode;
  }
  SharedPreferences prefs = getPlayerPreferences();
  if (prefs != null)
  {
    SharedPreferences.Editor editor = prefs.edit();
    if (editor != null)
    {
      editor.putString("REPEAT_MODE", mode.name());
      editor.commit();
    }
  }
  if ((userMessage != null) && (userMessage.length() > 0)) {
    showToast(userMessage);
  }
}

private void showToast(String message)
{
  if ((message != null) && (message.length() > 0))
  {
    // A single Toast is reused, so fast taps replace its text instead of queueing separate toasts.
    if (this.toast == null) {
      this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (this.toast != null)
    {
      this.toast.setText(message);
      this.toast.show();
    }
  }
}

/**
 * Updates the time, and the seek bar when it exists, then reposts itself every second while the
 * service is playing. A position of -1 is shown as 0:00.
 */
private Runnable progressUpdater = new Runnable()
{
  public void run()
  {
    if (Radio7825.this.audioService == null) {
      return;
    }
    int pos;
    if (Radio7825.this.seekBar != null)
    {
      pos = Radio7825.this.audioService.getPosition();
      if (pos == -1)
      {
        Radio7825.this.seekBar.setProgress(pos);
        Radio7825.this.setTimeText("0:00");
      }
      else
      {
        Radio7825.this.seekBar.setProgress(pos);
        Radio7825.this.setTimeText(Radio7825.formatTime(pos));
      }
      if (Radio7825.this.audioService.isPlaying()) {
        Radio7825.this.seekBar.postDelayed(Radio7825.this.progressUpdater, 1000L);
      }
    }
    else
    {
      Radio7825.isRadio();
      pos = Radio7825.this.audioService.getPosition();
      if (pos != -1) {
        Radio7825.this.setTimeText(Radio7825.formatTime(pos));
      } else {
        Radio7825.this.setTimeText("0:00");
      }
      if (Radio7825.this.audioService.isPlaying()) {
        Radio7825.this.timeCurrentView.postDelayed(Radio7825.this.progressUpdater, 1000L);
      }
    }
  }
};

private void setTimeText(String text)
{
  if (this.timeCurrentView == null) {
    this.timeCurrentView = ((TextView)findViewById(R.id.time_current));
  }
  if (this.timeCurrentView != null) {
    this.timeCurrentView.setText(text);
  }
}

/**
 * Stops the blink and forces the time view visible (0 = VISIBLE), so it is not left hidden
 * mid-blink.
 */
private void showTimeView()
{
  if ((this.blinkTimer == null) || (this.timeCurrentView == null)) {
    return;
  }
  this.blinkTimer.stop();
  this.timeCurrentView.setVisibility(0);
}

private void hideRefreshAction()
{
  if (this.refreshMenuItem != null) {
    android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
  }
  this.refreshSpinning = false;
}

/**
 * Expanding the action view shows the spinner. Before the menu exists, refreshSpinning is set
 * instead so onCreateOptionsMenu starts it later.
 */
private void showRefreshAction()
{
  if (this.refreshMenuItem != null) {
    android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
    this.refreshSpinning = false;
  } else {
    this.refreshSpinning = true;
  }
}

  
  /**
   * The item id carries the track index and the group carries the action. Any group case that
   * breaks out of the switch, including refused or disabled actions, still returns true at the
   * end, while unknown groups go to the superclass.
   */
  public boolean onContextItemSelected(MenuItem item)
  {
    int trackIndex = item.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem track = this.playlist.getItem(trackIndex);
        if (track != null)
        {
          track.type.isLiveStream();
          // The track is stored before showDialog(3), because onPrepareDialog starts the lookup
          // from pendingTrack.
          this.pendingTrack = track;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    case 1: 
      if (!this.ringtoneAllowed) {
        break;
      }
      // Setting a sound needs WRITE_SETTINGS on API 23 and later. Otherwise the user is sent to
      // the settings screen, and onActivityResult resumes the request.
      if (canWriteSettings()) {
        setRingtoneWithPermission(1, trackIndex);
      } else {
        requestWriteSettingsPermission(1, trackIndex);
      }
      return true;
    case 2: 
      if (!this.notificationAllowed) {
        break;
      }
      if (canWriteSettings()) {
        setRingtoneWithPermission(2, trackIndex);
      } else {
        requestWriteSettingsPermission(2, trackIndex);
      }
      return true;
    case 3: 
      if (!this.alarmAllowed) {
        break;
      }
      if (canWriteSettings()) {
        setRingtoneWithPermission(3, trackIndex);
      } else {
        requestWriteSettingsPermission(3, trackIndex);
      }
      return true;
    case 4: 
      if (!this.shareAllowed) {
        break;
      }
      Intent shareIntent = null;
      if (this.playlist != null)
      {
        AudioItem track = this.playlist.getItem(trackIndex);
        if (track != null)
        {
          String message = getNowPlayingText(track);
          if (message.length() == 0)
          {
            message = getString(R.string.listening_to, new Object[] { AppIconResolver.getLabel(this, this.accentColor) });
          }
          shareIntent = new Intent("android.intent.action.SEND");
          shareIntent.setType("text/plain");
          shareIntent.putExtra("android.intent.extra.TEXT", message);
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      if (shareIntent != null)
      {
        startActivity(shareIntent);
        return true;
      }
      break;
    case 16: 
      if ((this.audioService == null) || (this.playlist == null)) {
        break;
      }
      // Pause and stop act only on the track that is current in the list the service is playing.
      if ((!this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || (!this.playlist.isCurrentIndex(trackIndex))) {
        break;
      }
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      return true;
    case 17: 
      if ((this.audioService == null) || (this.playlist == null)) {
        break;
      }
      if ((!this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || (!this.playlist.isCurrentIndex(trackIndex))) {
        break;
      }
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      return true;
    case 18: 
      if ((this.audioService == null) || (this.playlist == null)) {
        break;
      }
      boolean processed = false;
      // The current playing track is sought back to 0. Any other track only has its cached resume
      // position reset, which needs the cache service to be bound.
      if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex)))
      {
        this.audioService.playerType = 3;
        this.audioService.setAutoPlay(false);
        this.audioService.seekTo(0);
        if (this.audioCacheService != null) {
          this.audioCacheService.setPosition(this.playlist.getUri(trackIndex), 0);
        }
        processed = true;
      }
      else if (this.audioCacheService != null)
      {
        this.audioCacheService.setPosition(this.playlist.getUri(trackIndex), 0);
        processed = true;
      }
      if (processed)
      {
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
          
          return true;
        }
      }
      break;
    case 15: 
    case 14: 
      playTrack(trackIndex);
      getAnalyticsEventName();getActivityTitleForAnalytics();
      return true;
    case 19: 
      if (this.playlist == null) {
        break;
      }
      AudioItem deleteItem = this.playlist.getItem(trackIndex);
      if (deleteItem == null) {
        break;
      }
      // A bound cache service deletes directly; otherwise a DELETE intent asks the service to do
      // it.
      if (this.audioCacheService != null)
      {
        this.audioCacheService.delete(deleteItem.uri);
        
        return true;
      }
      Intent deleteIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
      deleteIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", deleteItem.uri);
      
      startService(deleteIntent);
      return true;
    case 13: 
      if ((this.playlist == null) || (this.audioCacheService == null)) {
        break;
      }
      AudioItem cancelItem = this.playlist.getItem(trackIndex);
      if (cancelItem == null) {
        break;
      }
      this.audioCacheService.cancelDownload(cancelItem.uri);
      
      return true;
    case 12: 
      if (this.playlist == null) {
        break;
      }
      AudioItem downloadItem = this.playlist.getItem(trackIndex);
      // Only cacheable tracks that are not live streams can be downloaded.
      if ((downloadItem == null) || (!downloadItem.isCacheable()) || (downloadItem.type.isLiveStream())) {
        break;
      }
      if (this.audioCacheService != null)
      {
        this.audioCacheService.download(downloadItem.uri);
        
        return true;
      }
      Intent downloadIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
      downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", downloadItem.uri);
      
      downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false);
      startService(downloadIntent);
      return true;
    case 11: 
      if (this.playlist == null) {
        break;
      }
      AudioItem playItem = this.playlist.getItem(trackIndex);
      if ((playItem == null) || (!playItem.isCacheable()) || (playItem.type.isLiveStream())) {
        break;
      }
      // The play intent is wrapped in a PendingIntent and passed to the download, so the cache
      // service can start playback once the file is ready. A null PendingIntent is reported with a
      // toast.
      int requestCode = IdGenerator.next();
      Playlist playlist = this.playlist;
      String trackTitle = playItem.title;
      
      Intent serviceIntent = new Intent("com.mivorio.dev130378.app196718.audio.action.PLAY", null, this, AudioService.class);
      serviceIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", trackIndex);
      serviceIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
      if (playlist != null) {
        serviceIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID", playlist.id);
      }
      String pmPrefix = Radio7825_PlaylistManager.getActionPrefix();
      serviceIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX", pmPrefix);
      if ((trackTitle != null) && (!trackTitle.isEmpty())) {
        serviceIntent.putExtra("com.mivorio.dev130378.app196718.extra.TITLE", trackTitle);
      }
      // The PendingIntent to reload the playlist uses its own request code from IdGenerator, so it
      // is not confused with the play intent.
      Intent loadPlaylistIntent = 
        Radio7825_PlaylistManager.createLoadIntent(this, "Radio7825_playlist.json");
      serviceIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, 
        IdGenerator.next(), loadPlaylistIntent, 0));
      
      PendingIntent autoPlayIntent = PendingIntent.getService(this, 
        requestCode, serviceIntent, 0);
      if (autoPlayIntent == null)
      {
        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        return true;
      }
      if (this.audioCacheService != null) {
        this.audioCacheService.download(playItem.uri, false, true, 
          autoPlayIntent);
      } else {
        Intent cacheIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        
        cacheIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", playItem.uri);
        cacheIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", true);
        cacheIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT", 
          autoPlayIntent);
        
        startService(cacheIntent);
      }
      getAnalyticsEventName();getActivityTitleForAnalytics();
      return true;
    default:
      return super.onContextItemSelected(item);
    }
    return true;
  }
  
  /**
   * Always true below API 23, where WRITE_SETTINGS needs no runtime grant.
   */
  private boolean canWriteSettings()
  {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }
  
  /**
   * Remembers the group and track, then asks the user. OK (-1, BUTTON_POSITIVE) opens this
   * package's write-settings screen with request code 50. Cancel, any other button or dismissal
   * clears the pending request.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int itemIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingRingtoneType = itemIndex;
    String message = getString(R.string.write_settings_permission_request);
    
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -1: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          
          intent.setData(Uri.parse("package:com.mivorio.dev130378.app196718"));
          Radio7825.this.startActivityForResult(intent, 50);
          break;
        case -2: 
          Radio7825.this.pendingRequestCode = -1;
          Radio7825.this.pendingRingtoneType = -1;
          break;
        default: 
          Radio7825.this.pendingRequestCode = -1;
          Radio7825.this.pendingRingtoneType = -1;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      public void onCancel(DialogInterface dialog)
      {
        Radio7825.this.pendingRequestCode = -1;
        Radio7825.this.pendingRingtoneType = -1;
      }
    };
    showPermissionDialog(message, listener, cancelListener);
  }
  
  /**
   * On return from the settings screen, the remembered request continues only if the permission is
   * now granted. Otherwise it is dropped.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingRingtoneType != -1)) {
          setRingtoneWithPermission(this.pendingRequestCode, this.pendingRingtoneType);
        }
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * Request codes 1, 2 and 3 are the menu groups and map to sound types 1, 2 and 4. A grant result
   * of 0 (PERMISSION_GRANTED) sets the sound, and the pending request is cleared in every case.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setAsRingtone(this.pendingRingtoneType, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setAsRingtone(this.pendingRingtoneType, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setAsRingtone(this.pendingRingtoneType, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingRingtoneType = -1;
  }
  
  /**
   * Reconciles the cache service's records for every playlist track with the files on disk and
   * with the player's state. The background pass returns whether anything changed, and
   * onPostExecute redraws the list only then.
   */
  final class CacheSyncTask
    extends AsyncTask<Object, Object, Object>
  {
    Radio7825 owner;
    
    protected final Object doInBackground(Object[] params)
    {
      boolean updateUi = false;
      Playlist playlist = this.owner.playlist;
      AudioService audioService = this.owner.audioService;
      if ((playlist != null) && (this.owner.audioCacheService != null)) {
    	    boolean checkCacheUpdates;
    	    
    	    boolean cacheNewTracks = CachePrefs.isCachingEnabled();
    	    boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
    	    if (audioService != null)
    	    {
    	      AudioItem currentTrack = null;
    	      // Player states are applied only when the service plays this list. Otherwise the
    	      // current track is the empty item, so no track counts as current.
    	      if (playlist.isSamePlaylist(audioService.getPlaylist()))
    	      {
    	        checkCacheUpdates = true;
    	        currentTrack = audioService.getCurrentItem();
    	      }
    	      else
    	      {
    	        checkCacheUpdates = false;
    	        currentTrack = AudioItem.empty();
    	      }
    	      int trackCount = playlist.size();
    	      for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
    	      {
    	        AudioItem item = playlist.getItem(i);
    	        if (item != null)
    	        {
    	          String uri = item.uri;
    	          boolean isCurrentTrackItem = item.matches(currentTrack);
    	          if (this.owner.audioCacheService.hasItem(uri))
    	          {
    	            CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
    	            // A cached entry whose file is gone, or any cached entry when caching is off,
    	            // is marked not downloaded. A DOWNLOADED entry without the cached flag becomes
    	            // downloaded or NONE, depending on whether caching is on and the file exists.
    	            if (cacheItem.cached) {
    	              if ((!cacheNewTracks) || 
    	                (!this.owner.isCachedFile(cacheItem.fileName)))
    	              {
    	                this.owner.audioCacheService.setDownloaded(uri, false);
    	                updateUi = true;
    	              }
    	            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
    	              if ((cacheNewTracks) && 
    	                (this.owner.isCachedFile(cacheItem.fileName))) {
    	                this.owner.audioCacheService.setDownloaded(uri, true);
    	              } else {
    	                this.owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
    	              }
    	              updateUi = true;
    	            }
    	            CacheItem.CacheState cacheState = cacheItem.state;
    	            // With auto-download on, queued cacheable non-live tracks start downloading. A
    	            // PLAYING or STREAMING state left on any track that is not the current one
    	            // becomes STOPPED.
    	            if ((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED))
    	            {
    	              if ((item.isCacheable()) && (!item.type.isLiveStream())) {
    	                this.owner.audioCacheService.download(item.uri);
    	              }
    	            }
    	            else if (((cacheState == CacheItem.CacheState.PLAYING) || 
    	              (cacheState == CacheItem.CacheState.STREAMING)) && (
    	              (!checkCacheUpdates) || (!isCurrentTrackItem)))
    	            {
    	              this.owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
    	              updateUi = true;
    	            }
    	          }
    	          // The current track gets STREAMING or PLAYING while playing and PAUSED while
    	          // paused, as the service reports.
    	          if ((checkCacheUpdates) && (isCurrentTrackItem)) {
    	            if (audioService.isPlaying())
    	            {
    	              if (audioService.isStreaming()) {
    	                this.owner.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
    	              } else {
    	                this.owner.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
    	              }
    	              updateUi = true;
    	            }
    	            else if (audioService.isPaused())
    	            {
    	              this.owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
    	              updateUi = true;
    	            }
    	          }
    	        }
    	      }
    	    }
    	    else
    	    {
    	      // Without the player only the file check runs, and playback states are left as they
    	      // are.
    	      int trackCount = playlist.size();
    	      for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
    	      {
    	        AudioItem item = playlist.getItem(i);
    	        if (item != null)
    	        {
    	          String uri = item.uri;
    	          if (this.owner.audioCacheService.hasItem(uri))
    	          {
    	            CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
    	            if (cacheItem.cached)
    	            {
    	              if ((!cacheNewTracks) || 
    	                (!this.owner.isCachedFile(cacheItem.fileName)))
    	              {
    	                this.owner.audioCacheService.setDownloaded(uri, false);
    	                updateUi = true;
    	              }
    	            }
    	            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
    	            {
    	              if ((cacheNewTracks) && 
    	                (this.owner.isCachedFile(cacheItem.fileName))) {
    	                this.owner.audioCacheService.setDownloaded(uri, true);
    	              } else {
    	                this.owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
    	              }
    	              updateUi = true;
    	            }
    	          }
    	        }
    	      }
    	    }
      }
      else if (this.owner.playlist != null)
      {
        AudioCacheService cacheService = this.owner.audioCacheService;
      }
      return new Boolean(updateUi);
    }
    
    protected final void onCancelled() {}
    
    protected final void onPostExecute(Object result)
    {
      Boolean updateUi = (Boolean)result;
      // Nothing is redrawn after cancellation or when no record changed.
      if ((!isCancelled()) && (updateUi.booleanValue()) && 
        (this.owner.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * True only with a bound cache service, a non-empty key, and an existing file at the path the
   * service gives for that key.
   */
  private boolean isCachedFile(String cacheKey)
  {
    if ((this.audioCacheService == null) || (cacheKey == null) || 
      (cacheKey.length() <= 0)) {
      return false;
    }
    return new File(this.audioCacheService.getPath(cacheKey)).exists();
  }
  
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    // Gives the service a playlist if it has none or an empty one. If it holds the same playlist,
    // this screen adopts the service's instance so both share index and state. Pending autoplay
    // then runs, with an explicit track taking precedence over track 0.
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      ServiceBinder playerBinder = (ServiceBinder)binder;
      
      Radio7825.this.audioService = ((AudioService)playerBinder.serviceReference.get());
      Radio7825.this.serviceBound = true;
      
      Radio7825.isRadio();
      Radio7825.this.refreshPlaybackUi();
      if ((Radio7825.this.audioService != null) && (Radio7825.this.isPlaylistPlaying()) && 
        (Radio7825.this.audioService.getState() == AudioService.PlaybackState.Paused) && 
        (Radio7825.this.blinkTimer != null)) {
        Radio7825.this.blinkTimer.start();
      }
      if ((Radio7825.this.playlist != null) && (Radio7825.this.audioService != null))
      {
        Playlist servicePlaylist = Radio7825.this.audioService.getPlaylist();
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
        {
          Radio7825.this.audioService.setPlaylist(Radio7825.this.playlist);
          Radio7825.this.audioService.playerType = 3;
          Radio7825.this.audioService.setAutoPlay(Radio7825.isCacheEnabled());
        }
        else if (Radio7825.this.playlist.isSamePlaylist(servicePlaylist))
        {
          Radio7825.this.playlist = servicePlaylist;
          Radio7825.this.audioService.playerType = 3;
          Radio7825.this.audioService.setAutoPlay(Radio7825.isCacheEnabled());
          Radio7825.isCacheEnabled();
          
          PlaylistAdapter adapter = 
            (PlaylistAdapter)Radio7825.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        Radio7825.isCacheEnabled();
        if (Radio7825.this.autoPlayTrack >= 0)
        {
          Radio7825.this.playTrack(Radio7825.this.autoPlayTrack);
          Radio7825.this.autoPlayTrack = -1;
          Radio7825.this.autoPlayPending = false;
          return;
        }
        if (Radio7825.this.autoPlayPending)
        {
          Radio7825.this.playTrack(0);
          Radio7825.this.autoPlayPending = false;
        }
      }
    }
    
    public void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared. audioService keeps its reference until onDestroy.
      Radio7825.this.serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      // Points the service at the shared cache file and merges this screen's own cache file into
      // it before the sync pass reads the records.
      Radio7825.this.audioCacheService = ((AudioCacheService)((ServiceBinder)binder).serviceReference.get());
      Radio7825.this.cacheBound = true;
      Radio7825.this.audioCacheService.setCacheFile("audio_cache.dat");
      Radio7825.this.audioCacheService.mergeCache("Radio7825_cache.dat");
      Radio7825.isCacheEnabled();
      // The list's cache states are brought in line with the files now that the cache is known.
      Radio7825.this.cacheSyncTask = new CacheSyncTask();
      Radio7825.this.cacheSyncTask.owner = Radio7825.this;
      Radio7825.this.cacheSyncTask.execute();
    }
    
    public void onServiceDisconnected(ComponentName name)
    {
      Radio7825.this.cacheBound = false;
      Radio7825.this.cacheListener = null;
      Radio7825.isCacheEnabled();
    }
  };
  
  private boolean hasTelephony()
  {
    TelephonyManager theTelephonyManager = (TelephonyManager)getSystemService("phone");
    
    // A missing TelephonyManager counts as telephony present. Otherwise phone type 0
    // (PHONE_TYPE_NONE) means no telephony.
    return (theTelephonyManager == null) || (theTelephonyManager.getPhoneType() != 0);
  }
  
  /**
   * requestCode is the menu group (1, 2 or 3). Without WRITE_EXTERNAL_STORAGE, the permission is
   * requested with that code, after a rationale dialog when Android asks for one, and
   * onRequestPermissionsResult finishes. With it, the sound is set at once.
   */
  private void setRingtoneWithPermission(final int requestCode, final int itemIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingRingtoneType = itemIndex;
    String message;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
      if (showRationale)
      {
        message = getString(R.string.file_save_permission_request);
        
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            case -1: 
              ActivityCompat.requestPermissions(Radio7825.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio7825.this.pendingRequestCode);
              
              break;
            case -2: 
              Radio7825.this.pendingRequestCode = -1;
              Radio7825.this.pendingRingtoneType = -1;
              break;
            default: 
              Radio7825.this.pendingRequestCode = -1;
              Radio7825.this.pendingRingtoneType = -1;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialog)
          {
            Radio7825.this.pendingRequestCode = -1;
            Radio7825.this.pendingRingtoneType = -1;
          }
        };
        showPermissionDialog(message, listener, cancelListener);
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
        

        return;
      }
    }
    else
    {
      switch (requestCode)
      {
      case 1: 
        setAsRingtone(itemIndex, 1);
        break;
      case 2: 
        setAsRingtone(itemIndex, 2);
        break;
      case 3: 
        // Group 3 maps to type 4, the alarm type that getRingtoneTypeName names.
        setAsRingtone(itemIndex, 4);
      }
      this.pendingRequestCode = -1;
      this.pendingRingtoneType = -1;
      
      return;
    }
  }
  
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    // Both buttons share one listener, which tells them apart by the which value. Dismissal goes
    // to cancelListener.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }
  
  private void setTrackTitle(String title)
  {
    this.statusText = title;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }
  }
  
  private void setAsRingtone(int itemIndex, int type)
  {
    // Requires mounted external storage. Live streams are refused, as is the ringtone type on a
    // device without telephony. Other tracks go to SetRingtoneService with the item, the playlist
    // folder and the type, and its result arrives as a broadcast to SetRingtoneReceiver.
    String state = Environment.getExternalStorageState();
    if ("mounted".equals(state))
    {
      String errorMsg = null;
      AudioItem currentTrack = null;
      if (this.playlist != null)
      {
        if (this.playlist.isValidIndex(itemIndex)) {
          currentTrack = this.playlist.getItem(itemIndex);
        }
        if (currentTrack != null)
        {
          String typeName;
          if (currentTrack.type.isLiveStream())
          {
            typeName = getRingtoneTypeName(type);
            errorMsg = getString(R.string.unable_to_set_live_stream, new Object[] { typeName });
          }
          else if ((!hasTelephony()) && (type == 1))
          {
            errorMsg = getString(R.string.unable_to_set_ringtone_on_wifi);
          }
          else
          {
            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", currentTrack);
            
            serviceIntent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            
            serviceIntent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", type);
            
            startService(serviceIntent);
          }
        }
        else
        {
          errorMsg = getString(R.string.error_could_not_get_selected_item);
        }
      }
      else
      {
        errorMsg = getString(R.string.error_no_playlist);
      }
      if (errorMsg != null) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      String typeName = getRingtoneTypeName(type);
      String errorMsg = getString(R.string.unable_to_set_no_external_storage, new Object[] { typeName });
      
      Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Maps 1, 2 and 4 to the ringtone, notification and alarm names, and throws
   * IllegalArgumentException for any other type.
   */
  private String getRingtoneTypeName(int type)
  {
    int typeNameResource = 0;
    switch (type)
    {
    case 1: 
      typeNameResource = R.string.ringtone;
      break;
    case 2: 
      typeNameResource = R.string.notification_sound;
      break;
    case 4: 
      typeNameResource = R.string.alarm_sound;
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(typeNameResource);
  }
  
  private static String getAnalyticsEventName()
  {
    // Yields "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Receives the remote lookup result for a live stream and hands it to showTrackInfo, which posts
   * to the UI thread.
   */
  final class TrackInfoResultListener
  		implements TrackInfoListener
  	{

  	@Override
  	public final void onTrackInfo(TrackInfo2 trackinfo) {
  		radio.showTrackInfo(item, trackinfo);
  	}

  	@Override
  	public final void onError(String lastResponse, int errorCode) {

  		// On error codes -3 and -1 the last response is stored in lastBadHtml. Other codes leave
  		// it unchanged.
  		switch(errorCode){
  			case -3:
  			case -1:
  				radio.lastBadHtml = lastResponse;
  				break;
  		}
  	}

  		final Radio7825 radio;
  		final AudioItem item;

  		TrackInfoResultListener(Radio7825 radio, AudioItem item) {
  			this.radio = radio;
  			this.item = item;
  		}

  	}

  /**
   * Receives the asset or stream lookup result and calls removeDialog and showDialog directly. A
   * null result shows the title and description with empty artist, album and year.
   */
  final class TrackInfoLoadedCallback
  		implements TrackInfoCallback {

  	@Override
  	public final void onTrackInfo(TrackInfo trackinfo) {
  		radio.removeDialog(3);
  		radio.trackInfoTask = null;
  		radio.trackInfoTitle = item.title;
  		if(trackinfo != null){
  			radio.trackInfoArtist = trackinfo.artist;
  			radio.trackInfoAlbum = trackinfo.album;
  			radio.trackInfoYear = trackinfo.year;
  		}
  		else{
  			radio.trackInfoArtist = "";
  			radio.trackInfoAlbum = "";
  			radio.trackInfoYear = "";
  		}
  		radio.trackInfoShoutcast = "";
  		radio.trackInfoDescription = item.description;
  		radio.trackInfoScrollY = 0;
  		radio.showingTrackInfo = true;
  		radio.pendingTrack = null;
  		radio.showDialog(2);
  	}

  	final Radio7825 radio;
  	final AudioItem item;

  	TrackInfoLoadedCallback(Radio7825 radio, AudioItem item) {
  		this.item = item;
  		this.radio = radio;
  		}

  }

  /**
   * Posted when an asset cannot be opened. It closes the progress dialog and opens the info dialog
   * with only the title and description.
   */
  final class ShowTrackInfoRunnable
  		implements Runnable {

  	@Override
  	public final void run() {
  		radio.removeDialog(3);
  		radio.trackInfoTask = null;
  		// The pending track is cleared before showingTrackInfo is set to true.
  		radio.pendingTrack = null;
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
  	final Radio7825  radio;
  	final AudioItem  item;

  	ShowTrackInfoRunnable(Radio7825 radio, AudioItem item) {

  		this.item = item;
  		this.radio = radio;
  		}

  }

  /**
   * Posted when the progress dialog is prepared with no pending track. It closes that dialog and
   * reports the failure in a toast.
   */
  final class TrackInfoFailedRunnable
  		implements Runnable {

  	@Override
  	public final void run() {
  		radio.removeDialog(3);
  		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  	}

  	final Radio7825 radio;


  	TrackInfoFailedRunnable(Radio7825 radio) {
  		this.radio = radio;
  		}
  }
}
