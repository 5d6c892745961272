/*
 * Runs a playlist screen for audio tracks and streams. It shows the Playlist in a RecyclerView,
 * binds to AudioService for playback and to AudioCacheService for downloads, and turns taps,
 * context-menu choices and options-menu items into Intents for those services. State comes back
 * through four LocalBroadcastManager receivers, registered in onStart and removed in onStop, which
 * update the play/pause buttons, seek bar, blinking time text and title. The list is either built
 * at once from resource arrays or loaded, expanded and saved by Radio7818_PlaylistManager, which
 * hands the result over through a static getter and a broadcast. Track details use two managed
 * dialogs: dialog 3 shows progress while a background task fetches data, and dialog 2 shows what
 * that task leaves in the trackInfo fields.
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

/**
 * The activity is the click listener for the play, pause and stop buttons, and the adapter's
 * item-click and context-menu listener. The adapter builds each menu through
 * onCreateItemContextMenu, and the choice comes back in onContextItemSelected, where the menu
 * group id names the action and the item id holds the track position.
 */
public class Radio7818 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
     * for the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Toolbar background colour from onToolbarSwatchReady, also painted behind the playback
     * controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText" and shown again in onCreate, and the receivers compare it with the
     * no_track string before blanking the title.
     */
    private String statusText;
    /**
     * Bound playback service, taken from the binder in onServiceConnected and cleared in
     * onDestroy. Every use checks it for null, because clicks, broadcasts and playlist callbacks
     * can arrive before binding finishes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service connecting until it disconnects or onStop unbinds it.
     */
    private boolean cacheBound;
    /**
     * Bound cache service; while it is null, the context-menu actions start AudioCacheService with
     * an Intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so a null field marks an unregistered receiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Reconciles cache states; started when the cache service connects and cancelled in onStop,
     * which ends its loop between tracks.
     */
    private Radio7818.CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is saved on rotation, applied again after the
     * dialog is laid out, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the content of dialog 2. Each empty or null one hides its
     * heading, divider and text in onPrepareDialog. All are saved and restored with the instance
     * state, so a rotated dialog keeps its text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while dialog 3 is up. It survives rotation as the
     * "GettingTrackInfo" parcelable; a cleared value makes onPrepareDialog report failure instead
     * of fetching.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch for dialog 3. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by whichever callback shows the result.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set by DownloadTrackInfoListener.onError for codes -1 and -3, and compared with an item's
     * uri by isNewBadHtml before a live-stream fetch; kept across rotation as "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the track list comes from Radio7818_PlaylistManager rather than straight from
     * resources; it decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist. onCreate sets it
     * false, and onServiceConnected and refreshPlaylistView clear it after acting on it.
     */
    private boolean pendingAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the last options menu, or null when that menu has none.
     * refreshAnimationPending records an animation asked for before the item existed, so that
     * onCreateOptionsMenu can start it. refreshNeeded decides whether the menu keeps a refresh
     * item at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimationPending;
    private boolean refreshNeeded;
    /**
     * True while dialog 2 should be visible. Its OK button and cancelling clear it, and it is
     * saved so the dialog is rebuilt after rotation.
     */
    boolean showingTrackInfo;
    /**
     * The list on screen. onServiceConnected can replace it with the service's own instance, and
     * PlaylistManagerReceiver with the manager's loaded list, so references to it should not be
     * held across those events.
     */
    private Playlist playlist;
    private PlaylistLoader bgTask;
    /**
     * Control views are looked up lazily, and looked up again after onStop or playTrack set them
     * to null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Index from AppIconResolver, resolved in onCreate while still -1; it labels the fallback
     * share text.
     */
    int themeIndex;
    /**
     * The pending sound request. permissionRequestCode is the menu group (1 ringtone, 2
     * notification, 3 alarm) and permissionRequestType holds the track position. Both are -1 when
     * nothing is pending and are reset after each permission outcome.
     */
    private int permissionRequestCode;
    private int permissionRequestType;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackSource;
    /**
     * Single Toast reused by showToast.
     */
    private Toast toast;
    /**
     * tintColor colours the control icons and texts, and the toolbar theme derives textColor from
     * it; both keep this starting value until applyToolbarColor runs from onCreate.
     */
    private int tintColor;
    private int textColor;
    /**
     * serviceBound is true while the audio service is connected. serviceBinding is true from a
     * bindService call until onStop, so onStart does not bind again while a connection is still
     * pending.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Each flag gates one context-menu entry and the matching branch of onContextItemSelected; the
     * three sound flags start false and sharing starts true.
     */
    private boolean ringtoneAllowed;
    private boolean notificationSoundAllowed;
    private boolean alarmSoundAllowed;
    private boolean shareAllowed;
    /**
     * Whether the options menu keeps the share action.
     */
    private boolean shareMenuVisible;
    /**
     * Visibility that the next blink tick applies to the time text.
     */
    private boolean timeBlinkOn;
    /**
     * Created in the constructor on the thread that builds the activity. It posts track info work
     * so that it runs outside onPrepareDialog.
     */
    private final Handler handler;
    /**
     * Rotation of the default display, recorded in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Track position from the launch Intent's "AutoPlayTrack" extra, or -1 for none. It is played
     * once the service and the playlist are both ready, and then reset.
     */
    private int autoPlayTrack;

    /**
     * On connect, this links the service and the shown playlist; the other connection prepares the
     * cache.
     */
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Timer whose runnable toggles the elapsed-time text between visible and invisible while
     * playback is paused.
     */
    private BlinkTimer blinkTask;
    /**
     * Self-rescheduling progress updater, built in the constructor.
     */
    private Runnable progressRunnable;

    /**
     * Sets the field defaults. The two service connections, the blink task and the progress
     * runnable are built here as inner objects, so they can reach the activity's fields. A value
     * of -1 marks an unset theme, permission request, rotation or auto-play track.
     */
    public Radio7818() {
        this.themeIndex = -1;
        this.permissionRequestCode = -1;
        this.permissionRequestType = -1;
        this.playbackSource = PlayerType.STREAM;
        this.toast = null;
        this.tintColor = -536870913;
        this.textColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = false;
        this.notificationSoundAllowed = false;
        this.alarmSoundAllowed = false;
        this.shareAllowed = true;
        this.shareMenuVisible = true;
        this.timeBlinkOn = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;

        this.audioServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {

                // The binder carries a reference to the service; the null checks below cover a
                // reference that yields no service.
                Radio7818.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Radio7818.this.serviceBound = true;
                // The UI is synced first, so title, time and buttons match the service before the
                // playlists are compared.
                Radio7818.this.refreshPlaybackUi();
                // A paused service playing this list makes the time text blink again, the same as
                // the Paused broadcast would, so a screen reopened during a pause shows it.
                if (Radio7818.this.audioService != null && Radio7818.this.isPlayingThisPlaylist()
                        && Radio7818.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Radio7818.this.startBlinking();
                }

                // When the service already holds a non-empty list that isSamePlaylist reports as
                // ours, the activity adopts the service's instance and points the adapter at it,
                // so the current index and state the service tracks are shown. A different
                // non-empty list in the service is left alone.
                if (Radio7818.this.playlist != null && Radio7818.this.audioService != null) {
                    Playlist servicePlaylist = Radio7818.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Radio7818.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Radio7818.this.playlist = servicePlaylist;
                            Radio7818.this.audioService.playerType = 3;
                            Radio7818.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Radio7818.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Radio7818.this.audioService.setPlaylist(Radio7818.this.playlist);
                        Radio7818.this.audioService.playerType = 3;
                        Radio7818.this.audioService.setAutoPlay(false);
                    }

                    // An explicit AutoPlayTrack wins over pendingAutoPlay. It is played, both are
                    // cleared, and the return skips starting track 0; for example, an extra of 2
                    // plays position 2 and leaves autoPlayTrack at -1.
                    if (Radio7818.this.autoPlayTrack >= 0) {
                        Radio7818.this.playTrack(Radio7818.this.autoPlayTrack);
                        Radio7818.this.autoPlayTrack = -1;
                        Radio7818.this.pendingAutoPlay = false;
                        return;
                    }

                    if (Radio7818.this.pendingAutoPlay) {
                        Radio7818.this.playTrack(0);
                        Radio7818.this.pendingAutoPlay = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last value until onDestroy.
                Radio7818.this.serviceBound = false;
            }
        };

        this.cacheServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Radio7818.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Radio7818.this.cacheBound = true;
                // The cache file is set before mergeCache is given the activity's own cache file
                // name, and the sync task started next reads the resulting cache entries.
                Radio7818.this.audioCacheService.setCacheFile("audio_cache.dat");
                Radio7818.this.audioCacheService.mergeCache("Radio7818_cache.dat");
                // The list's cache states are brought in line with the files now that the cache is known.
                Radio7818.this.cacheSyncTask = new CacheSyncTask();
                Radio7818.this.cacheSyncTask.activity = Radio7818.this;
                Radio7818.this.cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Radio7818.this.cacheBound = false;
                Radio7818.this.bgTask = null;
            }
        };

        this.blinkTask = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each tick applies timeBlinkOn and then flips it, so successive ticks alternate
                // visible and invisible. Nothing happens until the time view has been looked up.
                if (Radio7818.this.currentTimeView != null) {
                    if (Radio7818.this.timeBlinkOn) {
                        Radio7818.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Radio7818.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Radio7818.this.timeBlinkOn = !Radio7818.this.timeBlinkOn;
                }
            }
        });

        // Updates the seek bar and elapsed time every second while playing.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                // A position of -1 is shown as "0:00", while the seek bar still receives -1. The
                // runnable posts itself again one second later only while the service reports
                // playing, so pausing or stopping ends the loop. It is posted on the seek bar when
                // one is known, and on the time view otherwise.
                if (Radio7818.this.audioService != null) {
                    if (Radio7818.this.seekBar != null) {
                        int position = Radio7818.this.audioService.getPosition();
                        if (position != -1) {
                            Radio7818.this.seekBar.setProgress(position);
                            Radio7818.this.setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio7818.this.seekBar.setProgress(position);
                            Radio7818.this.setTimeText("0:00");
                        }

                        if (Radio7818.this.audioService.isPlaying()) {
                            Radio7818.this.seekBar.postDelayed(Radio7818.this.progressRunnable, 1000L);
                        }

                        return;
                    }

                    int position = Radio7818.this.audioService.getPosition();
                    if (position != -1) {
                        Radio7818.this.setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Radio7818.this.setTimeText("0:00");
                    }

                    if (Radio7818.this.audioService.isPlaying()) {
                        Radio7818.this.currentTimeView.postDelayed(Radio7818.this.progressRunnable, 1000L);
                    }
                }
            }
        };
    }

    /**
     * True when isSamePlaylist says the service's list is the list shown here; most controls and
     * every service broadcast act only in that case.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Negative positions are ignored; any other position starts playback there.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Entries are added only for a valid position. The group id names the action (6 track info, 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share) and the item id carries the
     * position. The info entry needs a non-null item, and the ringtone entry also needs a phone
     * radio according to hasTelephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio7818_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of possible parent screens come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 belongs to the system write-settings screen opened by
     * requestWriteSettingsPermission. On return, the permission is checked again instead of
     * reading resultCode. If it is now granted and a request is stored, the request moves on to
     * the storage-permission step; otherwise the stored request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionRequestType != -1) {
                    this.setItemAsSoundWithPermission(this.permissionRequestCode, this.permissionRequestType);
                }
            }
            else {
                this.permissionRequestCode = -1;
                this.permissionRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Buttons are told apart by view id. Play, pause and stop do nothing while the service is
     * unbound. Previous and next fall back to moving the local playlist index when the service is
     * playing some other list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the shown list to the service and starts it at the playlist's
                    // current index, or 0 without a playlist. The PLAY Intent also carries player
                    // type 3.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            }
            else {
                if (id == R.id.prev) {
                    // When the service plays this list, it moves itself. Otherwise only the
                    // playlist's own index moves and the list is redrawn to show the new current
                    // row; without a playlist a toast appears.
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                        return;
                    }

                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        return;
                    }

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }

                if (id == R.id.next) {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }

                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        return;
                    }

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }

                if (id == R.id.indicator_shuffle) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored
                    // mode, then persists the choice and shows a toast.
                    if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }

                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                }

                if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist
                    // the mode counts as OFF, so the first press selects ONE_TRACK.
                    Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * The item id is the track position set in onCreateItemContextMenu, and -1 goes straight to
     * the superclass. Group 6 starts the track info flow, the other groups are decoded in the
     * switch, and every handled branch returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                outer:
                switch (groupId) {
                    // Groups 1 to 3 go straight to the storage-permission step when system
                    // settings are writable; otherwise the user is first asked for write-settings
                    // access. The group number travels with the request and later becomes the
                    // sound type, with 3 turned into 4.
                    case 1:
                        if (this.ringtoneAllowed) {
                            if (this.canWriteSettings()) {
                                this.setItemAsSoundWithPermission(1, itemId);
                                return true;
                            }

                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationSoundAllowed) {
                            if (this.canWriteSettings()) {
                                this.setItemAsSoundWithPermission(2, itemId);
                                return true;
                            }

                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmSoundAllowed) {
                            if (this.canWriteSettings()) {
                                this.setItemAsSoundWithPermission(3, itemId);
                                return true;
                            }

                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        // Sharing sends a plain-text SEND Intent with describeItem's text, or the
                        // app label when that text is empty. A missing item or playlist only shows
                        // a toast and then falls through to return true.
                        if (this.shareAllowed) {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);

                                if (audioItem != null) {
                                    String description = this.describeItem(audioItem);
                                    String shareText = description.length() == 0
                                            ? this.getString(R.string.listening_to, AppIconResolver.getLabel(this, this.themeIndex)) : description;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Group 11 downloads a cacheable, non-live track and plays it
                            // afterwards. The play Intent is wrapped in a PendingIntent whose
                            // request code comes from IdGenerator.next(), and the nested playlist
                            // load Intent gets another, so the PendingIntents stay distinct. A
                            // bound cache service is called directly; otherwise a DOWNLOAD Intent
                            // carries the same data. A plain break ends at the analytics lines,
                            // and break outer skips them; both return true.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.mivorio.dev130378.app196718.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio7818_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio7818_PlaylistManager.createLoadIntent(this, "Radio7818_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(audioItem.uri, false, true, service);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD",
                                                    null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT", service);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        // A null PendingIntent ends with a toast instead of a
                                        // download.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break outer;
                            // Group 12 only downloads; when it goes through an Intent, the
                            // AUTOPLAY extra is false.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.download(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            // Group 13 cancels a download, and does nothing while the cache
                            // service is unbound.
                            case 13:
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        this.audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break outer;
                            // Groups 14 and 15 both start playback at the position.
                            case 14:
                            case 15:
                                this.playTrack(itemId);
                                break;
                            // Groups 16 and 17 pause or stop only when the service plays this list
                            // and the position is its current track; otherwise nothing is sent.
                            case 16:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            // Group 18 restarts from zero. For the current track of this list, the
                            // service seeks to 0 and the cache's stored position is reset too. For
                            // any other track only the cache position is reset, which needs the
                            // bound cache service. The list is redrawn only when something
                            // changed.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setPosition(this.playlist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    }
                                    else if (this.audioCacheService != null) {
                                        this.audioCacheService.setPosition(this.playlist.getUri(itemId), 0);
                                        changed = true;
                                    }

                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break outer;
                            // Group 19 deletes the cached copy, either directly or through a
                            // DELETE Intent.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.delete(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DELETE",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", audioItem.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }

                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                }
            }
            else if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingTrackItem = audioItem;
                    this.showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Setup order: the controls are inflated into the stub and wired, the list view is created,
     * saved dialog and refresh state are restored, the launch extra is read, and then the playlist
     * is obtained. When the manager is idle, an expandable list is requested from it and any other
     * list is built here from resource arrays. When the manager is busy, the result arrives later
     * through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio7818_activity_title);
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id; if inflation yields
            // nothing, the stub is hidden.
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up only when not already cached, and a missing view is tolerated.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeIndex == -1) {
            this.themeIndex = AppIconResolver.resolve(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // ShowingTrackInfo, or a saved GettingTrackInfo item, means a dialog is being brought
            // back, which changes the load age used below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not replay the
        // auto-play request.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;
        if (!Radio7818_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio7818_track_types, R.array.Radio7818_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // The load allows a maximum age of 86400000 ms (24 × 60 × 60 × 1000, one day). It
                // passes 0 instead when a track info dialog is showing or being restored.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // A non-expandable list is built at once from the four resource arrays, with the
                // stored shuffle mode, repeat OFF and this class as owner, and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Radio7818/radio_playlist_196718_130378_7818";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio7818_track_files, R.array.Radio7818_track_titles, R.array.Radio7818_track_descriptions, R.array.Radio7818_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy, the expandable flags are recomputed only on a fresh
            // start, since a restored state already carries them. An expansion in progress queues
            // the refresh animation.
            if (savedInstanceState == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio7818_track_types, R.array.Radio7818_track_files);
            }

            if (Radio7818_PlaylistManager.isExpanding(this)) {
                this.deferRefreshAnimation();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyToolbarColor to take the tint from the toolbar theme.
        this.applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows indeterminate progress while that info is
     * fetched. Both are managed dialogs, so they are recreated after rotation, and onPrepareDialog
     * sets their content each time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the info dialog clears showingTrackInfo, so it is not rebuilt
                        // after rotation.
                        Radio7818.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio7818.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes dialog 3, so the next
                        // showDialog(3) creates a new dialog and onPrepareDialog starts a fresh
                        // fetch.
                        if (Radio7818.this.trackInfoTask != null) {
                            Radio7818.this.trackInfoTask.cancel(true);
                            Radio7818.this.trackInfoTask = null;
                            Radio7818.this.pendingTrackItem = null;
                            Radio7818.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The share action is shown as an action button (2 is SHOW_AS_ACTION_ALWAYS) or removed. The
     * refresh item is kept only when refreshNeeded. Its reference is stored for
     * deferRefreshAnimation and cancelRefreshAnimation, and an animation requested before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimationPending) {
                this.deferRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * The running fetch is cancelled, the blink timer stopped and the service reference dropped
     * before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.blinkTask.stop();
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Each case sets handled. Unhandled items go on to the superclass, including the two shuffle
     * items after their mode has been changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the list position and player state before asking the manager to
                // rebuild the list.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // With a service track, the text is "listening to" plus the now-playing text,
                // unless that text is empty or equals no_track; a remote item's uri follows after
                // a space. Without a service track it falls back to describeItem for the list's
                // current item, and finally to the app label.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppIconResolver.getLabel(this, this.themeIndex)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Each pause stores the first fully visible row and the playlist's state, so
     * refreshPlaylistView can scroll back to that row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.configChanging = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown, and the title falls back
     * to a placeholder string. Artist, album, year, the trackInfoShoutcast text and the
     * description each show heading, divider and text only when non-empty, and hide all three
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);

                TextView artist = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artist != null) {
                        artist.setText(this.trackInfoArtist);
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
                TextView album = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(this.trackInfoAlbum);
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {

                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(this.trackInfoYear);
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {

                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(this.trackInfoShoutcast);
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {

                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(this.trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the new text has been laid
                        // out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio7818.this.trackInfoScrollY);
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
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }

                return;
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrackItem. A live stream whose uri differs from
            // lastBadHtml is queried with RemoteInfoTask; one that matches it shows dialog 2 at
            // once with empty station data. Other items have their tags read, assets through an
            // AssetFileDescriptor and everything else by uri through StreamInfoTask, and both
            // report to tagListener.
            final AudioItem requestedItem = this.pendingTrackItem;
            if (requestedItem != null) {
                if (requestedItem.type.isLiveStream()) {
                    if (this.isNewBadHtml(requestedItem.uri)) {
                        this.pendingTrackItem = requestedItem;
                        TrackInfoListener shoutcastListener = new DownloadTrackInfoListener(this, requestedItem);
                        RemoteInfoTask shoutcastTask = new RemoteInfoTask(shoutcastListener);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{requestedItem.uri});
                        return;
                    }

                    this.showTrackInfo(requestedItem, TrackInfo2.empty());
                    return;
                }

                this.pendingTrackItem = requestedItem;
                // Closes dialog 3 and fills dialog 2 from the tags. A non-empty tag title is
                // preferred over the item title, and the description comes from the item.
                TrackInfoCallback tagListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // Tags that could not be read come as null, as if the file had none of them.
                        String title = info != null ? info.title : null;
                        String album = info != null ? info.album : null;
                        String artist = info != null ? info.artist : null;
                        String year = info != null ? info.year : null;
                        Radio7818.this.trackInfoTask = null;
                        Radio7818.this.pendingTrackItem = null;
                        Radio7818.this.removeDialog(3);
                        Radio7818.this.trackInfoTitle = title != null && title.length() > 0 ? title : requestedItem.title;
                        Radio7818.this.trackInfoAlbum = album;
                        Radio7818.this.trackInfoArtist = artist;
                        Radio7818.this.trackInfoYear = year;
                        Radio7818.this.trackInfoShoutcast = "";
                        Radio7818.this.trackInfoDescription = requestedItem.description;
                        Radio7818.this.trackInfoScrollY = 0;
                        Radio7818.this.showingTrackInfo = true;
                        Radio7818.this.showDialog(2);
                    }
                };
                if (requestedItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String fileName = requestedItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path joins the playlist folder and the uri: folder "music" and
                        // uri "a.mp3" give "music/a.mp3", while a null or empty folder leaves
                        // "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            // The fallback is posted, so it runs after the current showDialog(3)
                            // call has returned rather than inside the preparation of that same
                            // dialog.
                            this.handler.post(new ShowTrackInfoRunnable(this, requestedItem));
                        }

                        return;
                    }
                }

                StreamInfoTask remoteTask = new StreamInfoTask(tagListener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{requestedItem.uri});
                return;
            }

            // No item to fetch for (for example, dialog 3 shown again after the fetch was
            // cancelled), so the progress dialog is taken away again and the failure is told.
            if (this.handler != null) {
                this.handler.post(new UnableToGetTrackInfoRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setItemAsSoundWithPermission and equal the menu group, while
     * permissionRequestType holds the track position. A grant (0 is PERMISSION_GRANTED) continues
     * with setItemAsSound, where code 3 becomes sound type 4. The stored request is cleared
     * whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setItemAsSound(this.permissionRequestType, 1);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setItemAsSound(this.permissionRequestType, 2);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setItemAsSound(this.permissionRequestType, 4);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.permissionRequestCode = -1;
        this.permissionRequestType = -1;
    }

    /**
     * For a manager-fed list, the manager's status picks the next step: EXPANDED starts another
     * expansion, SAVED loads the saved file with a one-day maximum age, and other states do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio7818_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
     * Marks a recreation for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is read from the dialog only while it is showing; otherwise no value is
     * written, and onCreate reads 0 for the missing key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimationPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Both services are bound together, once per start cycle, and serviceBinding blocks a second
     * bind while the first is pending. Flag 1 is BIND_AUTO_CREATE, so binding creates a service
     * that is not yet running. The receivers listen on LocalBroadcastManager, so they get
     * broadcasts sent inside the app.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playbackSource = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev130378.app196718.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.audioServiceConnection, 1);
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
        }

        if (this.audioServiceReceiver == null) {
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

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.Radio7818.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio7818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio7818.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio7818.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio7818.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Syncs the UI at once, for a service that is already bound.
        this.refreshPlaybackUi();
    }

    /**
     * Teardown mirrors onStart. A manager-fed list is saved unless the manager is already saving
     * or expanding, and the cache sync is cancelled.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio7818_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Read before the flags are cleared. onStart binds the cache service together with the
        // audio service, so a pending audio bind means a cache bind is pending too and must also
        // be undone.
        boolean bindingRequested = this.serviceBinding;
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.cacheBound || bindingRequested) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Progress updates posted on the time view are removed, and the cached views are dropped
        // so the next start looks them up again; the refresh animation stops.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressRunnable);
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.cancelRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls' colour unchanged. The foreground goes to
     * applyToolbarColor, where -1 means taking the colour from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text for one item: the title with any artist, album and year in
     * parentheses, separated by commas, then the uri for remote items. An item without a title
     * yields its uri alone. For title "Song", artist "A", no album and year "1999", the inner text
     * is "Song (A, 1999)". The result is always wrapped in the listening_to string, even when
     * empty.
     */
    private String describeItem(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", ";
                            text += album;
                        }

                        if (hasYear) {
                            text += ", ";
                            text += year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", ";
                            text += year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += audioItem.uri;
                }

                result = text;
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                result = audioItem.uri;
            }
        }

        return this.getString(R.string.listening_to, result);
    }

    /**
     * A colour of -1 is replaced by the toolbar theme's text colour, and tintColor keeps its
     * earlier value when no toolbar theme is set. The theme then derives textColor from tintColor.
     * The tint is applied to the play, pause and stop icons with SRC_IN, which recolours the icon
     * shapes, and to the title and time texts.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                this.tintColor = color;
            }
        }
        else {
            this.tintColor = color;
        }

        this.textColor = this.tintColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.textColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeRes), this.tintColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.tintColor);
        }

        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.tintColor);
        }

        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the row
     * stored by savePlaybackState. Auto-play runs only while the service is preparing, or is
     * paused on a different list, so a list the service already plays is not restarted. An
     * explicit track is reset after the check even when it was not played, and nothing is cleared
     * while the service is unbound.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio7818));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            }
            else {
                if (!this.pendingAutoPlay) {
                    return;
                }

                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }

            this.pendingAutoPlay = false;
        }
    }

    /**
     * Asks the playlist manager to load the saved list file, passing maxAgeMillis as
     * MAX_AGE_MILLISECS; PlaylistManagerReceiver handles the answer.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio7818.PlaylistManager.action.LOAD", null, this, Radio7818_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7818_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills dialog 2 for a live stream from station data, posted to the handler so it runs after
     * the current callback returns. With data, the title becomes the item title, a blank line and
     * the song title, and the trackInfoShoutcast text lists status, listeners, peak, maximum and
     * bitrate on separate lines. Without data, only the title and description appear.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio7818.this.removeDialog(3);
                    String text;
                    // The identity check against TrackInfo2.empty() treats that shared empty value
                    // as no data.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Radio7818.this.trackInfoTitle = audioItem.title + lineSep + lineSep + info.getSongTitle();
                        }
                        else {
                            Radio7818.this.trackInfoTitle = audioItem.title;
                        }

                        text = new StringBuilder()
                                .append(Radio7818.this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSep)
                                .append(Radio7818.this.getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSep)
                                .append(Radio7818.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSep)
                                .append(Radio7818.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSep)
                                .append(Radio7818.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
                    }
                    else {
                        Radio7818.this.trackInfoTitle = audioItem.title;
                        text = "";
                    }

                    Radio7818.this.trackInfoShoutcast = text;
                    Radio7818.this.trackInfoArtist = "";
                    Radio7818.this.trackInfoAlbum = "";
                    Radio7818.this.trackInfoYear = "";
                    Radio7818.this.trackInfoDescription = audioItem.description;
                    Radio7818.this.trackInfoScrollY = 0;
                    Radio7818.this.showingTrackInfo = true;
                    Radio7818.this.showDialog(2);
                    Radio7818.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the shown playlist and to the service's playlist, which may be
     * other objects, then stores its name under PLAYLIST_MODE for getPlaylistMode. A null or empty
     * message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern for repeat: the service, the shown playlist and the REPEAT_MODE preference.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One listener serves OK and Cancel, so callers switch on which: -1 is BUTTON_POSITIVE and -2
     * BUTTON_NEGATIVE. Dismissing by back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown and play hidden only when playing is true and the service plays this list; in
     * every other case play is shown and pause hidden.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a cache file name to a path through the cache service and checks that the file exists;
     * no service or an empty name counts as missing.
     */
    private boolean cachedFileExists(String url) {
        return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getPath(url)).exists();
    }

    /**
     * True for any non-null url that differs from lastBadHtml, so a null url never triggers a
     * fetch.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Stores the request, then asks the user. OK opens the system write-settings screen for this
     * package with request code 50, which onActivityResult handles; Cancel, any other button or
     * dismissal clears the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestType = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2: {
                        Radio7818.this.permissionRequestCode = -1;
                        Radio7818.this.permissionRequestType = -1;
                        return;
                    }
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app196718"));
                        Radio7818.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio7818.this.permissionRequestCode = -1;
                        Radio7818.this.permissionRequestType = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio7818.this.permissionRequestCode = -1;
                Radio7818.this.permissionRequestType = -1;
            }
        });
    }

    // Adopts the new playlist in the audio service, keeping the current track when the service plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service has no list, the new one is handed over directly. When
        // servicePlaylist.matches is false for the shown playlist, the service list must be the
        // same list as the new one, or the method returns. The service's current track then
        // becomes the new list's current index: the service's own index is kept if it still points
        // at that track, or the track is searched first as an item, then by uri. The player state
        // is copied before hand-over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so rapid messages replace the visible text instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for a ringtone (type 1), that the device has a phone
     * radio; each failure shows its own toast. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the type.
     */
    private void setItemAsSound(int index, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                }
                else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!this.hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist to index even when playback cannot start. Playback needs an adapter item
     * at that index and a service; the playlist goes to the service and a PLAY Intent is started.
     * When the service is not bound yet, the same Intent is used to bind, and onServiceConnected
     * updates the UI instead of the final refresh.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi set the title again from the
            // service.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioServiceConnection, 1);
                return;
            }

            this.refreshPlaybackUi();
        }
    }

    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Sound type 1 is the ringtone, 2 the notification sound and 4 the alarm sound; any other
     * value throws. Menu group 3 reaches here as 4.
     */
    private String getSoundTypeName(int soundType) {
        int nameRes;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    nameRes = R.string.ringtone;
                    break;
                case 2:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        else {
            nameRes = R.string.alarm_sound;
        }

        return this.getString(nameRes);
    }

    /**
     * The lower-cased type plus "_event", that is "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The expander given to the manager carries only the storage key, modes and owner, with no
     * resource arrays. The EXPAND Intent passes the four resource ids and the file name, and asks
     * the manager to save afterwards. The refresh animation starts now; PlaylistManagerReceiver
     * stops it on PLAYLIST_EXPANDED or on an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio7818.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio7818_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Radio7818/radio_playlist_196718_130378_7818";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio7818_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", R.array.Radio7818_track_files);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio7818_track_titles);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio7818_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio7818_track_types);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7818_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.deferRefreshAnimation();
    }

    /**
     * Stores the request, then needs storage permission. Without it, the user first sees an
     * explanation when Android says one should be shown, or is asked at once; the request code
     * equals the group, so onRequestPermissionsResult can finish the job. With the permission, the
     * sound is set at once (group 3 maps to type 4) and the request is cleared.
     */
    private void setItemAsSoundWithPermission(int requestCode, int itemIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestType = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2: {
                                Radio7818.this.permissionRequestCode = -1;
                                Radio7818.this.permissionRequestType = -1;
                                return;
                            }
                            case -1: {
                                // Uses the stored code, because this listener runs after the
                                // method has returned.
                                ActivityCompat.requestPermissions(Radio7818.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio7818.this.permissionRequestCode);
                                return;
                            }
                            default: {
                                Radio7818.this.permissionRequestCode = -1;
                                Radio7818.this.permissionRequestType = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio7818.this.permissionRequestCode = -1;
                        Radio7818.this.permissionRequestType = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        switch (requestCode) {
            case 1: {
                this.setItemAsSound(itemIndex, 1);
                break;
            }
            case 2: {
                this.setItemAsSound(itemIndex, 2);
                break;
            }
            case 3: {
                this.setItemAsSound(itemIndex, 4);
                break;
            }
            default:
                break;
        }

        this.permissionRequestCode = -1;
        this.permissionRequestType = -1;
    }

    /**
     * Preferences under a fixed name hold the shuffle and repeat choices, apart from the
     * per-activity preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev130378.app196718.AudioActivity", 0);
    }

    /**
     * Reads the stored shuffle mode name, with SEQUENTIAL when none is stored.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(this.getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when none is) and the playlist's player state and
     * current index in the per-activity preferences; nothing is stored without a layout manager.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Stops blinking and leaves the time visible; does nothing before the time view is known.
     */
    private void stopBlinking() {
        if (this.blinkTask != null && this.currentTimeView != null) {
            this.blinkTask.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so the permission
     * counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; otherwise phone type 0,
     * PHONE_TYPE_NONE, means no phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise marks the animation
     * pending for onCreateOptionsMenu.
     */
    private void deferRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        else {
            pending = true;
        }

        this.refreshAnimationPending = pending;
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    /**
     * Collapses the action view if there is one and clears the pending mark.
     */
    private void cancelRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshAnimationPending = false;
    }

    /**
     * Syncs the controls with the service, only when the service plays this list. The title is set
     * only while no title view is cached, which is the case after playTrack or onStop. While
     * playing, a queued update on the time view is removed before a new one is posted, so repeated
     * refreshes do not stack updates there.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressRunnable);
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist reaches the manager through its static setter before the SAVE Intent, which
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio7818.PlaylistManager.action.SAVE", null, this, Radio7818_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7818_playlist.json");
        Radio7818_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinkTask != null) {
            this.blinkTask.start();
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
     * Takes the manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's
     * list with repeat OFF and the stored shuffle mode; PLAYLIST_NOT_LOADED starts an expansion;
     * ERROR with ERROR_EXPANDING stops the refresh animation. PLAYLIST_SAVED changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = false;

            if ("com.mivorio.dev130378.app196718.Radio7818.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided against the old playlist before it is replaced: the
                // service gets the new list when it has none, or when it was playing the old one.
                if (Radio7818.this.audioService != null
                        && (Radio7818.this.audioService.getPlaylist() == null || Radio7818.this.audioService.getPlaylist().isSamePlaylist(Radio7818.this.playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio7818.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio7818_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio7818.this.playlist = loadedPlaylist;
                    Radio7818.this.playlist.repeatMode = repeatMode;
                    Radio7818.this.playlist.shuffleMode = shuffleMode;
                    Radio7818.this.syncServicePlaylist(Radio7818.this.playlist);
                    Radio7818.this.refreshPlaylistView();
                    // A loaded list is saved again at once. After an expansion no save is sent
                    // here, since the EXPAND request asked the manager to save.
                    Radio7818.this.savePlaylist();
                    if (updateService) {
                        Radio7818.this.audioService.setPlaylist(Radio7818.this.playlist);
                        Radio7818.this.audioService.playerType = 3;
                    }
                    Radio7818.this.refreshPlaybackUi();
                    if (Radio7818.this.audioService != null && Radio7818.this.isPlayingThisPlaylist()
                            && Radio7818.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio7818.this.startBlinking();
                    }
                }
                return;
            }

            if ("com.mivorio.dev130378.app196718.Radio7818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio7818.this.expandPlaylist();
                return;
            }

            if ("com.mivorio.dev130378.app196718.Radio7818.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio7818.this.audioService != null
                        && (Radio7818.this.audioService.getPlaylist() == null || Radio7818.this.audioService.getPlaylist().isSamePlaylist(Radio7818.this.playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio7818.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio7818_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio7818.this.playlist = loadedPlaylist;
                    Radio7818.this.playlist.repeatMode = repeatMode;
                    Radio7818.this.playlist.shuffleMode = shuffleMode;
                    Radio7818.this.syncServicePlaylist(Radio7818.this.playlist);
                    Radio7818.this.refreshPlaylistView();
                    if (updateService) {
                        Radio7818.this.audioService.setPlaylist(Radio7818.this.playlist);
                        Radio7818.this.audioService.playerType = 3;
                    }
                }
                // The animation is stopped even when the manager returned no list.
                Radio7818.this.cancelRefreshAnimation();
                return;
            }

            if (!"com.mivorio.dev130378.app196718.Radio7818.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app196718.Radio7818.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio7818.this.cancelRefreshAnimation();
                            return;
                        default:
                            return;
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
     * Ignores every broadcast while the service is not playing this list. STATE_CHANGED sets
     * buttons, blinking, progress and title for the new state and redraws the list;
     * POSITION_CHANGED moves the seek bar and time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR
     * shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Radio7818.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button at once, and resets
                    // progress to "0:00".
                    case Preparing: {
                        if (Radio7818.this.audioService != null) {
                            Radio7818.this.setTrackTitle(Radio7818.this.audioService.getNowPlayingText());
                        }
                        Radio7818.this.updatePlayPauseButtons(true);
                        Radio7818.this.stopBlinking();
                        if (Radio7818.this.seekBar != null) {
                            Radio7818.this.seekBar.setProgress(0);
                        }

                        Radio7818.this.setTimeText("0:00");
                        break;
                    }
                    // Stopped resets progress and blanks the title unless it already reads
                    // no_track.
                    case Stopped: {
                        Radio7818.this.resetProgress();
                        Radio7818.this.updatePlayPauseButtons(false);
                        Radio7818.this.stopBlinking();
                        if (Radio7818.this.statusText != null
                                && !Radio7818.this.statusText.equals(Radio7818.this.getString(R.string.no_track))) {
                            Radio7818.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio7818.this.refreshPlaybackUi();
                        Radio7818.this.updatePlayPauseButtons(true);
                        Radio7818.this.stopBlinking();
                        break;
                    }
                    // Paused shows the play button and makes the time text blink.
                    case Paused: {
                        Radio7818.this.updatePlayPauseButtons(false);
                        Radio7818.this.startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // The list is redrawn after every state change, so the rows reflect the new state.
                RecyclerView.Adapter adapter = Radio7818.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio7818.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    Radio7818.this.seekBar.setProgress(position);
                    Radio7818.this.setTimeText(TimeFormatter.format(position));
                    return;
                }

                int position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                Radio7818.this.setTimeText(TimeFormatter.format(position));
                return;
            }

            if ("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty one is blanked while the
                // service is stopped and the title is not no_track, so the title stays blank as
                // the Stopped state left it.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Radio7818.this.audioService != null && Radio7818.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio7818.this.statusText != null
                            && !Radio7818.this.statusText.equals(Radio7818.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                else {
                    nowPlaying = Radio7818.this.getString(R.string.no_track);
                }

                Radio7818.this.setTrackTitle(nowPlaying);
                return;
            }

            if (!"com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio7818.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on storage and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute.
         */
        Radio7818 activity;

        /**
         * Runs on a background thread and reads the activity's playlist and services directly. For
         * each track with a cache entry, the cached flag is checked against the file: a cached
         * entry whose file is gone, or with caching off, loses the flag, and a DOWNLOADED entry
         * without the flag regains it if the file exists or drops to NONE. With a service, queued
         * entries download when auto-download is on, non-current PLAYING or STREAMING entries
         * become STOPPED, and the current track gets STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CachePrefs.isCachingEnabled();
                boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // and the playingThisPlaylist checks below keep isCurrent from having any
                    // effect.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    changed = false;
                    // isCancelled is checked before each track, so onStop can end the loop early.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem track = currentPlaylist.getItem(index);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // storageAvailable comes from CachePrefs.isCachingEnabled();
                                    // with caching off, every cached entry is treated as missing
                                    // its file.
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // A current track that is neither playing nor paused keeps its state.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the file checks run.
                    int size = currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem track = currentPlaylist.getItem(index);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when some state changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Listener for the download of a track's info.
     */
    final class DownloadTrackInfoListener implements TrackInfoListener {
        final Radio7818 radio;
        final AudioItem item;

        DownloadTrackInfoListener(final Radio7818 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        /**
         * the download has completed; shows the info for the track
         *
         * @param trackInfo the downloaded track info
         */
        @Override
        public final void onTrackInfo(final TrackInfo2 trackInfo) {
            radio.showTrackInfo(item, trackInfo);
        }

        /**
         * the download has failed
         *
         * @param html the response text, kept for the codes -1 and -3
         * @param responseCode the error code
         */
        @Override
        public final void onError(final String html, final int responseCode) {
            if (responseCode == -3 || responseCode == -1) {
                // The stored text is what isNewBadHtml compares item uris against on the next
                // live-stream request.
                radio.lastBadHtml = html;
            }
        }
    }

    /**
     * Fills dialog 2 from tags read for a file. It uses the item's own title, artist, album and
     * year from the tags (or empty strings when none were read) and the item's description, and
     * removes dialog 3 first.
     */
    final class TrackInfoReadyCallback implements TrackInfoCallback {
        final Radio7818 radio;
        final AudioItem item;

        TrackInfoReadyCallback(final Radio7818 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            /* hide the 'getting track info' dialog and show the 'track info' dialog.
               If no track info was found, artist, album and year are left empty */
            radio.removeDialog(3);

            radio.trackInfoTask = null;
            radio.trackInfoTitle = item.title;
            if (trackInfo != null) {
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum = trackInfo.album;
                radio.trackInfoYear = trackInfo.year;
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
            radio.showDialog(2);
        }
    }

    /**
     * Shows the track info dialog with only the item's title and description.
     */
    final class ShowTrackInfoRunnable implements Runnable {
        final Radio7818 radio;
        final AudioItem item;

        ShowTrackInfoRunnable(final Radio7818 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);

            radio.trackInfoTask = null;
            radio.pendingTrackItem = null;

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
    }

    /**
     * Hides the 'getting track info' dialog and tells the user that no track info is available.
     */
    final class UnableToGetTrackInfoRunnable implements Runnable {
        final Radio7818 radio;

        UnableToGetTrackInfoRunnable(final Radio7818 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            final Toast toast;

            radio.removeDialog(3);
            toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
