/*
 * Shows a radio playlist with play, pause and stop controls, and drives playback by sending action
 * intents to a bound AudioService, while a bound AudioCacheService handles downloads, deletions
 * and saved positions. The playlist is either built from string-array resources or, when
 * expandable, loaded, expanded and saved by Radio7829_PlaylistManager, whose local broadcasts
 * PlaylistManagerReceiver turns into a new adapter and service playlist. onStart binds both
 * services and registers four receivers, and onStop undoes them. Track details go from the context
 * menu through a progress dialog that starts a background lookup. Setting a system sound passes
 * through write-settings and storage-permission steps.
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
import android.content.res.Resources;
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
 * Implements the controls' click listener and the list adapter's row-click and context-menu
 * callbacks itself, so a button press, a row tap and a long press all land in this activity and
 * work on the same playlist and audioService fields.
 */
public class Radio7829 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Names the shared-preferences file that getPrefs opens for the saved shuffle and repeat
     * modes; the list scroll position and player state go instead to getPreferences, which belongs
     * to this activity alone.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app196718.AudioActivity";
    /**
     * Key handed to PlaylistExpander both when onCreate builds the playlist from resources and
     * when expandPlaylist seeds the manager, so both paths store the playlist under the same name.
     */
    private static final String PLAYLIST_STORAGE_KEY = "Radio7829/radio_playlist_196718_130378_7829";

    /**
     * Ids for the managed dialogs shown through showDialog: onCreateDialog builds each one once,
     * onPrepareDialog fills or starts it on every show, and removeDialog makes the next show build
     * it anew.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult picks it up to continue with the storage-permission step.
     */
    private static final int REQUEST_SET_SYSTEM_SETTINGS = 50;
    /**
     * Storage-permission request codes, one per sound kind. setSystemSoundWithPermission and
     * onRequestPermissionsResult also use them to choose the RingtoneManager type, so 1, 2 and 3
     * must stay distinct from each other and from the write-settings code 50.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Context-menu group ids; the item id of each menu entry carries the playlist position.
     * onContextItemSelected dispatches on the group, while onCreateItemContextMenu in this class
     * adds entries for the track-info, ringtone, notification, alarm and share groups.
     */
    private static final int CONTEXTMENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXTMENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXTMENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int CONTEXTMENU_GROUP_SHARE = 4;
    private static final int CONTEXTMENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXTMENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXTMENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXTMENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXTMENU_GROUP_GOTO_ITEM = 14;
    private static final int CONTEXTMENU_GROUP_PLAY_ITEM = 15;
    private static final int CONTEXTMENU_GROUP_PAUSE_ITEM = 16;
    private static final int CONTEXTMENU_GROUP_STOP_ITEM = 17;
    private static final int CONTEXTMENU_GROUP_RESET_ITEM = 18;
    private static final int CONTEXTMENU_GROUP_DELETE_ITEM = 19;

    private static boolean enabled = true;
    /**
     * Shared by every instance and consulted by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 marks the theme color as not yet resolved; onCreate then fills it from
     * AppIconResolver.resolve, and the share fallbacks pass it to AppIconResolver.getLabel.
     */
    int themeColor = -1;
    /**
     * Background color of the playback controls, taken from the toolbar swatch when
     * onToolbarSwatchReady reports one.
     */
    private int controlsColor;

    /**
     * Pending system-sound request, carried across the rationale dialog, the write-settings screen
     * and the permission prompt. -1 in both means nothing is pending. pendingTrackType holds the
     * playlist position of the chosen track, which setSystemSound later reads as its index.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackType = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text put in the track-title line. It is kept even when the view is missing, so
     * onSaveInstanceState can store it, and the receivers compare it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;

    /**
     * Set from the binder in playerConnection and cleared in onDestroy. Binding is asynchronous,
     * so clicks can arrive before it is set; that is why nearly every control checks it for null
     * first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set in cacheConnection; actions that need the cache start AudioCacheService with an intent
     * instead while this is still null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    private Toast toast = null;

    /**
     * Created each time the cache service connects and cancelled in onStop, so a sync still in
     * progress can be stopped when the activity stops.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Looked up lazily by setCurrentTimeText and setTrackTitle. onStop and playTrack null
     * trackTitleView, and updatePlaybackUi rewrites the title from the service only when it is
     * null, so dropping the view also serves as a request to refresh the title.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;

    private int accentColor = -536870913;
    private int toolbarColor = -536870913;
    /**
     * serviceStarted turns true as soon as a bind is requested, serviceBound only once
     * onServiceConnected runs; onStart binds only when both are false, and onStop unbinds when
     * either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Visibility the next blink tick gives the current-time view; progressBlinker flips it after
     * each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Feature switches for the context menu: only the system sounds and sharing whose flag is true
     * are offered, and onContextItemSelected checks the same flag again before acting on a choice.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays and is pinned to the action bar
     * or is removed from the menu.
     */
    private boolean showShareAction = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread; the track-info results switch dialogs through it.
     */
    private final Handler handler = new Handler();
    /**
     * Track-info dialog state. Each field is written to the saved instance state and read back in
     * onCreate, so a rotation keeps an open dialog, its text and its scroll position;
     * showingTrackInfo is cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched. A non-null value survives recreation through the saved
     * state and makes onCreate treat the restart as restoring track info.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    private PlaylistLoader pendingRequest;
    /**
     * Written by TrackInfoResultListener when a remote lookup fails with status -3 or -1, and
     * compared by isNewHtml with a stream's URL, so that stream then gets empty details at once
     * instead of another remote request. Declared volatile, so a write made on another thread is
     * seen here.
     */
    volatile String lastBadHtml;

    /**
     * Options-menu refresh item, present only while refreshNeeded is true; null means
     * showRefreshProgress cannot act yet and must leave refreshProgressPending set for
     * onCreateOptionsMenu.
     */
    private MenuItem refreshItem;
    /**
     * refreshProgressPending remembers a progress request made before the menu existed,
     * refreshNeeded keeps the refresh item in the menu, and playlistExpandable selects the
     * manager-driven playlist path. All three survive recreation through the saved state.
     */
    private boolean refreshProgressPending;
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Autoplay requests consumed once the service and the playlist are both ready: autoPlayTrack
     * comes from the launching intent with -1 meaning none, and pendingAutoPlay asks for the first
     * track. Both are cleared after use so a later connect does not replay them.
     */
    private boolean pendingAutoPlay;
    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    /**
     * The list shown here, handed to the adapter and to AudioService; playerConnection may replace
     * it with the service's own Playlist object when both are the same playlist.
     */
    private Playlist playlist;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio7829_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id. Play, pause and stop become intents to AudioService and
     * need it bound; previous and next go through the service only when it holds this playlist,
     * and otherwise just move this playlist's cursor and redraw the rows. A null source is
     * ignored.
     */
    @Override
    public void onClick(View source) {
        if (null == source) return;

        int id = source.getId();
        if (R.id.play == id) {
            if (null != audioService) {
                // The playlist is handed over before the play intent is sent so the service plays
                // this list; with no playlist the intent asks for index 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX",
                        null == playlist ? 0 : playlist.getCurrentIndex());
                intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (R.id.pause == id) {
            if (null != audioService) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (R.id.stop == id) {
            if (null != audioService) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (R.id.prev == id) {
            // When the service holds another playlist or none, stepping only moves this list's
            // current index, which the next play tap then starts from because the play intent
            // sends getCurrentIndex.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (null != playlist) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (R.id.next == id) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (null != playlist) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (R.id.indicator_shuffle == id) {
            // Toggles between sequential and shuffle; setPlaylistMode persists the choice and
            // shows its toast.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (R.id.indicator_repeat == id) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; with no playlist the
            // mode counts as OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Handles a context-menu choice: the group id names the action and the item id is the playlist
     * position the entry was built with. An id of -1 and any unknown group go to the superclass;
     * every handled group returns true even when its guards skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (-1 == position) return super.onContextItemSelected(item);

        int group = item.getGroupId();
        switch (group) {
            // Stores the item and shows the progress dialog; onPrepareDialog for that dialog then
            // starts the lookup whose callback fills and shows the info dialog.
            case CONTEXTMENU_GROUP_TRACK_INFO:
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // On API 23 and later the write-settings grant comes first: without it the user is
            // sent to the system screen, and onActivityResult resumes with the storage-permission
            // step using the saved request code and position.
            case CONTEXTMENU_GROUP_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSystemSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    }
                }
                break;

            case CONTEXTMENU_GROUP_SET_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSystemSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    }
                }
                break;

            case CONTEXTMENU_GROUP_SET_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSystemSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    }
                }
                break;

            // Builds a plain-text share of the selected item and starts a send activity; a null
            // item or a missing playlist shows an error toast and nothing is started.
            case CONTEXTMENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (null != audioItem) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppIconResolver.getLabel(Radio7829.this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (null != shareIntent) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Downloads a cacheable, non-live track and plays it afterwards. The play intent is
            // wrapped in a PendingIntent that the cache service receives with the download; it
            // names the playlist id, the manager's action prefix, the title when non-empty, and a
            // second PendingIntent that reloads the saved JSON playlist.
            case CONTEXTMENU_GROUP_DOWNLOAD_AND_PLAY:
                if (null != playlist) {
                    AudioItem track = playlist.getItem(position);
                    if ((null != track) && track.isCacheable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own IdGenerator request code. The system
                        // treats PendingIntents with equal intents, ignoring extras, and equal
                        // request codes as one, so without distinct codes a request for another
                        // track would match and replace an earlier one.
                        int id = IdGenerator.next();
                        Playlist playlistParam = playlist;
                        String titleParam = track.title;
                        Intent serviceIntent = new Intent("com.mivorio.dev130378.app196718.audio.action.PLAY",
                                null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
                        if (playlistParam != null)
                        {
                            serviceIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID", playlistParam.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio7829_PlaylistManager.getActionPrefix());
                        if ((titleParam != null) && !titleParam.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev130378.app196718.extra.TITLE", titleParam);
                        }
                        Intent loadIntent = Radio7829_PlaylistManager.createLoadIntent(this, "Radio7829_playlist.json");
                        serviceIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent servicePendingIntent = PendingIntent.getService(this, id, serviceIntent, 0);
                        if (servicePendingIntent != null) {
                            // A bound cache service takes the call directly; otherwise the same
                            // request goes as a DOWNLOAD intent carrying the URI, the autoplay
                            // flag and the play PendingIntent as extras.
                            if (null != cacheService) {
                                cacheService.download(track.uri, false, true, servicePendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT", servicePendingIntent);
                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download of a cacheable, non-live track without autoplay; live streams and
            // non-cacheable items are skipped without a message.
            case CONTEXTMENU_GROUP_DOWNLOAD:
                if (null != playlist) {
                    AudioItem track = playlist.getItem(position);
                    if ((null != track) && track.isCacheable() && !track.type.isLiveStream()) {
                        if (null != cacheService) {
                            cacheService.download(track.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the choice has no effect.
            case CONTEXTMENU_GROUP_CANCEL_DOWNLOAD:
                if ((null != playlist) && (null != cacheService)) {
                    AudioItem track = playlist.getItem(position);
                    if (null != track) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;

            // Both entries start the chosen track through playTrack.
            case CONTEXTMENU_GROUP_GOTO_ITEM:
            case CONTEXTMENU_GROUP_PLAY_ITEM:
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service holds this playlist and the position is its
            // current track; autoplay is turned off before the intent is sent.
            case CONTEXTMENU_GROUP_PAUSE_ITEM:
                if ((null != audioService) && (null != playlist) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case CONTEXTMENU_GROUP_STOP_ITEM:
                if ((null != audioService) && (null != playlist) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Rewinds a track to 0. For the playing track the service seeks and the cached
            // position is reset too; for any other track only the cache's stored position is
            // reset, which needs the cache service. Rows are redrawn only when one of these
            // happened.
            case CONTEXTMENU_GROUP_RESET_ITEM:
                if ((null != audioService) && (null != playlist)) {
                    boolean changed = false;
                    boolean playingThisSong = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (playingThisSong) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (null != cacheService) {
                            cacheService.setPosition(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (null != cacheService) {
                        cacheService.setPosition(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the track's cached copy, through the bound service when there is one and
            // through a DELETE intent otherwise.
            case CONTEXTMENU_GROUP_DELETE_ITEM:
                if (null != playlist) {
                    AudioItem track = playlist.getItem(position);
                    if (null != track) {
                        if (null != cacheService) {
                            cacheService.delete(track.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", track.uri);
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
     * Builds the long-press menu, for valid positions only. The header is the item's title, or a
     * generic title when the item is null, in which case no track-info entry is added; the
     * ringtone entry also needs a phone radio, as reported by hasPhoneService.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((null != playlist) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (null != audioItem) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXTMENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(CONTEXTMENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXTMENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXTMENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXTMENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, the list
     * and its layout manager exist before setupAdapter can run, and saved state is restored before
     * the playlist branch, which reads showingTrackInfo.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio7829_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);

            // -1 is View.NO_ID, so the inflated controls keep the id their own layout gives them
            // instead of taking a replacement id from the stub.
            stub.setInflatedId(-1);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        if (null == stopButton) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (-1 == themeColor) {
            themeColor = AppIconResolver.resolve(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when an info dialog was open or a lookup was pending; either
        // way the playlist load below asks for a maximum age of 0 instead of a day.
        if (null != savedInstanceState) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingTrackItem) {
                restoringTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The launch extras are read only on a fresh start, so recreating the activity after a
        // rotation does not request the autoplay again.
        if (null != intent && null == savedInstanceState) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is idle, an expandable playlist is requested from it with a maximum age
        // of 86400000 ms, that is 24 hours, and arrives later through PlaylistManagerReceiver,
        // while a fixed playlist is built here from the resource arrays and shown at once. When
        // the manager is busy, only the refresh flags are set and, during an expansion, the
        // refresh progress is shown.
        if (!Radio7829_PlaylistManager.isLoadingOrExpanding(this)) {
            int pathToResource = R.array.Radio7829_track_files;
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio7829_track_types, pathToResource);
            if (playlistExpandable) {
                long cancelLoadTimeMillisec = 86400000L;
                refreshNeeded = true;
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? cancelLoadTimeMillisec : 0L);
            } else {
                // The file, title, description and type arrays feed the expander; shuffle comes
                // from the saved preference and repeat always starts OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = PLAYLIST_STORAGE_KEY;
                int resId = R.array.Radio7829_track_files;
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, resId,
                        R.array.Radio7829_track_titles,
                        R.array.Radio7829_track_descriptions,
                        R.array.Radio7829_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                setupAdapter();
            }
        } else {
            if (null == savedInstanceState) {
                int pathToResource = R.array.Radio7829_track_files;
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio7829_track_types, pathToResource);
            }
            if (Radio7829_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the accent from the toolbar theme's text color.
        applyThemeColor(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog to fill, and both its OK and cancel clear showingTrackInfo so it is not
     * restored later. Cancelling the progress dialog cancels the running lookup and removes the
     * dialog so the next show builds a fresh one.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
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
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog (this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only when a lookup task is set.
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                dialog = progressDialog;
                break;

            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the radio menu, then keeps or removes the share and refresh items according to the
     * flags. A progress request made before this menu existed is replayed here once refreshItem is
     * found, which is why showRefreshProgress only records requests while the item is null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the pending item and the service reference before the
     * superclass tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Handled items return true directly; items left unhandled,
     * including both shuffle items after they change the mode, are passed on to the superclass as
     * well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list, so
                // setupAdapter can scroll back to the same row afterwards.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            // Share text prefers what the service is playing: its now-playing text unless empty or
            // equal to the no_track string, followed by the URI of a remote item. Without a
            // service track it falls back to this playlist's current item, and then to the label
            // AppIconResolver.getLabel returns.
            case R.id.share:
                String nowPlaying = "";
                if ((null != audioService) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((null != trackTitle) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if ((null != currentTrack) && currentTrack.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentTrack.uri;
                    }
                } else if ((null != playlist) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppIconResolver.getLabel(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            return handled;
        }
        return true;
    }

    /**
     * Saves the scroll position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills or starts a dialog each time it is shown. The info dialog has five sections, and each
     * section's heading, divider line and text are hidden when its value is null or empty. The
     * progress dialog instead starts the lookup that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (DIALOG_TRACK_INFO == id) {
            if (showingTrackInfo && null != trackInfoView){
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (null != titleText) {
                    titleText.setText(((null != trackTitle) && (trackTitle.length() > 0)) ? trackTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((null != trackArtist) && (0 < trackArtist.length())) {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (null != artistText) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (null != artistText) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((null != trackAlbum) && (0 < trackAlbum.length())) {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (null != albumText) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (null != albumText) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((null != trackYear) && (0 < trackYear.length())) {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (null != yearText) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (null != yearText) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((null != trackShoutcast) && (0 < trackShoutcast.length())) {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastText) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (null != shoutcastText) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((null != trackDescription) && (0 < trackDescription.length())) {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionText) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            // Posted so the scroll runs after the dialog has laid out its text;
                            // before layout the scroll view has no content height to move through.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (null != descriptionText) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (DIALOG_GETTING_TRACK_INFO == id) {
            // Live streams use a remote lookup unless their URL last failed, assets read the
            // packaged file's metadata, and other items are read from their URI. With no pending
            // item an error toast replaces the progress dialog.
            final AudioItem item = pendingTrackItem;
            if (null != item) {
                if (item.type.isLiveStream()) {
                    String streamUrl = item.uri;
                    // A URL equal to lastBadHtml skips the network and shows empty stream details
                    // at once through fetchTrackInfo.
                    if (isNewHtml(streamUrl)) {
                        pendingTrackItem = item;
                        TrackInfoListener complete =
                                new TrackInfoResultListener(this, item);
                        RemoteInfoTask remoteTask = new RemoteInfoTask(complete);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{streamUrl});
                    } else {
                        fetchTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback complete =
                            new TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(complete);
                        trackInfoTask = task;
                        try {
                            String audioSourcePath = item.uri;
                            // Asset paths are relative to the playlist's audio folder. For
                            // example, folder "audio" and url "a.mp3" give "audio/a.mp3". An empty
                            // or null folder, or a null playlist, leaves the url as it is.
                            String parentFolder = (null != playlist) ? playlist.folder : null;
                            if ((null != parentFolder) && !"".equals(parentFolder)) {
                                audioSourcePath = parentFolder + "/" + audioSourcePath;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(audioSourcePath);
                            task.execute(new AssetFileDescriptor[]{descriptor});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (null != handler) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(complete);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (null != handler) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean changed = false;

        return super.onPrepareOptionsMenu(menu) || changed;
    }

    /**
     * Continues a storage-permission request. pendingTrackType still holds the track position
     * saved by setSystemSoundWithPermission, and the request code picks the sound type. Pending
     * state is cleared afterwards whatever the outcome, including for codes handled by the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackType = -1;
    }

    /**
     * On return to an expandable playlist, an EXPANDED status starts a new expansion and a SAVED
     * status reloads the file with a 24-hour maximum age; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio7829_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match the ones onCreate reads. The scroll offset is captured only while the
     * info dialog is shown and its view exists; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (null != pendingTrackItem) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (null != trackInfoView)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Negative positions are ignored; a row tap plays that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Binds both services once per start and registers each local receiver only when its field is
     * null; onStop unregisters them and nulls the fields, so each start adds one of each.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            // Set before the binds so onStop knows to unbind even if onServiceConnected has not
            // run yet.
            serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev130378.app196718.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (null == audioServiceReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app196718.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (null == setRingtoneReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (null == cacheReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app196718.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        if (null == playlistManagerReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app196718.Radio7829.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app196718.Radio7829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app196718.Radio7829.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app196718.Radio7829.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app196718.Radio7829.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Refreshes from a service that is already bound; on a first start the connection callback
        // does this instead once the bind completes.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then undoes
     * what onStart set up: the sync task, both service binds and the four receivers, followed by
     * the progress loop, the blink and the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio7829_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Captured before serviceStarted is cleared, because onStart requests the cache bind in
        // the same step as the player bind.
        boolean bindingRequested = serviceStarted;
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound || bindingRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (null != audioServiceReceiver) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != setRingtoneReceiver) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (null != cacheReceiver) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (null != playlistManagerReceiver) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stops the progress loop and leaves the time text visible even if a blink tick had hidden
        // it.
        if (null != currentTimeView) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;

        seekBar = null;

        if (null != progressBlinker) {
            progressBlinker.stop();
        }

        hideRefreshProgress();
    }

    /**
     * A swatch color of -1 means none was found, so the controls keep their background; the accent
     * is applied either way, and a colorToSet of -1 again means take it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int colorToSet) {
        if (swatchColor != -1) {
            controlsColor = swatchColor;
            LinearLayout playbackControls = (LinearLayout)findViewById(R.id.music_controls);
            if (null != playbackControls) {
                playbackControls.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColor(colorToSet);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives the ringtone service's set and error broadcasts registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev130378.app196718.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but only while the service holds this
     * playlist; broadcasts about another playlist are dropped before the action is examined.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a state name it does not know and
                // NullPointerException when the state extra is missing.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
                switch (playbackState) {
                    // Preparing resets the position display to 0:00, Stopped resets it and blanks
                    // the title unless it reads no_track, Playing restarts the progress loop, and
                    // Paused starts the blink; every state redraws the rows afterwards.
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopProgressBlink();
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopProgressBlink();
                        if (null != statusText) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayControls(true);
                        stopProgressBlink();
                        break;

                    case Paused:
                        updatePlayControls(false);
                        startProgressBlink();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar moves only after it has been looked up; the time text is updated
                // either way, with a missing position read as 0.
                if (null != seekBar) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text shows no_track. While the service is stopped, any other text is
                // blanked unless the title already reads no_track.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");
                if ((null == nowPlaying) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((null != audioService) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (null != statusText)) {
                    if (!statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces the current
     * one with repeat OFF and the saved shuffle mode, is synced into the service and the adapter,
     * and is handed to the service when it was playing the old list; a loaded one is also saved.
     * Only an expansion, or an expansion error, hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app196718.Radio7829.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced: true when the service has no playlist or
                // holds the one being replaced, which is when the new list is given to it below.
                boolean wasPlaying = (null != audioService) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio7829_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    setupAdapter();

                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if ((null != audioService) &&
                            isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startProgressBlink();
                    }
                }
            }
            else if ("com.mivorio.dev130378.app196718.Radio7829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist loads, the playlist is expanded from the resources
                // instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app196718.Radio7829.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean wasPlaying = (null != audioService) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio7829_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    setupAdapter();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev130378.app196718.Radio7829.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app196718.Radio7829.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");
                if (null != status)
                {
                    // valueOf throws for a status name outside PlaylistStatus.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's status-change broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Brings each playlist item's cache entry in line with the files on disk and with the
     * service's playback, on a background thread. activity must be set before execute. The result
     * is true when any entry was changed, and only then does onPostExecute redraw the rows; a
     * missing playlist or cache service gives false.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio7829 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] aParams)
        {
            Boolean result = new Boolean(false);
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if ((null == playlist) || (null == activity.cacheService)) {
                if (null != playlist) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            } else {
                // Both settings are read once per run: keepFiles is the caching setting and
                // manageCache the auto-download setting that lets queued items start downloading
                // here.
                boolean keepFiles = CachePrefs.isCachingEnabled();
                boolean hasFiles = false;
                boolean manageCache = CachePrefs.isAutoDownloadEnabled();
                if (null != audioService) {
                    // Only when the service holds this playlist is its current item the selected
                    // one; otherwise AudioItem.empty() is used as the selection.
                    boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem selectedTrack = playingCurrentPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int mediaCount = playlist.size();
                    for (int i = 0; i < mediaCount; i++)
                    {
                        if (isCancelled()) break;

                        AudioItem mediaItem = playlist.getItem(i);
                        if (null == mediaItem) continue;
                        String mediaUrl = mediaItem.uri;
                        boolean isSelectedItem = mediaItem.matches(selectedTrack);

                        // For an item with a cache entry, a cached entry whose file is gone, or
                        // with caching off, is marked not downloaded; a DOWNLOADED entry not yet
                        // marked cached is marked cached if its file exists and reset to NONE if
                        // not. For example, with caching on and the file missing, the first rule
                        // calls setDownloaded with false and sets hasFiles.
                        if (activity.cacheService.hasItem(mediaUrl)) {
                            CacheItem cacheItem = activity.cacheService.getItem(mediaUrl);
                            if (cacheItem.cached) {
                                boolean cacheEnabled = keepFiles && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!cacheEnabled) {
                                    activity.cacheService.setDownloaded(mediaUrl, false);
                                    hasFiles = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheEnabled = keepFiles && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (cacheEnabled) {
                                    activity.cacheService.setDownloaded(mediaUrl, true);
                                } else {
                                    activity.cacheService.setState(mediaUrl, CacheItem.CacheState.NONE);
                                }
                                hasFiles = true;
                            }
                            // The entry's state then decides the rest: QUEUED starts a download
                            // when auto-download is on and the item is cacheable and not live, and
                            // PLAYING or STREAMING on any item other than the service's current
                            // one becomes STOPPED.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (manageCache && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (mediaItem.isCacheable() && !mediaItem.type.isLiveStream()) {
                                    activity.cacheService.download(mediaItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) {
                                if (!playingCurrentPlaylist || !isSelectedItem) {
                                    activity.cacheService.setState(mediaUrl, CacheItem.CacheState.STOPPED);
                                    hasFiles = true;
                                }
                            }
                        }

                        // The selected item gets STREAMING or PLAYING while the service plays, or
                        // PAUSED while it is paused; a stopped service leaves its state as it was.
                        if (playingCurrentPlaylist && isSelectedItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.cacheService.setState(mediaUrl, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(mediaUrl, CacheItem.CacheState.PLAYING);
                                }
                                hasFiles = true;
                            } else if (audioService.isPaused()) {
                                activity.cacheService.setState(mediaUrl, CacheItem.CacheState.PAUSED);
                                hasFiles = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; an entry that is
                    // cached with its file present is skipped and does not count as a change.
                    int mediaCount = playlist.size();
                    for (int i = 0; i < mediaCount; i++)
                    {
                        if (isCancelled()) break;

                        AudioItem mediaItem = playlist.getItem(i);
                        if (null == mediaItem) continue;
                        String mediaUrl = mediaItem.uri;

                        if (activity.cacheService.hasItem(mediaUrl)) {
                            CacheItem cacheItem = activity.cacheService.getItem(mediaUrl);
                            if (cacheItem.cached) {
                                boolean cacheEnabled = keepFiles && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!cacheEnabled) {
                                    activity.cacheService.setDownloaded(mediaUrl, false);
                                } else {
                                    continue;
                                }
                                hasFiles = true;
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheEnabled = keepFiles && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (cacheEnabled) {
                                    activity.cacheService.setDownloaded(mediaUrl, true);
                                } else {
                                    activity.cacheService.setState(mediaUrl, CacheItem.CacheState.NONE);
                                }
                                hasFiles = true;
                            }
                        }
                    }
                }
                result = new Boolean(hasFiles);
            }

            return result;
        }

        /**
         * Redraws the rows only when the run was not cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object aResult)
        {
            Boolean hasFiles = (Boolean)aResult;
            if (!isCancelled() && hasFiles && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Lowercases the category and appends the suffix, giving radio_event.
     */
    private static String getAnalyticsEventName()
    {
        String category = "Radio".toLowerCase();
        return category + "_event";
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index in the activity's own preferences; setupAdapter scrolls back
     * to that row, and commit writes synchronously before returning.
     */
    private void savePlaybackState()
    {
        if (null == layoutManager) return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (-1 == listIndex) listIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putInt("listIndex", listIndex);
                if (null != playlist) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Opens the named file that holds the shuffle and repeat settings, unlike getPreferences,
     * which is tied to this activity class.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets the accent used on the play, pause and stop icons and on the title and time text. -1
     * means take it from the toolbar theme's text color; if no toolbar theme attribute resolves,
     * accentColor keeps its previous value. toolbarColor is then the theme's tint of that accent,
     * or the accent itself without a theme.
     */
    private void applyThemeColor(int newAccentColor) {
        if (-1 == newAccentColor) {
            int toolbarThemeAttrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (0 != toolbarThemeAttrId) {
                newAccentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttrId));
                accentColor = newAccentColor;
            }
        } else {
            accentColor = newAccentColor;
        }

        toolbarColor = accentColor;
        int toolbarThemeAttrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (0 != toolbarThemeAttrId) {
            toolbarColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeAttrId), accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (null != playButton) {
            // SRC_IN keeps each icon's shape and replaces its color with the accent.
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (null != pauseButton) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (null != trackTitleView) {
            trackTitleView.setTextColor(accentColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (null != currentTimeView) {
            currentTimeView.setTextColor(accentColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (null != stopButton) {
            stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returning from the write-settings screen: once writing is allowed and a request is pending,
     * the flow continues with the storage permission using the saved code and track position; if
     * writing is still refused, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case REQUEST_SET_SYSTEM_SETTINGS:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackType != -1) {
                        setSystemSoundWithPermission(permissionRequestCode, pendingTrackType);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackType = -1;
                }
                break;
            default :
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looks up the time view on first use; without the controls layout the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes position current and plays it through AudioService. It acts only when the adapter
     * yields an item and the service is bound, handing over the playlist first; when the binding
     * is no longer flagged, the play intent is reused as the bind intent.
     */
    private void playTrack(int position) {
        if (null != playlist) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioTrack = adapter == null ? null : adapter.getItem(position);
        if ((null != audioTrack) && (null != audioService)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", position);

            startService(intent);

            // Dropping the cached view makes updatePlaybackUi take the title from the service
            // again on its next run.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state keeps the
     * latest title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible; blinkVisible only flips
     * when the view exists, so ticks before the view is looked up change nothing.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * On connect, keeps the service reference, refreshes the controls and blinks when paused on
     * this playlist. A non-empty service playlist that is the same playlist replaces this one in
     * the field and the adapter, an empty or missing one receives this playlist, and a different
     * non-empty one is left alone. A pending autoplay then runs, the launch track taking
     * precedence over the first-track request.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder service) {
                    ServiceBinder binder = (ServiceBinder) service;
                    audioService = (AudioService) binder.serviceReference.get();
                    serviceBound = true;

                    updatePlaybackUi();

                    if ((null != audioService) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startProgressBlink();
                        }
                    }

                    if (playlist != null && audioService != null)
                    {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (currentPlaylist != null && currentPlaylist.size() != 0)
                        {
                            if (playlist.isSamePlaylist(currentPlaylist))
                            {
                                playlist = currentPlaylist;
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.setPlaylist(currentPlaylist);
                                }
                            }
                        }
                        else
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                        }
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            pendingAutoPlay = false;
                        } else if (pendingAutoPlay) {
                            playTrack(0);
                            pendingAutoPlay = false;
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    serviceBound = false;
                }
            };

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * savePlaybackState stored. Autoplay starts only when the service is stopped, or paused on
     * another playlist; for example, with autoPlayTrack 2 and the service paused on this same
     * playlist, nothing plays but the request is still cleared.
     */
    private void setupAdapter()
    {
        if (null == recyclerView) return;

        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio7829));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0) {
                boolean isCurrentTrack = false;
                isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentTrack)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isCurrentTrack = false;
                isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentTrack)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream and, for ringtones, a phone radio exists; each failure
     * shows its own toast. Success hands the item, the playlist folder and the RingtoneManager
     * type to SetRingtoneService.
     */
    private void setSystemSound(int trackPosition, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (null != playlist) {
                if (playlist.isValidIndex(trackPosition)) {
                    audioItem = playlist.getItem(trackPosition);
                }
                if (null != audioItem) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    boolean canSetWifi = Radio7829.this.hasPhoneService();
                    if (!canSetWifi && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String key = null;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                key = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                key = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                key = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return key;
    }

    /**
     * Clears the task and pending item at once, then posts to the main-thread handler the swap
     * from the progress dialog to the info dialog, with the scroll reset to the top.
     */
    private void fetchTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Builds the info fields for a stream. With real details, the title gains two line breaks and
     * the song title when one is given, and the stream section lists status, current and unique
     * listeners, peak, maximum and bitrate, one per line. TrackInfo2.empty() is matched by
     * identity and yields the bare title and no stream section; artist, album and year are always
     * blanked.
     */
    private void setTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
        String shoutcastInfo;
        if ((null != trackInfo) && (trackInfo != TrackInfo2.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            String streamTitle = trackInfo.getSongTitle();
            if (streamTitle.length() > 0) {
                trackTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
            } else {
                trackTitle = audioItem.title;
            }
            StringBuilder builder = new StringBuilder();
            int statusString = trackInfo.online != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline;
            builder.append(getString(statusString));
            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners));
            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_peak_listeners,
                    trackInfo.peakListeners));
            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
            shoutcastInfo = builder.toString();
        } else {
            trackTitle = audioItem.title;
            shoutcastInfo = "";
        }
        trackShoutcast = shoutcastInfo;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = audioItem.description;
    }

    /**
     * Hands newPlaylist to the service, carrying over its current track and player state. If the
     * service's playlist neither matches the playlist field nor is the same playlist as
     * newPlaylist, the method returns without handing anything over.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if ((null != audioService) && (null != newPlaylist)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();

                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old index is kept when the old list's item there is the service's
                    // current item; otherwise that item is searched in the new list, first as an
                    // item and then by URI. For example, an old index of -1 and a current item
                    // found at position 2 of the new list make 2 current, while an index still -1
                    // leaves newPlaylist's index as it was.
                    int oldTrackIndex = oldPlaylist.getCurrentIndex();

                    // Match the old current track to the new playlist
                    if (-1 == oldTrackIndex || !AudioItem.areSame(oldPlaylist.getItem(oldTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem oldAudioTrack = audioService.getCurrentItem();
                        if (oldAudioTrack != null) {
                            oldTrackIndex = newPlaylist.indexOf(oldAudioTrack);
                            if (-1 == oldTrackIndex) {
                                oldTrackIndex = newPlaylist.indexOfUri(oldAudioTrack.uri);
                            }
                        } else {
                            oldTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldTrackIndex)) {
                        newPlaylist.setCurrentIndex(oldTrackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Every hand-over also sets playerType to 3, the same value the play intents carry.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only for a non-empty name whose file exists under the cache service's path; false while
     * the cache service is unbound.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (null != cacheService) && (null != fileName) && (fileName.length() > 0) &&
                new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the one already shown instead of
     * queuing behind it; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((null != message) && (message.length() > 0)) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the shuffle mode to this playlist and to the service's, stores its name under
     * PLAYLIST_MODE for getPlaylistMode, and shows a toast only for a non-empty message; the
     * options menu passes null to stay quiet.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (null != playlist) {
            playlist.shuffleMode = newMode;
        }
        Playlist ongoingPlaylist = null;
        if (null != audioService) {
            ongoingPlaylist = audioService.getPlaylist();
        }
        if (null != ongoingPlaylist) {
            ongoingPlaylist.shuffleMode = newMode;
        }

        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((null != toastMessage) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the repeat mode to the service and this playlist and stores its name under
     * REPEAT_MODE; as with shuffle, a null message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (null != audioService) {
            audioService.setRepeatMode(newMode);
        }

        if (null != playlist) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((null != toastMessage) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Formats an item as its title, then artist, album and year in parentheses joined by commas,
     * then the URI for remote items, and wraps the result in the listening_to string. For example,
     * title Morning with artist A only gives Morning (A). Without a title the URI alone is used,
     * and a null item wraps an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if ((null != audioItem) && (null != audioItem.title) && (audioItem.title.length() > 0)) {
            String title = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = (null != artist) && (artist.length() > 0);
            boolean hasAlbum = (null != album) && (album.length() > 0);
            boolean hasYear = (null != year) && (year.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else {
                    if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            title += year;
                        }
                    }
                }
                title += ")";
            }
            if (audioItem.isRemote()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += audioItem.uri;
            }
            nowPlaying = title;
        } else if ((null != audioItem) && (null != audioItem.uri) && (audioItem.uri.length() > 0)) {
            nowPlaying = audioItem.uri;
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Saves the request code and track position, then needs the storage permission. If it is
     * granted, the sound is set at once; if the system asks for a rationale, a confirm dialog
     * explains first and its OK requests the permission with the saved code; otherwise it is
     * requested directly. Requests finish in onRequestPermissionsResult, and a declined or
     * cancelled rationale clears the saved state.
     */
    private void setSystemSoundWithPermission(int requestCode, int trackPosition) {
        permissionRequestCode = requestCode;
        pendingTrackType = trackPosition;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio7829.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already available
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setSystemSound(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setSystemSound(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setSystemSound(pendingTrackType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackType = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which value it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener messageButtonlistener,
                                   DialogInterface.OnCancelListener messageOnCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, messageButtonlistener)
                .setNegativeButton(android.R.string.cancel, messageButtonlistener)
                .setOnCancelListener(messageOnCancelListener)
                .create()
                .show();
    }

    /**
     * True for any non-null URL other than the one that last failed; while lastBadHtml is null,
     * every non-null URL passes.
     */
    private boolean isNewHtml(String html) {
        return (null != html) && !html.equals(lastBadHtml);
    }

    /**
     * Play shows and pause hides unless isPlaying is true and the service holds this playlist; the
     * stop button is left as it is.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean playerIsPlaying = isPlaying && isPlayingThisPlaylist();

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (playerIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (playerIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than the given age;
     * PlaylistManagerReceiver handles PLAYLIST_LOADED and PLAYLIST_NOT_LOADED, the latter by
     * calling expandPlaylist.
     */
    private void startPlaylistLoad(long cancelLoadTimeMillisec)
    {
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio7829.PlaylistManager.action.LOAD",
                null,
                this,
                Radio7829_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7829_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", cancelLoadTimeMillisec);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built from the storage key, the saved shuffle mode and
     * repeat OFF, then sends the four resource array ids and the file name with the
     * save-after-expanding flag. The refresh progress stays shown until PlaylistManagerReceiver
     * sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio7829.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio7829_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = PLAYLIST_STORAGE_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();

        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio7829_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio7829_track_files);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio7829_track_titles);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio7829_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio7829_track_types);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7829_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent is sent, because the
     * intent itself names only the file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio7829.PlaylistManager.action.SAVE", null, this,
                Radio7829_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7829_playlist.json");
        Radio7829_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Copies the service position to the seek bar and the time text, showing 0:00 for -1, and
     * reposts itself one second later while the service is playing, on the seek bar when there is
     * one and otherwise on the time view. updatePlaybackUi starts it and onStop removes it from
     * the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((null != audioService)) {
                if (null != seekBar) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True only when the service is bound and holds the same playlist as this activity; most UI
     * updates from the service are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (null != audioService) &&
                (null != playlist) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reads the saved shuffle name, SEQUENTIAL when none is stored; valueOf throws for a stored
     * name outside ShuffleMode.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (null == shuffleMode) {
            if (null != playlist) {
                return playlist.shuffleMode;
            }
            if (null != audioService) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Saves the pending request, then asks the user to allow writing settings; OK opens the system
     * write-settings screen for this package with REQUEST_SET_SYSTEM_SETTINGS, and Cancel or
     * dismissal clears the saved request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackPosition) {
        permissionRequestCode = requestCode;
        pendingTrackType = trackPosition;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app196718"));
                        startActivityForResult(intent, REQUEST_SET_SYSTEM_SETTINGS);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackType = -1;
            }
        });
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request for onCreateOptionsMenu to replay.
     */
    private void showRefreshProgress() {
        if (null != refreshItem) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * Collapses the action view if there is one and always clears a recorded request, so it is not
     * replayed later.
     */
    private void hideRefreshProgress() {
        if (null != refreshItem) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressPending = false;
    }

    private void startProgressBlink() {
        if (null != progressBlinker) {
            progressBlinker.start();
        }
    }

    /**
     * Stopping takes effect only once the time view has been looked up, and the view is then left
     * visible.
     */
    private void stopProgressBlink() {
        if ((null != progressBlinker) && (null != currentTimeView)) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if needed and puts both the bar and the time text back to 0.
     */
    private void resetProgress() {
        if (null == seekBar) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (null != seekBar) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * A device counts as having a phone unless the telephony manager reports PHONE_TYPE_NONE; a
     * missing telephony service also counts as a phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (null != telephonyManager) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder service) {
                    ServiceBinder binder = (ServiceBinder) service;
                    cacheService = (AudioCacheService) binder.serviceReference.get();
                    cacheBound = true;

                    // Points the cache service at the shared cache file and merges this activity's
                    // own cache file into it before the sync task starts.
                    cacheService.setCacheFile("audio_cache.dat");
                    cacheService.mergeCache("Radio7829_cache.dat");

                    // The list's cache states are brought in line with the files now that the cache is known.
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.activity = Radio7829.this;
                    cacheSyncTask.execute();
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    cacheBound = false;
                    pendingRequest = null;
                }
            };


    /**
     * Refreshes the controls from the service when it holds this playlist. The title comes from
     * the service only when the title view was dropped, the time text shows the position or 0:00,
     * and the progress loop is removed before being reposted so repeated calls do not stack a
     * second loop on the time view.
     */
    private void updatePlaybackUi() {
        if ((null != audioService) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                String positionText = currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00";
                setCurrentTimeText(positionText);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

/**
 * Receives remote stream results: details go to fetchTrackInfo, and an error with status -3 or -1
 * stores the string it carries as lastBadHtml for isNewHtml; other error statuses change nothing
 * here.
 */
final class TrackInfoResultListener implements TrackInfoListener {
    final Radio7829 radio;
    final AudioItem item;

    TrackInfoResultListener(Radio7829 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        this.radio.fetchTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int status) {
        if (status == -3 || status == -1) {
            this.radio.lastBadHtml = html;
        }
    }
}

/**
 * Receives file or stream metadata: removes the progress dialog, fills the title and artist, album
 * and year, blank when info is null, plus the item's description, and shows the info dialog
 * scrolled to the top.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio7829 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio7829 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
        this.radio.trackInfoTask = null;
        this.radio.trackTitle = this.item.title;
        if (info != null) {
            this.radio.trackArtist = info.artist;
            this.radio.trackAlbum = info.album;
            this.radio.trackYear = info.year;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingTrackItem = null;
        this.radio.showDialog(DIALOG_TRACK_INFO);
    }
}

/**
 * Posted when an asset cannot be opened: shows the info dialog with only the item's title and
 * description.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Radio7829 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio7829 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
        this.radio.trackInfoTask = null;
        this.radio.pendingTrackItem = null;
        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(DIALOG_TRACK_INFO);
    }
}

/**
 * Posted when the progress dialog is prepared with no pending item: removes it and reports the
 * failure in a toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio7829 radio;

    TrackInfoErrorRunnable(Radio7829 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
}
