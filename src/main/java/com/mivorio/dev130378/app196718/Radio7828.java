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
 * The activity listens for clicks on its own control buttons and for row clicks and row context
 * menus from PlaylistAdapter, so it passes itself to the adapter three times in updateList.
 */
public class Radio7828 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Read only by getEventName, which lower-cases it and adds a suffix, giving "radio_event".
     */
    private static final String APP_UNIQUE = "Radio";

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    /**
     * Launch intent extra read in onCreate only when there is no saved state; the index lands in
     * autoPlayTrackIndex with -1 as the default meaning no track was asked for.
     */
    private static final String AUTOPLAY_TRACK_EXTRA = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";
    /**
     * Playlist file name handed to the PlaylistManager for load, save and expand requests and to
     * createLoadIntent, so all of them read and write the same saved list.
     */
    private static final String PLAYLIST_FILENAME = "Radio7828_playlist.json";

    /**
     * cacheConnection sets this file as the cache index first and then merges the second file into
     * it; the two names must stay distinct for that merge to mean anything.
     */
    private static final String AUDIO_CACHE_INDEX_FILENAME = "audio_cache.dat";
    private static final String AUDIO_CACHE_FILENAME = "Radio7828_cache.dat";

    // One day
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Keys into the instance state Bundle; each one is written in onSaveInstanceState and read
     * back in onCreate, so a key renamed on only one side silently restores a default instead.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_REFRESH_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Set in onToolbarSwatchReady only when it receives a real pixel (not -1), and used as the
     * background of the inflated controls bar.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle; it survives recreation under STATUS_TEXT, and the Stopped
     * and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to decide whether
     * a real title is showing.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared in onDestroy; onServiceDisconnected only clears
     * serviceBound, so most methods guard every use of this field with a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True only between cacheConnection's connect and disconnect callbacks; onStop uses it,
     * together with the bind request flag, to decide whether to unbind.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Started when the cache service connects, and cancelled and dropped in onStop so it doesn't
     * keep touching the cache after the activity stops.
     */
    private CacheSyncTask playlistTask;

    //---------------------------------------------------------------------------------------------
    // Track info is shown in a dialog

    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView; onSaveInstanceState reads it
     * from the view, and onPrepareDialog scrolls back to it once the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2; fillTrackInfo, TrackInfoLoadedCallback and ShowTrackInfoRunnable
     * fill them, and onPrepareDialog hides each section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Saved as a Parcelable under GETTING_TRACK_INFO, so a lookup still running when the activity
     * is recreated makes onCreate treat track info as pending.
     */
    AudioItem trackInfoItem; // Item being analysed, or null
    TrackInfoTask trackInfoTask; // Task doing the analysis, or null

    /**
     * Volatile so that a write from another thread through TrackInfoResultListener.onError is seen
     * by differsFromLastBad on the UI thread.
     */
    volatile String lastBadUrl; // URL of last item found to be bad
    //---------------------------------------------------------------------------------------------

    private boolean playlistExpandable;

    /**
     * Whether to play the first track once the playlist and the service are available.
     */
    private boolean autoPlayPending;

    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView playlistView;
    protected LinearLayoutManager listLayoutManager;

    /**
     * Exists only after onCreateOptionsMenu has run and needRefreshAction is true;
     * refreshInProgress remembers a request to show progress made before that, and
     * onCreateOptionsMenu replays it.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is meant to be on screen; the dialog's OK and cancel handlers clear it,
     * and onSaveInstanceState stores it so the dialog's text and scroll survive recreation.
     */
    boolean showingTrackInfo;

    /**
     * The activity's own list; onServiceConnected replaces it with the service's instance when
     * both describe the same playlist, so index and player state are then shared with the service.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not resolved yet; onCreate resolves it once through AppIconResolver, and the share
     * paths use it to fetch the app label.
     */
    int themeColor = -1;

    // currently selected file for which to set ringtone/notification/alarm sound
    private int pendingRequestCode = -1;
    /**
     * Track index paired with pendingRequestCode; both are -1 when no ringtone request is waiting,
     * and onActivityResult resumes only when both are set.
     */
    private int pendingRequestExtra = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is kept and its text replaced, so a quick series of mode changes shows the latest
     * message instead of queuing a toast per tap.
     */
    private Toast toast = null;

    /**
     * Starting values only; applyToolbarTheme replaces both whenever a text color is supplied or
     * the toolbar theme resolves.
     */
    private int themeTextColor = -536870913;
    private int themeAccentColor = -536870913;

    /**
     * serviceBindRequested stops onStart from binding a second time while a bind is still waiting
     * for onServiceConnected; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Gates for the context menu entries and for the matching handlers in onContextItemSelected;
     * an entry is added and acted on only while its flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;

    /**
     * Toggled by each blinker tick, so the elapsed time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as those from
     * showTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int displayRotation = -1;

    /**
     * -1 means no track was asked for; whichever of onServiceConnected or updateList first runs
     * with both a playlist and a service consumes it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs on the main thread once the audio service is bound, and decides which playlist
        // object the activity and the service share before any pending autoplay starts.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            // The service instance comes out of the binder's reference holder; a null result
            // leaves audioService null, and the null checks below then skip the playlist work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Brings the title, elapsed time and play/pause buttons in line with whatever the
            // service is already doing before any track is started.
            refreshPlaybackUi();

            // A paused service that is on this playlist makes the elapsed time blink, as the
            // Paused broadcast does.
            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {

                // Three cases: the service holds a non-empty list that is the same playlist, so
                // the activity adopts the service's instance; the service has no list or an empty
                // one, so it is given ours; or it holds a different non-empty list, which is left
                // alone.
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null && activePlaylist.size() != 0) {

                    if (playlist.isSamePlaylist(activePlaylist)) {

                        // Taking the service's instance keeps the current index and player state
                        // that the service is already using, and the adapter is pointed at that
                        // instance too.
                        playlist = activePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter a = (PlaylistAdapter) playlistView.getAdapter();
                        if (a != null) {
                            a.setPlaylist(activePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track index from the launch intent wins over the plain autoplay
                // flag; the return keeps playTrack(0) from also running, and both requests are
                // cleared so a later reconnection does not replay them.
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

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    }; // audioConnection

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Runs once the cache service is bound; the index file has to be set before the merge, and
        // the list's cache states can only be checked once the cache is available.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.setCacheFile(AUDIO_CACHE_INDEX_FILENAME);
            cacheService.mergeCache(AUDIO_CACHE_FILENAME);

            // The list's cache states are brought in line with the files now that the cache is known.
            playlistTask = new CacheSyncTask();
            // The task reads the playlist, the services and the helper methods through this
            // reference, so it must be set before execute.
            playlistTask.activity = Radio7828.this;
            playlistTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            // Dropping the loader when the cache goes away means no load started against the old
            // connection is carried on.
            cacheBound = false;
            pendingLoader = null;
        }

    }; // cacheConnection

    /**
     * Each tick flips the elapsed time view between visible and invisible; startBlinking and
     * stopBlinking start and stop the ticks, and stopBlinking makes the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {

            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the playback position once per second; a position of -1 shows "0:00", and the runnable
     * posts itself again only while the service reports that it is playing, so pausing or stopping
     * ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    // With a seek bar, both the bar and the time text follow the position; without
                    // one, only the time text is updated in the branch below.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Only set up the next update while playing
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }

                // Branch for a screen without a seek bar: only the time text is refreshed, and the
                // next tick is posted on the time view.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Only set up the next update while playing
                    currentTimeView.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Title "Intro", no artist, album "Live", year "1999"
     * gives "Intro (Live, 1999)"; a remote item then gets a space and its URI added. With no title
     * the URI alone is used, and a null item gives an empty name; either way the result goes
     * through the listening_to string resource.
     */
    private String describeItem(AudioItem item) {

        String name = "";

        if (item != null) {

            String title = item.title;
            String url = item.uri;

            if ((title != null) && (title.length() > 0)) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean foundArtist = (artist != null) && (artist.length() > 0);
                boolean foundAlbum = (album != null) && (album.length() > 0);
                boolean foundYear = (year != null) && (year.length() > 0);

                // Parentheses are added only when at least one of artist, album or year is
                // present, and the found parts are joined with ", " in that order.
                if (foundArtist || foundAlbum || foundYear) {

                    name = title + " (";

                    if (foundArtist) {
                        name = name + artist;

                        if (foundAlbum) {
                            name = name + ", " + album;
                        }

                        if (foundYear) {
                            name = name + ", " + year;
                        }
                    }
                    else if (foundAlbum) {

                        name = name + album;

                        if (foundYear) {
                            name = name + ", " + year;
                        }
                    }
                    else if (foundYear) {
                        name = name + year;
                    }

                    name = name + ")";
                }
                else {
                    name = title;
                }

                // Only remote items have their URI added, so that a shared text for a stream
                // carries a playable address.
                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name = name + " ";
                    }
                    name = name + url;
                }
            }
            else if ((url != null) && (url.length() > 0)) {

                name = item.uri;
            }
        }

        return getString(R.string.listening_to, name);
    }

    /**
     * Requests 1, 2 and 3 map to ringtone, notification and alarm sounds; the same code is used as
     * the permission request code, so onRequestPermissionsResult can finish the job. With the
     * permission already granted, request 2 for track 5 sets track 5 as the notification sound at
     * once.
     */
    private void setRingtoneWithPermission(final int requestCode, final int trackPosition) {

        pendingRequestCode = requestCode;
        pendingRequestExtra = trackPosition;

        int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {

            // When the platform asks for a rationale, the request goes out only after the user
            // presses OK in the explanation dialog; negative, any other button or cancelling
            // clears the pending request so nothing is set later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {

                            switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read when the button is pressed, which
                                // still holds the code stored on entry unless another request has
                                // replaced it.
                                ActivityCompat.requestPermissions(Radio7828.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                return;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                return;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestExtra = -1;
                        }
                    });
                return;
            }

            // No explanation needed; request the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Reached only with the storage permission granted; any code other than 1 to 3 does
        // nothing but clear the pending values below.
        switch (requestCode) {
        case 1:
            setRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }

        // Clearing here means a later onActivityResult for request 50 does not resume this request
        // a second time.
        pendingRequestCode = -1;
        pendingRequestExtra = -1;
    }

    /**
     * Load the playlist.
     *
     * @param maxAge	the maximum age in millisecs of the saved playlist
     */
    private void loadPlaylist(long maxAge) {

        // Asks the PlaylistManager service to load the saved list under PLAYLIST_FILENAME with the
        // given maximum age; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, and the latter makes the receiver expand the list from resources.
        Intent startIntent = new Intent("com.mivorio.dev130378.app196718.Radio7828.PlaylistManager.action.LOAD",
                null, this, Radio7828_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        startIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(startIntent);
    }

    // May be called in a worker thread
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

        // The task and item references are cleared on the calling thread straight away, while the
        // dialog work is posted to the UI thread through the handler.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public final void run() {

                    // The progress dialog is removed first, then the fields are filled, so the
                    // onPrepareDialog run triggered by showDialog(2) shows the new text from the
                    // top.
                    removeDialog(3);

                    fillTrackInfo(item, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {

        // The mode is set on both the activity's list and the service's list, which may be the
        // same object, so the change takes effect whichever list is used for playback.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Stored under PLAYLIST_MODE in the shared preferences that getPlaylistMode reads, so
        // later loads and expansions start in this mode; commit writes it synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu items pass null, so they change the mode without a toast; the shuffle button passes
        // a message and gets one.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {

        // Repeat mode goes to the service and the activity's list and is saved under REPEAT_MODE;
        // the manager's receivers still force OFF on every list they install.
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

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {

        String shoutcast;

        // TrackInfo2.empty() is compared by identity, so only that exact object counts as no data.
        // With song title "News" the title becomes the item title, two line separators, then
        // "News"; the stream block has five lines: online status, current and unique listeners,
        // peak, maximum and bitrate.
        if ((info != null) && (info != TrackInfo2.empty())) {
            String crlf = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + crlf + crlf + info.getSongTitle() : item.title;

            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(crlf)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(crlf)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(crlf)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(crlf)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Stream lookups carry no artist, album or year, so those sections are emptied and
        // onPrepareDialog hides them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; the
        // cancel listener covers back presses and touches outside the dialog.
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Update play/pause button states.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Exactly one of play and pause is visible: pause only when the service is playing this
        // playlist, play otherwise, including while another playlist is playing.
        boolean playingThis = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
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
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False when the cache isn't bound or the name is null or empty; otherwise it asks the
        // cache service for the path and checks the file on disk, which is why the background task
        // calls it.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    private boolean differsFromLastBad(String url) {
        // A null URL counts as not different, so the caller skips a network lookup for it.
        return ((url != null) && !url.equals(lastBadUrl));
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackPosition) {

        // The request is stored first because the system settings screen returns through
        // onActivityResult with request code 50, which then resumes setRingtoneWithPermission with
        // these values if writing settings is now allowed.
        pendingRequestCode = requestCode;
        pendingRequestExtra = trackPosition;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {

                    switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI takes the user straight to this app's entry on the write
                        // settings screen.
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app196718"));
                        startActivityForResult(intent, 50);
                        return;

                    default:
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                        return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestExtra = -1;
                }
            });
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the current track if the
     * service is playing the same list.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {

        // Nothing happens without a service or a loaded list. If the service has a list that does
        // not match the current one and is not the same playlist, the loaded list is not handed
        // over; otherwise the service receives it, with the current index corrected to the track
        // being played where possible.
        if (audioService != null && loadedPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {

                Playlist.prepare();

                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // Make sure the current index is the one that was playing
                    int currentIndex = serviceList.getCurrentIndex();
                    // The service's index is trusted only if its item at that index is the track
                    // it is playing; otherwise the playing item is looked up in the loaded list,
                    // first as an item and then by URI. Example: the playing item's URI sits at
                    // position 4, so the index becomes 4; not found leaves -1, and no index is
                    // set.
                    if ((currentIndex == -1) || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {

                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            currentIndex = loadedPlaylist.indexOf(playingItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(playingItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copying the service's state lets the list show paused or playing rows correctly
                // as soon as it is bound to the adapter.
                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {

            if (toast == null) {
                // The toast is created once with empty text and then reused, so each call replaces
                // the message currently on screen.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void applyToolbarTheme(int pixel) {

        // -1 means no color was supplied, so the text color comes from the toolbar theme when that
        // attribute resolves; otherwise the supplied color is used as the text color.
        if (pixel == -1) {
            int resourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                pixel = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resourceId));
                themeTextColor = pixel;
            }
        }
        else {
            themeTextColor = pixel;
        }

        // The accent color starts equal to the text color and is replaced by the theme's tint only
        // when the toolbar theme resolves.
        themeAccentColor = themeTextColor;

        int resourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            themeAccentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resourceId), themeTextColor);
        }

        // Colorize button icons
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN paints the icon in the text color while keeping the icon's own alpha, so the
            // shape stays and only its color changes.
            playIcon.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(themeTextColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(themeTextColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRingtone(int trackPosition, int ringtoneType) {

        // Setting a sound needs mounted external storage, a valid item, a non-live item and, for a
        // ringtone, a telephony device; each failure shows its own toast instead of starting the
        // service.
        if ("mounted".equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackPosition) ? playlist.getItem(trackPosition) : null;
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone can't be set on a device without telephony
                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, the list's folder and the ringtone type go to SetRingtoneService,
                    // which reports back with a RINGTONE_SET or ERROR broadcast.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setCurrentTime(String timecode) {

        // The time view is looked up lazily and kept, because onStop clears the other cached views
        // and the controls come from an inflated stub.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timecode);
        }
    }

    private void playTrack(int index) {

        // The list's index moves even when no service is bound, so the chosen row is current once
        // playback starts.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The item is read through the adapter, so nothing is played before updateList has
        // attached an adapter for the list.
        AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;

        if (selectedItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", index);
            startService(intent);

            // refreshPlaybackUi sets the title only while this reference is null, so clearing it
            // makes the next refresh show the new track's title.
            trackTitleView = null;

            // Binding with the same play intent lets onServiceConnected refresh the UI once the
            // connection arrives; an existing binding is refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    private void setTrackTitle(String title) {

        // Recorded so that onSaveInstanceState can keep the text and the state handlers can
        // compare it with the no_track string.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String getRingtoneTypeName(int type) {
        int nameId;

        // Callers here only pass the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }

    private static String getEventName() {
        return APP_UNIQUE.toLowerCase() + "_event";
    }

    private void expandPlaylist() {

        // Refreshes the list from resources: an empty list built with the automatic expand mode
        // and the stored shuffle mode is parked in the manager, and the service fills it from the
        // four resource arrays and saves it; PLAYLIST_EXPANDED or an ERROR_EXPANDING status later
        // hides the progress shown here.
        Intent expandIntent = new Intent(
                "com.mivorio.dev130378.app196718.Radio7828.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio7828_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Radio7828/radio_playlist_196718_130378_7828";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The list has to be parked before startService, because the manager's expand action works
        // on the list it finds there.
        Radio7828_PlaylistManager.setLoadedPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio7828_track_files);
        expandIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio7828_track_titles);
        expandIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio7828_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio7828_track_types);
        expandIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshProgress();
    }

    private void updateList() {

        if (playlistView == null) {
            return;
        }

        // The adapter is created once and afterwards only given the new list, so scroll position
        // and row views are reused.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio7828));
        }
        else {
            PlaylistAdapter a = (PlaylistAdapter) playlistView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }

        // Restore scroll index
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // && binds tighter than ||, so playback starts when the service is preparing, or when
            // it is paused on a different list. The index is consumed even when neither holds, so
            // it never starts a track later.
            if (autoPlayTrackIndex >= 0) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isPaused() && !playingThis) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                // Without any autoplay request the method ends here and leaves the flag untouched.
                if (!autoPlayPending) {
                    return;
                }
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isPaused() && !playingThis) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A preferences file shared by name, kept apart from the per-activity getPreferences file
        // that stores the scroll row.
        return getSharedPreferences("com.mivorio.dev130378.app196718.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {

        // With nothing stored the default is SEQUENTIAL; the stored value is a constant name
        // written by setPlaylistMode.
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

    private void savePlaylistState() {

        if (listLayoutManager != null) {
            // -1 means no row is fully visible, for example with an empty list, so 0 is stored
            // instead; the player state and current index are stored alongside the row.
            int listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * Is this playlist currently being played?
     *
     * @return true if this playlist is currently being played
     */
    private boolean isPlayingThisPlaylist() {
        // False when either the service or the list is missing; sameness is decided by
        // isSamePlaylist, not by object identity.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void stopBlinking() {
        // The view is made visible again because the blinker may have stopped while it was hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Below Android 6.0 the permission to write system settings is granted at install time, so
        // only newer versions need the runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as telephony present; only a reported phone type of
        // PHONE_TYPE_NONE, as on a Wi-Fi-only tablet, blocks ringtones.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshProgress() {
        // With the menu item available its action view is expanded now and nothing stays pending;
        // otherwise the request is remembered and onCreateOptionsMenu shows it once the item
        // exists.
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            // Shown once the menu item exists
            pending = true;
        }
        refreshInProgress = pending;
    }

    private void resetProgress() {
        // Used when playback stops, so both the bar and the time text go back to zero.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * 	Update UI with current state.
     */
    private void refreshPlaybackUi() {

        // Acts only when the service is playing this playlist; otherwise the controls are left as
        // they are.
        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.hasTrack()) {

                if (trackTitleView == null) {
                    // The title is written only when the cached view reference is null, which is
                    // the case after playTrack or onStop cleared it.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing any pending tick first keeps a single once-per-second update chain
                    // running however often this method is called.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Save the playlist.
     */
    private void savePlaylist() {

        // Parks the current list in the manager and asks it to save to PLAYLIST_FILENAME; the list
        // must be parked before the intent is sent.
        Intent startIntent = new Intent(
                "com.mivorio.dev130378.app196718.Radio7828.PlaylistManager.action.SAVE",
                null,
                this,
                Radio7828_PlaylistManager.class);

        startIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio7828_PlaylistManager.setLoadedPlaylist(playlist);
        startService(startIntent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView's no-position value -1, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {

        // The group id of each entry names its action (6 track info, 1 ringtone, 2 notification, 3
        // alarm, 4 share) and the item id carries the track index, which onContextItemSelected
        // reads back.
        if ((playlist != null) && playlist.isValidIndex(index)) {

            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry is offered only on a device with telephony, matching the check in
            // setRingtone.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio7828_activity_title);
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
        // Class names of the parent activities come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 50 is the write settings screen opened by requestWriteSettingsPermission; if
        // writing is now allowed and a request is waiting, the storage permission step runs next,
        // otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestExtra != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestExtra);
                }
            }
            else {
                // couldn't get permission - give up
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();

            // Play sends the list's current index, or 0 without a list, together with the player
            // type, so the service starts from the row the user sees as current.
            if (id == R.id.play) {

                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {

                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {

                // While this list is playing, previous and next go to the service; otherwise only
                // the list's cursor moves and the rows are redrawn, with no playback started.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter a = playlistView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {

                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter a = playlistView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {

                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the
                // list's field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
                // list's mode; without a list it starts from OFF, so the first tap gives
                // ONE_TRACK.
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int i = item.getItemId();

        // An item id of -1 carries no track index, so the framework handles it.
        if (i == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

        // The chosen item is stored and dialog 3 opened; onPrepareDialog for dialog 3 starts the
        // lookup for that item.
        case 6: // Track info
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(i);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    trackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;

        case 1: // Ringtone
            if (ringtoneAllowed) {
                // Setting a sound first needs permission to write system settings; without it the
                // user is sent to the settings screen and the request resumes in onActivityResult.
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, i);
                }
                else {
                    requestWriteSettingsPermission(1, i);
                }
            }
            return true;

        case 2: // Notification sound
            if (notificationSoundAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, i);
                }
                else {
                    requestWriteSettingsPermission(2, i);
                }
            }
            return true;

        case 3: // Alarm sound
            if (alarmSoundAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, i);
                }
                else {
                    requestWriteSettingsPermission(3, i);
                }
            }
            return true;

        case 4: // Share track
            if (shareAllowed) {

                Intent share = null;

                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(i);
                    if (selectedItem != null) {

                        String description = describeItem(selectedItem);
                        // An empty description falls back to the listening_to text with the app
                        // label, so the shared text is never empty.
                        String subject = description.length() == 0
                                ? getString(R.string.listening_to, AppIconResolver.getLabel(this, themeColor))
                                : description;

                        share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, subject);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (share != null) {
                    startActivity(share);
                }
            }
            return true;

        case 11: // Download and play
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(i);
                // Only cacheable items that are not live streams can be downloaded.
                if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {

                    // Separate ids from IdGenerator give the two PendingIntents distinct request
                    // codes, so the platform does not hand back one of them in place of the other.
                    int downloadActionId = IdGenerator.next();

                    Playlist selectedList = playlist;
                    String title = selectedItem.title;

                    // This play intent is wrapped in a PendingIntent and given to the cache
                    // service, which can start playback of track i once the download ends; the
                    // pending load intent lets the player reload this playlist if it needs it.
                    Intent autoplayIntent = new Intent("com.mivorio.dev130378.app196718.audio.action.PLAY",
                            null, this, AudioService.class);
                    autoplayIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", i);
                    autoplayIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);

                    if (selectedList != null) {
                        autoplayIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID",
                                selectedList.id);
                    }

                    autoplayIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio7828_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty()) {
                        autoplayIntent.putExtra("com.mivorio.dev130378.app196718.extra.TITLE", title);
                    }

                    Intent loadIntent = Radio7828_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    autoplayIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    PendingIntent action = PendingIntent.getService(this, downloadActionId, autoplayIntent, 0);
                    if (action != null) {
                        // A bound cache service is called directly; otherwise the download goes
                        // out as a DOWNLOAD intent carrying the same autoplay PendingIntent.
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri, false, true, action);
                            break;
                        }

                        Intent intent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT", action);
                        startService(intent);
                        break;
                    }

                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
            return true;

        case 12: // Queue download
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(i);
                if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {

                    // Queued downloads use no autoplay intent; without a bound cache the request
                    // is sent as a DOWNLOAD intent with AUTOPLAY false.
                    if (cacheService != null) {
                        cacheService.download(selectedItem.uri);
                        return true;
                    }

                    Intent intent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", selectedItem.uri);
                    intent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }
            return true;

        case 13: // Cancel download
            // Cancelling needs the bound cache; there is no intent path for it.
            if (playlist != null && cacheService != null) {
                AudioItem selectedItem = playlist.getItem(i);
                if (selectedItem != null) {
                    cacheService.cancelDownload(selectedItem.uri);
                }
            }
            return true;

        // Both entries start the chosen track, then leave the switch through break to reach the
        // analytics calls after it, like the other cases that break rather than return.
        case 14: // Play
        case 15: // Start
            playTrack(i);
            break;

        case 16: // Pause
            // Pause and stop act only when the service is on this playlist and the chosen row is
            // its current track, so a menu on another row does nothing.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            return true;

        case 17: // Stop
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return true;

        case 18: // Restart and prioritise
            if (audioService != null && playlist != null) {
                boolean changed = false;

                // For the track being played, playback seeks to 0 and the cached resume position
                // is reset; for any other track only the cached position is reset. The rows are
                // redrawn only if something changed.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(i), 0);
                    }
                    changed = true;
                }
                else if (cacheService != null) {
                    cacheService.setPosition(playlist.getUri(i), 0);
                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter a = playlistView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            }
            return true;

        case 19: // Delete local copy
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(i);
                if (selectedItem != null) {
                    // Deleting goes straight to a bound cache or, when it isn't bound, as a DELETE
                    // intent.
                    if (cacheService != null) {
                        cacheService.delete(selectedItem.uri);
                        return true;
                    }

                    Intent intent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", selectedItem.uri);
                    startService(intent);
                }
            }
            return true;

        default:
            return super.onContextItemSelected(item);
        }

        // Reached only by cases that break out of the switch; every return above skips these
        // calls.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Sets up the controls, the list view and the theme, restores the track info and refresh
     * state, then picks where the list comes from: the saved file through the manager, the
     * resource arrays directly, or a save or expansion the manager is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio7828_activity_title);
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            // The control layout is swapped into the stub at runtime; NO_ID leaves the inflated
            // root with the id it has in its own layout.
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(View.NO_ID);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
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

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(listLayoutManager);

        if (themeColor == -1) {
            themeColor = AppIconResolver.resolve(this);
        }

        boolean trackInfoPending;

        // Track info counts as pending when dialog 2 was showing or a lookup was still running; it
        // decides the playlist load below.
        if (savedInstanceState != null) {

            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString(LAST_BAD_7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh flags come back so onCreateOptionsMenu can show the refresh item and its
            // progress before any new manager broadcast arrives.
            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_REFRESH_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else {
            trackInfoPending = false;
        }

        Intent launchIntent = getIntent();
        // Read only on a fresh start, so recreation after a rotation does not replay the launch
        // autoplay.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrackIndex = launchIntent.getIntExtra(AUTOPLAY_TRACK_EXTRA, -1);
            launchIntent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        }
        autoPlayPending = false;

        // While the manager is idle, an expandable list is loaded from the saved file and any
        // other list is built at once from the resource arrays; while it is saving or expanding,
        // the list arrives later through PlaylistManagerReceiver.
        if (!Radio7828_PlaylistManager.isSavingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio7828_track_types, R.array.Radio7828_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                // A saved playlist is reloaded unless track info is being shown
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            }
            else {

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Radio7828/radio_playlist_196718_130378_7828";

                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio7828_track_files,
                        R.array.Radio7828_track_titles,
                        R.array.Radio7828_track_descriptions,
                        R.array.Radio7828_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();

                // The list built from resources is shown right away, so no manager broadcast is
                // needed in this path.
                playlist = resourceExpander.build();

                updateList();
            }
        }
        else {
            // On a fresh start the expandable check is redone here; after recreation the two flags
            // came from the saved state instead.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio7828_track_types, R.array.Radio7828_track_files);
            }

            if (Radio7828_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front, even with
        // nothing playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch color yet, so the text color comes from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll; OK and cancel both clear showingTrackInfo so it
        // isn't reopened after recreation.
        case 2: // track info
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface di, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

        // Cancelling the progress dialog interrupts the running lookup and forgets the item, so no
        // result dialog follows; removeDialog makes the next request build a fresh progress
        // dialog.
        case 3: { // getting track info
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface di) {

                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing enabled the share item is always shown in the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists; a progress request saved before the
        // menu existed is replayed here.
        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {

        // The running lookup is cancelled and the item dropped so no result arrives for a
        // destroyed activity; the blinker is stopped and the service reference released.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        blinker.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        switch (item.getItemId()) {

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The scroll row is saved before expanding, so updateList can restore it when the
            // expanded list arrives.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.share: {

            String description = "";

            // With a track in the service, the text is the listening_to line for the service's now
            // playing text, followed by the URI for a remote item. Without a service track,
            // describeItem of the list's current item is used, and with neither the app label.
            if ((audioService != null) && audioService.hasTrack()) {

                String trackTitle = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as a title.
                if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, trackTitle);
                }

                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.isRemote()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + current.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                description = describeItem(playlist.getCurrentItem());
            }

            String subject = description.length() == 0
                    ? getString(R.string.listening_to, AppIconResolver.getLabel(this, themeColor))
                    : description;

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, subject);
            startActivity(share);

            handled = true;
            break;
        }

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }

        // Items not handled here go to the superclass.
        return (handled) ? true : ((super.onOptionsItemSelected(item)) ? true : false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row, player state and current track are written every time the activity
        // leaves the foreground.
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            // Each of artist, album, year, stream status and description shows its heading,
            // divider and text only when its text is non-empty, and hides all three otherwise; an
            // empty title shows the track_has_no_title string.
            if (showingTrackInfo && (trackInfoView != null)) {

                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                }
                else {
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                }
                else {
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                }
                else {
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                }
                else {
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {

            // Dialog 3 starts the lookup each time it is prepared, with the item stored by the
            // context menu or restored from saved state.
            final AudioItem item = trackInfoItem;

            if (item != null) {

                // Live streams are asked over the network unless their URI equals the last one
                // reported bad; that URI gets the empty result straight away.
                if (item.type.isLiveStream()) {

                    if (differsFromLastBad(item.uri)) {
                        trackInfoItem = item;

                        RemoteInfoTask streamTask = new RemoteInfoTask(new TrackInfoResultListener(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                trackInfoItem = item;

                TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);

                if (item.isAsset()) {

                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;

                    try {
                        String url = item.uri;
                        String folderName = playlist != null ? playlist.folder : null;
                        // The asset path is the list's folder plus the URI: folder "tracks" and
                        // URI "a.mp3" give "tracks/a.mp3"; a null or empty folder leaves just
                        // "a.mp3".
                        String filename = folderName != null && !"".equals(folderName) ? folderName + "/" + url : url;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException e) {

                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                // Items that are neither live streams nor assets are read by URI in a background
                // task.
                StreamInfoTask urlTask = new StreamInfoTask(callback);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }

            // Without an item there is nothing to look up, so the progress dialog is removed and
            // an error toast is shown.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * 	Handle the result of any permission request we made.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // Codes 1 to 3 are the ones setRingtoneWithPermission used; the sound is set only when the
        // first result is granted, and an empty result array leaves it unset. The pending values
        // are cleared in every case, including codes passed on to the superclass.
        switch (requestCode) {

        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingRequestExtra = -1;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable lists react to a restart: an EXPANDED status means a fresh expansion
        // from resources, and SAVED means a reload of a list up to one day old; other statuses
        // leave the list as it is.
        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Radio7828_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The item is saved only while a lookup is pending, which lets onCreate detect it; a null
        // item is left out.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadUrl);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // The scroll offset is read from the live view only while dialog 2 is showing;
                // otherwise the key is not written and onCreate falls back to 0.
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_REFRESH_ACTION_READY, refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {

        super.onStart();

        // The player type is read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound together with one request flag, and the audio bind carries the
        // START action and the player type; a second onStart before the connection arrives does
        // not bind again.
        if (!serviceBound && !serviceBindRequested) {

            serviceBindRequested = true;

            Intent startIntent = new Intent(
                    "com.mivorio.dev130378.app196718.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // clears the field, so no receiver is registered twice.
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

        if (ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (playlistReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.Radio7828.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio7828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio7828.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio7828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio7828.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date when the service is already bound; before the connection
        // this does nothing, and onServiceConnected refreshes them instead.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable list is saved only while the manager isn't loading or expanding one.
        if (playlistExpandable && !Radio7828_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the sync task stops its loop, which checks for cancellation on each item.
        if (playlistTask != null) {
            playlistTask.cancel(true);
            playlistTask = null;
        }

        // The flag is captured before the audio block clears it, because the cache binding was
        // requested together with the audio binding in onStart and must be released with it.
        boolean bindingRequested = serviceBindRequested;
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Removing the pending tick stops the once-per-second position updates while the activity
        // isn't visible.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // The cached views are dropped so the next start looks them up again and refreshPlaybackUi
        // rewrites the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int pixel, int textColor) {

        // Link the controls bar background to the toolbar color
        if (pixel != -1) {
            toolbarColor = pixel;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app196718.SetRingtoneService.ERROR".equals(action);
            }
        }
    }  // SetRingtoneReceiver

    /**
     * Installs the lists the PlaylistManager reports: a loaded or expanded list replaces the
     * activity's list and goes to the service, a missing saved list triggers an expansion from
     * resources, and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev130378.app196718.Radio7828.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the list is replaced, so it compares the service's list with the
                // old one: the service gets the new list if it has none or was on this playlist.
                boolean updateService = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio7828_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    // Every installed list starts with repeat OFF and the stored shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateList();

                    // Now save updated list
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // A paused service on this list makes the time blink, the same check
                    // onServiceConnected makes.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev130378.app196718.Radio7828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved list leads to a fresh expansion, which shows the
                // refresh progress.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app196718.Radio7828.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean updateService = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // No save call here, because the expand request already asked the manager to save
                // after expanding; the progress is hidden even when no list came back.
                Playlist loadedPlaylist = Radio7828_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.mivorio.dev130378.app196718.Radio7828.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expansion error changes the screen; save and load errors are ignored
                    // here.
                    switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_SAVING:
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
    } // PlaylistManagerReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }  // AudioCacheServiceReceiver

    /**
     * Handles the audio service's broadcasts only while it is playing this playlist, so another
     * playlist's events leave these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {

                // Preparing shows the new title and the pause button with the time at zero;
                // Stopped resets the progress and clears a real title; Playing refreshes the UI;
                // Paused shows play and blinks the time.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    stopBlinking();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    refreshPlaybackUi();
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

                // After any state change the rows are redrawn so each row's playback state matches
                // the service.
                RecyclerView.Adapter a = playlistView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED".equals(action)) {

                // The position extra defaults to 0; with a seek bar both the bar and the time
                // follow it, otherwise only the time text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                    return;
                }

                int position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                setCurrentTime(TimeFormatter.format(position));
                return;
            }

            if ("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");
                // A new text arriving after playback has stopped, while a real title is still
                // shown, clears the title; a null or empty text shows the no_track string.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
                return;
            }

            if ("com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action)) {

                String text = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");
                // Error messages replace the title; a null message leaves it unchanged.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }  // AudioServiceReceiver

    /**
     * Brings the cache index in line with the playlist and the playback state.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute; doInBackground reads the activity's fields
         * through it instead of the outer instance.
         */
        Radio7828 activity;

        /**
         * Walks the list off the UI thread and brings each cached entry in line with the files and
         * with playback: a cached flag whose file is missing or whose caching is off is cleared, a
         * DOWNLOADED entry with its file becomes cached and otherwise NONE, queued entries restart
         * when auto download is on, and stale PLAYING or STREAMING marks become STOPPED. Returns
         * whether anything changed, so onPostExecute redraws only when needed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            boolean changed = false;
            Playlist list = activity.playlist;
            AudioService audioService = activity.audioService;

            if (list != null && activity.cacheService != null) {

                boolean cacheEnabled = CachePrefs.isCachingEnabled();
                boolean queuedCacheEnabled = CachePrefs.isAutoDownloadEnabled();

                if (audioService != null) {

                    // When another playlist is active, playingItem is AudioItem.empty(), and
                    // isCurrentItem below compares each row with it.
                    boolean activePlaylist = list.isSamePlaylist(audioService.getPlaylist());
                    AudioItem playingItem = activePlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    int listLen = list.size();

                    for (int index = 0; index < listLen && !isCancelled(); index++) {

                        AudioItem item = list.getItem(index);

                        if (item != null) {

                            String url = item.uri;
                            boolean isCurrentItem = item.matches(playingItem);

                            if (activity.cacheService.hasItem(url)) {

                                CacheItem ci = activity.cacheService.getItem(url);

                                if (ci.cached) {
                                    // A cached entry stays cached only while caching is enabled
                                    // and its file exists; otherwise the flag is cleared and the
                                    // rows must be redrawn.
                                    if (!(cacheEnabled && activity.cachedFileExists(ci.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(ci.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = ci.state;

                                // With auto download on, a QUEUED entry is sent to download again,
                                // unless it cannot be cached or is a live stream.
                                if (queuedCacheEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!activePlaylist || !isCurrentItem)) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item is marked STREAMING or PLAYING while the service
                            // plays, depending on whether it streams, or PAUSED while paused; a
                            // stopped service leaves its mark as it is.
                            if (activePlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {

                    // Without an audio service only the file checks run; entries that are
                    // consistent are skipped with continue, and every other cache hit counts as a
                    // change.
                    int listLen = list.size();

                    for (int index = 0; index < listLen && !isCancelled(); index++) {

                        AudioItem item = list.getItem(index);

                        if (item != null) {

                            String url = item.uri;

                            if (activity.cacheService.hasItem(url)) {

                                CacheItem ci = activity.cacheService.getItem(url);

                                if (ci.cached) {
                                    if (cacheEnabled && activity.cachedFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(url, false);
                                }
                                else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(ci.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The changed flag is boxed so it can pass through the untyped AsyncTask result.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean changed = (Boolean) result;

            // No redraw after cancellation, when nothing changed, or once the list view is gone.
            if (!isCancelled() && changed && (activity.playlistView != null)) {

                RecyclerView.Adapter a = activity.playlistView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    } // CacheSyncTask

/**
 * Receives the result of the live stream lookup started in onPrepareDialog for dialog 3; track
 * info goes to showTrackInfo, which posts the dialog work to the UI thread.
 */
final class TrackInfoResultListener implements TrackInfoListener {
    final Radio7828 radio;
    final AudioItem item;

    TrackInfoResultListener(Radio7828 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 track) {
        radio.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String message, int id) {
        // For error ids -3 and -1 the message is stored as lastBadUrl, which differsFromLastBad
        // compares with item URIs, so the next lookup for that stream shows the empty result
        // without a network task.
        if ((id == -3) || (id == -1)) {
            radio.lastBadUrl = message;
        }
    }
}

/**
 * Receives the asset or URL lookup result from onPrepareDialog, removes the progress dialog, fills
 * the fields from the TrackInfo and opens dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio7828 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio7828 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with only the title and description.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Lookups of assets and URLs carry no stream status, so that section stays hidden.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}

/**
 * Posted when an asset cannot be opened, so the user still gets a dialog with the item's title and
 * description instead of a stuck progress dialog.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Radio7828 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio7828 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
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
 * Posted when dialog 3 is prepared without an item: it removes the progress dialog and shows a
 * toast instead of a track info dialog.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio7828 radio;

    TrackInfoErrorRunnable(Radio7828 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
}
