package com.mivorio.dev130378.app196718;

import android.Manifest;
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
 * Serves as click listener for the control buttons and as item-click and context-menu listener for
 * the PlaylistAdapter that refreshList installs, so every user action on this screen comes back
 * into this class.
 */
public class Radio40675 extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener {

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog builds the dialog for each id once
     * and onPrepareDialog fills or starts work for it each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_PROGRESS = 3;

    /**
     * Request types for setting a sound; the same numbers go to requestPermissions as request
     * codes, so onRequestPermissionsResult can map each code back to a RingtoneManager type.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;

    /**
     * Context menu group ids; onContextItemSelected dispatches on the group, while the item id of
     * each entry holds the playlist position it was created for.
     */
    private static final int CTXMENU_GROUP_SET_AS_RINGTONE = 1;
    private static final int CTXMENU_GROUP_SET_AS_NOTIFICATION = 2;
    private static final int CTXMENU_GROUP_SET_AS_ALARM = 3;
    private static final int CTXMENU_GROUP_SHARE_AUDIO = 4;
    private static final int CTXMENU_GROUP_TRACK_INFO = 6;
    private static final int CTXMENU_GROUP_LOAD_TRACK_AND_PLAY_FROM_CACHE = 11;
    private static final int CTXMENU_GROUP_DOWNLOAD = 12;
    private static final int CTXMENU_GROUP_DELETE_CACHED_TRACK = 13;
    private static final int CTXMENU_GROUP_CHANGE_TRACK_POSITION = 14;
    private static final int CTXMENU_GROUP_PLAY = 15;
    private static final int CTXMENU_GROUP_PAUSE = 16;
    private static final int CTXMENU_GROUP_STOP = 17;
    private static final int CTXMENU_GROUP_RESTART = 18;
    private static final int CTXMENU_GROUP_DELETE_TRACK = 19;

    private static boolean logEnabled = true;
    /**
     * Static so one checker serves every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentNavigation = new MivorioActivity.ParentChecker();

    /**
     * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills its child views
     * and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog; saved and restored through the bundle, applied
     * after the description is set, and reset to 0 whenever fresh info is prepared.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog; onPrepareDialog hides the heading, separator line and text
     * of any section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * -1 marks the color as not yet resolved; onCreate resolves it once, and the share paths pass
     * it to AppIconResolver.getLabel for the fallback text.
     */
    int accentColor = -1;
    /**
     * The list on screen; null until onCreate builds it or a manager broadcast delivers it, and it
     * may be swapped for the service's own instance in onServiceConnected.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache records, started when the cache service connects and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistLoader cacheHandle;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Track whose info is being fetched; set before the progress dialog is shown and cleared on
     * each completion or cancel path, and saved in the bundle so a recreated activity restarts the
     * fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task, kept so onDestroy and a cancel of the progress dialog can cancel it.
     */
    TrackInfoTask pendingTrackTask;
    /**
     * Written by TrackInfoResultListener.onError and read by isNewBadHtml; a live stream whose uri
     * equals it skips the remote fetch, and it is kept across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays call for manager-driven expansion; it decides whether
     * onStop saves through the manager and whether onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit track is requested, refreshList and onServiceConnected start track
     * 0 once the service is known.
     */
    private boolean autoPlayPending;
    /**
     * -1 means no request is pending; type and position are held across the system write-settings
     * screen and the permission dialog so the result handlers know which sound and track to set.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set by onCreateOptionsMenu when the refresh entry is kept; while null, showRefreshProgress
     * records its request in refreshInProgress instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress was requested before the menu existed; onCreateOptionsMenu shows
     * the progress then, and the flag is saved in the bundle.
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh entry in the options menu; set when the playlist is expandable.
     */
    private boolean needsRefresh;
    /**
     * True while the info dialog is up; its OK button and cancel clear it, and it is saved so
     * recreation knows the dialog is showing.
     */
    boolean showingTrackInfo;
    /**
     * Set when the system retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queuing a second toast.
     */
    private Toast toast = null;
    /**
     * Background color from the toolbar swatch, applied to the music controls layout.
     */
    private int toolbarColor;
    private int toolbarTextColor = -536870913;
    private int toolbarTintColor = -536870913;

