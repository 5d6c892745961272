/*
 * Drives a playlist-based audio screen. It binds to AudioService for playback and to
 * AudioCacheService for cached files, lists the playlist in a RecyclerView, and mirrors the
 * service's state in the title, elapsed time and play/pause buttons. The playlist is either built
 * straight from four resource arrays or obtained through Radio162680_PlaylistManager, which this
 * code starts with LOAD, EXPAND or SAVE intents; the manager's results come back as local
 * broadcasts. Service binds and all four receivers are set up in onStart and torn down in onStop,
 * so broadcasts only reach a started activity. Row context menus lead to ringtone setting behind
 * two permission steps, downloads, playback control, sharing, and a track-info dialog that
 * background tasks fill through the trackInfo fields. Most playback updates are gated on the
 * service holding the same playlist as the screen.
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
 * Acts as its own click listener for the player buttons and as the adapter's row-click and
 * row-context-menu listener. Row positions from the adapter are used directly as playlist indexes
 * throughout.
 */
public class Radio162680 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending ringtone request. Its value 50 stays clear of 1 to 3, which
     * onRequestPermissionsResult reads as ringtone groups.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog and onCreateDialog. Id 2 shows the finished track details;
     * id 3 is the indeterminate progress dialog whose onPrepareDialog step starts the metadata
     * lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu group ids; the first three also serve as permission request codes
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * Each group id is put on the menu item as its group and read back in onContextItemSelected to
     * choose the action, while the item id carries the playlist position.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_INFO = 6;
    /**
     * The ids from 11 up are dispatched in onContextItemSelected next to the ringtone, share and
     * info groups; id 15 has no constant but is handled like PLAY.
     */
    private static final int CONTEXT_MENU_AUTOPLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Holds -1 until onCreate resolves it through AppIconResolver. Both share paths pass it to
     * AppIconResolver.getLabel to name the station when no track text was built.
     */
    int stationId = -1;
    private static boolean enabled = true;
    /**
     * Static, so a single checker is shared by every instance of this activity; isParentReachable
     * asks it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Overwritten in onStart from PodcastPreferences on each start, so the STREAM default only
     * holds before the first onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on the first showToast call and then reused, so a new message replaces the text of
     * the same toast instead of queuing another one.
     */
    private Toast toast = null;
    /**
     * Both start as white with alpha 0xDF and are replaced by applyToolbarColors, first from the
     * theme in onCreate and later from the toolbar swatch.
     */
    private int controlColor = 0xDFFFFFFF;
    private int textColor = 0xDFFFFFFF;
    /**
     * Obtained in onCreate before onStart can run; all four receivers register with it, so they
     * hear only broadcasts sent inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers one
     * only when the field is null, and onStop unregisters it and sets it back to null, so repeated
     * starts never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver = null;
    private SetRingtoneReceiver setRingtoneReceiver = null;
    private PlaylistManagerReceiver playlistManagerReceiver = null;
    private AudioCacheServiceReceiver audioCacheServiceReceiver = null;
    /**
     * audioBound turns true when the connection delivers the service. audioBindRequested turns
     * true as soon as bindService is called, so onStart and playTrack do not bind again while a
     * connection is pending. onStop unbinds when either is set.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Set when the cache connection delivers its service; onStop unbinds the cache connection when
     * this or the audio request flag is set.
     */
    private boolean cacheBound;
    /**
     * These three flags decide both whether the ringtone, notification and alarm rows are added to
     * a row's menu and whether their handlers act; with all three false, none of those rows
     * appears.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * shareEnabled governs the per-row share menu item and its handler; shareMenuEnabled decides
     * whether the options-menu share item stays in the menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Last text passed to setTrackTitle, kept even when no view exists. It is saved in the
     * instance state and compared with the no_track string to decide whether a stop should blank
     * the title.
     */
    private String statusText;
    /**
     * Found lazily by setTimeText; the progress loop and the blinker both use it, and onStop
     * removes the progress loop's callbacks from it.
     */
    private TextView timeCurrentView;
    /**
     * Flipped by the blinker on every tick, so the elapsed time alternates between shown and
     * hidden while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the UI thread, so posted runnables run on that thread; the
     * metadata listeners use it to touch dialogs and the trackInfo fields.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * once, by onServiceConnected or refreshPlaylistAdapter, whichever first finds both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no explicit track is set, the first track (index 0) is started once the
     * playlist and service are both available; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChangePending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Started by the cache connection and cancelled in onStop; its onPostExecute redraws the list
     * when cache states changed.
     */
    private CacheSyncTask cacheSyncTask;

    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * The playlist shown in the list. When the service already holds a playlist that
     * isSamePlaylist treats as the same, this field is replaced by the service's instance, so both
     * sides share one current index and one set of modes.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that has to be expanded through the
     * manager; it decides whether onStop saves and onRestart reloads or expands.
     */
    private boolean playlistExpandable;
    private PlaylistLoader serviceTask;
    /**
     * Set in onCreateOptionsMenu only when a refresh is available; null means the spinner cannot
     * be shown yet, so showRefreshProgress leaves refreshInProgress set for the menu to act on
     * later.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    /**
     * When false, onCreateOptionsMenu removes the refresh item. It is restored from the saved
     * state or recomputed from playlistExpandable in onCreate.
     */
    private boolean refreshAvailable;

    /**
     * True while dialog 2 has content to show. onPrepareDialog only fills the dialog when it is
     * set, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog for dialog 2 and kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is saved only while the dialog shows,
     * and reset to 0 whenever fresh info arrives.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog, written by the metadata callbacks just before
     * showDialog(DIALOG_TRACK_INFO) and read in onPrepareDialog, where a null or empty value hides
     * the matching row. They survive recreation through the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO)
     * because onPrepareDialog reads it to choose the lookup, and it is cleared when a result
     * arrives or the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Written by TrackInfoResultListener.onError; volatile makes a write from another thread
     * visible to the UI thread. A live stream whose uri equals this text gets no remote lookup.
     */
    volatile String lastBadHtml;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Remember which ringtone group (1 to 3) and which playlist position wait on a permission
     * step; -1 in both means nothing is pending. pendingRingtoneType carries the playlist
     * position, not a RingtoneManager type.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;
    /**
     * Set from the toolbar swatch and used as the background of the player controls.
     */
    private int toolbarColor;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio162680_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the audio service. When it arrives, the UI is refreshed, the service's playlist is
     * reconciled with the displayed one, and any autoplay requested by the launching intent is
     * run.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceReference; audioService may still be
            // null after get(), so every later step checks it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            // Returns at once unless the service already holds the displayed playlist, so a
            // service playing some other list leaves the controls unchanged.
            updatePlaybackUi();

            // When the service was left paused on this playlist, the elapsed time starts blinking,
            // just as when a Paused broadcast arrives.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }

            // An empty service is given this playlist. If the service already holds the same
            // playlist, the activity adopts the service's instance instead, so the current index
            // and state come from what is playing. A different, non-empty playlist in the service
            // is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist playlistFromService = audioService.getPlaylist();

                if (playlistFromService == null || playlistFromService.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    // Player type 3 is written each time this activity hands the service a
                    // playlist or issues a playback command, and autoplay is turned off on the
                    // service.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(playlistFromService))
                {
                    playlist = playlistFromService;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // Points the adapter at the adopted instance so the rows read the same current
                    // index the service moves.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlistFromService);
                }

                // The launch request runs once here. An explicit index from the intent takes
                // precedence over autoPlayPending, which starts track 0, and both are cleared once
                // used.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            audioBound = false;
        }
    };

    /**
     * Receives the cache service, names its cache file, merges the activity's own cache file into
     * it, then starts the background sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The file is set before the merge and the sync task starts only after both, so the
            // task reads the merged cache states.
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.mergeCache("Radio162680_cache.dat");

            // The list's cache states are brought in line with the files now that the cache is known.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // serviceTask is cleared along with the flag.
            cacheBound = false;
            serviceTask = null;
        }
    };

    /**
     * Each tick flips timeCurrentView between visible and invisible. The blinker is started while
     * playback of this playlist is paused and stopped, with the view forced visible, on Playing,
     * Preparing and Stopped.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Nothing to blink before setTimeText has found the view.
            if (timeCurrentView == null)
                return;

            timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the service, then reposts itself after one
     * second while the service reports playing, so the loop ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int position = audioService.getPosition();

                // getPosition returns -1 when there is no position; the time then shows 0:00
                // instead of a formatted value.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                // Reposting through the view's own message queue keeps the loop on the UI thread
                // and lets it stop as soon as isPlaying turns false.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
            {
                // Without a seek bar only the elapsed time text is updated.
                int position = audioService.getPosition();

                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");

                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * True only when the service is set and holds a playlist that isSamePlaylist accepts as the
     * displayed one; most broadcasts and UI updates are ignored otherwise.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Resolves a cache file name to a path through the cache service and checks the file on disk.
     * It returns false when the service is not bound or the name is null or empty.
     */
    private boolean cachedFileExists(String path)
    {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
    }

    /**
     * Builds the text given to the listening_to string. It is the title, then a parenthesised list
     * of artist, album and year in that order with empty parts skipped, then the uri for remote
     * items. Example: title "Song", artist "A", no album, year "1999", remote uri "u" gives "Song
     * (A, 1999) u". With no title only the uri is used, without parentheses; a null item gives an
     * empty detail.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String detailText = "";
        String artist = null;
        String album = null;
        String year = null;

        if (item != null)
        {
            detailText = item.title;
            artist = item.artist;
            album = item.album;
            year = item.year;

            // An empty title skips both the parentheses and the remote uri suffix; the uri itself
            // becomes the whole detail.
            if (detailText == null || detailText.length() <= 0)
            {
                detailText = "";
                if (item.uri != null && item.uri.length() > 0)
                    detailText = item.uri;
            }
            else
            {
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The separators are added only between present parts, so album alone gives
                // "(album)" and artist with year gives "(artist, year)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    detailText += " (";
                    if (hasArtist)
                    {
                        detailText += artist;
                        if (hasAlbum)
                            detailText += ", " + album;
                        if (hasYear)
                            detailText += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        detailText += album;
                        if (hasYear)
                            detailText += ", " + year;
                    }
                    else if (hasYear)
                    {
                        detailText += year;
                    }
                    detailText += ")";
                }

                if (item.isRemote())
                {
                    if (detailText.length() > 0)
                        detailText += " ";
                    detailText += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, detailText);
    }

    /**
     * Maps the audio service's broadcasts onto the controls. Every broadcast is dropped unless the
     * service holds the displayed playlist, so playback started from another screen does not
     * change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action))
            {
                String value = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a name the enum lacks and
                // NullPointerException when the STATE extra is missing.
                switch (AudioService.PlaybackState.valueOf(value))
                {
                    case Playing:
                    {
                        // Playing refreshes the whole UI, shows pause, and stops the blinker with
                        // the time left visible.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Paused:
                    {
                        // Paused shows the play button and starts the blinking elapsed time.
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();
                        break;
                    }

                    // Preparing shows the new now-playing text and resets the progress to 0:00
                    // before the track starts.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        // The seek bar reference may have been dropped by onStop, so it is looked
                        // up again before resetting it.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }

                    default:
                        break;
                }

                // Every state broadcast, including states that reach the default branch, ends with
                // all rows redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED".equals(action))
            {
                // A missing SEEK_POSITION extra counts as position 0 and shows 0:00.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. A non-empty text is still blanked when the
                // service is stopped and the title shows something other than no_track, which
                // matches the Stopped branch.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do
            }
            else if ("com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action))
            {
                // Only a non-null error message replaces the title; a null one leaves the title as
                // it was.
                String text = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");

                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Takes the playlist manager's results. A loaded or expanded playlist is read from the
     * manager's static current playlist, given the stored shuffle mode and repeat OFF, reconciled
     * with the service and shown in the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app196718.Radio162680.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced. The service gets the new list only when it
                // has none or already holds the playlist this activity showed, so a different
                // playlist in the service is not replaced.
                boolean shouldStartPlayback = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat starts OFF on each load, while shuffle comes from the stored
                // PLAYLIST_MODE preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio162680_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // migratePlaylist runs before the adapter is refreshed, so the current index
                    // it copies from the service is what the list shows.
                    migratePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // A loaded list is saved back at once; an expanded one is not saved here,
                    // because the expand intent already asks the manager to save after expanding.
                    savePlaylist();

                    if (shouldStartPlayback)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // A service left paused on this playlist makes the elapsed time blink, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev130378.app196718.Radio162680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so the playlist is expanded from the resource
                // arrays instead.
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev130378.app196718.Radio162680.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean shouldStartPlayback = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio162680_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    migratePlaylist(playlist);

                    refreshPlaylistAdapter();
                    if (shouldStartPlayback)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh spinner is hidden whether or not a playlist came back.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev130378.app196718.Radio162680.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app196718.Radio162680.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an expanding failure ends the refresh spinner; loading and saving errors
                // leave the screen unchanged. valueOf throws for a status name PlaylistStatus
                // lacks.
                String extraStatus = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");
                if (extraStatus != null)
                {
                    switch (PlaylistStatus.valueOf(extraStatus))
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * First step of the ringtone flow. It records the group and position, then asks whether to
     * open the system write-settings screen. OK opens that screen for a result that
     * onActivityResult handles; the other button or a cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        pendingPermissionRequest = type;
        pendingRingtoneType = position;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open on this app's own
                                // entry instead of a list of apps.
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app196718"));
                                startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                                break;
                            }

                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Second step of the ringtone flow: storage write permission. When it is granted the sound is
     * set at once; otherwise the runtime permission is requested with the group as request code,
     * after an explanation dialog when the platform says a rationale should be shown.
     */
    private void requestRingtoneSet(int type, int position)
    {
        pendingPermissionRequest = type;
        pendingRingtoneType = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The request code is read from pendingPermissionRequest
                                        // when OK is pressed; it still holds the group, so
                                        // onRequestPermissionsResult can tell which kind of sound
                                        // to set.
                                        ActivityCompat.requestPermissions(Radio162680.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    }

                                    default:
                                    {
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else
            {
                // The group value 1, 2 or 3 doubles as the request code and is mapped back to a
                // RingtoneManager type in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Any group other than the three sound groups does nothing here, and the pending pair
            // is cleared either way.
            switch (type)
            {
                case CONTEXT_MENU_RINGTONE:
                {
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case CONTEXT_MENU_NOTIFICATION_SOUND:
                {
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case CONTEXT_MENU_ALARM_SOUND:
                {
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Maps the request code back to a RingtoneManager type and sets that sound for the remembered
     * position, only when the first result is granted; an empty results array counts as denied.
     * Other codes go to the superclass, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case CONTEXT_MENU_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case CONTEXT_MENU_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case CONTEXT_MENU_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Runs when the write-settings screen closes. With the permission now held and both parts of
     * the pending pair set, the flow continues into the storage step with the same group and
     * position; otherwise the pair is dropped. The superclass is called for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1)
                    requestRingtoneSet(pendingPermissionRequest, pendingRingtoneType);
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting a saved copy no
     * older than maxAgeMillis; the outcome arrives through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio162680.PlaylistManager.action.LOAD", null, this, Radio162680_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio162680_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Brings the title, time and play/pause buttons in line with the service, but only when the
     * service holds the displayed playlist. While playing it restarts the one-second progress
     * loop; removing callbacks first keeps repeated calls from running several loops at once.
     */
    private void updatePlaybackUi()
    {
        if (audioService == null || !isPlayingPlaylist())
            return;

        if (audioService.hasTrack())
        {
            // The title is written only while trackTitleView has not been looked up; playTrack and
            // onStop clear that reference to force a rewrite.
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            int position = audioService.getPosition();
            // A position of -1 shows as 0:00.
            String timeString = position != -1 ? TimeFormatter.format(position) : "0:00";
            setTimeText(timeString);

            if (audioService.isPlaying())
            {
                if (timeCurrentView != null)
                {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
        else
        {
            // With no track loaded the time reads 0:00 and the title is left as it is.
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Exactly one of play and pause is visible: pause shows only while playing and the service
     * holds this playlist. Buttons are looked up lazily in case they were not found earlier.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean hidePlayButton = isPlaying && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(!hidePlayButton ? View.VISIBLE : View.GONE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(!hidePlayButton ? View.GONE : View.VISIBLE);
    }

    /**
     * Named preference file holding the shuffle and repeat modes. It is separate from
     * getPreferences, which stores the scroll position and player state under this activity's own
     * name.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.mivorio.dev130378.app196718.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored name no longer matches a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        // The mode that setPlaylistMode stored is read back; SEQUENTIAL when none was stored.
        Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.valueOf(getAppPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (playlistMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * Builds an empty playlist shell with the storage key, automatic expand mode, stored shuffle,
     * repeat OFF and this class as owner, and puts it in the manager's static slot before starting
     * the manager. The intent names the four resource arrays to expand from and asks for a save
     * afterwards; PLAYLIST_EXPANDED later reads the result back from the same slot.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio162680.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio162680_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.storageKey = "Radio162680/radio_playlist_196718_130378_162680";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio162680_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", R.array.Radio162680_track_files);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio162680_track_titles);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio162680_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio162680_track_types);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio162680_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner starts now, or once the options menu exists; PLAYLIST_EXPANDED and the
        // expanding error hide it.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, with this activity as row-click and context-menu listener,
     * or hands the existing adapter the current playlist. Then it scrolls to the saved position
     * and runs any pending autoplay.
     */
    private void refreshPlaylistAdapter()
    {
        // Returns before anything else when the list view is missing, so autoplay then waits for
        // onServiceConnected.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio162680));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is the first fully visible row stored by savePlaybackState; it defaults to
            // 0 when nothing was stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Autoplay starts a track only when the service is stopped, or paused on some other
        // playlist; a service already busy with this playlist is left alone. The request is
        // consumed whether or not a track started.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                final boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                final boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
                    playTrack(0);
            }
            else
            {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Checks storage, item, stream type and telephony, then hands the item, the playlist folder
     * and the RingtoneManager type to SetRingtoneService. Each failed check ends in a long toast
     * instead.
     */
    private void setRingtoneFromItem(int itemId, int type)
    {
        // The comparison uses the literal "mounted" state string, so any other storage state
        // counts as unavailable.
        if (!"mounted".equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;

        if (playlist != null)
        {
            if (playlist.isValidIndex(itemId))
                audioItem = playlist.getItem(itemId);

            if (audioItem != null)
            {
                // Live streams cannot become sounds, and only a ringtone needs telephony;
                // notification and alarm sounds are set on devices without it.
                if (audioItem.type.isLiveStream())
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                else
                {
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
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

    /**
     * Returns the localised name of a RingtoneManager type for the toasts. Any value other than
     * the three types throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * statusText is stored even when no title view exists, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * The elapsed-time view is found lazily and reused until onStop.
     */
    private void setTimeText(String timeText)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    /**
     * Sets the playlist's current index, then acts only if the adapter has an item at that
     * position and the service is known. It gives the service this playlist, starts it with the
     * track index, and either binds with the same intent when no bind exists yet or refreshes the
     * UI now.
     */
    private void playTrack(int childPos)
    {
        // The index is set even when nothing is played afterwards, so the list's current row moves
        // regardless of the service.
        if (playlist != null)
            playlist.setCurrentIndex(childPos);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter item only decides whether to go on; the service receives the index, not the
        // item.
        AudioItem nextItem = adapter != null ? adapter.getItem(childPos) : null;
        if (nextItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", childPos);
                startService(intent);

                // Clearing the title view makes updatePlaybackUi write the new track's title.
                trackTitleView = null;
                if (!audioBound)
                {
                    audioBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public void onItemClick(int pos)
    {
        // Negative positions are ignored.
        if (pos < 0)
            return;

        playTrack(pos);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    private static String getAnalyticsEvent()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Each menu item carries the action in its group id and the playlist position in its item id,
     * which onContextItemSelected reads back. An invalid position gets no menu items and no
     * header.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos)
    {
        if (playlist == null || !playlist.isValidIndex(pos))
            return;

        AudioItem item = playlist.getItem(pos);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_INFO, pos, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone row needs both the flag and telephony; the other rows depend on their flags
        // alone.
        if (ringtoneEnabled && hasPhoneService())
            menu.add(CONTEXT_MENU_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
        if (notificationSoundEnabled)
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, pos, 0, R.string.audio_context_menu_notification_sound);
        if (alarmSoundEnabled)
            menu.add(CONTEXT_MENU_ALARM_SOUND, pos, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(CONTEXT_MENU_SHARE, pos, 0, R.string.audio_context_menu_share);
    }

    /**
     * True when the device reports any phone type other than none, and also when no
     * TelephonyManager is available.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != 0; // PHONE_TYPE_NONE;
    }

    /**
     * Dispatches on the group id, with the item id as the playlist position. Most branches return
     * true at once; only PLAY, group 15 and a started autoplay download fall through to the common
     * tail. An item id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        Intent intent = null;
        int category = item.getGroupId();
        switch (category)
        {
            case CONTEXT_MENU_DOWNLOAD:
            {
                // Only cacheable items that are not live streams download. A bound cache service
                // is called directly; otherwise a DOWNLOAD intent starts the service with autoplay
                // off.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri);
                            return true;
                        }

                        intent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false);
                        startService(intent);

                        return true;
                    }
                }
                return true;
            }

            case CONTEXT_MENU_AUTOPLAY:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Request codes from IdGenerator keep the two pending intents apart,
                        // because PendingIntent treats intents with the same request code and
                        // matching intent filter as one and would hand back an existing one.
                        int requestCode = IdGenerator.next();

                        Playlist contextPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        // The PLAY intent carries the track index, player type 3, the playlist id,
                        // the manager's action prefix, the title when present, and a pending
                        // intent that reloads the saved playlist.
                        Intent playIntent = new Intent("com.mivorio.dev130378.app196718.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);

                        if (contextPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID", contextPlaylist.id);

                        playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX", Radio162680_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TITLE", trackTitle);

                        Intent loadIntent = Radio162680_PlaylistManager.newLoadIntent(this, "Radio162680_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        // The wrapped play intent goes to the download with autoplay set, either
                        // through the bound cache service or through a DOWNLOAD intent that
                        // carries it as AUTOPLAY_INTENT.
                        if (playPendingIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            break;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                return true;
            }

            // Deletion acts on the cache entry for the item's uri, directly or through a DELETE
            // intent when the cache service is not bound.
            case CONTEXT_MENU_DELETE:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.delete(audioItem.uri);
                            return true;
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                return true;
            }

            case CONTEXT_MENU_CANCEL_DOWNLOAD:
            {
                // Cancelling needs a bound cache service; without one the selection is consumed
                // and nothing happens.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            }

            case CONTEXT_MENU_PAUSE:
            {
                // Pause and stop act only on the row that is current in the playlist the service
                // holds; on any other row they do nothing but still consume the selection.
                if (audioService != null && playlist != null)
                {
                    final boolean contextPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (contextPlaylist && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                return true;
            }

            case CONTEXT_MENU_STOP:
            {
                if (audioService != null && playlist != null)
                {
                    final boolean contextPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (contextPlaylist && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }

            // On the current row of the service's playlist the service seeks to 0 and the cached
            // position is reset; on other rows only the cached position is reset, which needs the
            // cache service. The list is redrawn only when something was reset.
            case CONTEXT_MENU_RESTART:
            {
                if (audioService != null && playlist != null)
                {
                    boolean playlistChanged = false;
                    boolean contextPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (contextPlaylist && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setPosition(playlist.getUri(itemId), 0);
                        playlistChanged = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            cacheService.setPosition(playlist.getUri(itemId), 0);
                            playlistChanged = true;
                        }
                    }

                    if (playlistChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }

            case CONTEXT_MENU_INFO:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // The item is stored before showDialog because the progress dialog's
                        // onPrepareDialog reads pendingItem to start the lookup.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }

            case CONTEXT_MENU_PLAY:
            // Group 15 is handled exactly like PLAY.
            case 15:
            {
                playTrack(itemId);
                break;
            }

            // Each sound group first checks the write-settings permission and only then goes to
            // the storage step in requestRingtoneSet; both steps keep the group and position so
            // they can resume after the system screens.
            case CONTEXT_MENU_RINGTONE:
            {
                if (ringtoneEnabled)
                {
                    if (!canWriteSettings())
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, itemId);
                    else
                        requestRingtoneSet(CONTEXT_MENU_RINGTONE, itemId);
                }
                return true;
            }

            case CONTEXT_MENU_NOTIFICATION_SOUND:
            {
                if (notificationSoundEnabled)
                {
                    if (!canWriteSettings())
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, itemId);
                    else
                        requestRingtoneSet(CONTEXT_MENU_NOTIFICATION_SOUND, itemId);
                }
                return true;
            }

            case CONTEXT_MENU_ALARM_SOUND:
            {
                if (alarmSoundEnabled)
                {
                    if (!canWriteSettings())
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, itemId);
                    else
                        requestRingtoneSet(CONTEXT_MENU_ALARM_SOUND, itemId);
                }
                return true;
            }

            // Shares the row's now-playing text as plain text through ACTION_SEND; with no
            // playlist or no item a toast is shown and nothing is sent.
            case CONTEXT_MENU_SHARE:
            {
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String detailText = buildNowPlayingText(audioItem);
                            if (detailText.length() == 0)
                                detailText = getString(R.string.listening_to, AppIconResolver.getLabel(this, stationId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, detailText);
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

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only from PLAY, group 15 and a started autoplay download.
        getAnalyticsEvent();
        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        // Play gives the service this playlist and starts at the playlist's current index, or 0
        // without a playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service holds this playlist, previous is sent to it; otherwise only the
            // displayed playlist's position moves and the list is redrawn, without starting
            // playback.
            if (isPlayingPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            // Next follows the same split as previous, moving the displayed playlist with a manual
            // advance when the service holds another list.
            if (isPlayingPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads the stored preference, not the playlist object, to decide between
            // SEQUENTIAL and SHUFFLE.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // The toggle steps on from the playlist's current repeat mode, or from OFF without a
            // playlist.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // The cycle runs OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
            // own toast.
            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Writes the mode to the service, the displayed playlist and the REPEAT_MODE preference;
     * commit writes the preference synchronously. A null or empty message shows no toast, which
     * the options-menu paths use.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(newMode);
        if (playlist != null)
            playlist.repeatMode = newMode;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null)
            {
                e.putString("REPEAT_MODE", newMode.name());
                e.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Sets the mode on the displayed playlist and on the service's playlist object, then stores it
     * as PLAYLIST_MODE; when both are one instance, the same object is set twice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastMessage)
    {
        if (playlist != null)
            playlist.shuffleMode = newMode;

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = newMode;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null)
            {
                e.putString("PLAYLIST_MODE", newMode.name());
                e.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * A swatch of -1 means none was found; then only the control colours are refreshed, from the
     * given text colour or the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout playControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playControls != null)
                playControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(textColor);
    }

    /**
     * The control colour is the given text colour, or the toolbar theme's text colour when that is
     * -1. Icons are tinted with SRC_IN, which keeps their shape and replaces their colour; the
     * title and time take it as text colour.
     */
    private void applyToolbarColors(int toolbarTextColor)
    {
        if (toolbarTextColor != -1)
            controlColor = toolbarTextColor;
        else
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }

        textColor = controlColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            textColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(controlColor);
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(controlColor);
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Null or empty text is ignored. The single toast is created on first use and its text
     * replaced on later calls.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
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

    /**
     * Reconciles a freshly loaded playlist with the one the service holds. If the two differ but
     * describe the same playlist, the service's track is located in the new list and made current;
     * the service's state is copied and the new list handed to the service. A service holding a
     * different playlist is left as it is.
     */
    private void migratePlaylist(Playlist playlist)
    {
        if (audioService == null || playlist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.prepare();

            if (!servicePlaylist.matches(this.playlist))
            {
                if (!servicePlaylist.isSamePlaylist(playlist))
                    return;

                // The service's index is trusted only while its item still equals the service's
                // current item; otherwise the current item is looked up in the new list, first as
                // an item and then by uri.
                int playingTrack = servicePlaylist.getCurrentIndex();
                if (playingTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(playingTrack), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        playingTrack = playlist.indexOf(currentItem);
                        if (playingTrack == -1)
                            playingTrack = playlist.indexOfUri(currentItem.uri);
                    }
                    else
                    {
                        playingTrack = -1;
                    }
                }

                // If neither lookup finds the track, -1 fails isValidIndex and the loaded index
                // stays.
                if (playlist.isValidIndex(playingTrack))
                    playlist.setCurrentIndex(playingTrack);
            }

            playlist.playerState = audioService.getState();
        }

        // Reached when the service has no playlist or when the lists match or describe the same
        // playlist; only the different-playlist case returns early.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, and with a playlist its
     * player state name and current index, in this activity's own preferences;
     * refreshPlaylistAdapter reads listIndex back.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;

        int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstCompletelyVisibleItem == -1)
            firstCompletelyVisibleItem = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null)
            {
                e.putInt("listIndex", firstCompletelyVisibleItem);

                if (playlist != null)
                {
                    e.putString("playerState", playlist.playerState.name());
                    e.putInt("currentTrack", playlist.getCurrentIndex());
                }

                e.commit();
            }
        }
    }

    /**
     * The playlist reaches the manager through its static slot, and the intent carries only the
     * file name, so the slot is set before the service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio162680.PlaylistManager.action.SAVE", null, this, Radio162680_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio162680_playlist.json");
        Radio162680_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * False for null and for a value equal to the last stored error text; true otherwise.
     */
    private boolean differsFromLastHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Managed dialogs are created once per id and then only prepared again on each show;
     * removeDialog discards one so the next show creates it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its fields and scroll offset.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Closing with OK or by cancel clears showingTrackInfo, which is
                                // also what onSaveInstanceState stores.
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
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running lookup, forgets the item and removes the
                        // dialog; without a running task the cancel only dismisses it.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            Radio162680.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Filling is skipped unless a result has been stored and the view exists.
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                // A missing title shows the track_has_no_title text; every other field hides its
                // heading, divider and text together when null or empty.
                if (titleView != null)
                    titleView.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);

                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
                {
                    if (artistLabel != null)
                        artistLabel.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }
                else
                {
                    if (artistLabel != null)
                        artistLabel.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }

                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                {
                    if (albumLabel != null)
                        albumLabel.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }
                else
                {
                    if (albumLabel != null)
                        albumLabel.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }

                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0)
                {
                    if (yearLabel != null)
                        yearLabel.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }
                else
                {
                    if (yearLabel != null)
                        yearLabel.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                {
                    if (shoutcastLabel != null)
                        shoutcastLabel.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }
                else
                {
                    if (shoutcastLabel != null)
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
                {
                    if (descriptionLabel != null)
                        descriptionLabel.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
                else
                {
                    if (descriptionLabel != null)
                        descriptionLabel.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Posting the scroll defers it until after the dialog's layout pass, when
                        // the content height is known.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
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
                }
                break;
            }

            // Starts the lookup that suits the item. Live streams use RemoteInfoTask, assets are
            // opened from the playlist folder for AssetInfoTask, and other items go to
            // StreamInfoTask. Each result reaches a listener that fills the trackInfo fields and
            // shows dialog 2.
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = pendingItem;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A live stream whose uri equals lastBadHtml skips the network lookup and
                        // shows the empty TrackInfo2 at once.
                        if (differsFromLastHtml(item.uri))
                        {
                            pendingItem = item;
                            TrackInfoListener currentListener = new TrackInfoResultListener(this, item);
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(currentListener);
                            metadataTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[] { item.uri });
                        }
                        else
                        {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        TagInfoListener currentListener = new TagInfoListener(item);

                        if (item.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(currentListener);
                            metadataTask = assetInfoTask;

                            try
                            {
                                String filePath = item.uri;
                                String playlistPath = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" open the asset
                                // "music/a.mp3"; a null or empty folder leaves the uri as the
                                // asset path.
                                if (playlistPath != null && !"".equals(playlistPath))
                                    filePath = playlistPath + "/" + filePath;
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                assetInfoTask.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the dialog still shows the item's
                                // title and description, posted so it runs after the current
                                // prepare pass.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                        else
                        {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(currentListener);
                            metadataTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else
                {
                    // With no item there is nothing to look up: the progress dialog is removed and
                    // the failure reported on the next pass of the message loop.
                    if (handler != null)
                        handler.post(new TrackInfoErrorRunnable(this));
                }
                break;
            }
        }
    }

    private void showRefreshProgress()
    {
        // When the menu item already exists its action view is expanded and the flag is cleared.
        // Otherwise the flag stays set, and onCreateOptionsMenu calls this again once the item exists.
        refreshInProgress = true;
        if (refreshMenuItem != null)
        {
            refreshInProgress = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the spinner when the menu item exists and clears the flag in both cases, so a
     * later menu creation does not restart it.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress = false;
    }

    /**
     * Before API 23 apps hold this permission from install, so it counts as granted.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * The same click listener serves both buttons; the listeners switch on which to tell OK from
     * cancel.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Sets up the controls and list, restores saved dialog and refresh state, then either waits
     * for a running manager job, starts a load, or builds the playlist directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio162680_activity_title);

        // The controls stub is replaced by radio_controls; NO_ID leaves the inflated root with the
        // id it has in that layout instead of the stub's.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controlsLayout = viewStub.inflate();
            if (controlsLayout == null)
                viewStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Later code calls recyclerView.getAdapter() without checking for null, so this lookup
        // must succeed.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
            stationId = AppIconResolver.resolve(this);

        // true while the track info dialog is shown or being prepared
        boolean gettingTrackInfo = false;

        // Restores the dialog contents, the title text and the refresh flags; a saved pending item
        // marks the track info as still wanted.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;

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

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay index is read only on a fresh start, so recreating the activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is made and the result
        // is left to its broadcast; expandability is recomputed only on a fresh start because the
        // saved value is restored otherwise.
        if (Radio162680_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio162680_track_types, R.array.Radio162680_track_files);
                refreshAvailable = playlistExpandable;
            }

            if (Radio162680_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio162680_track_types, R.array.Radio162680_track_files);

            if (playlistExpandable)
            {
                refreshAvailable = true;
                // A saved copy up to one day old (24 * 60 * 60 * 1000 = 86,400,000 ms) is
                // accepted; a maximum age of 0 is passed while track info is shown or pending.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            }
            else
            {
                // A playlist that needs no expanding is built straight from the four resource
                // arrays and shown at once, without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.storageKey = "Radio162680/radio_playlist_196718_130378_162680";

                builder = builder.withResources(this,
                        R.array.Radio162680_track_files,
                        R.array.Radio162680_track_titles,
                        R.array.Radio162680_track_descriptions,
                        R.array.Radio162680_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Colours start from the theme here; onToolbarSwatchReady can replace them later.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Reads the player type, binds both services once per start, registers the four receivers, and
     * refreshes the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound with a START intent and player type 3, and the cache service
        // in the same step, so both binds hang on audioBindRequested.
        if (!audioBound && !audioBindRequested)
        {
            audioBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev130378.app196718.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Every filter also lists the default category, and registration goes through the
            // local manager so only in-process broadcasts arrive.
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app196718.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.Radio162680.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio162680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio162680.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio162680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio162680.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Returns early while audioService is null, in which case onServiceConnected refreshes the
        // controls later.
        updatePlaybackUi();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing on the item is pinned to the action bar with its own icon; otherwise it is
        // removed from the menu.
        if (shareMenuEnabled)
        {
            MenuItem menuItemShare = menu.findItem(R.id.share);
            if (menuItemShare != null)
            {
                menuItemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItemShare != null)
                {
                    menuItemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh is available; if an expand began before the
        // menu existed, refreshInProgress is still set and the spinner starts now.
        if (refreshAvailable)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before expanding, so refreshPlaylistAdapter can
                // scroll back to it after the new list arrives.
                savePlaybackState();

                startPlaylistExpand();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                // The menu shuffle items change the mode without a toast and return false, so the
                // superclass also gets the item.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_all:
            {
                // Repeat items need a displayed playlist; without one they are passed on to the
                // superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            // Prefers the service's now-playing text, unless it is empty or no_track, and appends
            // the uri for remote items. Without a track in the service it uses the displayed
            // playlist's current item, and the station label when the text is still empty.
            case R.id.share:
            {
                String detailText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                        detailText = getString(R.string.listening_to, trackName);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.isRemote())
                        {
                            if (detailText.length() > 0)
                                detailText += " ";
                            detailText += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    detailText = buildNowPlayingText(playlist.getCurrentItem());

                if (detailText.length() == 0)
                    detailText = getString(R.string.listening_to, AppIconResolver.getLabel(this, stationId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, detailText);

                startActivity(intent);

                handled = true;
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }

        // Unhandled items are offered to the superclass, whose answer becomes the return value.
        if (handled)
        {
            handled = true;
        }
        else if (super.onOptionsItemSelected(item))
        {
            handled = true;
        }

        if (!handled)
            return false;

        return true;
    }

    /**
     * The list position is saved on every pause, and the configuration-change flag is cleared.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();
        configChangePending = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept for a configuration change.
        configChangePending = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the lookup item, the last error text, the dialog contents, the refresh flags and the
     * title, which onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is taken from the dialog's ScrollView only while it is shown;
        // otherwise no offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters the
     * receivers, stops the progress loop and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio162680_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The request flag is copied before it is cleared, because the cache service was bound in
        // the same onStart step and is unbound on the same condition.
        boolean bindingRequested = audioBindRequested;
        if (audioBound || audioBindRequested)
        {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        if (cacheBound || bindingRequested)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Receivers are removed so nothing reaches the stopped activity; onStart registers new
        // ones.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // These views are looked up again on demand; clearing trackTitleView also makes
        // updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Cancels a running lookup, forgets the pending item, stops the blinker and drops the service
     * reference.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * For expandable playlists, returning to the screen acts on the manager's last status:
     * EXPANDED starts a new expand, SAVED loads a copy up to one day old, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio162680_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                startPlaylistExpand();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000L);
        }
    }

    /**
     * Takes a remote lookup result, clears the lookup state at once, and posts the dialog work to
     * the handler so it runs on the UI thread.
     */
    private void showTrackInfo(AudioItem item, TrackInfo2 trackInfo)
    {
        metadataTask = null;
        pendingItem = null;

        if (handler != null)
        {
            final AudioItem thisItem = item;
            final TrackInfo2 thisTrackInfo = trackInfo;

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Radio162680.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String s = System.getProperty("line.separator");
                    String shoutcastInfo = "";

                    // The comparison with TrackInfo2.empty() is by identity, so only that exact
                    // object counts as no data.
                    if (thisTrackInfo != null && thisTrackInfo != TrackInfo2.empty())
                    {
                        // Example: item title "Station" with song "Tune" gives "Station", two line
                        // separators, then "Tune"; an empty song title leaves just "Station".
                        trackInfoTitle = thisTrackInfo.getSongTitle().length() > 0 ? thisItem.title + s + s + thisTrackInfo.getSongTitle() : thisItem.title;
                        // An online value of 0 selects the offline text; the listener counts and
                        // bitrate follow on separate lines.
                        shoutcastInfo += getString(thisTrackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + s +
                                getString(R.string.metadata_current_listeners, thisTrackInfo.currentListeners, thisTrackInfo.uniqueListeners) + s +
                                getString(R.string.metadata_peak_listeners, thisTrackInfo.peakListeners) + s +
                                getString(R.string.metadata_max_listeners, thisTrackInfo.maxListeners) + s +
                                getString(R.string.metadata_bitrate, thisTrackInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = thisItem.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = thisItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    Radio162680.this.showDialog(DIALOG_TRACK_INFO);

                    differsFromLastHtml(thisItem.uri);
                }
            });
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Passes a remote lookup result unchanged to showTrackInfo for the item it was made for.
     */
    private class TrackResolveListener implements TrackInfoListener
    {
        private final AudioItem item;

        TrackResolveListener(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo2 trackInfo)
        {
            showTrackInfo(item, trackInfo);
        }
    }

    /**
     * Receives tags read from a file or an asset. It clears the lookup state right away and fills
     * and shows the dialog on the UI thread through the handler.
     */
    private class TagInfoListener implements TrackInfoCallback
    {
        private final AudioItem item;

        TagInfoListener(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo info)
        {
            // Tags that could not be read come as null, as if the file had none of them.
            final String title = (info != null) ? info.title : null;
            final String album = (info != null) ? info.album : null;
            final String artist = (info != null) ? info.artist : null;
            final String year = (info != null) ? info.year : null;

            metadataTask = null;
            pendingItem = null;

            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Radio162680.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                        // An empty tag title falls back to the playlist title; album, artist and
                        // year may stay null, and onPrepareDialog then hides their rows.
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;

                        Radio162680.this.showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }

    // Shows what is known about the item when its file could not be read
    private class TrackErrorRunnable implements Runnable
    {
        /**
         * Shows only the title and description with every tag row empty.
         */
        private final AudioItem item;

        TrackErrorRunnable(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public void run()
        {
            Radio162680.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;

            showingTrackInfo = true;

            Radio162680.this.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Removes the progress dialog without showing details or a message.
     */
    private class NoTrackRunnable implements Runnable
    {
        @Override
        public void run()
        {
            Radio162680.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
        }
    }

    // Brings the cache states of the playlist's items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            // The fields are read once, so the loop works on one playlist and one service even if
            // the activity replaces them while the task runs.
            Playlist playlist = Radio162680.this.playlist;
            AudioService audioService = Radio162680.this.audioService;

            if (playlist != null && cacheService != null)
            {
                boolean storageAvailable = CachePrefs.isCachingEnabled();
                boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();

                if (audioService != null)
                {
                    boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // current item so that no row counts as current.
                    AudioItem currentItem = isServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String url = audioItem.uri;
                        boolean isCurrent = audioItem.matches(currentItem);

                        // A cached flag whose file is gone, or with caching off, is reset. A
                        // DOWNLOADED state without the cached flag becomes cached when the file
                        // exists and NONE otherwise.
                        if (cacheService.hasItem(url))
                        {
                            CacheItem cacheItem = cacheService.getItem(url);
                            if (cacheItem.cached)
                            {
                                if (!(storageAvailable && cachedFileExists(cacheItem.fileName)))
                                {
                                    cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (storageAvailable && cachedFileExists(cacheItem.fileName))
                                    cacheService.setDownloaded(url, true);
                                else
                                    cacheService.setState(url, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            // QUEUED items are downloaded when auto-download is on and they are
                            // cacheable and not live. PLAYING or STREAMING on any row other than
                            // the current one of the service's playlist becomes STOPPED.
                            CacheItem.CacheState status = cacheItem.state;
                            if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    cacheService.download(audioItem.uri);
                            }
                            else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrent))
                            {
                                cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current row follows the service: STREAMING or PLAYING while playing,
                        // PAUSED while paused; this runs even for rows the cache did not know yet.
                        if (isServicePlaylist && isCurrent)
                        {
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                    cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                else
                                    cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (audioService.isPaused())
                            {
                                cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only the file checks run, and play states are left as
                    // they are.
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String url = audioItem.uri;
                        if (cacheService.hasItem(url))
                        {
                            CacheItem cacheItem = cacheService.getItem(url);
                            if (cacheItem.cached)
                            {
                                // A cached item whose file still exists needs no change and is not
                                // counted as changed.
                                if (storageAvailable && cachedFileExists(cacheItem.fileName))
                                    continue;
                                cacheService.setDownloaded(url, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (storageAvailable && cachedFileExists(cacheItem.fileName))
                                    cacheService.setDownloaded(url, true);
                                else
                                    cacheService.setState(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            // The boxed flag goes to onPostExecute, which redraws the list only when something
            // changed and the task was not cancelled.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Routes a remote lookup's outcome: a result goes to showTrackInfo, and an error may be
     * recorded as lastBadHtml.
     */
    final class TrackInfoResultListener implements TrackInfoListener
    {
        final Radio162680 radio;
        final AudioItem item;

        TrackInfoResultListener(Radio162680 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo2 info)
        {
            radio.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String html, int code)
        {
            // Only the error codes -3 and -1 store the returned text; any other code is ignored. A
            // later live-stream lookup whose uri equals the stored text shows empty info without
            // the network.
            if (code != -3 && code != -1)
            {
                return;
            }
            radio.lastBadHtml = html;
        }
    }

    /**
     * Does its work directly in the callback without posting, so it has to be called on the UI
     * thread. It keeps the playlist title even when tags carry one and turns a null info into
     * empty strings.
     */
    final class TrackInfoLoadedCallback
        implements TrackInfoCallback
    {

        final Radio162680 radio;
        final AudioItem item;

        TrackInfoLoadedCallback(Radio162680 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            radio.metadataTask = null;
            radio.trackInfoTitle = item.title;
            if (info != null)
            {
                radio.trackInfoArtist = info.artist;
                radio.trackInfoAlbum = info.album;
                radio.trackInfoYear = info.year;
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
            radio.pendingItem = null;
            radio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows the playlist's title and description with every tag field empty; it is posted when an
     * asset cannot be opened.
     */
    final class ShowTrackInfoRunnable
        implements Runnable
    {

        final Radio162680 radio;
        final AudioItem item;

        ShowTrackInfoRunnable(Radio162680 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            radio.metadataTask = null;
            radio.pendingItem = null;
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
     * Posted when the progress dialog was opened with no item to look up.
     */
    final class TrackInfoErrorRunnable
        implements Runnable
    {

        final Radio162680 radio;

        TrackInfoErrorRunnable(Radio162680 radio)
        {
            this.radio = radio;
        }

        /**
         * Closes dialog 3 and reports the failure in a long toast.
         */
        @Override
        public final void run()
        {
            radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
