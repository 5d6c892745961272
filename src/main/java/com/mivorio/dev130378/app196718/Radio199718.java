/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * downloads handled by a bound AudioCacheService. The playlist is either built straight from
 * resource arrays or loaded and expanded by the Radio199718_PlaylistManager service. That service
 * hands its result back through its static current-playlist slot plus a local broadcast. onStart
 * binds both services and registers the local broadcast receivers, and onStop saves, cancels,
 * unbinds and unregisters, so no receiver or binding outlives a started period. Connection
 * callbacks and receivers keep the activity's playlist, the service's playlist, the play/pause
 * buttons, title, time and list rows in step. Context-menu entries lead to ringtone setting
 * through a two-stage permission flow, sharing, cache actions and a track-info dialog filled by
 * background lookup tasks.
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

import com.mivorio.dev130378.app196718.AudioService.PlaybackState;
import com.mivorio.dev130378.app196718.CacheItem.CacheState;
import com.mivorio.dev130378.app196718.Playlist.AdvanceMode;
import com.mivorio.dev130378.app196718.Playlist.ExpandMode;
import com.mivorio.dev130378.app196718.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app196718.Playlist.RepeatMode;
import com.mivorio.dev130378.app196718.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener for the control buttons and the item-click and
 * context-menu listener for PlaylistAdapter, so every row tap and menu choice arrives in the
 * methods below.
 */
