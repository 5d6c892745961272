/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and file caching through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or loaded or expanded by Radio241257_PlaylistManager,
 * whose results come back as local broadcasts and are then handed to the playback service. Both
 * service bindings and four local broadcast receivers are set up in onStart and torn down in
 * onStop. Service state broadcasts update the title, time, buttons and blinking. Row context menus
 * set ringtones after permission checks, share tracks, send cache commands and open track-info
 * dialogs filled by background tasks, with that dialog state saved across recreation.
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

import java.io.File;
import java.io.IOException;

/**
 * The same instance serves as button click listener and as both PlaylistAdapter listeners;
 * refreshPlaylistView passes this three times when it creates the adapter, so row clicks reach
 * onItemClick and row menus reach onCreateItemContextMenu.
 */
public class Radio241257 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is sent as the MAX_AGE extra of the manager LOAD
     * intent from onCreate, unless a track-info dialog is being restored, and from onRestart.
     */
    private static final long CACHED_PLAYLIST_MAX_AGE = 24L * 60L * 60L * 1000L; // 24 hours
    /**
     * Managed dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog:
     * GETTING_TRACK_INFO is the progress dialog whose preparation starts the lookup, and
     * TRACK_INFO shows the result.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * -1 until onCreate resolves it through AppIconResolver; share actions then use its label as
     * fallback text when nothing about a track is known.
     */
    int artworkResId = -1;
    /**
     * Values sent as the RINGTONE_TYPE extra to SetRingtoneService and turned into display names
     * by getRingtoneTypeName; any other value makes that method throw.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;
    /**
     * Each code serves as the runtime permission request code and as the selector in
     * setRingtoneWithPermission that picks the ringtone type; onRequestPermissionsResult switches
     * on the same three values.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult checks for it before
     * resuming a pending ringtone request.
     */
    private static final int REQUEST_CHANGE_SETTINGS = 50;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate so the status text,
     * refresh progress and track-info dialog survive recreation.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String ANALYTICS_PAGE_TYPE = "Radio";

    /**
     * Key in this activity's private preferences holding the first fully visible row;
     * saveListPosition writes it and refreshPlaylistView scrolls back to it.
     */
    private static final String PREF_VIEW_INDEX = "listIndex";

    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set when the playback binding connects and cleared in onDestroy; every use checks for null
     * first, because the binding is asynchronous and may not have connected yet.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when null, and onStop unregisters it and nulls the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks the cache binding separately from the playback binding, so onStop can still unbind
     * the cache when playback was never bound.
     */
    private boolean cacheBound;
    private AudioCacheService audioCache;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcast manager for this process; all four receivers are registered and unregistered
     * through it.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * Cache reconcile task started on each cache connection; onStop cancels it so its loop stops
     * early and onPostExecute skips the list refresh.
     */
    private CacheSyncTask cacheTask;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The text shown by the track-info dialog. It is set by setTrackInfo or the callback classes
     * before showDialog, and saved to the bundle so a recreated activity can show the same dialog
     * again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up. Non-null from the context-menu choice until a result,
     * failure or cancel clears it, and saved as a Parcelable; a restored non-null value makes
     * onCreate load the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task; cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Written by TrackInfoResultListener.onError and compared against a track URI by isNewHtml. A
     * live stream whose URI equals it skips the remote lookup. volatile makes a write from
     * whichever thread runs onError visible to the UI-thread read.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes through the playlist manager rather than being built in place;
     * it controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track plays as soon as both the service and the playlist are ready; both
     * places that act on it clear it afterwards.
     */
    private boolean pendingAutoPlay;
    /**
     * Set while a configuration change retains state and cleared again in onPause.
     */
    private boolean configChanging;


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, present only when refreshNeeded kept it in the menu;
     * updateRefreshAction expands its action view to show progress.
     */
    private MenuItem refreshItem;
    /**
     * Both fields are -1 when no ringtone request is pending. pendingRingtoneType holds the
     * playlist index passed in, not a ringtone type, and is read back once permission is granted.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Records a progress request made before the menu existed, so onCreateOptionsMenu can apply it
     * once the refresh item has been found.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * restored from the bundle.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is meant to be visible; onPrepareDialog fills the view only
     * when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Created once by showToast and then reused, so a new message replaces the text of the same
     * toast instead of making another one.
     */
    private Toast toast = null;
    /**
     * Replaced by applyToolbarTheme, which uses it as the color filter for the buttons and the
     * text color for the title and time.
     */
    private int tintColor = 0xDfffffff; // 87% opacity
    private int accentColor = 0xDfffffff; // 87% opacity
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Flips on each blink tick; the time view takes VISIBLE when it is true and INVISIBLE when it
     * is false.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so work posted to it from task
     * callbacks runs on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    private int displayRotation = -1;

    /**
     * Row index from the launch intent's AutoPlayTrack extra, -1 for none; it is used at most
     * once, by the service connection or by refreshPlaylistView, and then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * Playback binding callbacks. On connect it takes the service out of the binder's reference,
     * refreshes the progress display and then reconciles the activity's playlist with the one the
     * service holds.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The bound service hands back a ServiceBinder, and its serviceReference gives the
            // live service object.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            isLiveStream();
            updateProgressDisplay();

            // A service paused on this same playlist starts the time display blinking right after
            // connecting.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused)
            {
                startBlinking();
            }
            // A non-empty service playlist that isSamePlaylist as ours replaces ours, so the
            // screen shows the instance the service is really playing. A null or empty one is
            // replaced by ours. A different non-empty playlist is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist playingList = audioService.getPlaylist();
                if (playingList != null && playingList.size() != 0)
                {
                    // The service already has a playlist, it may be a new one.
                    if (playlist.isSamePlaylist(playingList))
                    {
                        // Adopting the service's instance keeps the current index and player state
                        // in step with playback.
                        playlist = playingList;
                        // Every place that hands the service a playlist sets playerType to 3, the
                        // same value the intents carry as PLAYER_TYPE.
                        audioService.playerType = 3;
                        // isCacheEnabled returns false, so the service's auto-play is switched off
                        // here.
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(playingList);
                    }
                }
                else
                {
                    // The service has no playlist, use this playlist for the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // A launch-requested row wins over pendingAutoPlay; both are cleared after playing
                // so the track starts only once per connection.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache binding callbacks. On connect it points the cache service at its files and starts a
     * CacheSyncTask so the list's cache badges match what is on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCache = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // Sets the cache index file and then merges entries from the screen-specific file;
            // this must happen before CacheSyncTask reads the index.
            audioCache.setCacheFile("audio_cache.dat");
            audioCache.mergeCache("Radio241257_cache.dat");
            isCacheEnabled();
            // The list's cache states are brought in line with the files now that the cache is known.
            cacheTask = new CacheSyncTask();
            // The task reads everything through this field, so it must be set before execute.
            cacheTask.activity = Radio241257.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flags are reset; the audioCache reference stays set, so later null checks
            // on it still pass.
            cacheBound = false;
            cacheListener = null;
            isCacheEnabled();
        }
    };

    /**
     * Each time the BlinkTimer fires, this toggles the time view between visible and invisible;
     * stopBlinking stops it and forces the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Uses blinkVisible before flipping it: a tick with true shows the view, the next
                // with false hides it, and so on.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the elapsed time and schedules itself again 1000 ms later while the service
     * reports playing; once playback stops the chain ends. The seek bar is used when one has been
     * found, otherwise the time view alone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A position of -1 means the service has none, and the time then reads "0:00".
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The reschedule is posted on the same view that shows the time, so
                    // removeCallbacks on that view in updateProgressDisplay and onStop stops the
                    // chain.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // seekBar is only looked up in resetProgress and is nulled in onStop, so this
                    // branch is the usual one.
                    isLiveStream();
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // setCurrentTime has just looked the time view up, so this posts on it
                        // when the layout has one.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background pass that brings cache entries for each playlist track in line with the files on
     * disk and with the service's current track, returning whether any entry changed. It runs off
     * the UI thread and reads the activity through the activity field.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Object>
    {
        Radio241257 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Playlist and service are read once, so a playlist replaced during the run does not
            // change which list is walked.
            boolean updated = false;
            final Playlist list = activity.playlist;
            final AudioService audioService = activity.audioService;
            if (list != null && activity.audioCache != null)
            {
                // Synchronize the cache index with the playlist.
                boolean useExternalStorage = CachePrefs.isCachingEnabled();
                // Both preferences are read once per run: the first decides whether file existence
                // is checked at all, the second whether queued tracks are sent for download.
                boolean downloadFiles = CachePrefs.isAutoDownloadEnabled();

                // With a bound service the pass also fixes playing states; without one it only
                // checks files.
                if (audioService != null)
                {
                    // When the service plays another list, nowPlaying is AudioItem.empty();
                    // isNowPlayingTrack is only used together with playingSameList below.
                    boolean playingSameList = list.isSamePlaylist(audioService.getPlaylist());
                    AudioItem nowPlaying = playingSameList ? audioService.getCurrentItem() : AudioItem.empty();
                    // The loop checks isCancelled before every track, so cancelling from onStop
                    // ends it early.
                    for (int i = 0, n = list.size(); i < n && !isCancelled(); i++)
                    {
                        AudioItem item = list.getItem(i);
                        if (item != null)
                        {
                            String itemKey = item.uri;
                            boolean isNowPlayingTrack = item.matches(nowPlaying);
                            if (activity.audioCache.hasItem(itemKey))
                            {
                                CacheItem cacheItem = activity.audioCache.getItem(itemKey);
                                // An entry flagged as kept only stays kept if its file exists at
                                // getPath(fileName). With caching disabled, or with no file name,
                                // exists stays false and the flag is cleared; for example, with
                                // caching off every kept entry in the list loses its flag.
                                if (cacheItem.cached)
                                {
                                    boolean exists = false;
                                    if (useExternalStorage && activity.audioCache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        // check for file existence.
                                        if (new File(activity.audioCache.getPath(cacheItem.fileName)).exists())
                                            exists = true;
                                    }
                                    if (!exists)
                                    {
                                        // The file did not exist, clear the keep flag.
                                        activity.audioCache.setDownloaded(itemKey, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry without the keep flag becomes kept if its
                                    // file exists, or goes back to NONE if not; either way the
                                    // list needs redrawing.
                                    boolean exists = false;
                                    if (useExternalStorage && activity.audioCache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        // check for file existence.
                                        if (new File(activity.audioCache.getPath(cacheItem.fileName)).exists())
                                            exists = true;
                                    }
                                    // exists is true only when caching is enabled, the entry has a
                                    // file name and that file is on disk.
                                    if (exists)
                                    {
                                        // The file exists, set the keep flag.
                                        activity.audioCache.setDownloaded(itemKey, true);
                                    }
                                    else
                                    {
                                        // The file does not exist, clear the state.
                                        activity.audioCache.setState(itemKey, CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // The state comes from cacheItem as fetched above, before any
                                // setState or setDownloaded calls in this iteration.
                                CacheState state = cacheItem.state;
                                // Queued entries get a download request only when auto-download is
                                // on and the track is cacheable and not a live stream.
                                if (downloadFiles && state == CacheState.QUEUED)
                                {
                                    // Only non-live streamable items can be downloaded.
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCache.download(item.uri);
                                    }
                                }
                                else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING entry for a track the service is not
                                    // currently playing from this list is marked STOPPED.
                                    if (!playingSameList || !isNowPlayingTrack)
                                    {
                                        activity.audioCache.setState(itemKey, CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current track's entry is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other state the
                            // entry is left as it is.
                            if (playingSameList && isNowPlayingTrack)
                            {
                                // This runs whether or not the track had a cache entry, so the
                                // service's current track is written even when hasItem was false.
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        activity.audioCache.setState(itemKey, CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCache.setState(itemKey, CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    activity.audioCache.setState(itemKey, CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the file checks run; queued downloads and playing
                    // states wait until a pass with a bound service.
                    for (int i = 0, n = list.size(); i < n && !isCancelled(); i++)
                    {
                        AudioItem item = list.getItem(i);
                        if (item != null)
                        {
                            String itemKey = item.uri;
                            if (activity.audioCache.hasItem(itemKey))
                            {
                                CacheItem cacheItem = activity.audioCache.getItem(itemKey);
                                if (cacheItem.cached)
                                {
                                    boolean exists = false;
                                    if (useExternalStorage && activity.audioCache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        // check for file existence.
                                        if (new File(activity.audioCache.getPath(cacheItem.fileName)).exists())
                                            exists = true;
                                    }
                                    if (!exists)
                                    {
                                        // The file did not exist, clear the keep flag.
                                        activity.audioCache.setDownloaded(itemKey, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    boolean exists = false;
                                    if (useExternalStorage && activity.audioCache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        // check for file existence.
                                        if (new File(activity.audioCache.getPath(cacheItem.fileName)).exists())
                                            exists = true;
                                    }
                                    if (exists)
                                    {
                                        // The file exists, set the keep flag.
                                        activity.audioCache.setDownloaded(itemKey, true);
                                    }
                                    else
                                    {
                                        // The file does not exist, clear the state.
                                        activity.audioCache.setState(itemKey, CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cache = activity.audioCache;
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean) result;
            // Runs on the UI thread; the whole list is redrawn only when an entry changed and the
            // task was not cancelled.
            if (!isCancelled() && updated.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The list screen reports itself as not a detail activity to the base class.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Builds the share text for a track. The title gets its non-empty artist, album and year in
     * parentheses: artist "A", album empty, year "1999" gives "Song (A, 1999)", and album only
     * gives "Song (Alb)". Remote items append a space and the URI. Without a title the URI alone
     * is used. The result is wrapped in the listening_to format.
     */
    private String buildListeningText(AudioItem item)
    {
        String shareText = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                // Build a string of the form: title (artist, album, year) uri
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses appear only when at least one of the three parts is present;
                // with none of them the title stays bare.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                shareText = title;
                // Only remote items carry their URI, as a link the recipient can open.
                if (item.isRemote())
                {
                    if (shareText.length() > 0) shareText += " ";
                    shareText += item.uri;
                }
            }
            else
            {
                // A track without a title is shared by its URI; with neither, an empty string goes
                // into the format.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    shareText = item.uri;
                }
            }
        }
        // The text is formatted into R.string.listening_to even when it is empty.
        return getString(R.string.listening_to, shareText);
    }

    /**
     * The group id chooses the action and the item id is the playlist row, as set by
     * onCreateItemContextMenu, which adds groups 1, 2, 3, 4 and 6 here. An id of -1 goes to the
     * base class. Groups that match but whose condition fails break out and still return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Menu items added by the base class or the system use -1 as id and are passed on
        // unhandled.
        if (id == -1) return super.onContextItemSelected(item);

        int group = item.getGroupId();
        switch (group)
        {
            case 1: // Set ringtone
            {
                if (canSetRingtone)
                {
                    // Without write-settings permission the user is first sent to the system
                    // screen; onActivityResult resumes through setRingtoneWithPermission, which
                    // then checks storage permission as a second step.
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_SET_RINGTONE, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, id);
                    }
                    return true;
                }
                break;
            }
            case 2: // Set notification sound
            {
                if (canSetNotification)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, id);
                    }
                    return true;
                }
                break;
            }
            case 3: // Set alarm sound
            {
                if (canSetAlarm)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_SET_ALARM, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, id);
                    }
                    return true;
                }
                break;
            }
            case 4: // Share
            {
                if (canShare)
                {
                    // The share intent is built only for a valid playlist row; otherwise a toast
                    // explains why, and the break still reports the item as handled.
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(id);
                        if (track != null)
                        {
                            String buf = buildListeningText(track);
                            // Falls back to the app label when the built text is empty.
                            if (buf.length() == 0)
                            {
                                buf = getString(R.string.listening_to, AppIconResolver.getLabel(this, artworkResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, buf);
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
                }
                break;
            }
            // Records the track and opens the progress dialog; the lookup itself starts in
            // onPrepareDialog, which reads trackInfoItem.
            case 6: // Track info
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(id);
                    if (track != null)
                    {
                        track.type.isLiveStream();
                        // Stored before showDialog because onPrepareDialog runs inside that call
                        // and reads the field.
                        trackInfoItem = track;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                return true;
            }
            // Download then play. A PLAY request for AudioService, with track index, player type
            // 3, playlist id, manager prefix, title and a nested PendingIntent that loads the
            // playlist JSON, is wrapped in a PendingIntent and handed to the cache so it fires
            // once the download finishes.
            case 11: // Download audio to cache and play it when done.
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(id);
                    if (track != null)
                    {
                        if (track.isCacheable() && !track.type.isLiveStream())
                        {
                            // Android reuses a PendingIntent whose request code and Intent match
                            // an existing one, so this value from IdGenerator.next() decides
                            // whether the new request replaces an earlier one.
                            int extra = IdGenerator.next();
                            Playlist activePlaylist = playlist;
                            String title = track.title;
                            // The target service and action are fixed here, so playback can begin
                            // after the download even when this activity is gone.
                            Intent playSpecific = new Intent("com.mivorio.dev130378.app196718.audio.action.PLAY", null, this, AudioService.class);
                            playSpecific.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", id);
                            playSpecific.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
                            if (activePlaylist != null)
                            {
                                playSpecific.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID", activePlaylist.id);
                            }
                            playSpecific.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX", Radio241257_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playSpecific.putExtra("com.mivorio.dev130378.app196718.extra.TITLE", title);
                            }
                            // The nested load intent lets the playback side rebuild the playlist
                            // from the same JSON file that savePlaylist writes.
                            Intent loadIntent = Radio241257_PlaylistManager.createLoadIntent(this, "Radio241257_playlist.json");
                            playSpecific.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // Flag 0 means no extra PendingIntent flags; a null result is reported
                            // as a failure to start the audio service.
                            PendingIntent afterDownload = PendingIntent.getService(this, extra, playSpecific, 0);
                            if (afterDownload != null)
                            {
                                // A bound cache takes the call directly; otherwise the same
                                // request goes to AudioCacheService as a DOWNLOAD intent with
                                // AUTOPLAY true and the pending intent attached.
                                if (audioCache != null)
                                {
                                    audioCache.download(track.uri, false, true, afterDownload);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT", afterDownload);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                }
                break;
            }
            // Queue only: same checks as group 11, but no play request and AUTOPLAY false when
            // sent by intent.
            case 12: // Queue audio to be downloaded to cache.
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(id);
                    if (track != null)
                    {
                        if (track.isCacheable() && !track.type.isLiveStream())
                        {
                            if (audioCache != null)
                            {
                                audioCache.download(track.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                }
                break;
            }
            // Cancel needs a bound cache; without one the case breaks and still reports handled.
            case 13: // Cancel download
            {
                if (playlist != null && audioCache != null)
                {
                    AudioItem track = playlist.getItem(id);
                    if (track != null)
                    {
                        audioCache.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            }
            // Pause and stop act only when the service plays this playlist and the row is its
            // current index, so a menu for another row or another list does nothing.
            case 16: // Pause playback
            {
                if (audioService != null && playlist != null)
                {
                    // Auto-play is turned off first so pausing does not move on to another track.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            }
            case 17: // Stop playback
            {
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            }
            // Restart from the start. For the track now playing from this list it seeks the
            // service to 0 and resets the stored cache position. For any other row only the stored
            // position is reset, when the cache is bound. The list is then redrawn so badges
            // update.
            case 18: // Restart the track from the beginning.
            {
                boolean updated = false;
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCache != null)
                        {
                            audioCache.setPosition(playlist.getUri(id), 0);
                        }
                        updated = true;
                    }
                    else if (audioCache != null)
                    {
                        // Sets the stored resume point for that URI to 0 without touching
                        // playback.
                        audioCache.setPosition(playlist.getUri(id), 0);
                        updated = true;
                    }
                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly when bound, otherwise through a DELETE intent to
            // AudioCacheService.
            case 19: // Delete cached file
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(id);
                    if (track != null)
                    {
                        if (audioCache != null)
                        {
                            audioCache.delete(track.uri);
                            return true;
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                }
                break;
            }
            // Both play groups start the chosen row through playTrack.
            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached after a break; such items count as handled even when nothing was done.
        return true;
    }

    /**
     * Reads the shuffle mode saved by setPlaylistMode, defaulting to SEQUENTIAL when nothing is
     * stored. A stored name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode newMode = Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (newMode == null)
        {
            if (playlist != null)
            {
                newMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                newMode = audioService.getShuffleMode();
            }
            else newMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return newMode;
    }

    /**
     * Repeat mode used for new or reloaded playlists and when no playlist exists.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    private static boolean isSeekable()
    {
        return false;
    }

    /**
     * The helpers below return fixed answers for this radio screen: never seekable, always live,
     * showing now-playing text and with caching off, so setAutoPlay(isCacheEnabled()) passes
     * false.
     */
    private static boolean isLiveStream()
    {
        return true;
    }

    private static boolean showsNowPlayingText()
    {
        return true;
    }

    private static boolean isCacheEnabled()
    {
        return false;
    }

    /**
     * Shows pause instead of play only when playing is true and the service holds this playlist;
     * playback of another list leaves play visible. The buttons are looked up lazily because
     * onStop does not clear them but the layout may lack them.
     */
    private void updatePlaybackButtons(boolean playing)
    {
        boolean myList = playing && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (myList)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (myList)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the action bar menu: share is forced into the bar when showShareAction is set, or
     * removed otherwise. Refresh is kept only when refreshNeeded is set, and any progress
     * requested earlier is applied now that the item exists. The base overload gets false as its
     * last argument.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu items for use in the action bar
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem shareItem;
        if (showShareAction)
        {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Storing the found item lets updateRefreshAction and hideRefreshAction reach it later;
        // clearing it stops them using an item from an old menu.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                updateRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * True for any non-null string that differs from lastBadHtml; with lastBadHtml null, every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Shows looked-up live-stream metadata. Loader and item are cleared at once so a late cancel
     * does nothing, and the dialog swap is posted to mainHandler because the listener calling this
     * may run off the UI thread.
     */
    private void showTrackInfoDialog(final AudioItem selectedTrack, final TrackInfo2 metadata)
    {
        trackInfoLoader = null;
        trackInfoItem = null;
        // Runs on the UI thread.
        if (mainHandler != null)
        {
            // Inside the posted runnable the progress dialog is removed before the info dialog is
            // shown, and the scroll offset starts at the top for new content.
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    setTrackInfo(selectedTrack, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(selectedTrack.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. Real metadata, compared by reference against
     * TrackInfo2.empty(), adds the song title after two line breaks and builds a five-line block:
     * online or offline, current and unique listeners, peak, maximum and bitrate. Otherwise the
     * title stands alone and the block is empty.
     */
    private void setTrackInfo(AudioItem selectedTrack, TrackInfo2 metadata)
    {
        String shoutcastInfo;
        if (metadata != null && metadata != TrackInfo2.empty())
        {
            String nl = System.getProperty("line.separator");
            // With an empty song title only the track title is shown, so no blank lines are added.
            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = selectedTrack.title + nl + nl + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = selectedTrack.title;
            }
            // Lines are joined with the system line separator; online is tested against 0, so any
            // non-zero value shows as online.
            shoutcastInfo = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = selectedTrack.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Emptied so onPrepareDialog hides the artist, album and year rows for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = selectedTrack.description;
    }

    /**
     * Sets up controls and the list, restores saved state and the launch auto-play request, then
     * picks a playlist source. If the manager is busy, its broadcast will deliver the list;
     * otherwise an expandable list is loaded from JSON, and a fixed one is built from resource
     * arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio241257_activity_title);

        // Swaps the radio control layout into the stub; if inflation yields nothing the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, which keeps the id the inflated layout already has.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout is expected to contain the recycler; it is used without a null check here and
        // in later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (artworkResId == -1)
            artworkResId = AppIconResolver.resolve(this);

        boolean showingInfo = false;
        // A restored trackInfoItem means a lookup was running, so showingInfo becomes true and the
        // playlist loads with a max age of 0 below.
        if (savedInstanceState != null)
        {
            showingInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            // The restored item is picked up again by onPrepareDialog when the managed progress
            // dialog is shown again.
            trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (trackInfoItem != null) showingInfo = true;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        // The launch extra is read only on a fresh start, so recreation after rotation does not
        // trigger auto-play again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared here; the flag is only acted on if other code sets it.
        pendingAutoPlay = false;

        // If the manager is neither loading nor expanding, the playlist is requested or built
        // here; otherwise the manager's broadcast will supply it.
        if (!Radio241257_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio241257_track_types, R.array.Radio241257_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;
                // Example: restoring a track-info dialog passes 0, any other start passes
                // 86,400,000 ms as the accepted age of the saved file.
                loadPlaylistFromFile(showingInfo ? 0 : CACHED_PLAYLIST_MAX_AGE);
            }
            else
            {
                // A fixed playlist comes from the track file, title, description and type arrays,
                // uses the saved shuffle mode with repeat off, and is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Radio241257/radio_playlist_196718_130378_241257";
                Playlist.PlaylistExpander resourceExpander = expander
                        .withResources(this, R.array.Radio241257_track_files, R.array.Radio241257_track_titles,
                                R.array.Radio241257_track_descriptions, R.array.Radio241257_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Only a fresh start recomputes expandability; after recreation the saved flags stay
            // in force.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio241257_track_types,
                        R.array.Radio241257_track_files);
            }

            // Shows refresh progress because an expand is already running.
            if (Radio241257_PlaylistManager.isExpanding(this))
            {
                updateRefreshAction();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyToolbarTheme to take the tint from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Preferences shared under this name, holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev130378.app196718.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a shuffle mode to the activity playlist and to the service playlist, which may be
     * the same object, then persists it with commit, which writes synchronously. A toast appears
     * only for non-empty text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // Saved so that getPlaylistMode returns it for later lists and launches.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Applies a repeat mode to the service and the activity playlist, persists it as REPEAT_MODE
     * and shows any non-empty toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Also remembers the text in statusText so it can be saved and checked against the no_track
     * string.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Plays a row. It marks the row current, then, if the adapter has an item there and the
     * service is bound, hands the service this playlist and sends a PLAY intent with the index.
     * Without a service only the current index changes.
     */
    private void playTrack(int itemPosition)
    {
        // Updates the playlist to set the current index.
        if (playlist != null)
            playlist.setCurrentIndex(itemPosition);

        // The item comes from the adapter rather than the playlist, so a row shown by the adapter
        // is what gets checked.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(itemPosition) : null;
        // Auto-play is turned off so a manual choice is not followed by another track started from
        // here.
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", itemPosition);

            startService(playIntent);
            // Clearing the view makes the next updateProgressDisplay fetch and show the new
            // now-playing text, since it sets the title only when this is null.
            trackTitleView = null;
            // If not yet bound, the play intent doubles as the bind intent; otherwise the display
            // is refreshed right away.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateProgressDisplay();
            }
        }
    }

    /**
     * Ignores null or empty text; the toast is created once with empty text and then reused.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast == null) return;
            }
            toast.setText(text);
            toast.show();
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Maps 4 to the alarm sound name, 2 to the notification sound name and 1 to the ringtone name;
     * any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int textResId;
        switch (type)
        {
            case RINGTONE_TYPE_ALARM:
                textResId = R.string.alarm_sound;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                textResId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_RINGTONE:
                textResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(textResId);
    }

    /**
     * Stores the request so the permission callbacks can resume it. Without storage permission it
     * shows a rationale dialog when Android asks for one, else requests directly; the reply
     * arrives in onRequestPermissionsResult. With permission it starts the service now and clears
     * the pending fields.
     */
    private void setRingtoneWithPermission(int requestCode, int playlistIndex)
    {
        permissionRequestCode = requestCode;
        pendingRingtoneType = playlistIndex;

        // Only WRITE_EXTERNAL_STORAGE is checked here; write-settings permission is handled before
        // this is called.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    // OK requests the permission under the stored code; any other
                                    // button or a cancel drops the pending request by resetting
                                    // both fields to -1.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Radio241257.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else
            {
                // The request code identifies the request in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            // Permission has already been granted.
            switch(requestCode)
            {
                // Example: REQUEST_SET_NOTIFICATION (2) starts the service with
                // RINGTONE_TYPE_NOTIFICATION (2); each request code maps to exactly one type.
                case REQUEST_SET_RINGTONE:
                    startSetRingtoneService(playlistIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    startSetRingtoneService(playlistIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    startSetRingtoneService(playlistIndex, RINGTONE_TYPE_ALARM);
                    break;
            }
            // Reset after starting so a later permission callback cannot repeat the request.
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Finishes a ringtone request after the permission prompt, using the stored row index. An
     * empty result array means the prompt was cancelled and nothing starts. Unknown codes go to
     * the base class. Both pending fields are reset for every code afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingRingtoneType, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingRingtoneType, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingRingtoneType, RINGTONE_TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared whether the permission was granted or not, so one prompt serves one request.
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Before Android 6.0 (M) there is no runtime write-settings check and true is returned; from M
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending request and explains why write-settings access is needed; OK opens the
     * system screen and the result returns to onActivityResult under REQUEST_CHANGE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int playlistIndex)
    {
        permissionRequestCode = requestCode;
        pendingRingtoneType = playlistIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen to grant the permission.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The screen is opened for this app's own package URI, so the user
                                // grants access to this app only.
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app196718"));
                                startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons; its which argument tells OK from Cancel, and back or
     * outside taps go to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Back from the settings screen, permission is checked again; if granted and a request is
     * pending, it resumes through setRingtoneWithPermission, which may still prompt for storage
     * permission. If denied, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentData)
    {
        if (requestCode == REQUEST_CHANGE_SETTINGS)
        {
            // Check if the permission has been granted.
            boolean writeSettings = canWriteSettings();
            if (writeSettings == true)
            {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1)
                    setRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
            }
            else
            {
                // Permission denied
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intentData);
    }

    /**
     * Starts SetRingtoneService for a row after several checks, each failure giving a toast:
     * external storage must be mounted, a playlist must exist, the index must be valid, the track
     * must not be a live stream, and the ringtone type needs a phone.
     */
    private void startSetRingtoneService(int playlistIndex, int ringtoneType)
    {
        // Check if we can write to external storage.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(playlistIndex) ? playlist.getItem(playlistIndex) :
                        null;
                if (item != null)
                {
                    // Live streams cannot become a ringtone, notification or alarm sound; the
                    // message names the requested type.
                    if (item.type.isLiveStream())
                    {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Notification and alarm sounds are still allowed on devices without a
                        // phone.
                        if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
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
        }
        else
        {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Works out and applies the control tint. With color -1 the toolbar theme's text color is used
     * when the theme attribute resolves, otherwise the current tint stays; any other color is used
     * as given. The accent is derived from the tint through the theme.
     */
    private void applyToolbarTheme(int color)
    {
        // -1 comes from onCreate and from onToolbarSwatchReady when no text color is given.
        if (color == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                tintColor = color;
            }
        }
        else
        {
            tintColor = color;
        }
        // Without a toolbar theme the accent equals the tint.
        accentColor = tintColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), tintColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(tintColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(tintColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file if it is not older than maxAge; the
     * result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistFromFile(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio241257.PlaylistManager.action.LOAD", null,
                this, Radio241257_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio241257_playlist.json");
        // 0 from onCreate while restoring a dialog, 86,400,000 ms otherwise.
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the track being
     * played. Callers assign the field first, so playlist and newPlaylist are the same object
     * here. A service playlist of a different identity is left in place; if the service has no
     * playlist, the new one is simply handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // The index carry-over runs only when the service's playlist differs from the new
                // one.
                if (!servicePlaylist.matches(playlist))
                {
                    // A service playing another list keeps it, and the new list is not handed
                    // over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Keep the track the service is playing selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item is the service's current
                    // item; otherwise the new list is searched for that item, first by item and
                    // then by URI. An index of -1 leaves the new list's current index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player state so list rows show the right state at once.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached both when the service had no playlist and after the index carry-over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, together with the
     * playlist's player state and current index, in the activity's private preferences; commit
     * writes synchronously.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Returns -1 when no row is fully visible, for example an empty list or a single row
            // taller than the screen.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(PREF_VIEW_INDEX, position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist
     * isSamePlaylist as this one; most playback updates are gated on it.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Makes the time view visible again after stopping, so a blink that ended on INVISIBLE does
     * not leave the time hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Also the place where the seek bar is first looked up; it sets progress and time back to
     * zero.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Brings title, time and buttons in line with the service, but only while it plays this
     * playlist. The title is fetched only when the title view has been dropped. While playing, one
     * progressUpdater chain is restarted 1000 ms out.
     */
    private void updateProgressDisplay()
    {
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.hasTrack())
            {
                // The title is fetched only while the view reference is cleared (by playTrack or
                // onStop), which avoids overwriting a title set by a broadcast.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // Removing first ensures a single updater chain even when this runs several
                    // times in a row.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setCurrentTime("0:00");
            }
            updatePlaybackButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the current playlist to the JSON file through the manager service; the playlist is
     * handed over through a static setter because it is not put in the intent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio241257.PlaylistManager.action.SAVE", null,
                this, Radio241257_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio241257_playlist.json");
        // Must be set before startService so the manager finds this playlist when it handles SAVE.
        Radio241257_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu, using the row position as item id so onContextItemSelected can
     * find the track. The group ids (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) are
     * what that method switches on. An invalid position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem track = playlist.getItem(position);
            if (track != null)
            {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item is offered only on devices with a phone, matching the check in
            // startSetRingtoneService.
            if (canSetRingtone && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio241257_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ANALYTICS_PAGE_TYPE;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Passes the "material" key to the shared checker.
     */
    @Override
    protected boolean isParentReachable()
    {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service as intents. Previous and
     * next go through the service when it plays this list, or else move this list's selection and
     * redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
     * with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the list's current index, or 0 without a playlist.
                    playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When this list is not the one playing, prev and next only move the highlighted
                // row and nothing starts.
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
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
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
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
                // Any mode other than SEQUENTIAL is treated as on and switches to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Without a playlist the cycle starts from OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
                switch (currentMode)
                {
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
     * Creates managed dialogs, which are built once per id until removeDialog; onPrepareDialog
     * fills them each time they show. OK or cancel on the info dialog clears showingTrackInfo.
     * Cancelling the progress dialog cancels a running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
                // Kept in a field because onPrepareDialog and onSaveInstanceState read the
                // dialog's views through it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case GETTING_TRACK_INFO_DIALOG_ID:
            {
                // Indeterminate because the lookup gives no progress; back dismisses it and
                // triggers the cancel listener.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // With a running loader it cancels it with interruption and removes the
                        // dialog so the next showDialog builds a fresh one.
                        if (trackInfoLoader != null)
                        {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the info lookup so its callbacks do not show dialogs for a destroyed activity, stops
     * blinking and drops the service reference.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        // blinker is created with the instance and is not null here.
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles action bar items. Shuffle items return false after applying the mode, so the base
     * class also sees them; the repeat items need a playlist or pass through unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Jumping to the current track is not supported here; it only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The row position is saved first so refreshPlaylistView can scroll back to it
                // once the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
            {
                String text = "";
                // Share text prefers the service's now-playing text, ignoring the no_track
                // placeholder, plus the current item's URI when remote; otherwise this list's
                // current track; failing both, the app label.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Used only when the service has no track and this list has a current index.
                    text = buildListeningText(playlist.getCurrentItem());
                }
                // An empty text falls back to "listening to" with the app's label.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppIconResolver.getLabel(this, artworkResId)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // handled stays false so the base class receives these items too.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the list position on each pause, so the next refreshPlaylistView scrolls back to it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Fills the info dialog or starts the lookup behind the progress dialog. Live streams use
     * RemoteInfoTask unless isNewHtml rejects the URI. Assets use AssetInfoTask on the asset file,
     * and other tracks StreamInfoTask on the URI. With no item, an error runnable is posted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID)
        {
            // Fields are applied only while showingTrackInfo is set; each section is shown only
            // for non-empty text and otherwise hidden with its heading and divider.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album and year follow the same rule: a non-empty value shows the
                // heading, divider and text, while null or empty hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position after layout.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posting waits until the text has been laid out, so the saved offset can
                        // reach the full height; scrolling first would clamp it.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG_ID)
        {
            // Uses the stored item; a null item leads to the error runnable at the end.
            final AudioItem selected = trackInfoItem;
            if (selected != null)
            {
                // Live streams get the remote metadata lookup rather than file tag reading.
                if (selected.type.isLiveStream())
                {
                    // A URI equal to lastBadHtml skips the remote request and shows the dialog
                    // with TrackInfo2.empty(), so setTrackInfo adds no metadata block.
                    if (isNewHtml(selected.uri))
                    {
                        trackInfoItem = selected;
                        RemoteInfoTask shoutcastTask = new RemoteInfoTask(new TrackInfoResultListener(this, selected));
                        trackInfoLoader = shoutcastTask;
                        shoutcastTask.execute(new String[]{ selected.uri });
                        return;
                    }
                    showTrackInfoDialog(selected, TrackInfo2.empty());
                    return;
                }
                trackInfoItem = selected;
                TrackInfoCallback listener = new TrackInfoLoadedCallback(this, selected);
                // Asset tracks are read from the APK's assets; any other track goes to
                // StreamInfoTask by URI.
                if (selected.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoLoader = assetTask;
                    try
                    {
                        String uri = selected.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null or
                        // empty folder uses the URI as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e)
                    {
                        // openFd failed: the lookup is abandoned and, on the UI thread, the
                        // progress dialog is removed and a toast shown.
                        e.printStackTrace();
                        trackInfoLoader = null;
                        trackInfoItem = null;
                        if (mainHandler != null)
                        {
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                    Toast.makeText(Radio241257.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask urlTask = new StreamInfoTask(listener);
                trackInfoLoader = urlTask;
                urlTask.execute(new String[]{ selected.uri });
                return;
            }
            // With no track to look up, the progress dialog is removed straight away and the
            // failure toast shown.
            if (mainHandler != null)
            {
                // Posted rather than run at once because this method runs during showDialog,
                // before the dialog is up.
                mainHandler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On return to an expandable playlist it refreshes ads and asks the manager's status: EXPANDED
     * expands again, and SAVED reloads the file if not older than 24 hours. Other statuses change
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio241257_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFromFile(CACHED_PLAYLIST_MAX_AGE);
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

    /**
     * Marks the change so onPause, which clears it, can tell the pause came from recreation.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state and flags. The scroll offset is read live from the dialog only
     * while it is showing; otherwise the bundle keeps no offset and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
        {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll view exists only after the info dialog has been created.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds to the audio and cache services, registers the four local receivers that are missing,
     * and refreshes the display. serviceBinding is set before binding so a second onStart before
     * the connection arrives does not bind twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app196718.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            // The cache binding is made together with the playback binding and shares its guard.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when its field is null, so registrations never pile up
        // across onStart calls.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app196718.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcast.registerReceiver(cacheReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.Radio241257.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio241257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio241257.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio241257.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio241257.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the binding connects as well; with no service yet it does nothing.
        updateProgressDisplay();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters receivers, stops the progress chain, drops cached views and
     * hides refresh progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Skipping while saving or expanding avoids a second request for the same file.
        if (playlistExpandable && !Radio241257_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds both services when playback was bound or binding, and resets both flags together
        // with cacheBound.
        if (serviceBound || serviceBinding)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Runs only when the block above did not, that is when the cache alone was bound.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (cacheReceiver != null)
        {
            localBroadcast.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Views are looked up again after restart; nulling trackTitleView also makes
        // updateProgressDisplay reload the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Applies colors picked for the toolbar: a background other than -1 also colors the music
     * controls area, and the text color becomes the control tint, -1 meaning theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private static String getEventName()
    {
        return "radio_event";
    }

    /**
     * Asks the manager to expand the playlist from the resource arrays and save it to the JSON
     * file; the result arrives as PLAYLIST_EXPANDED. A template playlist carrying the storage key,
     * modes and owner class goes to the manager through setLastPlaylist, and refresh progress is
     * shown.
     */
    private void expandPlaylist()
    {
        // Expand the playlist.
        Intent expandIntent = new Intent("com.mivorio.dev130378.app196718.Radio241257.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio241257_PlaylistManager.class);
        // The template uses the same storage key and modes as the fixed playlist built in
        // onCreate.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Radio241257/radio_playlist_196718_130378_241257";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist tempList = expander.build();
        // Handed over statically before startService, so the manager can find it when the EXPAND
        // intent runs.
        Radio241257_PlaylistManager.setLastPlaylist(tempList);
        expandIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", R.array.Radio241257_track_files);
        expandIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio241257_track_titles);
        expandIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio241257_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio241257_track_types);
        expandIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio241257_playlist.json");
        // Saves the expanded list, so later starts can load it with loadPlaylistFromFile.
        expandIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        updateRefreshAction();
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise it sets progressPending
     * so onCreateOptionsMenu shows progress later.
     */
    private void updateRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Also clears progressPending, so a menu built later does not show stale progress.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Shows the current playlist and acts on pending auto-play. The adapter is made once and later
     * only given the new playlist, and the list scrolls to the saved row. Auto-play fires only
     * when the service is stopped, or paused on another list.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
        {
            // this is passed as all three listeners: click, item click and context menu.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio241257));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the saved list position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // Scrolls to the saved row, 0 when none was saved.
        if (prefs != null)
        {
            int lastIndex = prefs.getInt(PREF_VIEW_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(lastIndex);
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist asyncList = audioService.getPlaylist();
                boolean playingThisList = playlist.isSamePlaylist(asyncList);
                // Example: a service paused on this same list does not restart, yet autoPlayTrack
                // is still reset to -1, so the request is dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay)
            {
                Playlist asyncList = audioService.getPlaylist();
                boolean playingThisList = playlist.isSamePlaylist(asyncList);
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList))
                    playTrack(0);
            }
            else
            {
                return;
            }
            // Reached after either auto-play branch, so pendingAutoPlay ends up false whether or
            // not a track started.
            pendingAutoPlay = false;
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR broadcasts.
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
     * Handles playlist manager results. LOADED and EXPANDED take the manager's last playlist,
     * apply repeat OFF and the saved shuffle mode, sync it with the service and show it. LOADED
     * also saves the list again. NOT_LOADED starts an expand. An ERROR whose status is
     * ERROR_EXPANDING hides progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean useForService = false;
            // LOADED and EXPANDED must check this before the playlist field is replaced, since
            // isSamePlaylist compares against the old list.
            if ("com.mivorio.dev130378.app196718.Radio241257.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service gets the new list only if it has none or already holds the same list
                // this screen showed.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    useForService = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands the result over through a static getter; a null result leaves
                // the current playlist and view unchanged.
                Playlist loaded = Radio241257_PlaylistManager.getLastPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing before refreshPlaylistView lets auto-play in that method see the
                    // service's updated state.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (useForService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekable();
                    isLiveStream();
                    updateProgressDisplay();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
                return;
            }
            // A load that found no usable file falls back to expanding from resources.
            if ("com.mivorio.dev130378.app196718.Radio241257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            // Same handling as LOADED without saving, since expand requests already save, and
            // refresh progress is hidden even when no list arrived.
            if ("com.mivorio.dev130378.app196718.Radio241257.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    useForService = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Radio241257_PlaylistManager.getLastPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (useForService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                hideRefreshAction();
                return;
            }
            // Only the ERROR action gets here; SAVED needs no handling.
            if (!"com.mivorio.dev130378.app196718.Radio241257.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app196718.Radio241257.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for AudioCache STATUS_CHANGE broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
        }
    }

    /**
     * Mirrors playback broadcasts on screen, but only while the service plays this playlist. State
     * changes update title, buttons, blinking and time and redraw the list. Position changes
     * update the time. Now-playing text goes to the title, as does an error message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so the controls keep showing this
            // list's state.
            if (!isPlayingPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name throws IllegalArgumentException.
                switch (PlaybackState.valueOf(state))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlaybackButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped clears the title unless it already shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlaybackButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isSeekable();
                        isLiveStream();
                        updateProgressDisplay();
                        updatePlaybackButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        updatePlaybackButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Redrawn after every state change so row badges show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                isLiveStream();
                // Without a seek bar only the time text changes; a missing SEEK_POSITION extra
                // reads as 0.
                int position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                setCurrentTime(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                showsNowPlayingText();
                String text = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. Non-empty text is blanked
                // when the service is stopped and the title is not no_track, matching the Stopped
                // case.
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR passes this test; TRACK_CHANGED is ignored.
            if (!"com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Result listener for RemoteInfoTask. Success shows the dialog through showTrackInfoDialog.
     * Error codes -1 and -3 record the returned html in lastBadHtml; other codes change nothing.
     */
    final class TrackInfoResultListener implements TrackInfoListener {
        final Radio241257 radio;
        final AudioItem item;

        TrackInfoResultListener(Radio241257 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo2 info) {
            radio.showTrackInfoDialog(item, info);
        }

        /**
         * Only lastBadHtml is updated here; the progress dialog and the loader fields are left as
         * they are.
         */
        @Override
        public final void onError(String html, int errorCode) {
            switch (errorCode) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
            default:
                break;
            }
        }

    }

    /**
     * Result callback for AssetInfoTask and StreamInfoTask. It removes the progress dialog, fills
     * the dialog fields from the item and any tag info, clears the lookup state and shows the info
     * dialog.
     */
    final class TrackInfoLoadedCallback implements TrackInfoCallback {
        final Radio241257 radio;
        final AudioItem item;

        TrackInfoLoadedCallback(Radio241257 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            radio.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
            radio.trackInfoLoader = null;
            // set some of the dialog fields before creating the dialog
            radio.trackInfoTitle = item.title;
            // A null result still opens the dialog, with only title and description.
            if (null != info) {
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
            // Cleared before showDialog so a save during the dialog does not restore a lookup.
            radio.trackInfoItem = null;
            radio.showDialog(TRACK_INFO_DIALOG_ID);
        }

    }

    /**
     * Shows the info dialog without looked-up details: it closes the progress dialog, clears the
     * lookup state and fills only title and description.
     */
    final class TrackInfoFallbackRunnable implements Runnable {
        final Radio241257 radio;
        final AudioItem item;

        TrackInfoFallbackRunnable(Radio241257 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            // close the loading dialog, cancel loading,
            // and show a track info dialog with no detailed track info
            radio.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
            radio.trackInfoLoader = null;
            radio.trackInfoItem = null;
            // set some of the dialog fields before creating the dialog
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(TRACK_INFO_DIALOG_ID);
        }

    }

    /**
     * Posted by onPrepareDialog when no track is set; closes the progress dialog and shows the
     * unable_to_get_track_info toast.
     */
    final class TrackInfoErrorRunnable implements Runnable {
        final Radio241257 radio;

        TrackInfoErrorRunnable(Radio241257 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            // close the loading dialog
            // and show a toast bubble with an error message
            radio.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
}