    /**
     * Cached track title view; onStop and playTrack set it to null, and updatePlaybackUi reads the
     * now-playing text from the service only while it is null.
     */
    private TextView titleView;
    /**
     * Last title passed to setTrackTitle; saved in the bundle and compared with the no_track
     * string when playback stops.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView timeView;
    /**
     * serviceBinding marks a requested bind and serviceBound a connected one; together they stop
     * onStart from binding twice and tell onStop what to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra on first creation; -1 means none,
     * and it is consumed once by refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Decide which sound and share entries the track context menu offers; sharing is on by
     * default, the three sound entries off.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareEnabled = true;

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all four receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio40675_activity_title);

        // The control bar stub is inflated with radio_controls; an inflated id of -1 lets the
        // inflated layout keep its own root id, and the stub is hidden if nothing was inflated.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up lazily and wired only if the layout contains it, so a layout
        // without one of them still works.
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

        // audio_main must contain R.id.recycler, since the view is configured below without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only when still -1, so a value already set is kept.
        if (accentColor == -1) {
            accentColor = AppIconResolver.resolve(this);
        }

        // Becomes true when a track info fetch was running at save time; it lowers the maximum
        // playlist age passed to the manager below.
        boolean haveTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // The item whose info fetch was interrupted; with it restored, the recreated progress
            // dialog's onPrepareDialog starts the fetch again.
            pendingTrackItem  =
                  (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            haveTrackInfo = (pendingTrackItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once so the control bar does not start blank before the
            // service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores refresh state so the progress indicator and refresh entry reappear when the
            // menu is built again.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The intent is read only on first creation, so a recreated activity does not start its
        // auto-play track a second time.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean dummy = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is not already loading or expanding, this decides how to obtain the
        // playlist; otherwise the running job's broadcast will deliver it.
        if (! Radio40675_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio40675_track_types,
                    R.array.Radio40675_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // 24*60*60*1000 gives 86,400,000 ms, one day; 0 is passed instead when track info
                // was showing or being fetched, and the value travels as MAX_AGE_MILLISECS in the
                // LOAD intent.
                long maxAgeMillis = (showingTrackInfo || haveTrackInfo) ? 0 : 24*60*60*1000L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable list is built at once from the four resource arrays and shown
                // through refreshList, with no manager round trip; the storage key matches the one
                // expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Radio40675/radio_playlist_196718_130378_40675";
                Playlist.PlaylistExpander withTracks = expander.withResources(this,
                        R.array.Radio40675_track_files,
                        R.array.Radio40675_track_titles,
                        R.array.Radio40675_track_descriptions,
                        R.array.Radio40675_track_types);
                // Shuffle comes from the stored preference while repeat starts off, the same
                // settings the manager broadcasts are given in PlaylistManagerReceiver.
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = getPlaybackMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();
                refreshList();
            }
        } else {
            // With the manager busy, expandability is computed from the arrays only on first
            // creation; after recreation the restored flag is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio40675_track_types,
                        R.array.Radio40675_track_files);
                needsRefresh = playlistExpandable;
            }
            // The menu may not exist yet, so showRefreshProgress records the request and
            // onCreateOptionsMenu shows it later.
            if (Radio40675_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Tints the controls with the theme's text color before any swatch arrives;
        // onToolbarSwatchReady repeats this with the swatch's foreground color.
        applyToolbarTheme(-1);

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch here keeps its callback from filling fields or showing dialogs for
        // a destroyed activity.
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        // Stops the pause blink so its runnable stops touching the time view.
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Reloads the content ad into the same layout onCreate used.
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only when a fetch is running, so an absent key restores as null and no fetch is
        // restarted.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // key is absent and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Every key written here is read back in onCreate under the same name, so a rename must
        // change both places.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start, so a preference change made elsewhere takes effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before binding so a later onStart or playTrack does not bind
        // again; the cache service is bound in the same step, which onStop relies on when deciding
        // to unbind it.
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app196718.audio.action.START", null,
                    this, AudioService.class);
            // The same player type value 3 is sent in each PLAYER_TYPE extra and set on
            // audioService.playerType throughout this class.
            intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls it, so each start and stop pair registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app196718.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev130378.app196718.Radio40675.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio40675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio40675.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio40675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio40675.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev130378.app196718.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Does nothing until the service has connected; onServiceConnected calls it again at that
        // point.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Receivers are unregistered while stopped, so manager broadcasts sent meanwhile were not
        // received; the stored status is checked here instead.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio40675_PlaylistManager.getStatus(this);
            // An EXPANDED status starts a fresh expansion, and the return keeps a load from being
            // requested as well.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // A SAVED status reloads the file with the one-day maximum age of 86,400,000 ms.
                loadPlaylist(24*60*60*1000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the first fully visible row and the player state so refreshList can scroll back
        // to the same place later.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded so the activity knows a configuration change is retaining an instance; onPause
        // clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A save is skipped while the manager is already saving or expanding, since an expansion
        // saves its result itself through SAVE_AFTER_EXPANDING.
        if (playlistExpandable) {
            if (!Radio40675_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelled so the background pass stops before the cache service is unbound below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Captured before the flags are reset because the cache service was bound in the same
        // onStart step, while cacheServiceBound stays false until its connection arrives.
        boolean bindingRequested = serviceBinding;
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound || bindingRequested) {
            unbindService(cacheServiceConnection);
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

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Removes the pending one-second progress updates posted on the time view.
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }
        // Clearing the cached views makes the next updatePlaybackUi look them up and reload the
        // now-playing title.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing on, the share entry is forced into the toolbar with its icon; with sharing
        // off it is removed from the menu.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry is kept only for expandable lists; a refresh requested before the menu
        // existed shows its progress now that the item can be found.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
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
        int itemId = item.getItemId();
        switch (itemId) {
            // Stop is sent as an intent carrying the service's own stop action to the service's
            // class, so the service handles it even if the binding changes.
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null, Radio40675.this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist, so
                // refreshList can scroll back to it.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle entries leave handled false, so after the mode is set the item is also
            // offered to super.
            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries count as handled only when a playlist exists to receive the mode.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text is built from the service's now-playing text, unless it is empty or
                // equals the no_track string; the current item's uri is added after a space when
                // the item is remote.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0
                            && !currentTrack.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentTrack);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningText(playlist.getCurrentItem());
                }
                // Empty text falls back to the listening_to string filled with the app label
                // resolved from the accent color.
                if (text.length() == 0) {
                    String appName = AppIconResolver.getLabel(this, accentColor);
                    text = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                // Shows the no_current_track message and reports the item as handled.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // Handled items return true at once; others go to super, and false is returned only when
        // super also declines.
        if (! handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the one requestWriteSettingsPermission passes with the system write-settings
        // screen; the result code is not consulted, access is checked again with canWriteSettings
        // instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // On success the remembered type and position continue to the storage permission
                // step; on refusal the pending request is forgotten.
                if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // The service gets this playlist before the play intent so TRACK_INDEX refers to
                // it; the index is the playlist's current index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Radio40675.this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Radio40675.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Radio40675.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, the service moves to the previous track;
                // otherwise only the local current index moves and the list is redrawn.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, Radio40675.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio40675.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service advances when it holds this list, otherwise
                // the local playlist advances in MANUAL mode and the list is redrawn.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Radio40675.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio40675.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // back to SEQUENTIAL, and a toast names the new state.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
                // counts as OFF, so a tap selects ONE_TRACK.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog, so the info views are refilled from the trackInfo fields each
        // time, including after recreation.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // The title section is shown in every case, falling back to track_has_no_title
                    // for a null or empty title.
                    titleText.setText((trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // Artist section: a non-empty value shows heading, separator line and text; a null
                // or empty value hides all three.
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View headerline = trackInfoView.findViewById(R.id.artist_line);
                TextView text =(TextView)
                        trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (headerline != null) {
                        headerline.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (headerline != null) {
                        headerline.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Album section, shown or hidden by the same rule as the artist section.
                header = trackInfoView.findViewById(R.id.album_heading);
                headerline = trackInfoView.findViewById(R.id.album_line);
                text =(TextView)
                        trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (headerline != null) {
                        headerline.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (headerline != null) {
                        headerline.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Year section, shown or hidden by the same rule as the artist section.
                header = trackInfoView.findViewById(R.id.year_heading);
                headerline = trackInfoView.findViewById(R.id.year_line);
                text =(TextView)
                        trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (headerline != null) {
                        headerline.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (headerline != null) {
                        headerline.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Section for the listener status text that showTrackInfo builds for live streams;
                // other paths set it empty, which hides it.
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                headerline = trackInfoView.findViewById(R.id.shoutcast_line);
                text =(TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (headerline != null) {
                        headerline.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (headerline != null) {
                        headerline.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Description section; the restored scroll offset is applied only when a
                // description is present.
                header = trackInfoView.findViewById(R.id.description_heading);
                headerline = trackInfoView.findViewById(R.id.description_line);
                text =(TextView)
                        trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (headerline != null) {
                        headerline.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout has measured the new
                            // text; a ScrollView limits scrollTo to its current content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (headerline != null) {
                        headerline.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_PROGRESS) {
            // With no pending item there is nothing to fetch, and the error runnable removes the
            // dialog and shows a toast instead.
            if (pendingTrackItem != null) {
                if (pendingTrackItem.type.isLiveStream()) {
                    // A live stream is fetched remotely only when its uri differs from
                    // lastBadHtml; otherwise the dialog goes straight to title and description
                    // through TrackInfo2.empty().
                    if (isNewBadHtml(pendingTrackItem.uri)) {
                        final AudioItem info = pendingTrackItem;
                        pendingTrackItem = info;

                        // The listener routes a successful result to showTrackInfo and an error to
                        // lastBadHtml.
                        RemoteInfoTask task = new RemoteInfoTask(new TrackInfoResultListener(this, info));
                        pendingTrackTask = task;
                        task.execute(new String[]{info.uri});
                    } else {
                        showTrackInfo(pendingTrackItem, TrackInfo2.empty());
                    }
                } else {
                    final AudioItem info = pendingTrackItem;
                    pendingTrackItem = info;

                    // For non-live tracks a null result keeps the item's title and blanks album,
                    // artist and year; the description is taken from the item in both cases.
                    final TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_PROGRESS);
                            if (result != null) {
                                trackInfoTitle = result.title;
                                trackInfoAlbum = result.album;
                                trackInfoArtist = result.artist;
                                trackInfoYear = result.year;
                            } else {
                                trackInfoTitle = info.title;
                                trackInfoAlbum = "";
                                trackInfoArtist = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = info.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Asset paths are prefixed with the playlist folder when it is non-empty, so
                    // folder "radio" and uri "a.mp3" open "radio/a.mp3".
                    if (pendingTrackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTrackTask = task;
                        try {
                            String path = pendingTrackItem.uri;
                            String parentDir = (playlist != null) ? playlist.folder : null;
                            if (parentDir != null && !parentDir.equals("")) {
                                path = parentDir + "/" + pendingTrackItem.uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, info));
                            }
                        }
                    } else {
                        // Other tracks are read by a StreamInfoTask from their uri, reporting to
                        // the same listener.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTrackTask = task;
                        task.execute(new String[]{pendingTrackItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_TRACK_INFO:
                // The view is inflated on each creation of the dialog and kept in trackInfoView
                // for onPrepareDialog and onSaveInstanceState.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                Dialog dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Closing by OK or cancel clears the flag so a later save
                                        // does not record the dialog as showing.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dlg;
            case DIALOG_TRACK_PROGRESS:
                // Indeterminate because the fetch reports no progress; the fetch itself is started
                // by onPrepareDialog.
                ProgressDialog progressDlg =
                        new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the fetch and removes the dialog, so the next
                                // showDialog builds a fresh one and prepares it again.
                                if (pendingTrackTask != null) {
                                    pendingTrackTask.cancel(true);
                                    pendingTrackTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_TRACK_PROGRESS);
                                }
                            }
                        });
                return progressDlg;
            default:
                return super.onCreateDialog(id);
        }
    }

    private boolean isNewBadHtml(String html) {
        // A null uri counts as not new; with lastBadHtml still null, any non-null uri counts as
        // new.
        return (html != null && ! html.equals(lastBadHtml));
    }

    private void showTrackInfo(final AudioItem info, final TrackInfo2 result) {
        // Pending state is cleared at once, while the dialog work is posted to the handler created
        // with the activity so it runs on that handler's thread.
        pendingTrackTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio40675.this.removeDialog(DIALOG_TRACK_PROGRESS);
                    String description;
                    // TrackInfo2.empty() is compared by identity, so only that exact instance
                    // selects the title-only branch.
                    if (result != null && result != TrackInfo2.empty()) {
                        String eol = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // Combines station and song: info.title "Station" with song title
                            // "Tune" gives "Station", two line separators, then "Tune".
                            description = info.title + eol + eol + result.getSongTitle();
                        } else {
                            description = info.title;
                        }
                        // Builds five status lines, online or offline, current and unique
                        // listeners, peak, maximum and bitrate, joined by the platform line
                        // separator, and shows them in the status section.
                        String status =
                                getString(result.online == 0 ?
                                        R.string.metadata_status_offline :
                                        R.string.metadata_status_online);
                        status += eol;
                        status += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        status += eol;
                        status += getString(R.string.metadata_peak_listeners,
                                result.peakListeners);
                        status += eol;
                        status += getString(R.string.metadata_max_listeners,
                                result.maxListeners);
                        status += eol;
                        status += getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoTitle = description;
                        trackInfoShoutcast = status;
                    } else {
                        trackInfoTitle = info.title;
                        trackInfoShoutcast = "";
                    }
                    // Album, artist and year are blanked on this path, so those sections stay
                    // hidden in the dialog.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = info.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio40675.this.showDialog(DIALOG_TRACK_INFO);
                    boolean newBadHtml = isNewBadHtml(info.uri);
                }
            });
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid position; each uses the position as item id so
        // onContextItemSelected can recover the track.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(CTXMENU_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Setting a ringtone also requires telephony, which hasTelephony reports.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CTXMENU_GROUP_SET_AS_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CTXMENU_GROUP_SET_AS_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CTXMENU_GROUP_SET_AS_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CTXMENU_GROUP_SHARE_AUDIO, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position set in onCreateItemContextMenu; an id of -1
        // goes straight to super.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case CTXMENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            boolean online = ! track.type.isLiveStream();
                            // Setting the pending item before showing the dialog lets
                            // onPrepareDialog pick the fetch method for this track.
                            pendingTrackItem = track;
                            showDialog(DIALOG_TRACK_PROGRESS);
                        }
                    }
                    return true;
                case CTXMENU_GROUP_SHARE_AUDIO:
                    if (shareAllowed) {
                        // Share text comes from getListeningText for the selected track, with the
                        // app-label text as fallback; a missing item or playlist shows an error
                        // toast instead.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem narrator =
                                    playlist.getItem(index);
                            if (narrator != null) {
                                String text = getListeningText(narrator);
                                if (text.length() == 0) {
                                    String appName = AppIconResolver.getLabel(this, accentColor);
                                    text = getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    return true;
                case CTXMENU_GROUP_SET_AS_RINGTONE:
                    // Two steps: write-settings access is checked first, and only with it granted
                    // does the storage permission request follow.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_PERMISSION_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, index);
                        }
                    }
                    return true;
                case CTXMENU_GROUP_SET_AS_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_PERMISSION_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, index);
                        }
                    }
                    return true;
                case CTXMENU_GROUP_SET_AS_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_PERMISSION_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, index);
                        }
                    }
                    return true;
                case CTXMENU_GROUP_CHANGE_TRACK_POSITION:
                    // Both position-change and play entries start the selected track through
                    // playTrack.
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case CTXMENU_GROUP_PLAY:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case CTXMENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // Only cacheable, non-live tracks are downloaded; a bound cache
                            // service is called directly, otherwise a DOWNLOAD intent with
                            // AUTOPLAY false starts it.
                            if (track.isCacheable() && ! track.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                    }
                    return true;
                case CTXMENU_GROUP_DELETE_CACHED_TRACK:
                    // Cancelling a cached download needs the bound cache service; without it
                    // nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                            return true;
                        }
                    }
                    return true;
                case CTXMENU_GROUP_LOAD_TRACK_AND_PLAY_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (track.isCacheable() && ! track.type.isLiveStream()) {
                                // A play intent for this index is wrapped in a PendingIntent and
                                // handed to the cache download with autoplay set; each
                                // PendingIntent gets a fresh IdGenerator request code so it is not
                                // merged with an earlier one.
                                int pendingIntentId =
                                        IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = track.title;
                                Intent playIntent = new Intent("com.mivorio.dev130378.app196718.audio.action.PLAY",
                                        null, Radio40675.this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio40675_PlaylistManager.getPrefsKeyPrefix());
                                if (title != null && ! title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TITLE",
                                            title);
                                }
                                // A nested PendingIntent carries the manager's load intent for the
                                // playlist file, so the play request also holds a way to load the
                                // saved playlist.
                                Intent loadPlaylistIntent = Radio40675_PlaylistManager.createLoadIntent(this,
                                        "Radio40675_playlist.json");
                                playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(),
                                                loadPlaylistIntent, 0));
                                PendingIntent pending =
                                        PendingIntent.getService(this,
                                                pendingIntentId, playIntent, 0);
                                // A null PendingIntent means the audio service cannot be started,
                                // so an error toast replaces the download.
                                if (pending == null) {
                                    Toast.makeText(Radio40675.this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri, false, true, pending);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT", pending);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                    }
                    return true;
                case CTXMENU_GROUP_DELETE_TRACK:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // Deletion goes to the bound cache service when available, otherwise
                            // through a DELETE intent carrying the track's uri.
                            if (audioCacheService != null) {
                                audioCacheService.delete(track.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    return true;
                case CTXMENU_GROUP_RESTART: {
                    // If the service holds this list and the index is its current track, playback
                    // seeks to 0 and the stored cache position is reset; otherwise only the stored
                    // position is reset to 0.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean sameList =
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        if (sameList && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(index), 0);
                            changed = true;
                        }
                        // The list is redrawn only when a position was actually reset.
                        if (changed) {
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                case CTXMENU_GROUP_PAUSE: {
                    boolean startPlayingAndPause = false;
                    // Pause is sent only when the service holds this playlist and the selected row
                    // is its current track; otherwise the entry is consumed without effect.
                    if (audioService != null && playlist != null) {
                        boolean sameList =
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        if (sameList) {
                            if (playlist.isCurrentIndex(index)) {
                                startPlayingAndPause = true;
                            }
                        }
                    }
                    if (startPlayingAndPause) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent i = new Intent(audioService.getPauseAction(),
                                null, Radio40675.this, audioService.getClass());
                        startService(i);
                        return true;
                    }
                    return true;
                }
                case CTXMENU_GROUP_STOP: {
                    boolean startPlayingAndStop = false;
                    // Stop follows the same rule as pause: only the current track of the service's
                    // own list is stopped.
                    if (audioService != null && playlist != null) {
                        boolean sameList =
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        if (sameList) {
                            if (playlist.isCurrentIndex(index)) {
                                startPlayingAndStop = true;
                            }
                        }
                    }
                    if (startPlayingAndStop) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent i = new Intent(audioService.getStopAction(),
                                null, Radio40675.this, audioService.getClass());
                        startService(i);
                        return true;
                    }
                    return true;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, so no play request is sent for them.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so access is reported as
        // available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
        // false.
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void requestWriteSettingsPermission(final int requestType,
                                                final int position) {
        // Type and position are stored before the dialog so onActivityResult can continue after
        // the system settings screen returns.
        pendingPermissionRequest = requestType;
        pendingPermissionPosition = position;
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The positive button opens the write-settings screen for this package
                            // with request code 50; the negative button and cancel forget the
                            // pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app196718"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    private void requestRingtonePermission(final int requestType,
                                           final int position) {
        pendingPermissionRequest = requestType;
        pendingPermissionPosition = position;
        // Without storage permission the runtime request is made, through an explanatory dialog
        // first when the system says a rationale should be shown.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The dialog reads the request type from the field at
                                        // click time and uses it as the request code.
                                        ActivityCompat.requestPermissions(Radio40675.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                            }
                        };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // The request type is the request code, so onRequestPermissionsResult maps it back
                // to a sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // With permission already granted the sound is set at once and the pending request is
            // cleared.
            switch (requestType) {
                case REQUEST_PERMISSION_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        // Both buttons share one listener, which tells them apart by the which argument.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE: {
                // The sound is set only when the first result is a grant; the position comes from
                // the field stored before the request.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending fields are reset after every result, including codes handed to super.
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    private void setAsRingtone(int position, int mediaType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and for ringtones telephony; each failure shows its own toast and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem track = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(mediaType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (! hasTelephony() &&
                            mediaType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the track, the playlist folder and the RingtoneManager
                    // type; it reports back through broadcasts that SetRingtoneReceiver listens
                    // for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", mediaType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(mediaType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        int descId;
        // Maps the three RingtoneManager types to display names; any other value throws
        // IllegalArgumentException, and setAsRingtone passes only these three.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                descId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                descId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                descId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(descId);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio40675_activity_title);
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
        // Class names of possible parent screens, taken from the activity_000_classes resource
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" key.
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // A background of -1 leaves the control bar unchanged; the foreground goes to
        // applyToolbarTheme, where -1 falls back to the theme color.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(fgColor);
    }

    // A color of -1 means: take the text color from the toolbar theme.
    private void applyToolbarTheme(int color) {
        // A theme id of 0 means the toolbar_theme attribute did not resolve, and then
        // toolbarTextColor keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarTextColor = color;
            }
        } else {
            toolbarTextColor = color;
        }
        // The tint starts as the text color and is replaced by the theme's tint when the theme
        // resolves, with the text color as the fallback.
        toolbarTintColor = toolbarTextColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId),
                    toolbarTextColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN replaces the icon's colors with the text color while keeping its alpha shape.
            playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarTextColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(toolbarTextColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the saved title stays current.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTimeText(String position) {
        // The view found here is also the one progressUpdater and the blinker use.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(position);
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio40675.PlaylistManager.action.SAVE",
                null, Radio40675.this, Radio40675_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio40675_playlist.json");
        // The playlist is handed over through the manager's static current-playlist slot; the
        // intent itself carries only the file name.
        Radio40675_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio40675.PlaylistManager.action.LOAD",
                null, Radio40675.this, Radio40675_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME",
                "Radio40675_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
        // the receiver start an expansion.
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio40675.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio40675_PlaylistManager.class);
        // A playlist shell with storage key and modes set is placed in the manager's slot, and the
        // resource array ids let the manager fill it.
        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.storageKey = "Radio40675/radio_playlist_196718_130378_40675";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio40675_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", R.array.Radio40675_track_files);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio40675_track_titles);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio40675_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio40675_track_types);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio40675_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the manager saves the result itself, which is why onStop
        // skips its own save while expanding.
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress stays shown until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides
        // it.
        showRefreshProgress();
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, so the top row 0 is stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState",
                                playlist.playerState.name());
                        edit.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // continues to stop.
                    edit.commit();
                }
            }
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set even when the adapter or service is missing, so a later play tap
            // starts from this track.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The track is taken from the adapter; with no adapter, or no such item, no play request
        // is sent.
        AudioItem track = (listAdapter != null) ?
                listAdapter.getItem(position) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Radio40675.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached view makes updatePlaybackUi load the new now-playing title.
            titleView = null;

            // A bound service gets its UI refresh now; otherwise the play intent is also used to
            // bind, and onServiceConnected refreshes later.
            if (serviceBound) {
                updatePlaybackUi();
            } else {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as context and both listeners, and later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_radio40675));
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            // Scrolls back to the row stored by savePlaylistState, the top row when nothing was
            // stored.
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean started;
            if (autoPlayTrack >= 0) {
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist; a paused track of this same list is left alone.
                started = audioService.isStopped() ||
                        (audioService.isPaused() && ! samePlaylist);
                if (started) {
                    playTrack(autoPlayTrack);
                }
                // The requested index is consumed whether or not it started: with autoPlayTrack 2
                // and the service paused on this list, nothing plays and the request is dropped.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                started = audioService.isStopped() ||
                        (audioService.isPaused() && ! samePlaylist);
                if (started) {
                    playTrack(0);
                }
            } else {
                // Nothing pending, so the auto-play flag is left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A separate preferences file holds PLAYLIST_MODE and REPEAT_MODE, apart from the activity
        // preferences used for list position.
        return getSharedPreferences("com.mivorio.dev130378.app196718.AudioActivity", Context.MODE_PRIVATE);
    }

    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Details go in parentheses after the title: artist "A" and year "1999" give "Song
                // (A, 1999)", album "B" alone gives "Song (B)".
                if (haveArtist || haveAlbum || haveYear) {
                    text = title + " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += (", " + album);
                        }
                        if (haveYear) {
                            text += (", " + year);
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += (", " + year);
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // Remote items add their uri after a space, so the shared text points to the
                // stream.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // Without a title the uri alone describes the item, or nothing when it is also
                // empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is wrapped in the listening_to string in every case, including an empty
        // description.
        return getString(R.string.listening_to, text);
    }

    private Playlist.ShuffleMode getPlaybackMode() {
        // The stored name defaults to SEQUENTIAL; Enum.valueOf throws IllegalArgumentException for
        // a stored name that is not a ShuffleMode.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void setPlaybackMode(Playlist.ShuffleMode mode, String toastText) {
        // The mode goes to the shown playlist and to the service's playlist, which may be the same
        // object, and is stored for the next launch.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist backgroundPlaylist =
                (audioService != null) ? audioService.getPlaylist() : null;
        if (backgroundPlaylist != null) {
            backgroundPlaylist.shuffleMode = mode;
        }
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Repeat mode goes to the service through its setter, to the shown playlist's field, and
        // into preferences under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // Hands a freshly loaded or expanded playlist to the audio service, keeping its current track.
    private void setPlaylistFromManager(Playlist loaded) {
        // Nothing is handed over until both the service and the loaded playlist exist.
        if (audioService != null && loaded != null) {
            Playlist backgroundPlaylist = audioService.getPlaylist();
            if (backgroundPlaylist != null) {
                Playlist.prepare();
                // When the service plays a list other than the shown one, the loaded list goes to
                // the service only if it is the same playlist; otherwise the service keeps its
                // own.
                if (!backgroundPlaylist.matches(playlist)) {
                    if (!backgroundPlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service's index is kept while it still points at the item being played;
                    // otherwise that item is looked up in the loaded list, by item first and by
                    // uri second.
                    int trackIndex = backgroundPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(backgroundPlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = loaded.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's current index
                    // unchanged.
                    if (loaded.isValidIndex(trackIndex)) {
                        loaded.setCurrentIndex(trackIndex);
                    }
                }
                // The loaded list takes over the service's playback state so rows show the right
                // status.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    private static boolean hasCachedFile(Radio40675 activity, String path) {
        // Static and given the activity so CacheSyncTask can call it; false without a cache
        // service or with a null or empty path, otherwise true when the cache file exists.
        return activity.audioCacheService != null && path != null && path.length() > 0
                && new File(activity.audioCacheService.getPath(path)).exists();
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once with empty text and reused afterwards.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void showRefreshProgress() {
        // Expanding the refresh item's action view shows the progress; without the item the
        // request is recorded for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            // Also clears the deferred request, so a later menu build does not show stale
            // progress.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    private boolean isPlaylistActive() {
        // True when the service is known and holds the same playlist as this screen; it gates
        // AudioServiceReceiver, prev and next, and the playback UI updates.
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this screen's list; in every other case play
        // is shown.
        boolean showPause = (playing && isPlaylistActive());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
             if (showPause) {
                 playButton.setVisibility(View.GONE);
             } else {
                 playButton.setVisibility(View.VISIBLE);
             }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlaybackUi() {
        // Updates the bar only when the service holds this playlist; the title is read only while
        // titleView is null, and a position of -1 shows "0:00".
        if (audioService != null) {
            if (isPlaylistActive()) {
                if (audioService.hasTrack()) {
                    if (titleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int currentPosition = audioService.getPosition();
                    setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                    if (audioService.isPlaying()) {
                        if (timeView != null) {
                            // Removing before posting keeps a single one-second progress update
                            // pending on the time view.
                            timeView.removeCallbacks(progressUpdater);
                            timeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
        }
    }

    /**
     * Current phase of the pause blink, flipped on each blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on its thread, and used to post dialog work from the fetch
     * callbacks.
     */
    private final Handler handler = new Handler();

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes from the binder's serviceReference.
            audioService =
                    (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlaylistActive()) {
                // A paused service playing this list starts the time blink at once.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist backgroundPlaylist =
                        audioService.getPlaylist();
                // A service with no list or an empty one gets this playlist without auto-play; if
                // it already holds the same playlist, this screen adopts the service's instance so
                // both share index and state.
                boolean invalidBackground = (backgroundPlaylist == null ||
                        backgroundPlaylist.size() == 0);
                if (invalidBackground) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(backgroundPlaylist)) {
                    playlist = backgroundPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(backgroundPlaylist);
                    }
                }
                // Pending auto-play requests wait for the service and run here, the explicit track
                // before the track-0 fallback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes; the service reference is kept.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file is set first and the per-radio cache merged after it, in this
            // order.
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio40675_cache.dat");

            // The list's cache states are brought in line with the files now that the cache is known.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio40675.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag so onStop does not unbind a connection that is gone.
            cacheServiceBound = false;
            cacheHandle = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent receivedIntent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();
            if (!"com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app196718.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from the playlist manager: loaded and expanded lists replace the shown one,
     * a missing file starts an expansion, and errors can end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();

            if ("com.mivorio.dev130378.app196718.Radio40675.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old one on screen.
                boolean syncService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                // A delivered list gets repeat OFF and the stored shuffle mode, matching what
                // onCreate builds.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist loaded =
                        Radio40675_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromManager(playlist);
                    refreshList();
                    // A loaded list is saved right back through the manager after it is shown.
                    savePlaylist();

                    // When the service had no list or the old one, it gets the new instance as
                    // well.
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev130378.app196718.Radio40675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.mivorio.dev130378.app196718.Radio40675.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case but without a save, since the expansion was started with
                // SAVE_AFTER_EXPANDING.
                boolean syncService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist loaded =
                        Radio40675_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromManager(playlist);
                    refreshList();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh progress ends even if the manager delivered no playlist.
                hideRefreshProgress();

            } else if (!"com.mivorio.dev130378.app196718.Radio40675.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app196718.Radio40675.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING changes the
                // UI, by ending the refresh progress.
                String status = receivedIntent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();

            // Broadcasts are ignored unless the service holds this screen's playlist, so playback
            // from another list does not change this bar.
            if (! isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action)) {
                String state = receivedIntent.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");
                int playerType = receivedIntent.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState, since valueOf throws on
                // null or unknown names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        // Playing ends the blink and makes the time view visible again, since the
                        // blink may have left it hidden.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the new title and resets the seek bar and time to
                            // the start.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Paused:
                        // Paused shows the play button and starts blinking the time view.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // Stopped resets seek bar and time, ends the blink, and blanks the title
                        // unless it already shows the no_track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                }

                // Redrawn after any state change so rows show the new playback state.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra, 0 when absent, feeds both the seek bar and the time
                    // text.
                    int position = receivedIntent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = receivedIntent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = receivedIntent.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");
                // An empty title shows no_track; while stopped, a title other than no_track is
                // blanked so stale text does not stay.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);

            } else if ("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action)) {
                String message = receivedIntent.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");
                // A service error message replaces the track title when present.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Blinks the elapsed-time view while playback is paused.
    private BlinkTimer blinker =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    // Each tick applies the current phase and then flips it, so starting from
                    // false the view goes invisible, visible, invisible.
                    if (timeView != null) {
                        timeView.setVisibility((blinkVisible) ?
                                View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the position from the service on each tick and reschedules itself one second
            // later while playing, on the seek bar when present and on the time view otherwise.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private static String getAnalyticsEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Background pass over the playlist that brings cache records in line with files on disk and
     * with the service's playback, returning whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio40675 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean updated = false;
            Playlist tracks = activity.playlist;
            AudioService audioService = activity.audioService;

            if (tracks != null && activity.audioCacheService != null) {
                // The caching and auto-download preferences are read once for the whole pass.
                boolean autoCache = CachePrefs.isCachingEnabled();
                boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean samePlaylist =
                            tracks.isSamePlaylist(audioService.getPlaylist());
                    // Outside this playlist an empty item stands in for the service's current
                    // item, so no track matches it below.
                    AudioItem currentTrack =
                            samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = tracks.size();
                    // The loop checks isCancelled on each step, so onStop's cancel ends the pass
                    // between tracks.
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem track = tracks.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean currentMatchesTrack = track.matches(currentTrack);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cached = activity.audioCacheService.getItem(uri);
                                // A record marked cached is reset when caching is off or its file
                                // is missing.
                                if (cached.cached) {
                                    boolean needsReset =
                                            (!autoCache || !hasCachedFile(activity, cached.fileName));
                                    if (needsReset) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    // A DOWNLOADED record not marked cached is marked cached when
                                    // caching is on and the file exists; otherwise its state drops
                                    // to NONE.
                                    if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean needsReset = !(autoCache
                                                && hasCachedFile(activity, cached.fileName));
                                        if (!needsReset) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cached.state;
                                // Queued cacheable, non-live tracks start downloading when
                                // auto-download is enabled.
                                if (queueEnabled &&  cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && ! track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state on a track that is not the
                                    // service's current one becomes STOPPED.
                                    if (! samePlaylist || ! currentMatchesTrack){
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live state, even when it had no cache record before.
                            if (samePlaylist && currentMatchesTrack){
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a bound audio service only the file checks run, and playback states
                    // are left unchanged.
                    int count = tracks.size();
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem track = tracks.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cached = activity.audioCacheService.getItem(uri);
                                if (cached.cached) {
                                    boolean needsReset =
                                            (!autoCache || !hasCachedFile(activity, cached.fileName));
                                    if (needsReset) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean needsReset = !(autoCache
                                                && hasCachedFile(activity, cached.fileName));
                                        if (!needsReset) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // The list is redrawn only when the pass finished uncancelled and changed a record.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Bridges the remote fetch started in onPrepareDialog: a result goes to showTrackInfo, and an
     * error can record the returned HTML.
     */
    final class TrackInfoResultListener implements TrackInfoListener {
        final Radio40675 radio;
        final AudioItem item;

        TrackInfoResultListener(Radio40675 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo2 info) {
            radio.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String html, int error) {
            // only these error codes keep the received HTML
            if (error == -3 || error == -1) {
                // Stored in lastBadHtml, which isNewBadHtml compares against track uris before
                // starting another remote fetch.
                radio.lastBadHtml = html;
            }
            return;
        }
    }

    /**
     * Fills the dialog fields for a fetched track: the title comes from the item, artist, album
     * and year from the result or blank when it is null.
     */
    final class TrackInfoLoadedCallback implements TrackInfoCallback {
        final Radio40675 radio;
        final AudioItem item;

        TrackInfoLoadedCallback(Radio40675 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The progress dialog is removed before the info dialog is shown, so both are not on
            // screen together.
            radio.removeDialog(DIALOG_TRACK_PROGRESS);
            radio.pendingTrackTask = null;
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
            radio.pendingTrackItem = null;
            radio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted from onPrepareDialog when an asset track cannot be opened, so the dialog still shows
     * the item's title and description.
     */
    final class ShowTrackInfoRunnable implements Runnable {
        final Radio40675 radio;
        final AudioItem item;

        ShowTrackInfoRunnable(Radio40675 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        /**
         * Same as the track info path without details: only title and description keep values.
         * The pending item is cleared before the fields are set here.
         */
        @Override
        public final void run() {
            radio.removeDialog(DIALOG_TRACK_PROGRESS);
            radio.pendingTrackTask = null;
            radio.pendingTrackItem = null;
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted from onPrepareDialog when the progress dialog is prepared with no pending item.
     */
    final class TrackInfoErrorRunnable implements Runnable {
        final Radio40675 radio;

        TrackInfoErrorRunnable(Radio40675 radio) {
            this.radio = radio;
        }

        /**
         * Failure path: removes the progress dialog and shows a long toast instead.
         */
        @Override
        public final void run() {
            radio.removeDialog(DIALOG_TRACK_PROGRESS);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
