/*
 * Runs a playlist screen for one fixed set of tracks: it builds or loads the playlist, shows it in
 * a RecyclerView, and sends play, pause, stop, skip and mode changes to a bound AudioService as
 * action intents. Playback state comes back as local broadcasts, which AudioServiceReceiver turns
 * into button, title, seek and time updates, but only while isSamePlaylist matches the service's
 * playlist to this screen's. Radio40674_PlaylistManager loads, expands and saves the playlist; its
 * broadcasts replace the playlist field and resync it with the service, and a PlaylistCacheTask
 * lines up per-track cache states once AudioCacheService is bound. Context actions per row set
 * ringtones after the write-settings and storage permissions, share text, manage cached downloads,
 * and fetch track info through progress dialog 3 and info dialog 2. onStart binds both services
 * and registers four receivers, and onStop undoes each step, so the two must stay paired.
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
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener handed to PlaylistAdapter in refreshPlaylistView, so row taps and long presses come
 * back here with a row position.
 */
public class Radio40674 extends MivorioActivity implements View.OnClickListener,
                                                    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with this activity and the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 marks a color not yet resolved; onCreate fills it from AppIconResolver.resolve, and the
     * share paths pass it to AppIconResolver.getLabel for the fallback "listening to" text.
     */
    int accentColor = -1;

    /**
     * Holds the PERMISSION_* type of a ringtone request that is waiting on a permission answer,
     * with -1 meaning none. pendingPermissionFlag holds the playlist position for the same
     * request, and each path that ends or abandons the request resets both to -1 together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionFlag = -1;

    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; every use checks it for
     * null, because taps and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; together with
     * serviceBinding it keeps onStart and playTrack from binding the audio connection a second
     * time.
     */
    private boolean serviceBound = false;
    /**
     * True while the cache connection is live; onStop uses it, along with the audio binding flag,
     * to decide whether to unbind cacheConnection.
     */
    private boolean cacheBound;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * True when the track resources must be expanded by the playlist manager rather than built in
     * place; it picks the load, save and refresh paths in onCreate, onRestart and onStop, and is
     * saved across recreation as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * When set at service connection or in refreshPlaylistView, playback restarts at index 0;
     * onCreate clears it, and each branch that starts playback clears it again.
     */
    private boolean refreshPending;
    private boolean retainedConfig;

    /**
     * One Toast is kept and reused by showToast, so quick repeated mode taps replace its text
     * instead of stacking several toasts.
     */
    private Toast toast = null;
    /**
     * Starting text and icon color for the controls; applyTheme replaces it with the toolbar
     * theme's text color or a color from the toolbar swatch.
     */
    private int defaultTextColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * Local broadcast manager used to register and unregister all four receivers, so they only
     * hear broadcasts sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Started when the cache service connects and cancelled in onStop, so a pass over the playlist
     * never outlives the visible screen.
     */
    private PlaylistCacheTask cacheTask;
    private PlaylistLoader pendingStatus;
    /**
     * The refresh action item found in onCreateOptionsMenu, or null when the menu has not been
     * built or the item was removed; showRefreshButton and hideRefreshButton expand or collapse
     * its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh progress was asked for while refreshItem was still null, so
     * onCreateOptionsMenu can start it once the item exists; it is saved across recreation as
     * StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and saved as NeedRefreshAction.
     */
    private boolean refreshAvailable;

    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stopped player blanks the title.
     */
    private String statusText;

    /**
     * Marks a bindService call on audioConnection that has been made but not yet undone. Nothing
     * resets it on connection; only onStop clears it, which also stops onStart from binding again
     * while a bind is in flight.
     */
    private boolean serviceBinding = false;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist shown in the list. It may be replaced by the service's own instance when both
     * hold the same list, or by the manager's playlist after a load or expand, and it is null
     * until one of those paths supplies it.
     */
    private Playlist playlist;

    /**
     * These flags gate which context-menu entries onCreateItemContextMenu adds and which of them
     * onContextItemSelected will act on; ringtone entries also need isPhone to be true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Chooses whether onCreateOptionsMenu pins the share item as an always-shown action or removes
     * it from the menu.
     */
    private boolean shareVisible = true;
    /**
     * Swatch color from onToolbarSwatchReady, applied as the background of the music controls.
     */
    private int toolbarColor;

    // Saved state for track info dialog
    private View trackInfoView;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set by TrackInfoResultListener.onError for the codes it records, and compared against an
     * item's uri in hasChangedHtml. It is volatile so a write from any thread is visible to the
     * next read, and it is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Item whose details the progress dialog is fetching; set before showDialog(3) so
     * onPrepareDialog knows what to look up, saved as the parcelable GettingTrackInfo, and cleared
     * once a result or failure is shown.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info lookup, if any; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when its result is shown.
     */
    TrackInfoTask trackInfoTask;

    private SeekBar seekBar;
    private TextView titleText;
    private TextView timeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Visibility to apply on the blink timer's next tick, flipped on every tick.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the activity, so it is bound to the main looper; runnables posted from result
     * callbacks therefore run on the UI thread, where dialogs can be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Started while playback is paused and stopped on every other state. Each tick applies
     * timeBlinkOn and then flips it; starting from false, the first tick hides the time, the
     * second shows it, and so on until stop is called and the text is made visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeText != null) {
                timeText.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none; it is
     * consumed either on service connection or in refreshPlaylistView, whichever first has both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * These three codes serve both as the type passed to setRingtoneWithPermission and as the
     * request code of the storage permission request; two switches map them to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int PERMISSION_SAVE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;
    /**
     * Request code of the system write-settings screen; onActivityResult matches it to resume a
     * ringtone request that was put on hold.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Handles the control buttons by id. Play, pause and stop go to the service as action intents
     * aimed at its concrete class, skips go to the service only when it plays this list, and the
     * shuffle and repeat indicators cycle their modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // A play tap before the service is bound does nothing; there is no queued start.
                if (audioService != null) {
                    // The playlist is handed over before the intent is sent, so the TRACK_INDEX
                    // extra refers to this list and not to whatever the service held before.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final String action = audioService.getPlayAction();
                    final Class<? extends AudioService> serviceClass = audioService.getClass();

                    Intent intent = new Intent(action, null, this, serviceClass);
                    // Plays the playlist's current index, or index 0 when there is no playlist.
                    intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final String action = audioService.getPauseAction();
                    final Class<? extends AudioService> serviceClass = audioService.getClass();
                    Intent intent = new Intent(action, null, this, serviceClass);
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final String action = audioService.getStopAction();
                    final Class<? extends AudioService> serviceClass = audioService.getClass();
                    Intent intent = new Intent(action, null, this, serviceClass);
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list, the skip goes through the service so the
                // audio follows. Otherwise only the local cursor moves, no audio starts, and the
                // rows are redrawn to show the new current track.
                if (isPlayingThisPlaylist()) {
                    final String action = audioService.getPrevAction();
                    final Class<? extends AudioService> serviceClass = audioService.getClass();
                    Intent intent = new Intent(action, null, this, serviceClass);
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final String action = audioService.getNextAction();
                    final Class<? extends AudioService> serviceClass = audioService.getClass();
                    Intent intent = new Intent(action, null, this, serviceClass);
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // MANUAL advance mode is passed for a user tap; how it differs from other
                        // modes lives in Playlist.
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SHUFFLE and SEQUENTIAL; any mode other than SEQUENTIAL
                // is treated as on and switches to SEQUENTIAL.
                final Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no
                // playlist the mode counts as OFF, so the first tap selects ONE_TRACK, which
                // setRepeatMode still saves to preferences and sends to the service.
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
                }
            }
        }
    }

    /**
     * Turns service broadcasts into UI updates: state changes drive buttons, blink, seek bar and
     * title; position changes drive the seek bar and time text; title and error broadcasts replace
     * the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this screen's playlist, so another
            // list playing elsewhere never alters these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant exactly, because Enum.valueOf
                // throws for null or unknown names.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing shows the new title, switches to the pause button, stops any
                    // blinking and resets the seek bar and time to zero before any audio arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlaybackButtons(true);
                        if (blinkTimer != null && timeText != null) {
                            blinkTimer.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlaybackButtons(true);
                        if (blinkTimer != null && timeText != null) {
                            blinkTimer.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and makes the time text blink until another
                    // state stops the timer.
                    case Paused:
                        updatePlaybackButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        // onStop drops the seek bar reference, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlaybackButtons(false);
                        if (blinkTimer != null && timeText != null) {
                            blinkTimer.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        // A stop blanks the title, unless the title already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws all rows, so the adapter can reflect the new state of
                // the current track.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same position value drives the seek bar progress and the formatted time,
                    // so both use the units the service broadcasts.
                    int position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");

                // An empty or missing title becomes the no_track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    // While stopped, a new title is shown as blank unless the status already shows
                    // no_track, matching what the Stopped case does.
                    if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Connection for the audio service; on connect it reconciles this screen's playlist with the
     * service's and runs any playback that was waiting for the bind.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service object, so calls are made on the
            // service directly and not through intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();
            // If the service was already paused on this list, the blinking resumes as if a Paused
            // broadcast had arrived.
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, takes this list with autoplay off,
                // so binding alone never starts audio.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending autoplay track wins over a pending refresh. Both play here whatever
                // the service state, unlike refreshPlaylistView, which plays only when the service
                // is active or paused on another list.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    int index = 0;
                    playTrack(index);
                    refreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy nulls it.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; once bound it prepares the cache files and starts a pass
     * that aligns each track's cache state with the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The cache file is set first and Radio40674_cache.dat merged into it afterwards,
            // before the task below reads any cache state.
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio40674_cache.dat");

            // The list's cache states are brought in line with the files now that the cache is known.
            cacheTask = new PlaylistCacheTask();
            // The task reads the playlist, services and views through this field, so it has to be
            // set before execute.
            cacheTask.activity = Radio40674.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Losing the cache service also drops pendingStatus.
            pendingStatus = null;
        }
    };

    /**
     * Lowercases "Radio" and appends "_event", so it always returns "radio_event".
     */
    private static String eventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A seed
     * playlist is stored in the manager first, the request names the four resource arrays and the
     * JSON file to save to, and the refresh progress is shown until a PLAYLIST_EXPANDED or
     * expand-error broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio40674.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio40674_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Radio40674/radio_playlist_196718_130378_40674";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The seed takes the saved shuffle mode but always starts with repeat OFF, as the load and
        // expand broadcasts do.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio40674_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", R.array.Radio40674_track_files);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio40674_track_titles);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio40674_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio40674_track_types);

        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio40674_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshButton();
    }

    /**
     * Asks the playlist manager to load Radio40674_playlist.json, passing maxAge as the
     * MAX_AGE_MILLISECS limit. The answer arrives as PLAYLIST_LOADED, which installs the playlist,
     * or PLAYLIST_NOT_LOADED, which starts an expand.
     */
    private void loadPlaylist(long maxAge)
    {
        final String action = "com.mivorio.dev130378.app196718.Radio40674.PlaylistManager.action.LOAD";
        Intent intent = new Intent(action, null, this, Radio40674_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio40674_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Named preferences file for the shuffle and repeat modes; its name is fixed rather than taken
     * from this class. The list scroll position and player state use getPreferences, a separate
     * per-activity file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev130378.app196718.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved shuffle mode, with SEQUENTIAL as the default. Enum.valueOf throws if the
     * stored string does not name a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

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
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object, then saves it under PLAYLIST_MODE. commit writes synchronously, so the value is on
     * disk before the toast shows; a null or empty message skips the toast, as the options menu
     * does.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String modeChangedText)
    {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = "PLAYLIST_MODE";

                editor.putString(key, shuffleMode.name());
                editor.commit();
            }
        }

        if (modeChangedText != null && modeChangedText.length() > 0) {
            showToast(modeChangedText);
        }
    }

    /**
     * The service gets the mode through its own setter while the local playlist field is set
     * directly; the mode is then saved under REPEAT_MODE and the message toasted when it is
     * non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeChangedText)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = "REPEAT_MODE";

                editor.putString(key, repeatMode.name());
                editor.commit();
            }
        }

        if (modeChangedText != null && modeChangedText.length() > 0) {
            showToast(modeChangedText);
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the one reused toast gets the new text and is
     * shown again.
     */
    private void showToast(String text)
    {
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

    /**
     * A row tap plays that track; negative positions, such as RecyclerView's NO_POSITION of -1,
     * are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. Each entry's group id names the action (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share) and its item id carries the row position, and
     * onContextItemSelected decodes both.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        final Playlist playlist = this.playlist;

        // No menu is built for an invalid position or when there is no playlist.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only on a device with telephony, or one where no TelephonyManager is
        // returned, as isPhone decides.
        if (ringtoneAllowed && isPhone()) {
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

    /**
     * Decodes the item id as a playlist position and the group id as an action code, then runs the
     * action. Item id -1 and unknown groups go to the superclass, and cases that break without
     * acting still report the item as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int type = item.getGroupId();

        // Track info stores the item and shows progress dialog 3; onPrepareDialog for that dialog
        // starts the actual lookup.
        if (type == 6) {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null) {
                    trackItem.type.isLiveStream();

                    pendingTrackInfoItem = trackItem;

                    showDialog(3);
                }
            }
            return true;
        }

        // Ringtone, notification and alarm first need the write-settings permission. Without it a
        // dialog asks for it and the request continues in onActivityResult, otherwise it moves
        // straight on to the storage permission check.
        switch (type) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_SAVE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_SAVE, position);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION, position);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_ALARM, position);
                    }
                    return true;
                }
                break;

            case 4:
                if (shareAllowed) {
                    // Shares describeItem's text for the row, or the app-label text when that
                    // comes back empty, through a plain-text ACTION_SEND chooser.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String text = describeItem(trackItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppIconResolver.getLabel(this, accentColor));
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
                break;

            case 11:
                // Download the track, then play it from the cache
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent here takes a fresh request code from IdGenerator, so
                        // requests for different tracks stay separate PendingIntents instead of
                        // matching and reusing an earlier one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = trackItem.title;
                        // The play intent names the track index, player type 3, the playlist id,
                        // the manager's action prefix, the title when there is one, and a
                        // PendingIntent that reloads the saved playlist file; the cache service
                        // fires it once the download completes.
                        Intent playIntent = new Intent("com.mivorio.dev130378.app196718.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX", Radio40674_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio40674_PlaylistManager.createLoadIntent(this, "Radio40674_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download with autoplay is sent as a DOWNLOAD intent that starts the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            // Download only: the same cacheability checks as case 11, but no play intent and
            // autoplay false.
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", trackItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            // Cancelling a download needs a bound cache service; without one the case falls
            // through and still returns true.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;

            // Both codes play the row's track, as a row tap does.
            case 14:
            case 15:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause only acts when the row is the current track of the list the service is
            // playing; otherwise nothing is sent.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            // Restart rewinds the playing item to 0 and resets its saved cache position. For any
            // other item only the cache position is reset, and that needs a bound cache service;
            // the rows are redrawn in both cases.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean restarted = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(position), 0);
                        }
                        restarted = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(position), 0);
                        restarted = true;
                    }
                    if (restarted) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deleting a cached file goes to the bound service directly, otherwise through a
            // DELETE intent that starts it.
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(trackItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", trackItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Returns true for a non-null url that differs from lastBadHtml; a live-stream lookup is
     * skipped while the item's uri equals the recorded value.
     */
    private boolean hasChangedHtml(String url)
    {
        return (url != null && !url.equals(lastBadHtml));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio40674_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds the controls and list, restores saved dialog and status state, then either asks the
     * manager for the playlist or builds it from resources. The ad, volume stream, rotation and
     * theme are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio40674_activity_title);

        // The stub becomes the radio_controls layout. An inflated id of NO_ID lets the inflated
        // view keep the id from its own layout rather than the stub's.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View minimalView = musicControls.inflate();
            if (minimalView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if still unset, and each gets this activity as its click
        // listener.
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

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter contents
        // change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppIconResolver.resolve(this);
        }

        // A pending lookup counts as showing track info, so a rotation during the lookup also
        // skips the daily refresh below.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved status text is reapplied at once, so the title survives recreation before
            // the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = getIntent();

        // The autoplay extra is read only on a fresh start, so recreation after rotation does not
        // start the track again.
        if (activityIntent != null && savedInstanceState == null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // While the manager is already loading or expanding, no new request is sent, and its
        // broadcast will deliver the playlist.
        if (!Radio40674_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio40674_track_types, R.array.Radio40674_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;

                // Refresh once a day so we can keep up with latest changes
                // Don't refresh if the user was looking at track info, as they could just be reading it
                // 24 * 60 * 60 * 1000 == 86400000
                long durationMillis = !this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L;
                loadPlaylist(durationMillis);
            } else {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Radio40674/radio_playlist_196718_130378_40674";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio40674_track_files, R.array.Radio40674_track_titles,
                        R.array.Radio40674_track_descriptions, R.array.Radio40674_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // After recreation the saved expandable flags are kept; only a fresh start
                // computes them again.
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Radio40674_track_types, R.array.Radio40674_track_files);
            }
            // If an expand is in flight, the refresh progress is shown, or deferred until the menu
            // exists.
            if (Radio40674_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup the ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyTheme to take the text color from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Builds the two managed dialogs: 2 shows track details in an inflated view kept in
     * trackInfoView, and 3 is the indeterminate progress shown while the details load.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        if (id == 2) {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState
            // can read its scroll offset.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Closing the dialog by OK or by cancel clears the flag, so it is neither
                        // saved nor reshown.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
        } else if (id == 3) {
            ProgressDialog d = new ProgressDialog(this);
            d.setMessage(getString(R.string.getting_track_info));
            d.setIndeterminate(true);
            d.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling the progress stops the lookup and removes dialog 3, so the next
                    // showDialog(3) builds it again. If no task is set, the dialog is only
                    // dismissed.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        Radio40674.this.removeDialog(3);
                    }
                }
            });
            dialog = d;
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Fills dialog 2 from the saved trackInfo fields, and for dialog 3 starts the lookup for
     * pendingTrackInfoItem. Managed dialogs call this on every showDialog, so each showDialog(3)
     * starts a fresh lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The view is filled only when the info is meant to be visible and the dialog's view
            // was inflated here.
            if (showingTrackInfo && trackInfoView != null) {
                View view;
                TextView textView;

                view = trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    textView = (TextView)view;
                    String title = trackInfoTitle;
                    // A missing title is replaced with the track_has_no_title string.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                view = trackInfoView.findViewById(R.id.artist_text);
                TextView artistText = (TextView)view;

                // Each optional section's heading, divider and text are shown together when its
                // value is non-empty and hidden with GONE otherwise, so empty fields leave no gap;
                // album, year, stream stats and description follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                view = trackInfoView.findViewById(R.id.album_text);
                TextView albumText = (TextView)view;

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                view = trackInfoView.findViewById(R.id.year_text);
                TextView yearText = (TextView)view;

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                view = trackInfoView.findViewById(R.id.shoutcast_text);
                TextView shoutcastText = (TextView)view;

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                view = trackInfoView.findViewById(R.id.description_text);
                TextView descriptionText = (TextView)view;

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
                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the text has been laid out and the scroll range exists.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        } else if (id == 3) {
            // The lookup chooses one of three sources: the remote stream for live items, the asset
            // file for bundled tracks, or the uri for other files.
            final AudioItem audioItem = pendingTrackInfoItem;

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream is queried only when its uri differs from lastBadHtml;
                    // otherwise the empty info is shown at once with no network request.
                    if (hasChangedHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        TrackInfoListener callback = new TrackInfoResultListener(this, audioItem);
                        // The result goes to showTrackInfo, which clears trackInfoTask and
                        // pendingTrackInfoItem before changing dialogs.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { audioItem.uri });
                    } else {
                        TrackInfo2 info = TrackInfo2.empty();
                        showTrackInfo(audioItem, info);
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    TrackInfoCallback callback = new TrackInfoLoadedCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        // Asset results go through TrackInfoLoadedCallback, which fills the fields
                        // and switches dialogs itself.
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String track = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset path, so folder
                            // "music" with uri "a.mp3" opens "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                track = folder + "/" + track;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(track);
                            task.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException e) {
                            // An unreadable asset ends the lookup; the progress dialog gives way to
                            // the item's title and description alone.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Non-asset files are read from their uri by StreamInfoTask, with the
                        // result going to the same callback as assets.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { audioItem.uri });
                    }
                }
            } else {
                // With nothing to look up, the progress dialog is removed and the failure reported
                // on a later pass of the message loop, not during its own preparation.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Shows a live stream's info. Task and pending item are cleared at once, and the dialog switch
     * is posted to the main handler, so it runs on the UI thread after the current message.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the info dialog is filled and shown.
                    removeDialog(3);
                    fillTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasChangedHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Writes the dialog fields for a live stream. When info is present and is not the instance
     * TrackInfo2.empty returns, the title gets the song title appended after two line breaks, and
     * five lines of stream status, listeners, peak, maximum and bitrate fill the stream section;
     * otherwise only the item title and description are used.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 streamInfo)
    {
        String shoutcast;
        if (streamInfo != null && streamInfo != TrackInfo2.empty()) {
            String lineBreak = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + lineBreak + lineBreak + streamInfo.getSongTitle() : item.title;
            // Any non-zero online value reads as online.
            String status = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast = status + lineBreak +
                    getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineBreak +
                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineBreak +
                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineBreak +
                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared, since a live stream's info does not supply them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, pins or removes share, and keeps refresh only when
     * refreshAvailable; a progress requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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

        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshButton();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * updatedMode works as the handled flag: items that leave it false go on to the superclass,
     * which decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean updatedMode = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                updatedMode = true;
                break;

            // The shuffle items set the mode with no toast, but leave the flag false, so the
            // superclass also receives them.
            case R.id.shuffle_mode_on:
                updatedMode = false;
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                updatedMode = false;
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items need a playlist. Without one nothing changes and the item goes to the
            // superclass.
            case R.id.repeat_mode_all:
                updatedMode = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    updatedMode = true;
                }
                break;

            case R.id.repeat_mode_single:
                updatedMode = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    updatedMode = true;
                }
                break;

            case R.id.repeat_mode_off:
                updatedMode = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    updatedMode = true;
                }
                break;

            case R.id.share: {
                updatedMode = true;
                String text = "";
                // With a track in the service, the share text is the now-playing title, unless
                // that is the no_track text, followed by the item's uri when it is remote.
                // Otherwise the local current item is described, and empty text falls back to the
                // app label.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    Playlist playlist = this.playlist;

                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeItem(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppIconResolver.getLabel(this, accentColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(intent);
                break;
            }

            case R.id.refresh:
                updatedMode = true;
                // The scroll position and player state are saved first, then the manager is asked
                // to expand the playlist again.
                savePlaybackPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                updatedMode = true;
                // Stop from the menu needs a bound service; without one the tap is still reported
                // as handled.
                if (audioService != null) {
                    final String action = audioService.getStopAction();
                    final Class<? extends AudioService> serviceClass = audioService.getClass();
                    Intent serviceIntent = new Intent(action, null, this, serviceClass);
                    startService(serviceIntent);
                }
                break;
        }

        if (!updatedMode) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * For an expandable list on return to the screen, the ad is refreshed and the playlist updated
     * from the manager's status: an EXPANDED list is expanded again and a SAVED one reloaded,
     * accepting a file up to one day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio40674_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground, and
     * clears the retained-configuration flag that onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackPosition();
        retainedConfig = false;
    }

    /**
     * Binds both services once and registers each receiver once, using null checks that pair with
     * onStop's unregister and null, then refreshes the controls from the service state.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // The start action and player type 3 ride on the bind intent; the cache service is bound
        // in the same step and under the same guard.
        if (!serviceBound && !serviceBinding) {
            final String startAction = "com.mivorio.dev130378.app196718.audio.action.START";
            serviceBinding = true;
            Intent startIntent = new Intent(startAction, null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app196718.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app196718.Radio40674.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app196718.Radio40674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app196718.Radio40674.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app196718.Radio40674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app196718.Radio40674.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app196718.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds both services, unregisters all receivers and stops progress updates.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio40674_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceBinding is captured before it is reset, because the cache bind was made in the
        // same onStart step and must also be released when the audio bind has not yet completed.
        boolean bindingRequested = serviceBinding;
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || bindingRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        if (timeText != null) {
            // Removes a pending progress tick posted on the time text.
            timeText.removeCallbacks(progressUpdater);
        }
        // Cached title and seek views are dropped. The next updatePlaybackUi sets the title only
        // while titleText is null, so it refreshes the title after a restart.
        titleText = null;
        seekBar = null;
        hideRefreshButton();
    }

    /**
     * Cancels any info lookup, stops blinking and drops the service reference before the base
     * class tears down.
     */
    @Override
    protected void onDestroy()
    {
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
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the activity is being kept across a configuration change; onPause resets
        // it.
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Saves the info dialog fields, lookup item, refresh flags and status text under the keys
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is visible; otherwise onCreate
        // reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * -1 means no swatch color: the controls keep their background and applyTheme uses the theme's
     * text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            // The music controls are cast to LinearLayout here, so the inflated controls layout
            // must have a LinearLayout root.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Request codes are the PERMISSION_* types and pendingPermissionFlag holds the playlist
     * position.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case PERMISSION_SAVE:
                // The request code picks the ringtone type and pendingPermissionFlag supplies the
                // position; a denial or an empty result array simply drops the request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionFlag, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionFlag, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionFlag, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Both pending values are cleared after every result, granted or not, including codes
        // passed to the superclass.
        pendingPermissionRequest = -1;
        pendingPermissionFlag = -1;
    }

    /**
     * After the write-settings screen returns, the permission is checked again. If granted, a
     * complete pending request moves on to the storage-permission step; if not, the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionFlag != -1) {
                        setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionFlag);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionFlag = -1;
                }
                break;

            default:
                // Do nothing
        }
        // The superclass sees every result, this request code included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Applies playlist-manager results: a load or an expand installs the manager's playlist and
     * resyncs it with the service, a failed load starts an expand, and an expand error hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public static final String PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev130378.app196718.Radio40674.PlaylistManager";

        public static final String PLAYLIST_LOADED = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_SAVED = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_SAVED";
        public static final String PLAYLIST_EXPANDED = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_EXPANDED";

        public static final String ERROR = PLAYLIST_MANAGER_PREFIX + ".broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (PLAYLIST_LOADED.equals(action)) {
                // samePlaylist is computed before the playlist field is replaced, so it compares
                // the service's list with the old local list; the local variable declared below
                // shadows that field.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist = Radio40674_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Radio40674.this.playlist = playlist;
                    // Repeat is reset to OFF and shuffle taken from preferences each time a
                    // playlist arrives.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded playlist is saved back at once; an expanded one is not, since the
                    // expand request already asked the manager to save after expanding.
                    savePlaylist();

                    // When the service held no list or the old one, it gets the new instance
                    // directly.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // A load that found no usable saved file falls back to expanding from resources.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist = Radio40674_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Radio40674.this.playlist = playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshButton();
            } else if (PLAYLIST_SAVED.equals(action)) {
            } else if (ERROR.equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since Enum.valueOf
                    // throws otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Only an expand error needs the refresh progress hidden; save and
                            // load errors change nothing on screen.
                            hideRefreshButton();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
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

    // Hands the new playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With a service but no service playlist, the new list is handed over as is, with no index
        // or state carried across.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.prepare();

                // If the service list matches neither the current local list nor the new one, the
                // service is left alone and this method returns without handing anything over.
                if (!serviceList.matches(this.playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item still matches the service's
                    // current item. Otherwise the current item is searched in the new list, by
                    // item equality first and by uri second, and -1 results if it is missing or
                    // the service has no current item.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's cursor where it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the new list, so
                // savePlaybackPosition later stores the real player state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A cached file counts as present only when the cache service is bound, the name is non-empty
     * and the file exists at the path the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Records the request, then checks the external storage permission. If it is missing, the
     * request is asked for, after a rationale dialog when the system says to show one, and the
     * answer resumes in onRequestPermissionsResult; if granted, the ringtone is set at once and
     * the pending values cleared.
     */
    private void setRingtoneWithPermission(int type, int position)
    {
        pendingPermissionRequest = type;
        pendingPermissionFlag = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Radio40674.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionFlag = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionFlag = -1;
                    }
                });
            } else {
                int requestCode = type;

                ActivityCompat.requestPermissions(Radio40674.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }

            return;
        }

        switch (type) {
            case PERMISSION_SAVE:
                setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_NOTIFICATION:
                setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_ALARM:
                setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionFlag = -1;
    }

    /**
     * Returns true unless a TelephonyManager reports PHONE_TYPE_NONE; a device with no telephony
     * service at all counts as a phone.
     */
    private boolean isPhone()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs mounted external storage and a valid playlist item. Live streams are refused, as is a
     * ringtone on a device without telephony; the rest is handed to SetRingtoneService with the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFromItem(int position, int type)
    {
        boolean externalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (externalStorage) {
            final Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String title = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
                        Toast.makeText(this, title, Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    int errorResId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                }
            } else {
                int errorResId = R.string.error_no_playlist;
                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = ringtoneTypeName(type);
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; dismissing
     * by back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other type, so callers must pass one of the three constants.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        String type;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return type;
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist, scrolls
     * back to the saved list index, then runs a pending autoplay or refresh.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null) {
            return;
        }

        RecyclerView.Adapter adapter = playlistView.getAdapter();
        Playlist playlist = this.playlist;

        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio40674);
            playlistView.setAdapter(adapter);
        } else {
            adapter = playlistView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter)adapter).setPlaylist(playlist);
            }
        }

        // listIndex comes from the per-activity preferences savePlaybackPosition writes, and
        // defaults to the top row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Pending playback is decided only once both playlist and service exist; otherwise the
        // values wait for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // The autoplay track is played only when the service is active, or paused on
                // another list, and is dropped in every case once checked.
                if (audioService.isActive() || (audioService.isPaused() && !playingSameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean playingSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = 0;
                if (audioService.isActive() || (audioService.isPaused() && !playingSameList)) {
                    playTrack(index);
                }
            } else {
                // With nothing pending the method returns before refreshPending is touched.
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, along with the
     * playlist's player state and current index, into the per-activity preferences; commit writes
     * them before returning.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstIndex == -1) {
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);

                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        AudioService.PlaybackState state = playlist.playerState;
                        editor.putString("playerState", state.name());

                        int index = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", index);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The pause button shows only when the player is playing and holds this list; otherwise the
     * play button shows. Exactly one of the two is visible.
     */
    private void updatePlaybackButtons(boolean playing)
    {
        final boolean showPaused = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPaused ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPaused ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Refreshes the title, time, progress ticks and buttons from the service, but only while it
     * holds this list.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is set from the service only while titleText is unset, which happens
                // after onStop or playTrack clears it.
                if (titleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 shows as 0:00.
                String time = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(time);

                if (audioService.isPlaying() && timeText != null) {
                    // Any earlier tick is removed before the next is posted, so only one update
                    // chain runs at a time.
                    timeText.removeCallbacks(progressUpdater);
                    timeText.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlaybackButtons(audioService.isPlaying());
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    private void setTimeText(String time)
    {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(time);
        }
    }

    /**
     * Stores the text as statusText, which is saved across recreation, then shows it, looking up
     * the title view lazily.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * Runs once a second while playing: it copies the service position to the seek bar and time
     * text, showing 0:00 for -1, and reposts itself only while isPlaying, so the chain ends on
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null) {
                int position;

                if (seekBar != null) {
                    position = audioService.getPosition();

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
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Before Android M apps hold this permission automatically, so only newer releases ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Stores the pending request, then asks the user; OK opens the system write-settings page for
     * this package, and the result comes back to onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        pendingPermissionRequest = type;
        pendingPermissionFlag = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app196718"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionFlag = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionFlag = -1;
            }
        });
    }

    /**
     * The playlist is set as the manager's current one before the SAVE intent goes out, so the
     * manager saves this list to Radio40674_playlist.json.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio40674.PlaylistManager.action.SAVE", null, this, Radio40674_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio40674_playlist.json");
        Radio40674_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it only records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshButton()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            // Menu not created yet; start the progress once the refresh item exists
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the refresh action view if present and always clears the deferred request.
     */
    private void hideRefreshButton()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Moves the cursor to index, then, if the adapter has an item there and the service is bound,
     * hands over the playlist and sends a play intent for that index. If no item or service is
     * found, only the cursor has moved.
     */
    private void playTrack(int index)
    {
        final Playlist playlist = this.playlist;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing titleText makes the next updatePlaybackUi take the new title from the
            // service.
            titleText = null;
            // When the service is not bound, the same play intent is used to bind, and
            // onServiceConnected refreshes the controls once it arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Chooses the control color and applies it to the buttons and text. -1 takes the toolbar
     * theme's text color when the theme resolves; any other value is used as given. tintColor is
     * derived as well, but the views below take defaultTextColor.
     */
    private void applyTheme(int color)
    {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                defaultTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            defaultTextColor = color;
        }
        tintColor = defaultTextColor;

        int drawerResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (drawerResId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, drawerResId), defaultTextColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultTextColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultTextColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the share line for a track: the title, then any of album, artist and year in
     * parentheses separated by commas, then the uri for a remote item. For example, title Intro
     * with album Live and artist Band gives "Intro (Live, Band)". An item with no title falls back
     * to its uri, and the result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem audioItem)
    {
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                }
                if (hasAlbum) {
                    title += album;
                    if (hasArtist) {
                        title += ", " + artist;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasArtist) {
                    title += artist;
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasYear) {
                    title += year;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                text = title;
            } else {
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    // Brings the cache state of each playlist item in line with the files on disk and the current playback.
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Set before execute; every read of the playlist, services and views goes through it.
         */
        Radio40674 activity;

        /**
         * Walks the playlist once, stopping early if cancelled, and corrects the cache service's
         * record for each track; it returns true when any record was changed. With no audio
         * service only the downloaded flags are checked, and with no playlist or cache service
         * nothing is checked.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CachePrefs.isCachingEnabled();
                boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in for the current
                    // one, so no track here matches it.
                    AudioItem currentItem = playingThisList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A cached flag without the file, or with caching disabled, is
                                // turned off; a DOWNLOADED state whose file exists is marked
                                // cached, and without the file it goes back to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED cacheable track that is not a
                                // live stream starts downloading; a PLAYING or STREAMING record
                                // that isn't the service's current track becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisList || !isCurrent)) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left alone in any other
                            // state.
                            if (playingThisList && isCurrent) {
                                CacheItem.CacheState playState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(url, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the rows only when the pass finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the outcome of a live-stream lookup (RemoteInfoTask) for one audio item.
     */
    final class TrackInfoResultListener implements TrackInfoListener
    {
        final Radio40674 radio;
        final AudioItem item;

        TrackInfoResultListener(Radio40674 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        /**
         * For codes -3 and -1 the html value is remembered as lastBadHtml; other codes leave it
         * unchanged, and no dialog change is made here.
         */
        @Override
        public final void onError(String html, int code)
        {
            switch(code)
            {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
            }
        }

        @Override
        public final void onTrackInfo(TrackInfo2 info)
        {
            // A result is passed to showTrackInfo, which posts the switch from the progress dialog
            // to the info dialog.
            radio.showTrackInfo(item, info);
        }
    }

    /**
     * Receives the info of an asset or file track and shows it: it removes the progress dialog,
     * copies title, artist, album, year and description into the fields, and shows dialog 2.
     */
    final class TrackInfoLoadedCallback implements TrackInfoCallback
    {
        final Radio40674 radio;
        final AudioItem item;

        TrackInfoLoadedCallback(Radio40674 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            radio.removeDialog(3);
            radio.trackInfoTask = null;
            radio.trackInfoTitle = item.title;
            // A null result still opens the dialog, with empty artist, album and year.
            if(trackinfo != null)
            {
                radio.trackInfoArtist = trackinfo.artist;
                radio.trackInfoAlbum = trackinfo.album;
                radio.trackInfoYear = trackinfo.year;
            } else
            {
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
    }

    /**
     * Posted when an asset cannot be opened: it switches from the progress dialog to the info
     * dialog, showing only the item's title and description.
     */
    final class ShowTrackInfoRunnable implements Runnable
    {
        final Radio40674 radio;
        final AudioItem item;

        ShowTrackInfoRunnable(Radio40674 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            radio.removeDialog(3);
            radio.trackInfoTask = null;
            // The pending item is cleared here, before the fields are set, unlike the callback that
            // receives track info.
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
    }

    /**
     * Posted when there is no item to look up: it closes the progress dialog and shows the
     * unable_to_get_track_info toast.
     */
    final class TrackInfoErrorRunnable implements Runnable
    {
        final Radio40674 radio;

        TrackInfoErrorRunnable(Radio40674 radio)
        {
            this.radio = radio;
        }

        @Override
        public final void run()
        {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
