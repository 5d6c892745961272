/*
 * Runs a radio playlist screen: it gets a playlist from Radio40678_PlaylistManager or builds one
 * from string-array resources, shows it in a RecyclerView, and turns play, pause, stop, next and
 * previous requests into startService intents for a bound AudioService. Playback, playlist and
 * cache events come back as local broadcasts, registered in onStart and unregistered in onStop,
 * and the receivers update the title, time text, seek bar and play/pause buttons. A bound
 * AudioCacheService lets PlaylistCacheTask bring each item's cache state in line with the files on
 * disk and the service's playback. The per-row context menu leads to a track-info dialog filled by
 * background lookups, to setting a track as ringtone, notification or alarm sound after permission
 * checks, to sharing, and to cache actions. Most screen state goes into the instance-state Bundle
 * in onSaveInstanceState and is read back in onCreate.
 */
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
 * The activity is its own click listener for the control buttons, and updateTrackList hands it to
 * PlaylistAdapter as both the row-click listener and the context-menu listener.
 */
public class Radio40678 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Obtained in onCreate and used for every receiver registration, so onStart must not run
     * before onCreate has set it.
     */
    private LocalBroadcastManager broadcastManager;
    private static boolean enabled = true;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared navHelper with the fixed key "material".
        return navHelper.isReachable(this, "material");
    }

    /**
     * Keys for the instance-state Bundle, written in onSaveInstanceState and read back in
     * onCreate. A key that is missing when read gives null, false or 0, so both places must use
     * the same constant.
     */
    private static final String PREF_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Under this key the Bundle holds the parcelable AudioItem whose track info was still being
     * fetched, not a boolean.
     */
    private static final String PREF_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String PREF_LAST_BAD_HTML = "LastBad7Html";
    private static final String PREF_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String PREF_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String PREF_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String PREF_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String PREF_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String PREF_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String PREF_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String PREF_TITLE_TEXT = "StatusText";
    private static final String PREF_EXPAND_PROGRESS = "StartProgressWhenActionReady";
    private static final String PREF_NEW_EXPANDED_LIST = "NeedRefreshAction";
    private static final String PREF_EXPANDABLE = "PlaylistIsExpandable";


    /**
     * Keys in the activity's own getPreferences file. savePlaybackState writes all three and
     * updateTrackList reads only LIST_INDEX back to restore the scroll position.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";
    /**
     * Keys in the shared file returned by getPrefs. setShuffleMode and setRepeatMode write them,
     * and getPlaylistMode reads PLAYLIST_MODE.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * -1 means not yet resolved. onCreate fills it once from AppIconResolver.resolve, and the
     * share paths pass it to AppIconResolver.getLabel for the fallback text.
     */
    int accentColor = -1;
    private boolean wasPaused;
    /**
     * The list the adapter shows. It is replaced when the manager reports PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED, and onServiceConnected swaps it for the service's own instance when both
     * describe the same playlist.
     */
    private Playlist playlist;
    /**
     * The sound kind, 1 for ringtone, 2 for notification, 3 for alarm, of a request waiting for a
     * permission. -1 means nothing is pending. The same value is used as the permission request
     * code.
     */
    private int pendingRequestTrack = -1;
    /**
     * The playlist position of the pending sound request. Despite its name it is passed as the
     * position argument of sendRingtoneIntent. -1 means nothing is pending.
     */
    private int pendingRequestType = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast is kept and reused, so showToast replaces the text already on screen instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * Starting colours for the controls; applyToolbarColor recomputes both whenever it runs.
     */
    private int trackColor = -536870913;
    private int toolbarTintColor = -536870913;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. Together with
     * serviceBinding it keeps onStart from binding a second time.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    /**
     * Set when bindService is called and cleared only in onStop. It covers the gap before
     * onServiceConnected arrives.
     */
    private boolean serviceBinding = false;
    /**
     * Null until cacheConnection connects. Every user either checks it or falls back to sending an
     * intent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * These flags decide which context-menu entries are added and which selections are acted on.
     * With their initial values only the share entry appears.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item; when true the item is forced into
     * the action bar.
     */
    private boolean shareMenuShown = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState reads
     * the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is up. The dialog's OK and cancel handlers clear it, and it
     * is saved so a recreated activity knows the dialog was showing.
     */
    boolean trackInfoShowing;
    /**
     * Vertical scroll offset of the track-info text, restored in onPrepareDialog and reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog, filled by setTrackInfo, TrackInfoLoadedCallback or
     * ShowTrackInfoRunnable. A null or empty value hides that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3) and cleared when the
     * lookup finishes, fails or is cancelled. A non-null value restored in onCreate counts as a
     * showing dialog.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info lookup. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and cleared by each result path.
     */
    TrackInfoTask metadataTask;
    /**
     * Url of the last live-stream lookup that reported error code -3 or -1; isNewHtml compares
     * against it. Volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * The refresh menu item whose action view is expanded to show progress. It is null before the
     * menu exists or when refresh was removed from it.
     */
    private MenuItem refreshItem;
    /**
     * True when refresh progress was requested while refreshItem was still null, so
     * onCreateOptionsMenu shows the progress once the item exists.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean refreshAvailable;
    /**
     * Result of Playlist.isExpandable for this screen's resources. When true, the playlist comes
     * from the manager and is saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once the service and playlist are ready.
     */
    private boolean pendingAutoPlay;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected and updateTrackList sees it first with a playlist and a service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private PlaylistLoader trackInfoLoader;
    /**
     * Holds the bindService result from onStart and becomes true again on connection; onStop
     * unbinds only while it is true.
     */
    private boolean cacheBound;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched first because onStart registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio40678_activity_title);

        // The stub is replaced by the radio controls layout. With NO_ID the inflated root keeps
        // the id its own layout gives it instead of taking a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control button is looked up only if not already set, and wired only if the layout
        // has it; onClick tells them apart by view id.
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
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip a
        // full relayout on each update.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 marks it as not yet known.
        if (accentColor == -1) {
            accentColor = AppIconResolver.resolve(this);
        }

        // Becomes true when the track-info dialog was showing or a lookup was still pending, which
        // changes the maximum age passed to loadPlaylist below.
        boolean nowShowing = false;
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean(PREF_SHOWING_TRACK_INFO);
            nowShowing = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString(PREF_LAST_BAD_HTML);
            // getParcelable gives null when the key was not written, which happens when no lookup
            // was pending at save time.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(PREF_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                nowShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString(PREF_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(PREF_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(PREF_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(PREF_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(PREF_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(PREF_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(PREF_TRACK_INFO_SCROLL_Y, 0);
            // The last title text is shown again right away instead of waiting for a broadcast
            // from the service.
            statusText = savedInstanceState.getString(PREF_TITLE_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean(PREF_EXPAND_PROGRESS);
            refreshAvailable = savedInstanceState.getBoolean(PREF_NEW_EXPANDED_LIST);
            playlistExpandable = savedInstanceState.getBoolean(PREF_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a recreated activity does not replay the
        // auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file and any
        // other playlist is built directly from resources. When it is busy, the result arrives
        // later as a broadcast to PlaylistManagerReceiver once onStart has registered it.
        if (!Radio40678_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio40678_track_types, R.array.Radio40678_track_files);
            if (playlistExpandable) {
                // Refresh is offered for any expandable playlist.
                refreshAvailable = true;
                // A saved playlist older than one day is reloaded
                loadPlaylist(!(trackInfoShowing || nowShowing) ? 86400000L : 0L);
            } else {
                // The playlist is built from four parallel string arrays. The storage key is the
                // same string expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Radio40678/radio_playlist_196718_130378_40678";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio40678_track_files, R.array.Radio40678_track_titles, R.array.Radio40678_track_descriptions, R.array.Radio40678_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle follows the stored preference while repeat always starts OFF.
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                // Creates the adapter, restores the scroll position and may start auto-play.
                updateTrackList();
            }
        }
        else {
            // A recreated activity already has these flags from the Bundle, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                refreshAvailable = Playlist.isExpandable(this, R.array.Radio40678_track_types, R.array.Radio40678_track_files);
                playlistExpandable = refreshAvailable;
            }

            // A running expansion shows refresh progress; if the menu does not exist yet the
            // request is kept in refreshInProgress.
            if (Radio40678_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the text colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled with interruption allowed, and the pending item is cleared so it
        // is not written to a later Bundle.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;

        // Stops the time text from blinking after the activity is gone.
        blinkHandler.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the content ad again into the same layout as onCreate.
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Turns AudioService broadcasts into UI updates. Every broadcast is ignored unless the service
     * is known and is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Radio40678 radio = Radio40678.this;
            String action = intent.getAction();

            if (radio.isPlaybackActive() == false) {
                return;
            }
            if ("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant; a null or
                // unknown name throws.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // The title is taken from the service, the pause button shows, blinking stops
                    // with the time left visible, and the position display is reset to 0:00.
                    case Preparing:
                        if (radio.audioService != null) {
                            radio.setTrackTitle(radio.audioService.getNowPlayingText());
                        }
                        radio.updatePlayButtons(true);
                        if (radio.blinkHandler != null && radio.timeCurrentView != null) {
                            radio.blinkHandler.stop();
                            radio.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (radio.seekBar != null) {
                            radio.seekBar.setProgress(0);
                        }
                        radio.setTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar reference is dropped in onStop, so it is looked up again
                        // here.
                        if (radio.seekBar == null) {
                            radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
                        }
                        if (radio.seekBar != null) {
                            radio.seekBar.setProgress(0);
                        }
                        radio.setTimeText("0:00");
                        radio.updatePlayButtons(false);
                        if (radio.blinkHandler != null && radio.timeCurrentView != null) {
                            radio.blinkHandler.stop();
                            radio.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it is already the no-track text. For example
                        // "Song A" becomes "", while the no-track text stays.
                        if (radio.statusText != null && radio.statusText.equals(radio.getString(R.string.no_track)) == false) {
                            radio.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi also restarts the once-per-second progress updater.
                        radio.updatePlaybackUi();
                        radio.updatePlayButtons(true);
                        if (radio.blinkHandler != null && radio.timeCurrentView != null) {
                            radio.blinkHandler.stop();
                            radio.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // While paused the play button shows and the time text blinks.
                        radio.updatePlayButtons(false);
                        if (radio.blinkHandler != null) {
                            radio.blinkHandler.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn so each one reflects the new playback state.
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED".equals(action)){
                if (radio.seekBar != null) {
                    // The position goes unchanged to both the seek bar progress and TimeFormatter,
                    // so both use the same unit.
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    radio.seekBar.setProgress(pos);
                    radio.setTimeText(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    radio.setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                String text = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. A non-empty text while the service is
                // stopped clears the title, unless the title already reads no-track.
                if (text == null || text.length() == 0) {
                    text = radio.getString(R.string.no_track);
                }
                else if (radio.audioService != null && radio.audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (radio.statusText != null && radio.statusText.equals(radio.getString(R.string.no_track)) == false) {
                        text = "";
                    }
                }
                radio.setTrackTitle(text);
            }
            else if ("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED".equals(action)){
            }
            else if ("com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");
                // Error messages take the place of the track title.
                if (message != null) {
                    radio.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Applies results of the playlist manager's load, expand, save and error steps to this screen
     * and to the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app196718.Radio40678.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced because it compares the service's list with
                // the old playlist. The service is handed the new list only when it had none or
                // was playing the old one.
                boolean rebindAudio = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        rebindAudio = true;
                    }
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                // Repeat is reset to OFF on every load while shuffle follows the stored
                // preference.
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist newList = Radio40678_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // syncPlaylist first carries the service's current item and state into the new
                    // list, then the adapter is refreshed and the list is written back through the
                    // manager.
                    syncPlaylist(playlist);
                    updateTrackList();
                    savePlaylist();
                    if (rebindAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // A paused session has its blinking restarted, since a fresh list does not
                    // trigger a STATE_CHANGED broadcast.
                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app196718.Radio40678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the playlist is rebuilt by expanding the resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app196718.Radio40678.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED without the save, since expandPlaylist already
                // asks the manager to save after expanding. It also ends the refresh progress.
                boolean rebindAudio = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        rebindAudio = true;
                    }
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist newList = Radio40678_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylist(playlist);
                    updateTrackList();
                    if (rebindAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev130378.app196718.Radio40678.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app196718.Radio40678.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only an expansion
                    // error hides the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs off the UI thread to bring each playlist item's cache entry in line with the files on
     * disk and, when the service is bound, with its playback. The radio field must be set before
     * execute. The result says whether any entry changed.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        Radio40678 radio;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean dirty = false;
            Playlist list = radio.playlist;
            AudioService audioService = radio.audioService;
            if (list != null && radio.cacheService != null) {
                // Cached means the entry's file must exist and caching must be on; any other
                // cached entry is marked not downloaded. For example, with caching off an entry
                // whose file exists is still reset.
                boolean keepCached = CachePrefs.isCachingEnabled();
                boolean resumeQueued = CachePrefs.isAutoDownloadEnabled();
                // Without an audio service only the download flags are checked; playing states are
                // not touched.
                if (audioService == null) {
                    int size = list.size();
                    for (int i = 0; i < size && isCancelled() == false; i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (radio.cacheService.hasItem(url)) {
                                CacheItem cacheItem = radio.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // A cached entry whose file is missing, or whose caching is
                                    // off, loses its downloaded flag.
                                    if (!(keepCached && radio.isCachedFile(cacheItem.fileName))) {
                                        radio.cacheService.setDownloaded(url, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && radio.isCachedFile(cacheItem.fileName)) {
                                        radio.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        radio.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // The service's current item is used only when it plays this same playlist;
                    // otherwise AudioItem.empty() is matched against instead.
                    boolean isPlaylistLoaded = list.isSamePlaylist(audioService.getPlaylist());

                    AudioItem current = isPlaylistLoaded ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = list.size();
                    for (int i = 0; i < size && isCancelled() == false; i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.matches(current);
                            if (radio.cacheService.hasItem(url)) {
                                CacheItem cacheItem = radio.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(keepCached && radio.isCachedFile(cacheItem.fileName))) {
                                        radio.cacheService.setDownloaded(url, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && radio.isCachedFile(cacheItem.fileName)) {
                                        radio.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        radio.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries start downloading again,
                                // but only for cacheable items that are not live streams.
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && item.type.isLiveStream() == false) {
                                        radio.cacheService.download(item.uri);
                                    }
                                }
                                else {
                                    // An entry left in PLAYING or STREAMING that is not the
                                    // service's current item becomes STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (isPlaylistLoaded == false || isCurrent == false) {
                                            radio.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                            dirty = true;
                                        }
                                    }
                                }
                            }
                            // The current item's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused.
                            if (isPlaylistLoaded && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        radio.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        radio.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                }
                                else if (audioService.isPaused()) {
                                    radio.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                if (radio.cacheService == null) {
                }
            }
            return dirty;
        }

        @Override
        protected void onPostExecute(Boolean dirty) {
            // Rows are redrawn on the UI thread only when an entry changed and the task was not
            // cancelled.
            if (isCancelled() == false && dirty) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Gets the AudioService instance through ServiceBinder, then settles which playlist instance
     * both sides use and handles any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceReference.get();
            serviceBound = true;
            // The UI is refreshed before the playlist is settled; it only changes when the service
            // already plays this playlist.
            updatePlaybackUi();
            if (audioService != null && isPlaybackActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // The service gets this screen's playlist when it has none or an empty one. When
                // it already plays the same playlist, its own instance is adopted so the current
                // index and state match. A different playlist is left alone.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter)adapter).setPlaylist(currentPlaylist);
                    }
                }
                // A requested track takes priority over pendingAutoPlay; both are cleared once
                // used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Gets the AudioCacheService instance and starts a cache reconciliation once it is available.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder)service;
            cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheBound = true;
            // The shared cache file is set on the service, and then the screen's own cache file is
            // merged into it.
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.mergeCache("Radio40678_cache.dat");

            // The list's cache states are brought in line with the files now that the cache is known.
            cacheTask = new PlaylistCacheTask();
            cacheTask.radio = Radio40678.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Each tick alternates the visibility of the time text. With blinkState starting false, the
     * first tick hides it and the second shows it. Nothing toggles while the view is missing.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    private boolean blinkState = false;

    /**
     * Created while the activity is constructed, so it posts to the thread that builds the
     * activity.
     */
    private final Handler handler = new Handler();

    /**
     * Shows the service's position and reposts itself every 1000 ms while the service is playing.
     * It stops rescheduling once playback ends or pauses. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                    else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Refreshes title, time and buttons only when the service plays this screen's playlist.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                // titleView is null only before its first lookup, after onStop and after
                // playTrack, so those are the cases that take the title from the service.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                setTimeText(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing before posting keeps repeated calls from stacking several
                        // updaters that would each tick once per second.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Pause is shown only when playback is running and is this screen's playlist; otherwise play
     * is shown. When both buttons exist exactly one is visible.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean show = isPlaying;
        show = show && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);
        // Both services are bound at most once per start. The start intent carries the START
        // action and player type 3, and BIND_AUTO_CREATE creates the service if it is not running.
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev130378.app196718.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            // Holds whether the cache binding was accepted, so onStop unbinds only a binding that
            // was made.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered here and removed in onStop, so broadcasts sent while stopped
        // are missed. The updatePlaybackUi call at the end catches up with the current state.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app196718.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.Radio40678.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio40678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio40678.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio40678.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio40678.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Catches up with the playback state, since no broadcasts arrived while the screen was
        // stopped.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on return. A finished expansion is redone, and
        // a saved one is reloaded if its file is at most one day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio40678_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // onPause runs before this during a configuration change, so the flag ends true for the
        // instance being replaced.
        wasPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when a lookup is running, so onCreate reads null
        // otherwise.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(PREF_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(PREF_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(PREF_SHOWING_TRACK_INFO, trackInfoShowing);
        // The scroll offset is taken from the dialog's scroll view while it is showing. Otherwise
        // the key is not written and onCreate falls back to 0.
        if (trackInfoShowing && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(PREF_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(PREF_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(PREF_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(PREF_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(PREF_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(PREF_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(PREF_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(PREF_EXPAND_PROGRESS, refreshInProgress);
        outState.putBoolean(PREF_NEW_EXPANDED_LIST, refreshAvailable);
        outState.putBoolean(PREF_EXPANDABLE, playlistExpandable);
        outState.putString(PREF_TITLE_TEXT, statusText);
    }

    /**
     * The last text given to setTrackTitle. It is saved in the Bundle, and the receivers compare
     * it with the no-track string.
     */
    private String statusText;

    /**
     * The text is kept even when the title view is missing, so it can be saved and shown later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only for expandable playlists and only when the manager is not
        // already saving or expanding.
        if (playlistExpandable && Radio40678_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        // Stops a reconciliation still running against a cache service that is about to be
        // unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding still being set up is unbound too, and both flags reset so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and set to null, which is the signal for onStart to create
        // and register a new one.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (timeCurrentView != null) {
            // Stops the once-per-second progress updater while the screen is not visible.
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Dropped so the next use looks the views up again.
        titleView = null;
        seekBar = null;

        // Also clears refreshInProgress, so a stopped screen does not keep the progress request.
        hideRefreshAction();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the first fully visible row, the playlist's player state name and its current index
     * in the activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, -1, means no row is fully visible, and 0 is stored instead.
            if (scrollIndex == RecyclerView.NO_POSITION) {
                scrollIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, scrollIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        wasPaused = false;
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int toolbar) {
        // A primary colour of -1 leaves the controls background unchanged. The toolbar value is
        // passed on, and -1 there makes applyToolbarColor use the theme colour.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(toolbar);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio40678_activity_title);
    }

    private int toolbarColor;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Lower-cases the type and appends a suffix, giving "radio_event".
     */
    private static String getEventName() {
        String type = "Radio".toLowerCase() + "_event";
        return type;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon, or removed when sharing is
        // off.
        if (shareMenuShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refresh is offered. Progress requested before the
        // menu existed is shown now that the item does.
        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view to show progress.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else {
            // The menu is not ready yet; show the progress once it is created
            pending = true;
        }
        // Ends true only when the item was missing, so onCreateOptionsMenu shows the progress
        // later.
        refreshInProgress = pending;
    }

    /**
     * Collapses the progress view if the item exists and always clears the pending request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Applies the mode to both the local playlist and the service's playlist, which may be a
     * different instance, and stores it under PLAYLIST_MODE. A toast appears only for a non-empty
     * message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter, the local playlist directly, and the name is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True only when the service is known and its playlist is the same playlist as this screen's.
     * Receivers use it as a gate, and next and previous use it to choose the service over the
     * local cursor.
     */
    private boolean isPlaybackActive() {
        boolean active = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return active;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // The share text starts from the service's now-playing text, unless it is empty or
                // the no-track string, and appends the uri for remote items. For example title T
                // with remote uri U gives the listening-to text for T, a space, then U.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += trackItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no track in the service, the playlist's current item is described by
                    // buildNowPlayingText.
                    AudioItem trackItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(trackItem);
                }
                // When nothing was found the app label stands in for the title.
                if (shareText.length() == 0) {
                    String title = AppIconResolver.getLabel(this, accentColor);
                    shareText = getString(R.string.listening_to, title);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                return true;
            case R.id.refresh:
                // The scroll position and state are stored before the rebuild replaces the list.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // handled stays false for the shuffle items, so they are also passed to the
            // superclass, whose result decides the return value.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat changes count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                   setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes to the service as an intent carrying its own stop action.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        // Returns true when this method or the superclass handled the item.
        if (handled == false) {
            handled = super.onOptionsItemSelected(item);
            if (handled) {
                return true;
            }
        }
        else {
            return true;
        }
        return false;
    }

    /**
     * Builds the managed dialogs. Id 2 is the track-info dialog, whose content view is kept in
     * trackInfoView. Id 3 is the progress shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackAlert = new AlertDialog.Builder(this);
                trackAlert.setTitle(R.string.track_info_dialog_title);
                trackAlert.setView(trackInfoView);
                trackAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the info dialog either way clears the flag, so it is not
                        // reopened after recreation.
                        trackInfoShowing = false;
                    }
                });
                trackAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                });
                dialog = trackAlert.create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog(3) builds a fresh one and onPrepareDialog starts a new
                        // lookup.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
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
     * Runs before each showing of a managed dialog. For id 2 it fills the sections from the
     * trackInfo fields, and for id 3 it starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (trackInfoShowing && trackInfoView != null) {
                TextView titleDisplay = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleDisplay != null) {
                    // A missing or empty title shows the track_has_no_title string.
                    titleDisplay.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistDisplay = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, divider line and text only when its
                // value is non-empty. For example an empty trackInfoYear hides all three year
                // views.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistDisplay != null) {
                        artistDisplay.setText(trackInfoArtist);
                        artistDisplay.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistDisplay != null) {
                        artistDisplay.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumDisplay = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumDisplay != null) {
                        albumDisplay.setText(trackInfoAlbum);
                        albumDisplay.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumDisplay != null) {
                        albumDisplay.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearDisplay = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearDisplay != null) {
                        yearDisplay.setText(trackInfoYear);
                        yearDisplay.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearDisplay != null) {
                        yearDisplay.setVisibility(View.GONE);
                    }
                }

                View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutCastDisplay = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutCastHeading != null) {
                        shoutCastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutCastLine != null) {
                        shoutCastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutCastDisplay != null) {
                        shoutCastDisplay.setText(trackInfoShoutcast);
                        shoutCastDisplay.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutCastHeading != null) {
                        shoutCastHeading.setVisibility(View.GONE);
                    }
                    if (shoutCastLine != null) {
                        shoutCastLine.setVisibility(View.GONE);
                    }
                    if (shoutCastDisplay != null) {
                        shoutCastDisplay.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionDisplay = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDisplay != null) {
                        descriptionDisplay.setText(trackInfoDescription);
                        descriptionDisplay.setVisibility(View.VISIBLE);
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // Posting defers the scroll until the view has been laid out with its
                            // new text, so the saved offset can be reached.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionDisplay != null) {
                        descriptionDisplay.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Fetches info for pendingTrackInfoItem. Live streams go to RemoteInfoTask unless
            // their url is the last one that returned nothing. A failed lookup records the url in
            // lastBadHtml, so the next request for it shows empty info at once. Assets are read
            // through AssetInfoTask and everything else through StreamInfoTask. Each path ends in
            // the track-info dialog or in removeDialog(3) with a failure toast.
            final AudioItem item = pendingTrackInfoItem;
            // With no pending item the lookup cannot start, and the error runnable closes the
            // progress dialog.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    boolean newHtmlFile = isNewHtml(item.uri);
                    if (newHtmlFile) {
                        pendingTrackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoResultListener(this, item);
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        metadataTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback listener = new TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            String url = item.uri;
                            // Asset paths are prefixed with the playlist folder when it is set.
                            // For example folder "radio" and uri "a.mp3" give "radio/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && folder.equals("") == false) {
                                url = folder + "/" + url;
                            }
                            // openFd throws IOException for a missing asset or one stored
                            // compressed, and that path falls back to showing title and
                            // description only.
                            AssetFileDescriptor descriptor = getAssets().openFd(url);
                            assetTask.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        metadataTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            }
            else if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Clears the lookup state at once and posts the UI work to the handler. There it removes the
     * progress dialog, fills the fields, resets the scroll and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml. For example, with lastBadHtml null
     * any url is new, a url equal to lastBadHtml is not, and a null url never is.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = html != null;
        boolean isShowing = isNew;
        if (isShowing == true) {
            isShowing = !html.equals(lastBadHtml);
        }
        return isShowing;
    }

    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        // Info equal by reference to TrackInfo2.empty() counts as no info, so only the item's
        // title is shown and the trackInfoShoutcast text is empty.
        if (info != null && info != TrackInfo2.empty()) {
            String nl = System.getProperty("line.separator");
            // The song title follows the item title after two line separators. For example
            // "Station" and "Tune" give "Station", a blank line, then "Tune".
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
            // The status line is online when the online field is non-zero, followed by the
            // current, peak and maximum listener counts and the bitrate.
            String shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            shoutcast += nl + getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcast += nl + getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcast += nl + getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoShoutcast = shoutcast;
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared, so those sections are hidden for live streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Builds a listening-to sentence. With title T, artist A and year Y but no album it wraps "T
     * (A, Y)". With only album B it wraps "T (B)". Remote items get a space and their uri
     * appended. An item without a title uses its uri or "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        nowPlayingText = hasAlbum ? nowPlayingText + ", " + album : nowPlayingText;
                        nowPlayingText = hasYear ? nowPlayingText + ", " + year : nowPlayingText;
                    }
                    else if (hasAlbum) {
                        nowPlayingText += album;
                        nowPlayingText = hasYear ? nowPlayingText + ", " + year : nowPlayingText;
                    }
                    else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                nowPlayingText = url != null && url.length() > 0? audioItem.uri : "";
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    private void applyToolbarColor(int toolbarColor) {
        // With -1 the colour comes from the toolbar theme's text colour; if the theme attribute
        // resolves to 0, the previous trackColor stays.
        if (toolbarColor == -1) {
            int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (id != 0) {
                trackColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
            }
        }
        else {
            trackColor = toolbarColor;
        }
        toolbarTintColor = trackColor;
        // The tint is derived from the toolbar theme and trackColor; without that theme it equals
        // trackColor.
        int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (id != 0) {
            toolbarTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, id), trackColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN replaces the icon's colour while keeping its alpha.
            play.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackDisplay = (TextView) findViewById(R.id.track_title);
        if (trackDisplay != null) {
            trackDisplay.setTextColor(trackColor);
        }
        TextView timeDisplay = (TextView) findViewById(R.id.time_current);
        if (timeDisplay != null) {
            timeDisplay.setTextColor(trackColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. If writing
        // is now allowed and a request is pending, it is resumed; otherwise the pending request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestTrack != -1 && pendingRequestType != -1) {
                    setTrackAsSound(pendingRequestTrack, pendingRequestType);
                }
            }
            else {
                pendingRequestTrack = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the request first so the permission callbacks can resume it. The track argument is
     * the sound kind, 1 to 3, and type is the playlist position.
     */
    private void setTrackAsSound(int track, int type) {
        pendingRequestTrack = track;
        pendingRequestType = type;

        // Without storage permission the kind is used as the request code, which
        // onRequestPermissionsResult maps back to a ringtone type.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio40678.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestTrack);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestTrack = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestTrack = -1;
                        pendingRequestType = -1;
                    }
                };
                showConfirmDialog(msg, listener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        track);
            }
        }
        else {
            // With permission the kind picks the RingtoneManager type and the pending request is
            // cleared straight away.
            switch (track) {
                case 1:
                    sendRingtoneIntent(type, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    sendRingtoneIntent(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    sendRingtoneIntent(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestTrack = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony; otherwise any phone type except
     * PHONE_TYPE_NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Requires mounted external storage and a valid index. It refuses live streams, and refuses
     * the ringtone type on devices without telephony. It then hands the item, the playlist folder
     * and the type to SetRingtoneService.
     */
    private void sendRingtoneIntent(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    boolean isAllowed = hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE;
                    if (isAllowed) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Registers a fresh expander playlist as the manager's current playlist before starting the
     * service. The intent carries the resource array ids, the file name and a request to save
     * after expanding. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent listIntent = new Intent("com.mivorio.dev130378.app196718.Radio40678.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio40678_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Radio40678/radio_playlist_196718_130378_40678";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio40678_PlaylistManager.setCurrentPlaylist(expander.build());
        listIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", R.array.Radio40678_track_files);
        listIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio40678_track_titles);
        listIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio40678_track_descriptions);
        listIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio40678_track_types);
        listIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio40678_playlist.json");
        listIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(listIntent);
        // Shows refresh progress until the expand result hides it.
        showRefreshAction();
    }

    /**
     * The intent carries only the file name, so the playlist to save is handed to the manager as
     * its current playlist first.
     */
    private void savePlaylist() {
        Intent listIntent = new Intent("com.mivorio.dev130378.app196718.Radio40678.PlaylistManager.action.SAVE", null, this, Radio40678_PlaylistManager.class);
        listIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio40678_playlist.json");
        Radio40678_PlaylistManager.setCurrentPlaylist(playlist);
        startService(listIntent);
    }

    /**
     * Moves the service onto newList. The service's current item and player state are carried
     * over, unless the service plays an unrelated playlist, in which case nothing changes.
     */
    private void syncPlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's list does not match this screen's playlist, it must at least
                // be the same playlist as newList, or the method returns without touching the
                // service.
                if (current.matches(playlist) == false) {
                    if (current.isSamePlaylist(newList) == false) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise the item is searched in newList by identity and then by uri.
                    // For example, an item that moves from row 4 to row 5 ends up with index 5.
                    if (index == -1 || AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()) == false) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The service's state is copied even when the index was left as it was.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * False without a cache service or for an empty path; otherwise the cache service resolves the
     * name to a path and the file must exist.
     */
    private boolean isCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
    }

    /**
     * A shared named preferences file, separate from the getPreferences file used for the scroll
     * position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app196718.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Defaults to SEQUENTIAL when nothing is stored; a stored name that matches no constant
        // throws IllegalArgumentException.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(getPrefs().getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void updateTrackList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is created once with this activity as its listeners; later calls only give
        // it the current playlist.
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio40678);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row stored by savePlaybackState, or to 0 when nothing is stored.
            int scrollIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is preparing, or
                // when it is paused on another playlist. Either way the request is consumed.
                if (audioService.isPreparing() || audioService.isPaused() && samePlaylist == false) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            }
            else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isPaused() && samePlaylist == false) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * The maximum age is passed through to the manager. The answer comes back as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent listIntent = new Intent("com.mivorio.dev130378.app196718.Radio40678.PlaylistManager.action.LOAD", null, this, Radio40678_PlaylistManager.class);
        listIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio40678_playlist.json");
        listIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(listIntent);
    }

    /**
     * Created on cache connection and cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound kinds from setTrackAsSound, and the position comes
        // from pendingRequestType. A denied permission sends nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendRingtoneIntent(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendRingtoneIntent(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendRingtoneIntent(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared whatever the outcome, including codes handled by the
        // superclass.
        pendingRequestTrack = -1;
        pendingRequestType = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M there is no runtime write-settings check, so writing counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the request and asks the user to open the system write-settings screen for this
     * package. The answer arrives in onActivityResult under request code 50.
     */
    private void requestWriteSettings(int track, int type) {
        pendingRequestTrack = track;
        pendingRequestType = type;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app196718"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestTrack = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestTrack = -1;
                pendingRequestType = -1;
            }
        };
        showConfirmDialog(msg, listener, cancelListener);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Each entry uses its action as the group id and the row position as the item id, so
     * onContextItemSelected can read both back. For example a long press on row 4 adds share as
     * group 4, id 4.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in sendRingtoneIntent.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position; -1 is left to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    // Sound requests go straight to setTrackAsSound when settings can be written;
                    // otherwise the user is asked first.
                    if (canWriteSettings()) {
                        setTrackAsSound(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setTrackAsSound(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setTrackAsSound(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;

            case 4: {
                if (shareAllowed == false) {
                    break;
                }
                AudioItem trackItem = null;
                String text = null;
                // Share text is built from the selected row. A missing playlist or item shows an
                // error toast and nothing is shared.
                if (playlist != null) {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        text = buildNowPlayingText(trackItem);
                        if (text.length() == 0) {
                            String title = AppIconResolver.getLabel(this, accentColor);
                            text = getString(R.string.listening_to, title);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (text != null) {
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(intent);
                }
                break;
            }

            case 6: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        // The item is stored before showDialog(3) because onPrepareDialog reads it
                        // to start the lookup.
                        pendingTrackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 11: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    // Download-and-play applies only to cacheable items that are not live streams.
                    if (trackItem != null && trackItem.isCacheable() && trackItem.type.isLiveStream() == false) {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one, since extras are not used when PendingIntents are compared.
                        int requestCode = IdGenerator.next();
                        String title = trackItem.title;
                        intent = new Intent("com.mivorio.dev130378.app196718.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX", Radio40678_PlaylistManager.getActionPrefix());
                        if (title != null && title.isEmpty() == false) {
                            intent.putExtra("com.mivorio.dev130378.app196718.extra.TITLE", title);
                        }
                        // The play request also carries a pending request to load the saved
                        // playlist file through the manager.
                        Intent loadIntent = Radio40678_PlaylistManager.createLoadIntent(this, "Radio40678_playlist.json");
                        intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download is sent to AudioCacheService as an intent.
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true, autoPlayIntent);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isCacheable() && trackItem.type.isLiveStream() == false) {
                        // Plain download without auto-play, with the same direct-or-intent choice
                        // as above.
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 13:
                // Cancelling a download needs the bound cache service.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                if (audioService != null && playlist != null) {
                    boolean isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Pause is sent only when this row is the service's current item in this
                    // playlist.
                    if (isPlaylistLoaded && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case 18: {
                boolean modified = false;
                // The current row is rewound in the service and its stored position reset; any
                // other row only has its stored position reset. Rows are redrawn when something
                // changed.
                if (audioService != null && playlist != null) {
                    boolean isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlaylistLoaded && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(position), 0);
                        }
                        modified = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(position), 0);
                        modified = true;
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Stop is sent only when this row is the service's current item in this
                    // playlist.
                    if (isPlaylistLoaded && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }

            case 19: {
                AudioCacheService cacheManager = cacheService;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // Deletes the cached file directly when bound, or through a DELETE intent
                        // otherwise.
                        if (cacheManager != null) {
                            cacheManager.delete(trackItem.uri);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The local playlist's current index is set even when nothing can be played. Playback needs
     * both an adapter item at that index and a known service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ? ((PlaylistAdapter) adapter).getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Cleared so updatePlaybackUi takes the new title from the service.
            titleView = null;
            if (serviceBound) {
                updatePlaybackUi();
            }
            else {
                // When not bound, the play intent itself is used to bind again so the UI can
                // follow the new playback.
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private int rotation = -1;

    /**
     * Looked up on first use and set to null in onStop; updatePlaybackUi takes a null value as a
     * reason to refresh the title.
     */
    private TextView titleView;

    private TextView timeCurrentView;

    /**
     * The time view is looked up on first use, and the text is dropped when the layout has none.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Looked up only in the Stopped branch of the receiver and cleared in onStop; every user
     * checks it for null.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Null while unregistered, which is the signal onStart uses to register a new receiver.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and starts at its current index, or 0 when there
        // is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent doPauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(doPauseIntent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go through the service when it plays this playlist. Otherwise only
            // the local cursor moves and rows are redrawn.
            if (isPlaybackActive()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlaybackActive()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored preference, with
            // a toast for each change.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, starting from OFF when
            // there is no playlist.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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

    /**
     * Ties a live-stream lookup to its item. Results go through showTrackInfo, and errors may
     * record the url in lastBadHtml.
     */
    final class TrackInfoResultListener implements TrackInfoListener {
        final Radio40678 radio;

        final AudioItem item;

        TrackInfoResultListener(Radio40678 activity, AudioItem audioItem) {
            radio = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo2 trackInfo) {
            radio.showTrackInfo(item, trackInfo);
        }

        @Override
        public final void onError(String html, int code) {
            // Only codes -3 and -1 store the html in lastBadHtml. Any other value leaves the
            // previously stored one unchanged.
            switch (code) {
                case -3:
                case -1:
                    radio.lastBadHtml = html;
                    break;
            }
        }
    }

    /**
     * Receives lookups for non-live items and fills the dialog fields directly. A null result
     * leaves artist, album and year empty. The trackInfoShoutcast text is always cleared.
     */
    final class TrackInfoLoadedCallback implements TrackInfoCallback {
        final Radio40678 radio;

        final AudioItem item;

        TrackInfoLoadedCallback(Radio40678 activity, AudioItem audioItem) {
            radio = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            radio.removeDialog(3);
            radio.metadataTask = null;

            radio.trackInfoTitle = item.title;
            if (trackInfo != null) {
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum = trackInfo.album;
                radio.trackInfoYear = trackInfo.year;
            }
            else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }

            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.trackInfoShowing = true;
            radio.pendingTrackInfoItem = null;

            radio.showDialog(2);
        }
    }

    /**
     * Used when an asset cannot be opened: it closes the progress dialog and shows only the item's
     * title and description.
     */
    final class ShowTrackInfoRunnable implements Runnable {
        final Radio40678 radio;

        final AudioItem item;

        ShowTrackInfoRunnable(Radio40678 activity, AudioItem audioItem) {
            radio = activity;
            item = audioItem;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            radio.metadataTask = null;
            radio.pendingTrackInfoItem = null;

            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.trackInfoShowing = true;
            radio.showDialog(2);
        }
    }

    /**
     * Posted when no item was pending for a lookup.
     */
    final class TrackInfoErrorRunnable implements Runnable {
        final Radio40678 radio;

        TrackInfoErrorRunnable(Radio40678 activity) {
            radio = activity;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            // Dialog 3 is removed before the toast.
            Toast.makeText(radio,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