public class Radio199718 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * The list the screen shows; null until onCreate builds it or a manager broadcast delivers it.
     * When the service already plays an equal playlist, this is replaced by the service's own
     * instance so both sides share current index and state.
     */
    private Playlist playlist;

    /**
     * Taken from the binder when the connection arrives and set to null in onDestroy; most callers
     * test it for null first, because buttons and broadcasts can arrive before binding finishes.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection arrives. Cache actions in the context menu use it directly
     * when present and otherwise start AudioCacheService with an equivalent intent.
     */
    private AudioCacheService audioCacheService;

    /**
     * Obtained in onCreate and used by onStart to register and onStop to unregister the four
     * receivers, so the same manager instance must serve both calls.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The cache reconciliation task started on every cache-service connection; onStop cancels it
     * and drops the reference so a finished or cancelled task is not reused.
     */
    private CacheSyncTask metadataTask;
    private PlaylistLoader dialogTask;

    /**
     * serviceBound turns true only inside onServiceConnected, while serviceBinding marks a bind
     * request already issued, so onStart does not bind a second time while the first connection is
     * still pending; onStop unbinds when either is set and then clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * True between the cache connection arriving and onStop or a disconnect; onStop uses it to
     * decide whether the cache connection still needs unbinding.
     */
    private boolean cacheBound;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so a start never registers the same kind twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Inflated in onCreateDialog for the track-info dialog; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the shown one instead
     * of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it.
     */
    private static MivorioActivity.ParentChecker analyticsHelper = new MivorioActivity.ParentChecker();

    /**
     * Together these carry a sound request across the permission dialog, the system settings
     * screen and the permission result: the request code (1 ringtone, 2 notification, 3 alarm) and
     * the playlist position. -1 in either means nothing is pending, and each path that finishes or
     * aborts the flow resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;

    /**
     * Replaced by applyToolbarTheme with the toolbar's text colour or the colour the swatch
     * callback passes; used as the tint for play, pause and stop and as the title and time text
     * colour.
     */
    private int themeColor = 0xdfffffff;
    private int themeAccentColor = 0xdfffffff;

    /**
     * Swatch colour painted behind the music controls in onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * -1 until onCreate resolves it through AppIconResolver; the label of that resource becomes
     * the share text whenever no track description is available.
     */
    int shareIconRes = -1;

    /**
     * These gate both the context-menu entries and their handling in onContextItemSelected; with
     * the values set here only sharing is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * shareMenuEnabled keeps the share action pinned in the toolbar; when false the share entry is
     * removed from the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The control views are looked up lazily with findViewById. seekBar and trackTitleView are
     * cleared in onStop and found again later; the radio controls layout may have no seek bar, so
     * the progress code handles a null seekBar.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The last text written to the title view, kept even when the view is missing. It is saved and
     * restored with the instance, and compared with the no_track string to decide whether a stop
     * or a now-playing update blanks the title.
     */
    private String statusText;

    /**
     * Set in onRetainCustomNonConfigurationInstance(), cleared in onPause().
     */
    private boolean retainingInstance;

    /**
     * True when the resource arrays describe a playlist that the manager service must expand; then
     * loading, saving and the refresh action all go through the manager instead of building the
     * list locally.
     */
    private boolean playlistExpandable;

    /**
     * Flag that is set to true when a track should be auto-played. Allows delaying playback until
     * after the service was connected.
     */
    private boolean autoPlayPending;

    /**
     * Track that should be auto-played (if >= 0).
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Whether the options menu shows the refresh action.
     */
    private boolean needRefreshAction;

    /**
     * Set when the refresh progress should be shown once the menu item exists.
     */
    private boolean refreshAnimating;

    /**
     * True while the track-info dialog is open; it is saved across recreation and, when restored,
     * makes onCreate request the playlist with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;

    /**
     * Values shown by onPrepareDialog in the track-info dialog; an empty or null field hides its
     * heading, divider and text. All are saved in onSaveInstanceState and read back in onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Preparing the progress dialog starts a lookup for it;
     * when it is null, that dialog shows an error instead. It is saved as a Parcelable so a lookup
     * in progress survives recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared by every result, error and display path.
     */
    TrackInfoTask infoTask;
    /**
     * Declared volatile, so a value written on one thread is seen by the others. isNewHtml
     * compares a URI with it: a live stream whose URI equals this value skips the remote lookup
     * and shows empty info.
     */
    volatile String lastBadHtml;

    /**
     * Set in onCreateOptionsMenu only when a refresh action is needed; its action view is expanded
     * while the manager works and collapsed afterwards.
     */
    private MenuItem refreshMenuItem;

    /**
     * Created with the activity, so posted runnables run on the thread that built it; lookup
     * callbacks use it to remove and show dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Managed dialog IDs: onCreateDialog builds each one, onPrepareDialog fills the info dialog or
     * starts the lookup behind the progress dialog, and removeDialog discards the progress dialog
     * so the next showDialog prepares it again.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_RETRIEVING_TRACK_INFO = 3;

    private static boolean defaultFlag = true;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs on each audio connection. It shows state first, then reconciles playlists: a
        // service holding an equal playlist donates its instance to the activity, and a service
        // holding none or an empty one receives the activity's list. A service playing a different
        // playlist is left alone. Pending auto-play starts last, after the service has a playlist
        // to play from.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes from the binder's serviceReference; the steps below still
            // test audioService for null before touching it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // syncPlayerState does nothing unless the service plays this playlist, so calling it
            // before reconciliation only affects an already shared list.
            syncPlayerState();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciliation needs both sides; without a playlist (still loading) the connection
            // only records the service, and refreshPlaylistView later starts any pending auto-play
            // once the list arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means later index and mode changes made
                        // here are seen by the service without another setPlaylist call.
                        playlist = servicePlaylist;
                        // The value 3 is the same player type this activity writes every time it
                        // hands the service a playlist or command.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter must show the adopted instance too, otherwise row
                        // highlighting would follow the old object.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the start intent wins over the generic pending flag and
                // returns at once, so only one playTrack happens; for example AutoPlayTrack 2
                // plays row 2 and both markers are reset.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; the audioService reference stays until onDestroy, so callers
        // may still reach a disconnected service object.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Configures the cache file, merges this screen's older cache file into it, then starts a
        // CacheSyncTask so row cache states match what is really on disk.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio199718_cache.dat");
            // The list's cache states are brought in line with the files now that the cache is known.
            metadataTask = new CacheSyncTask();
            // The task reads playlist and both services through this field, so it must be assigned
            // before execute().
            metadataTask.activity = Radio199718.this;
            metadataTask.execute();
        }

        // Losing the cache service clears the bound flag so onStop skips unbinding it.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            dialogTask = null;
        }
    };

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the time view between visible and invisible; blinkState starts false, so
        // the first tick hides the time and the second shows it. Used while playback is paused.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Read by the blink runnable at run time, so declaring it after blinkTimer does not matter.
     */
    private boolean blinkState = false;

    private Runnable progressUpdater = new Runnable() {
        // Polls the service position once a second and shows it on the seek bar and time view. It
        // reschedules itself only while the service reports playing, so the chain ends by itself
        // on pause or stop. A position of -1 means no position is known and is shown as 0:00.
        // syncPlayerState removes it before posting again, so one chain runs at a time.
        @Override
        public void run() {
            if (audioService != null) {
                int position;

                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // inner classes
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    final class CacheSyncTask extends AsyncTask {
        /**
         * The owning activity, set by the caller before execute(). The task walks its playlist off
         * the main thread, corrects each row's cache state in AudioCacheService, and reports
         * through onPostExecute whether the list needs redrawing.
         */
        Radio199718 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * For each playlist item with a cache entry: a cached or DOWNLOADED entry is checked
         * against the keep-downloads preference and the file on disk. Stale PLAYING or STREAMING
         * states on rows other than the service's current one become STOPPED, and queued items are
         * downloaded when auto-download is on. The current row then takes its state from the
         * service. Without an audio service only the file checks run. The loop tests isCancelled
         * on every item, so onStop's cancel ends it early.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && activity.audioCacheService != null) {
                // Both preferences are read once per run, so a change made during the run applies
                // from the next sync.
                boolean keepDownloads = CachePrefs.isCachingEnabled(),
                        autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (audioService != null) {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    // playingThis decides whether the service's current item belongs to this list
                    // at all; when it does not, playingItem is AudioItem.empty() and the
                    // playing-row branch further down is skipped because it also requires
                    // playingThis.
                    boolean playingThis = playlist.isSamePlaylist(playingPlaylist);

                    AudioItem playingItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    AudioItem currentItem;
                    boolean status;

                    for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
                        currentItem = playlist.getItem(i);
                        if (currentItem != null) {
                            String uri = currentItem.uri;
                            boolean playingTrack = currentItem.matches(playingItem);

                            // reconcile the cached state with the files on disk
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A cached item stays cached only if downloads are kept, it has a
                                // non-empty file name, and that file exists under the service's
                                // path. For example, with caching disabled every cached item is
                                // marked not downloaded.
                                if (cacheItem.cached) {
                                    if (!keepDownloads ||
                                            activity.audioCacheService == null ||
                                            cacheItem.fileName == null ||
                                            cacheItem.fileName.length() == 0 ||
                                            !new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    status =
                                            !keepDownloads ||
                                                    activity.audioCacheService == null ||
                                                    cacheItem.fileName == null ||
                                                    cacheItem.fileName.length() == 0 ||
                                                    !new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();

                                    if (status) {
                                        activity.audioCacheService.setState(uri, CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }

                                    changed = true;
                                }

                                // The state is read from the CacheItem fetched above, before any
                                // setState call made in this iteration.
                                CacheState state = cacheItem.state;

                                // With auto-download off, or a state other than QUEUED, only
                                // playing or streaming states on rows that are not the service's
                                // current track are reset to STOPPED. A QUEUED item with
                                // auto-download on is downloaded instead, but only when it is
                                // cacheable and not a live stream.
                                if (!autoDownload || state != CacheState.QUEUED) {
                                    // mark any item in the playlist as stopped unless it's playing the current item
                                    if ((state == CacheState.PLAYING || state == CacheState.STREAMING) &&
                                            (!playingThis || !playingTrack)) {
                                        activity.audioCacheService.setState(uri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                } else {
                                    if (currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(currentItem.uri);
                                    }
                                }
                            }

                            // The service's current row reflects live playback: STREAMING or
                            // PLAYING while it plays, PAUSED while paused. A stopped service
                            // leaves the row as corrected above.
                            if (playingThis && playingTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service no row can be playing, so only the disk checks run;
                    // continue skips the change flag for cached items whose file is still valid
                    // and for entries that are neither cached nor DOWNLOADED.
                    AudioItem currentItem;

                    for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
                        currentItem = playlist.getItem(i);
                        if (currentItem != null) {
                            String uri = currentItem.uri;
                            boolean status;

                            // reconcile the cached state with the files on disk
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    if (!keepDownloads ||
                                            activity.audioCacheService == null ||
                                            cacheItem.fileName == null ||
                                            cacheItem.fileName.length() == 0 ||
                                            !new File((activity.audioCacheService.getPath(cacheItem.fileName))).exists()) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    status =
                                            !keepDownloads ||
                                                    activity.audioCacheService == null ||
                                                    cacheItem.fileName == null ||
                                                    cacheItem.fileName.length() == 0 ||
                                                    !new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();

                                    if (status) {
                                        activity.audioCacheService.setState(uri, CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Wrapped as a Boolean because the raw AsyncTask type passes results as Object.
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread after the background pass; the adapter is redrawn only for a
         * completed, not cancelled, run that changed something and while the recycler view exists.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Turns local playback broadcasts into control and list updates. Every broadcast is ignored
     * while the service plays a different playlist, so another screen's playback never changes
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            // The state extra is converted with PlaybackState.valueOf, which throws for a null or
            // unknown name.
            if ("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);

                switch (PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button, stops any blinking and rewinds the
                    // displayed time to 0:00 before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets progress and shows play. The title is blanked only when it
                    // holds something other than the no_track text, so a no-track message stays
                    // visible after a stop.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                            break;

                        setTrackTitleText("");
                        break;

                    // Playing goes through syncPlayerState so the once-a-second position poll
                    // restarts.
                    case Playing:
                        syncPlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and starts blinking the time until the next state change.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // After any state change the whole list is redrawn so row indicators follow the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitleText(text);
            } else if (!"com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Applies playlist-manager results. Load and expand results replace the activity's playlist
     * and pass it to the service; a failed load falls back to expanding; errors stop the refresh
     * spinner when they came from expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app196718.Radio199718.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean swapped;

                // swapped is decided before the playlist is replaced: true when the service has no
                // playlist or one equal to the old list, so an idle or same-list service is
                // switched to the new instance. Without a service it stays false, which keeps the
                // later audioService call from running.
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();

                    swapped = p == null || p.isSamePlaylist(playlist);
                } else {
                    swapped = false;
                }

                // Repeat is always reset to OFF for a loaded list, while shuffle comes from the
                // saved PLAYLIST_MODE preference.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();

                // The manager publishes its result through its static current playlist; null
                // leaves the screen's playlist untouched.
                Playlist loaded = Radio199718_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the service's current track over to the new list
                    // when the service plays an equal one; refreshPlaylistView then rebinds the
                    // adapter and restores scroll, and savePlaylist writes the loaded list back
                    // through the manager.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylist();

                    if (swapped) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlayerState();

                    // Because the list instance changed, player state is resynced and blinking
                    // resumes if this list is paused.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev130378.app196718.Radio199718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt from the resource arrays through
                // the manager.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app196718.Radio199718.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as after a load, but without saving here, because
                // expandPlaylist already asks the manager to save after expanding. The refresh
                // spinner is stopped even when no playlist was delivered.
                boolean swapped;

                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();

                    swapped = (p == null || p.isSamePlaylist(playlist));
                } else {
                    swapped = false;
                }

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expanded = Radio199718_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (swapped) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAction();
            } else if (!"com.mivorio.dev130378.app196718.Radio199718.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app196718.Radio199718.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is converted with PlaylistStatus.valueOf, which throws for an
                // unknown name; only an expansion error needs the spinner stopped.
                String status = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");

                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // methods
    //////////////////////////////////////////////////////////////////////////////////////////////////////
    private void requestSetSoundPermission(
            final int requestCode,
            final int itemIndex) {
        // Records the request first because the permission result arrives later in
        // onRequestPermissionsResult, which reads pendingPermissionItem. If storage write access
        // is already granted, the request code is mapped to a sound type and applied at once: 1 to
        // 1 (ringtone), 2 to 2 (notification), 3 to 4 (alarm), matching the types getSoundTypeName
        // accepts. Otherwise it either explains first (OK asks, Cancel or dismiss clears the
        // pending values) or asks directly.
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = itemIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(
                        getString(com.mivorio.dev130378.app196718.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio199718.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            int setType;

            switch (requestCode) {
                case 1:
                    setType = 1;
                    setItemAsSound(itemIndex, setType);
                    break;

                case 2:
                    setType = 2;
                    setItemAsSound(itemIndex, setType);
                    break;

                case 3:
                    setType = 4;
                    setItemAsSound(itemIndex, setType);
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, passing how old a saved copy may
     * be; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeInMs) {
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio199718.PlaylistManager.action.LOAD", null, this, Radio199718_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio199718_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMs);
        startService(intent);
    }

    /**
     * Builds share text as title, then a parenthesised list of the non-empty artist, album and
     * year joined by commas, then the URI for remote items, wrapped in the listening_to string.
     * For example title Song, artist Band and album Live give Song (Band, Live). Without a title
     * only the URI is used, and a null item leaves the text empty before wrapping.
     */
    private String describeTrack(AudioItem item) {
        String s = "";

        if (item != null) {
            s = item.title;

            if (s != null && s.length() > 0) {
                String artist = item.artist,
                        album = item.album,
                        year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0,
                        hasAlbum = album != null && album.length() > 0,
                        hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    s += " (";

                    if (hasArtist) {
                        s += artist;

                        if (hasAlbum) {
                            s += ", " + album;

                            if (hasYear) {
                                s += ", " + year;
                            }
                        } else if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;

                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }

                    s += ")";
                }

                if (item.isRemote()) {
                    String shoutcast = item.uri;

                    if (s.length() > 0) s += " ";
                    s += shoutcast;
                }
            } else {
                s = item.uri;

                if (s == null || s.length() == 0) s = "";
            }
        }

        return s = getString(R.string.listening_to, s);
    }

    /**
     * Clears the lookup state immediately, then posts the dialog work to the handler so removing
     * the progress dialog, filling fields and showing the info dialog happen on the handler's
     * thread even when a task callback calls this.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from remote station info. Non-empty info puts the song title two
     * line breaks below the item title and lists status, current and unique listeners, peak,
     * maximum and bitrate, one per line. Info equal to TrackInfo2.empty() is compared by reference
     * and gives only the item title. Artist, album and year are always blanked, so those rows are
     * hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;

        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;

            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the shuffle mode to the local and the service's playlist and stores its name under
     * PLAYLIST_MODE, which getPlaylistMode reads when the next playlist is built or loaded; commit
     * writes synchronously before the toast appears.
     */
    private void setPlaylistMode(
            ShuffleMode playlistMode,
            String msg) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets repeat on the service and the local list and stores the mode name under REPEAT_MODE in
     * the same preferences file, then shows the message if one is given.
     */
    private void setRepeatMode(
            RepeatMode repeatMode,
            String msg) {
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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is running and the
     * service plays this playlist, so while another playlist plays this screen still offers play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A null URI always counts as not new; otherwise it is new unless it equals the URI last
     * marked bad.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Hands the given playlist to the audio service, carrying over the current track and state when
     * the service is playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlt = audioService.getPlaylist();

            if (svcPlt != null) {
                // Index carry-over applies only when the service's list differs from the current
                // local one but equals the new one; a service playing an unrelated list makes the
                // method return without handing anything over.
                Playlist.prepare();

                if (!svcPlt.matches(playlist)) {
                    if (!svcPlt.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only if it still points at the service's
                    // current item; otherwise the item is searched in the new list first by
                    // identity and then by URI, and -1 leaves the new list's index as it was.
                    int trackIndex = svcPlt.getCurrentIndex();

                    if (trackIndex == -1 || !AudioItem.areSame(svcPlt.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) trackIndex = newPlaylist.indexOfUri(item.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Whenever the service has a playlist, its playback state is copied so the new
                // list reports the same state as the old one.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * state and current index in this activity's private preferences; refreshPlaylistView scrolls
     * back to listIndex. Nothing is stored before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences s = getPreferences(Context.MODE_PRIVATE);

            if (s != null) {
                SharedPreferences.Editor editor = s.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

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
     * False whenever the service or the playlist is still missing, so callers treat an unbound
     * screen as not playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
        }

        return playingThisPlaylist;
    }

    /**
     * Stopping the timer alone could leave the time hidden mid-blink, so visibility is restored
     * here.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Finds the seek bar if it was cleared in onStop before rewinding it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so it is reported as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (android.os.Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a reported PHONE_TYPE_NONE
     * blocks ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasPhone;
    }

    /**
     * Stores the pending request and asks the user to open the system write-settings screen for
     * this package with request code 50; onActivityResult checks again and continues with the
     * storage permission step. Cancel or dismiss clears the pending values.
     */
    private void requestWriteSettingsPermission(
            final int requestCode,
            final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = itemIndex;

        showConfirmDialog(
                getString(com.mivorio.dev130378.app196718.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app196718"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The spinner can only start once the menu item exists; until then refreshAnimating records
     * the wish and onCreateOptionsMenu starts it.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Clears the deferred flag as well, so a later menu creation does not restart a finished
     * spinner.
     */
    private void stopRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * Null or empty messages are dropped; the first call creates the shared toast, later calls
     * only change its text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 asks for the toolbar theme's text colour; if no toolbar theme is found, the previous
     * themeColor stays. The accent defaults to the main colour and becomes the theme's tint colour
     * when a theme exists. The result tints play, pause and stop and colours title and time.
     */
    private void applyToolbarTheme(int themeColor) {
        if (themeColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }

        this.themeAccentColor = this.themeColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            this.themeAccentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), this.themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(this.themeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(this.themeColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * phone service when the type is 1 (ringtone). Only then does it start SetRingtoneService with
     * the item, the playlist folder and the type; each failed check shows a long toast instead.
     * Types reaching here are 1, 2 or 4, the values getSoundTypeName accepts.
     */
    private void setItemAsSound(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ?
                        playlist.getItem(itemIndex) :
                        null;

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasPhoneService() || ringtoneType != 1) {
                            Context context = this;
                            Intent intent = new Intent(context, SetRingtoneService.class);

                            intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    com.mivorio.dev130378.app196718.R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(
                                        com.mivorio.dev130378.app196718.R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            com.mivorio.dev130378.app196718.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        com.mivorio.dev130378.app196718.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(
                            com.mivorio.dev130378.app196718.R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is found lazily, so this works before and after onStop clears other cached
     * views.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null) timeCurrentView.setText(text);
    }

    /**
     * Does nothing unless the service plays this playlist. The title is rewritten only when
     * trackTitleView is null, which playTrack and onStop cause; setTrackTitleText then caches the
     * view again. The poll is removed before being posted so at most one update chain runs.
     */
    private void syncPlayerState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // overrides
    //////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; a real row starts playback of that track.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio199718_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return analyticsHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Moves the playlist's current index first, then asks the adapter for the row's item; playback
     * starts only when both the item and the service exist. The service gets the playlist and a
     * play intent with the index; trackTitleView is cleared so the next sync rewrites the title.
     * When not yet bound, the same intent is bound as well.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            item = ((PlaylistAdapter) adapter).getItem(position);
        }

        if (item != null &&
                audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", position);

            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerState();
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so the saved instance and the stop
     * handling see the latest text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The group ID selects the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share)
     * and the item ID carries the row position; onContextItemSelected decodes both. Invalid
     * positions get no menu entries.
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

            // only offer the ringtone option on devices with phone service
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Play restarts the current track, or track 0 without a playlist, through the service; pause
     * and stop need a service. Previous and next go through the service only when it plays this
     * list; otherwise they move the local index and redraw the list. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a
     * toast each time.
     */
    @Override
    public void onClick(View v) {
        int id = v != null ? v.getId() : View.NO_ID;

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                startService(intent);
            } else {
                Playlist p = playlist;
                if (p != null) {
                    p.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);
            } else {
                Playlist p = playlist;
                if (p != null) {
                    p.advance(AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            ShuffleMode mode = getPlaylistMode();

            if (mode == ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;

            switch (mode) {
                case OFF:
                    mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    mode = RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The item ID is the playlist position set in onCreateItemContextMenu; -1 and unknown groups
     * go to the superclass. Every handled group returns true even when its action could not run.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info only records the item and shows the progress dialog; preparing that dialog
        // starts the actual lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(id);

                if (trackItem != null) {
                    trackItem.type.isLiveStream();

                    pendingTrackInfoItem = trackItem;
                    showDialog(DIALOG_RETRIEVING_TRACK_INFO);
                }
            }

            return true;
        }

        // Sound entries first need permission to write system settings and then storage access;
        // each stage stores the pending request so the flow can resume after a system screen.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                return true;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                return true;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                return true;

            // Share text comes from describeTrack and falls back to the app label when it is
            // empty; a missing item or playlist shows an error and sends nothing.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(id);

                        if (shareItem != null) {
                            String shareMessage = describeTrack(shareItem);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, AppIconResolver.getLabel(this, shareIconRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;

            // Download-then-play: a play intent for AudioService carries index, player type,
            // playlist id, the manager's action prefix, the title, and a PendingIntent that
            // reloads the saved playlist. It is wrapped in a PendingIntent with a fresh
            // IdGenerator request code, because PendingIntents with the same code and an equal
            // intent would be merged. The cache service receives it with the download, or a
            // DOWNLOAD intent with AUTOPLAY true carries it when not bound.
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);

                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist p = playlist;
                        String title = trackItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev130378.app196718.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);

                        if (p != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID", p.id);
                        }

                        playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio199718_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio199718_PlaylistManager.createLoadIntent(this, "Radio199718_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, true, service);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT", service);

                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;

            // Download only, for cacheable non-live items; without a bound cache service the same
            // request goes out as an intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);

                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false);

                        startService(intent);
                        return true;
                    }
                }
                return true;

            // Cancelling a download requires the bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem theItem = playlist.getItem(id);
                    if (theItem != null) {
                        audioCacheService.cancelDownload(theItem.uri);
                        return true;
                    }
                }
                return true;

            // Both play groups simply play the row.
            case 14:
            case 15:
                playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the row is the service's current track in this
            // playlist, so choosing them on another row does nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id);

                    if (playingThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id);

                    if (playingThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;

            // Restart: the current track seeks to 0 and its saved cache position is reset; any
            // other track only has its cache position reset. The list is redrawn when something
            // changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id);

                    if (playingThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(id), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(id), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            // Deleting the cached copy uses the bound service when available, otherwise a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(trackItem.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", trackItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Inflates the radio controls, wires the buttons and recycler view, restores saved dialog and
     * menu state, reads an auto-play track from a fresh intent, then either asks the manager to
     * load or expand the playlist or builds it directly from resources. Finally it sets the volume
     * stream, loads the content ad, records rotation and applies the toolbar theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio199718_activity_title);

        // The controls live in a ViewStub; setInflatedId(NO_ID) leaves the inflated layout's own
        // IDs in place, so play, pause and stop are found by their IDs below.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);

            viewStub.setInflatedId(View.NO_ID);
            View theView = viewStub.inflate();
            if (theView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // setup buttons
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

        // setup playlist recyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareIconRes == -1) shareIconRes = AppIconResolver.resolve(this);

        // restore saved state
        boolean downloadMetadata = savedInstanceState != null || !showingTrackInfo;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            downloadMetadata = pendingTrackInfoItem == null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitleText(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // the starting intent may name a track to auto-play
        Intent startIntent = getIntent();

        // The auto-play track is read only on a fresh start, so recreation after rotation does not
        // start the track again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is requested from it with the refresh
        // action enabled; otherwise the playlist is built directly from the four resource arrays.
        // When the manager is busy, the flags are recomputed on a fresh start and the spinner
        // restarts if it is expanding.
        if (!Radio199718_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.mivorio.dev130378.app196718.R.array.Radio199718_track_types,
                    com.mivorio.dev130378.app196718.R.array.Radio199718_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day (24 × 60 × 60 × 1000).
                loadPlaylist(showingTrackInfo || !downloadMetadata ? 0 : 86400000);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);

                // The same storage key and settings are used in expandPlaylist, so both paths
                // describe the same playlist.
                expander.storageKey = "Radio199718/radio_playlist_196718_130378_199718";
                expander = expander.withResources(this,
                        R.array.Radio199718_track_files,
                        R.array.Radio199718_track_titles,
                        R.array.Radio199718_track_descriptions,
                        R.array.Radio199718_track_types);
                expander.expandMode = ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio199718_track_types,
                                R.array.Radio199718_track_files);
            }

            if (Radio199718_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(
                com.mivorio.dev130378.app196718.R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyToolbarTheme(-1);
    }

    /**
     * The info dialog's OK and cancel clear showingTrackInfo so it is not reopened after
     * recreation. Cancelling the progress dialog cancels the running lookup and removes the
     * dialog, so the next showDialog builds and prepares it fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case DIALOG_RETRIEVING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Pins and re-icons share when enabled, otherwise removes it. The refresh item is kept only
     * when needRefreshAction is set; a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(com.mivorio.dev130378.app196718.R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A swatch of -1 leaves the controls' background as it was, but the theme colour is applied
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) ll.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(themeColor);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant happened and a request is pending, the storage step follows; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                    requestSetSoundPermission(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                // not granted
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Codes 1, 2 and 3 map to sound types 1, 2 and 4 as in requestSetSoundPermission. The pending
     * values are cleared afterwards on every path, including a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Reloads the content ad into the same layout as onCreate once the delayed load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(
                com.mivorio.dev130378.app196718.R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels any lookup and the blink timer and drops the service reference before the activity
     * goes away.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackInfoItem = null;
        blinkTimer.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * Share text prefers the service's now-playing text, then adds the URI of a remote current
     * item; without a service track it describes the playlist's current item, and finally falls
     * back to the app label. Shuffle items apply the mode but leave result false, so the
     * superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.share:
                String shareMessage = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareMessage.length() > 0) shareMessage += " ";
                        shareMessage += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareMessage = describeTrack(currentItem);
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppIconResolver.getLabel(this, shareIconRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.OFF;

                    setRepeatMode(mode, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ONE_TRACK;

                    setRepeatMode(mode, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ALL_TRACKS;

                    setRepeatMode(mode, null);
                } else {
                    result = false;
                }
                break;

            case R.id.shuffle_mode_off: {
                ShuffleMode mode = ShuffleMode.SEQUENTIAL;

                setPlaylistMode(mode, null);
            }
            result = false;
            break;

            case R.id.shuffle_mode_on: {
                ShuffleMode mode = ShuffleMode.SHUFFLE;

                setPlaylistMode(mode, null);
            }
            result = false;
            break;

            // Saving scroll position first lets refreshPlaylistView restore it once the expanded
            // playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                result = false;
                break;
        }

        if (!result) result = super.onOptionsItemSelected(item);

        return result;
    }

    /**
     * Saves scroll position and state on every pause and ends the retained-instance window.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * For the info dialog, each row is shown only when its field is non-empty, and the description
     * restores the saved scroll offset. For the progress dialog, it starts the lookup for
     * pendingTrackInfoItem: live streams use RemoteInfoTask unless their URI was marked bad,
     * assets use AssetInfoTask, and other items use StreamInfoTask. Every error path posts removal
     * of the dialog plus an error toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    int visible = View.VISIBLE,
                            gone = View.GONE;

                    View line;
                    View heading;
                    TextView text;

                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        String title;

                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            title = trackInfoTitle;
                        else
                            title = getString(R.string.track_has_no_title);

                        text.setText(title);
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(visible);
                        if (line != null) line.setVisibility(visible);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(visible);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(gone);
                        if (line != null) line.setVisibility(gone);
                        if (text != null) text.setVisibility(gone);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(visible);
                        if (line != null) line.setVisibility(visible);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(visible);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(gone);
                        if (line != null) line.setVisibility(gone);
                        if (text != null) text.setVisibility(gone);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(visible);
                        if (line != null) line.setVisibility(visible);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(visible);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(gone);
                        if (line != null) line.setVisibility(gone);
                        if (text != null) text.setVisibility(gone);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(visible);
                        if (line != null) line.setVisibility(visible);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(visible);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(gone);
                        if (line != null) line.setVisibility(gone);
                        if (text != null) text.setVisibility(gone);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(visible);
                        if (line != null) line.setVisibility(visible);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(visible);

                            // The scroll offset is applied through post, so it runs after the
                            // dialog's views have been set up in this pass.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(gone);
                        if (line != null) line.setVisibility(gone);
                        if (text != null) text.setVisibility(gone);
                    }
                }
                break;

            case DIALOG_RETRIEVING_TRACK_INFO:
                if (pendingTrackInfoItem != null) {
                    final AudioItem trackItem = pendingTrackInfoItem;

                    // A live stream whose URI equals lastBadHtml skips the network lookup and
                    // shows empty info directly.
                    if (trackItem.type.isLiveStream()) {
                        if (isNewHtml(trackItem.uri)) {
                            pendingTrackInfoItem = trackItem;

                            TrackInfoListener listener =
                                    new TrackInfoListener() {
                                        @Override
                                        public void onError(String trackUri, int code) {
                                            // Errors are handled only for URIs starting with this
                                            // item's URI, so an error from an unrelated lookup
                                            // does not close this dialog.
                                            if (trackUri.startsWith(trackItem.uri)) {
                                                infoTask = null;
                                                pendingTrackInfoItem = null;

                                                if (handler != null) {
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                                                            showToast(getString(R.string.error_getting_track_info));
                                                        }
                                                    });
                                                }
                                            }
                                        }

                                        @Override
                                        public void onTrackInfo(final TrackInfo2 result) {
                                            infoTask = null;

                                            showTrackInfo(trackItem, result);
                                        }
                                    };

                            RemoteInfoTask task = new RemoteInfoTask(listener);

                            infoTask = task;
                            task.execute(trackItem.uri);
                        } else {
                            TrackInfo2 emptyInfo = TrackInfo2.empty();
                            showTrackInfo(trackItem, emptyInfo);
                        }
                    } else {
                        pendingTrackInfoItem = trackItem;

                        TrackInfoListener listener =
                                new TrackInfoListener() {
                                    @Override
                                    public void onError(String html, int code) {
                                        infoTask = null;
                                        pendingTrackInfoItem = null;

                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                                                    showToast(getString(R.string.error_getting_track_info));
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onTrackInfo(final TrackInfo2 result) {
                                        infoTask = null;

                                        showTrackInfo(trackItem, result);
                                    }
                                };

                        // Asset items are opened from the APK assets, with the playlist folder as
                        // prefix: folder radio and URI a.mp3 give radio/a.mp3. An open failure is
                        // reported like any other lookup error.
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);

                            infoTask = task;

                            try {
                                String filename = trackItem.uri;

                                String dir = playlist != null ? playlist.folder : null;
                                if (dir != null && !"".equals(dir)) {
                                    filename = dir + '/' + filename;
                                }

                                AssetFileDescriptor assetFd = getAssets().openFd(filename);

                                task.execute(assetFd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                                            showToast(getString(R.string.error_getting_track_info));
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);

                            infoTask = task;
                            task.execute(trackItem.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable playlists, returning to the screen refreshes ads and asks the manager again:
     * an EXPANDED status triggers a new expansion, and a SAVED status triggers a load accepting a
     * copy up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio199718_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
     * Marks that a configuration change is retaining this instance; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate under the same name. The dialog's scroll
     * offset is captured only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and the cache service together when no audio binding exists or is
     * pending, registers the four receivers if missing, then syncs the controls, which does
     * nothing until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app196718.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED");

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
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.Radio199718.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev130378.app196718.Radio199718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio199718.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio199718.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio199718.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        syncPlayerState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters every receiver and stops the position poll.
     * Cached title and seek bar views are dropped so they are found again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio199718_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            if (!cacheBound) unbindService(cacheServiceConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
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

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // private methods
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    private static String getEventName() {
        // Lowercases and suffixes the fixed type: Radio becomes radio and then radio_event.
        String eventName = "Radio";

        eventName = eventName.toLowerCase();
        eventName += "_event";

        return eventName;
    }

    /**
     * Maps sound types to their display name: 1 ringtone, 2 notification, 4 alarm; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int stringId;

        switch (soundType) {
            case 4:
                stringId = R.string.alarm_sound;
                break;

            case 2:
                stringId = R.string.notification_sound;
                break;

            case 1:
                stringId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(stringId);
    }

    /**
     * Seeds the manager's current playlist with a freshly built one, then asks the manager to
     * expand it from the four resource arrays and save the result to the playlist file. The
     * finished list arrives as PLAYLIST_EXPANDED, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio199718.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio199718_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);

        expander.storageKey = "Radio199718/radio_playlist_196718_130378_199718";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio199718_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev130378.app196718.R.array.Radio199718_track_files);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev130378.app196718.R.array.Radio199718_track_titles);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev130378.app196718.R.array.Radio199718_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev130378.app196718.R.array.Radio199718_track_types);

        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio199718_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
     * scroll row. A pending auto-play starts only when the service is stopped, or paused on a
     * different playlist, so playback already running is never interrupted. For example, a paused
     * service on this same list keeps its track and the pending request is dropped.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev130378.app196718.R.layout.audio_list_row_radio199718));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore scroll position
        SharedPreferences s = getPreferences(
                Context.MODE_PRIVATE);
        if (s != null) {
            int firstVisibleItem = s.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisibleItem);
        }

        // start a pending auto-play once both the playlist and the service are available
        if (playlist != null &&
                audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                Playlist svcPlt = audioService.getPlaylist();
                boolean swapped = playlist.isSamePlaylist(svcPlt);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !swapped)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {

                Playlist svcPlt = audioService.getPlaylist();
                boolean swapped = playlist.isSamePlaylist(svcPlt);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !swapped)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-private preferences used for scroll position and playback state.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences s = getSharedPreferences(
                "com.mivorio.dev130378.app196718.AudioActivity", Context.MODE_PRIVATE);

        return s;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; a stored name that is no ShuffleMode constant
     * makes valueOf throw.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode mode = ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * The playlist must be published through the manager's static slot before the SAVE intent
     * starts, because the manager saves whatever it finds there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio199718.PlaylistManager.action.SAVE", null, this, Radio199718_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio199718_playlist.json");
        Radio199718_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Only statuses -3 and -1 update lastBadHtml. Every other status value is ignored.
     */
    final class TrackInfoResultListener implements TrackInfoListener {
       final Radio199718 radio;
       final AudioItem item;

       TrackInfoResultListener(Radio199718 radio, AudioItem item) {
          this.radio = radio;
          this.item = item;
       }

       /**
        * Forwards the result to showTrackInfo, which posts the dialog work to the handler.
        */
       @Override
       public final void onTrackInfo(TrackInfo2 info) {
          this.radio.showTrackInfo(this.item, info);
       }

       /**
        * Storing the message makes isNewHtml false for that URI, so a later info request for a
        * live stream with it shows empty info instead of fetching again.
        */
       @Override
       public final void onError(String message, int status) {
          if(status == -3) {
             this.radio.lastBadHtml = message;
             return;
          }

          if(status == -1) {
             this.radio.lastBadHtml = message;
             return;
          }
       }
    }

    /**
     * Fills the dialog from a TrackInfo carrying artist, album and year, blanking those rows when
     * info is null, and shows the info dialog with the scroll reset to the top.
     */
    final class TrackInfoLoadedCallback implements TrackInfoCallback {
       final Radio199718 radio;
       final AudioItem item;

       TrackInfoLoadedCallback(Radio199718 radio, AudioItem item) {
          this.radio = radio;
          this.item = item;
       }

       @Override
       public final void onTrackInfo(TrackInfo info) {
          // Dialog 3 is removed before dialog 2 is shown. The running task is cleared first, so
          // nothing from the previous lookup remains.
          this.radio.removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
          this.radio.infoTask = null;
          this.radio.trackInfoTitle = this.item.title;
          if(info != null) {
             this.radio.trackInfoArtist = info.artist;
             this.radio.trackInfoAlbum = info.album;
             this.radio.trackInfoYear = info.year;
          } else {
             this.radio.trackInfoArtist = "";
             this.radio.trackInfoAlbum = "";
             this.radio.trackInfoYear = "";
          }

          this.radio.trackInfoShoutcast = "";
          this.radio.trackInfoDescription = this.item.description;
          this.radio.trackInfoScrollY = 0;
          this.radio.showingTrackInfo = true;
          this.radio.pendingTrackInfoItem = null;
          this.radio.showDialog(DIALOG_TRACK_INFO);
       }
    }

    /**
     * Shows the info dialog with only the item's title and description, after removing the
     * progress dialog and clearing the lookup state.
     */
    final class ShowTrackInfoRunnable implements Runnable {
       final Radio199718 radio;
       final AudioItem item;

       ShowTrackInfoRunnable(Radio199718 radio, AudioItem item) {
          this.radio = radio;
          this.item = item;
       }

       @Override
       public final void run() {
          this.radio.removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
          this.radio.infoTask = null;
          this.radio.pendingTrackInfoItem = null;
          this.radio.trackInfoTitle = this.item.title;
          this.radio.trackInfoArtist = "";
          this.radio.trackInfoAlbum = "";
          this.radio.trackInfoYear = "";
          this.radio.trackInfoShoutcast = "";
          this.radio.trackInfoDescription = this.item.description;
          this.radio.trackInfoScrollY = 0;
          this.radio.showingTrackInfo = true;
          this.radio.showDialog(DIALOG_TRACK_INFO);
       }
    }

    /**
     * Posted by onPrepareDialog when the progress dialog has no item to look up; it removes that
     * dialog and shows a long error toast.
     */
    final class TrackInfoErrorRunnable implements Runnable {
       final Radio199718 radio;

       TrackInfoErrorRunnable(Radio199718 radio) {
          this.radio = radio;
       }

       @Override
       public final void run() {
          this.radio.removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
          Toast toast = Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
          toast.show();
       }
    }
}
