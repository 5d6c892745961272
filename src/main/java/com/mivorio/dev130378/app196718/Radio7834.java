/*
 * Runs a radio playlist screen: a RecyclerView of tracks, a control bar with play, pause and stop,
 * and a context menu per row. The list comes from Radio7834_PlaylistManager, which is driven by
 * LOAD, EXPAND and SAVE intents and hands its result back through a static current playlist when
 * its local broadcast arrives. Playback goes through AudioService and caching through
 * AudioCacheService; onStart binds both and registers four receivers, and onStop undoes all of it.
 * The playlist field is often the very object given to the service, so index and mode changes made
 * here are seen there. Track details are fetched in the background and shown in managed dialogs 2
 * and 3.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control buttons and as the adapter's row-click and context-menu
 * listener, so button presses, row taps and row menus all arrive in methods of this class.
 */
public class Radio7834 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent matching "material" can
     * be reached.
     */
    private static ParentChecker themeChecker = new ParentChecker();

    /**
     * Handles the manager's playlist broadcasts. It is registered in onStart and removed in
     * onStop, so it only acts while the activity is started.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.mivorio.dev130378.app196718.Radio7834.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, because isSamePlaylist compares
                // against the old list. A service with no playlist at all also counts, so it will
                // be given the new one.
                boolean wasPlayingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Every loaded list starts with repeat off, while the shuffle mode comes from the
                // stored PLAYLIST_MODE preference.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaybackMode();

                // The result is handed over through the manager's static current playlist, not
                // through the intent; a null result leaves the screen unchanged.
                Playlist p = Radio7834_PlaylistManager.getCurrentPlaylist();

                if(p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // syncPlaylist runs before the adapter refresh, so the current index already
                    // points at the service's track when the rows are drawn.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    // The reloaded list is written back through a SAVE request, which also sets it
                    // as the manager's current playlist again.
                    savePlaylist();

                    // Set playlist for service if needed
                    if(wasPlayingThis) {
                        audioService.setPlaylist(playlist);
                        // As at each other hand-over in this class, playerType is set to 3 next to
                        // setPlaylist.
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // When the service is paused on this playlist, the time display is held steady
                    // instead of blinking, as in the Paused case of AudioServiceReceiver.
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                    }
                }
            }
            else if("com.mivorio.dev130378.app196718.Radio7834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file could be used, so the list is rebuilt from the bundled resource
                // arrays through an EXPAND request.
                refreshPlaylist();
            }
            else if("com.mivorio.dev130378.app196718.Radio7834.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as the loaded case, except that nothing is saved and the playback UI
                // is not refreshed here; the EXPAND request already asked the manager to save
                // after expanding.
                boolean wasPlayingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaybackMode();

                Playlist p = Radio7834_PlaylistManager.getCurrentPlaylist();
                if(p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylist(playlist);
                    refreshPlaylistView();

                    // Set playlist for service if needed
                    if(wasPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation stops whether or not a playlist came back.
                stopRefreshAnimation();
            }
            else if(!"com.mivorio.dev130378.app196718.Radio7834.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app196718.Radio7834.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no action. For ERROR the failed step is read from the
                // STATUS extra, and valueOf throws if that text names no PlaylistStatus constant.
                String statusText = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only a failed expansion stops the refresh animation that
                            // refreshPlaylist started; save and load errors leave the screen as it
                            // is.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; its
     * handler only compares the action and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!"com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev130378.app196718.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to playback broadcasts from AudioService. Every branch only updates views and the
     * statusText field.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore broadcasts from other Audio Service instances
            if(!isPlayingThisPlaylist())
                return;

            if("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must hold an AudioService.PlaybackState constant name; valueOf
                // throws for any other text. The PLAYER_TYPE extra is read but not used.
                String stateText = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch(state) {
                    case Preparing:
                    {
                        // While a track prepares, the title is taken from the service, the pause
                        // button appears, the time blinks, and the seek bar and time restart from
                        // zero.
                        if(audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                    case Playing:
                    {
                        // updatePlaybackUi restarts the once-a-second progressUpdater when the
                        // service reports that it is playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                    }
                    break;
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        stopBlinking();
                    }
                    break;
                    case Stopped:
                    {
                        // On stop the bar and time go back to zero and the time view blinks again.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startBlinking();

                        // The title is cleared unless it already shows the no_track text, so that
                        // placeholder survives a stop.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    default:
                        break;
                }
                // Every state change redraws all rows; recyclerView is used without a null check,
                // so onCreate must have set it up.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek position is an int extra that defaults to 0; without a seek bar only
                // the time text changes.
                if(seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    String time = TimeFormatter.format(currentPosition);
                    setCurrentTime(time);
                }
                else {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    String time = TimeFormatter.format(currentPosition);
                    setCurrentTime(time);
                }
            }
            else if("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. A real title is blanked while the
                // service is stopped, unless the current status text already is that no_track
                // string.
                if(title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if(!"com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action))
            {
                // TRACK_CHANGED is registered but needs nothing here; an ERROR puts its message
                // into the title view, and a missing message leaves the title as it was.
                String error = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");
                if(error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache STATUS_CHANGE broadcast; its handler is empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Brings each row's cache entry in line with the files on disk and with what AudioService is
     * playing, off the UI thread. The activity field must be set before execute; onStop cancels
     * the task, and both loops check isCancelled between rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio7834 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Set whenever an entry is altered, so onPostExecute redraws the list only when
            // something changed.
            boolean changed = false;

            // The activity's playlist and service are read once, so the run keeps working on the
            // objects present when it started.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if(playlist != null && activity.audioCacheService != null) {
                // When caching is off, found is always false below, so every entry marked cached
                // is cleared and no DOWNLOADED entry is confirmed.
                boolean keepCached = CachePrefs.isCachingEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if(audioService != null) {
                    // An item only counts as current when the service plays this same playlist;
                    // otherwise AudioItem.empty() is used as the current item.
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem current = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int j = 0; j < count && !isCancelled(); ++j) {
                        AudioItem item = playlist.getItem(j);
                        if(item == null) continue;

                        String uri = item.uri;
                        boolean isCurrentItem = item.matches(current);
                        if(activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A cached entry whose file is gone, or any cached entry while caching
                            // is off, is marked not downloaded.
                            if(cacheItem.cached) {
                                boolean found = keepCached ? activity.hasCacheFile(cacheItem.fileName) : false;
                                if(!found) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else {
                                CacheItem.CacheState state = cacheItem.state;
                                // An uncached entry left in DOWNLOADED is settled one way or the
                                // other: marked downloaded when its file exists and caching is on,
                                // else reset to NONE.
                                if(state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = keepCached ? activity.hasCacheFile(cacheItem.fileName) : false;
                                    if(found) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, a QUEUED entry starts downloading if the item
                            // is cacheable and not a live stream.
                            if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if(item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                // An entry still marked PLAYING or STREAMING becomes STOPPED
                                // unless it is the current item of the service's playlist.
                                // Example: the service moved from row 2 to row 5 and row 2 still
                                // reads PLAYING, so row 2 is set to STOPPED.
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item mirrors the service: STREAMING or PLAYING while
                        // playing, PAUSED when paused, unchanged otherwise. This runs even when
                        // the cache has no entry for the item.
                        if(isPlayingThisPlaylist && isCurrentItem) {
                            if(audioService.isPlaying()) {
                                if(audioService.isStreaming()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if(audioService.isPaused()) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only the file reconciliation runs; no download starts
                    // and no play state is set.
                    int count = playlist.size();
                    for (int j = 0; j < count && !isCancelled(); ++j) {
                        AudioItem item = playlist.getItem(j);
                        if(item == null) continue;

                        String uri = item.uri;
                        if(activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if(cacheItem.cached) {
                                boolean found = keepCached ? activity.hasCacheFile(cacheItem.fileName) : false;
                                if(!found) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else {
                                CacheItem.CacheState state = cacheItem.state;
                                if(state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = keepCached ? activity.hasCacheFile(cacheItem.fileName) : false;
                                    if(found) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed because the task is declared with raw Object types.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task never touches the list, so a stopped activity is not redrawn.
            if(!isCancelled() && changed) {
                if(activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds share text for an item: title, then album, artist and year in parentheses, then the
     * URI for a remote item, all placed into the listening_to format string. Example: title
     * "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". An item without a
     * title uses its URI, and a null item gives an empty title.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String title = "";
        if(audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            title = audioItem.title;

            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // Show remaining items
            if (hasAlbum || hasArtist || hasYear) {
                title += " (";
                // Present parts are joined with ", " in the order album, artist, year. Example:
                // only a year gives "Song (1999)", album and year give "Song (Best, 1999)".
                if (hasAlbum) {
                    title += album;
                    if (hasArtist) {
                        title += ", " + artist;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                }
                else {
                    if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasYear) {
                            title += year;
                        }
                    }
                }
                title += ")";
            }

            // A remote item also gets its URI after a space, so the shared text points at the
            // stream.
            if(audioItem.isRemote()) {
                if(title.length() > 0) title += " ";
                title += audioItem.uri;
            }
        }
        else if(audioItem != null) {
            String uri = audioItem.uri;
            if(uri != null && uri.length() > 0) {
                title = audioItem.uri;
            }
        }
        // The built title becomes the argument of the listening_to format string.
        String s = getString(R.string.listening_to, title);
        return s;
    }

    /**
     * Second permission step for setting a sound, after the write-settings check. Menu type 1, 2
     * or 3 maps to sound type 1, 2 or 4 in setAsSound. The pair is remembered in
     * pendingPermissionType and pendingPermissionTrack so onRequestPermissionsResult can finish
     * the job; both go back to -1 once the action runs or is declined.
     */
    private void requestStorageThenSet(int type, final int position) {

        pendingPermissionType = type;
        pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch(type) {
                case 1: setAsSound(position, 1); break;
                case 2: setAsSound(position, 2); break;
                case 3: setAsSound(position, 4); break;
            }
            // Reached right after a granted check; any type other than 1 to 3 does nothing here
            // but still clears the pending pair.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
        else {
            // When Android asks for a rationale, a confirm dialog comes first and only its OK
            // button requests the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The request code is the pending type, 1 to 3, which
                        // onRequestPermissionsResult uses to choose the sound.
                        switch(which) {
                            // Positive button pressed
                            case DialogInterface.BUTTON_POSITIVE: {

                                // Request the permission
                                ActivityCompat.requestPermissions(Radio7834.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                            }
                            break;
                            // Negative button pressed
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else {
                // Without a rationale the system prompt appears at once, with the type as request
                // code.
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Stays -1 until onCreate resolves it through AppIconResolver; it is also passed to getLabel
     * for the share fallback text.
     */
    int accentColor = -1;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Pending sound request: type 1 to 3 and row position, both -1 when nothing is pending. They
     * survive the trip to the settings screen and the permission prompt, but they are not written
     * to the saved instance state.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    private View trackInfoView;
    /**
     * Contents of track info dialog 2. They are set by applyTrackInfo and the track info callbacks
     * and saved in onSaveInstanceState so the dialog can be filled again after a restart.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched and the running fetch; both are cleared when a
     * result, an error path or a cancel ends the fetch.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTask;
    /**
     * Written by TrackInfoResultListener on error codes -1 and -3 and compared with a live
     * stream's URI before a retry; volatile, so a write from another thread is seen by the UI
     * thread.
     */
    volatile String lastBadHtml;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * cacheBound and serviceBound follow connected bindings; serviceBinding is set when a player
     * bind is requested and cleared only in onStop, which uses it to decide what to unbind.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean blinkVisible = false;
    /**
     * Last text given to setTrackTitle; saved across restarts and compared with the no_track
     * string to decide whether a stop clears the title.
     */
    private String statusText;
    private SeekBar seekBar;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader mediaTask;
    private int toolbarColor;
    /**
     * Start value of the control bar text color and tint; setToolbarTheme replaces them, except
     * that a -1 swatch with no toolbar theme keeps the text color as it is.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarTint = -536870913;
    private Toast toast = null;
    /**
     * Switches for the row context menu; with these start values only share is offered, and the
     * ringtone, notification and alarm cases do nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareShown = true;
    /**
     * Created during construction, so it uses the main thread's looper and runnables posted to it
     * run there.
     */
    private final Handler handler = new Handler();

    /**
     * playlistExpandable says the track resources need expansion by the manager; needRefreshAction
     * keeps the refresh item in the menu; progressWhenReady defers the refresh animation until
     * that item exists. All three are kept in the saved state.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * it.
     */
    private MenuItem refreshMenuItem;
    boolean showingTrackInfo;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Asks the manager service to read the saved JSON playlist, passing maxAge in milliseconds;
     * the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistFromFile(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio7834.PlaylistManager.action.LOAD", null, this, Radio7834_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7834_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * True only when both exist and isSamePlaylist matches the service's list. Receivers and
     * controls use it to skip or redirect work that belongs to a different playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean isPlaying =
            audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());

        return isPlaying;
    }

    /**
     * False without a bound cache service or for a null or empty name; otherwise the service turns
     * the name into a full path, which is checked on disk. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean hasCacheFile(String path)
    {
        boolean exists = false;

        // Check that audio cache service is available
        if(audioCacheService != null) {
            // Check that the path is valid
            if(path != null && path.length() > 0) {
                String fullPath = audioCacheService.getPath(path);
                File file = new File(fullPath);
                exists = file.exists();
            }
        }

        return exists;
    }

  	/**
  	 * True for any non-null text other than the last recorded bad value; null counts as not new.
  	 * Callers pass an item URI here.
  	 */
  	private boolean isNewTrackHtml(String html) {
		boolean newHtml = (html != null && !html.equals(lastBadHtml));
		return newHtml;
	}

    /**
     * Called from a fetch callback, so the dialog work is posted to the handler. The pending fetch
     * is cleared at once; the posted code removes progress dialog 3, fills the fields and shows
     * dialog 2 scrolled to the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingTrackItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    applyTrackInfo(item, trackInfo);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * Private preferences named after the package plus "AudioActivity"; they hold PLAYLIST_MODE
     * and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences()
    {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app196718." + "AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads the stored shuffle mode name, defaulting to SEQUENTIAL when none is stored. A stored
     * name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaybackMode() {

        Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if(mode == null && playlist != null) {
            mode = playlist.shuffleMode;
        }

        if(mode == null && audioService != null) {
            mode = audioService.getShuffleMode();
        }

        if(mode == null) {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * One Toast is created on first use and reused for later messages; null or empty text shows
     * nothing.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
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
     * Sets the mode on this playlist and on the service's playlist, which can be a different
     * object, then commits the name synchronously so getPlaybackMode returns it on the next read.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if(audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
            }
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * The service is told through setRepeatMode rather than by writing its playlist's field; the
     * name is committed under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name; any other value throws
     * IllegalArgumentException, so callers pass only these three.
     */
    private String soundTypeName(int type)
    {
        int resId;

        switch(type)
        {
            case 1: resId = R.string.ringtone; break;
            case 2: resId = R.string.notification_sound; break;
            case 4: resId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Starts SetRingtoneService for one row. Checks run in this order: external storage mounted,
     * playlist present, valid index with an item, not a live stream, and for a ringtone a phone
     * radio. Each failure shows its own long toast.
     */
    private void setAsSound(int position, int type)
    {
        if("mounted".equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;

            if(playlist != null)
            {
                if(playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if(item != null)
                {
                    if(!item.type.isLiveStream())
                    {
                        // Notification and alarm sounds skip the phone check; only a ringtone
                        // (type 1) needs isPhoneActive.
                        if(isPhoneActive() || type != 1)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The service receives the item, the playlist folder and the sound
                            // type.
                            intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        String name = soundTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, name);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }

                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        else
        {
            // Without mounted storage the toast names the sound type; soundTypeName throws first
            // for a type other than 1, 2 or 4.
            String name = soundTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, name);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hands p to the service after aligning it with what the service plays. When the service's
     * list differs from the playlist field but is the same playlist as p, p's current index moves
     * to the service's current item; when it is another playlist, p is not handed over. A service
     * without a playlist simply receives p.
     */
    private void syncPlaylist(Playlist p)
    {
        if(audioService != null && p != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if(servicePlaylist != null) {
                Playlist.prepare();

                // Callers pass the playlist field itself, so this compares the service's list with
                // p.
                if(!servicePlaylist.matches(playlist)) {
                    if(servicePlaylist.isSamePlaylist(p)) {
                        int index = servicePlaylist.getCurrentIndex();
                        // The service's own index is trusted only when its item equals the item it
                        // reports as current; otherwise that item is looked up in p with indexOf,
                        // then indexOfUri. Example: the service's current item has URI u and p
                        // holds u at row 4, so row 4 becomes current.
                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                index = p.indexOf(item);
                                if (index == -1) {
                                    index = p.indexOfUri(item.uri);
                                }
                            }
                            else {
                                index = -1;
                            }
                        }
                        // An index of -1 or out of range leaves p's current index unchanged.
                        if (p.isValidIndex(index)) {
                            p.setCurrentIndex(index);
                        }
                    }
                    else {
                        return;
                    }
                }
                // p takes over the service's playback state before it replaces the service's list.
                p.playerState = audioService.getState();
            }

            audioService.setPlaylist(p);
            audioService.playerType = 3;
        }
    }


    /**
     * Refreshes time and buttons only while the service plays this playlist; otherwise the
     * controls keep their last state.
     */
    private void updatePlaybackUi()
    {
        if(audioService != null && isPlayingThisPlaylist())
        {
            if(audioService.hasTrack())
            {
                // The title is only pulled from the service when the view reference is null, which
                // playTrack and onStop arrange by clearing it.
                if(trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int currentPosition = audioService.getPosition();
                // A position of -1 is shown as 0:00.
                String time = currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00";
                setCurrentTime(time);

                if(audioService.isPlaying() && currentTimeView != null) {
                    // Removing first keeps one progress chain; posting twice would give two ticks
                    // per second.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Pause is shown only while playing this playlist; if the service plays another list, play
     * stays visible. Both buttons are looked up on first use and kept.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playVisible = !playing;

        if(playing) {
            if(!isPlayingThisPlaylist()) {
                playVisible = true;
            }
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playVisible) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playVisible) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
     * player state and current index, in this activity's private preferences; refreshPlaylistView
     * scrolls back to listIndex. Nothing is written before the layout manager exists.
     */
    private void savePlaylistState()
    {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) index = 0;

            // Save the position in the list
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio7834_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Blinking needs the time view; it is made visible first so the blinker starts from a shown
     * state.
     */
    private void startBlinking()
    {
        if(blinker != null && currentTimeView != null)
        {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking()
    {
        if(blinker != null)
        {
            blinker.stop();
        }
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean enabled = true;

        if(Build.VERSION.SDK_INT >= 23) {
            enabled = Settings.System.canWrite(this);
        }

        return enabled;
    }

    /**
     * True when there is no TelephonyManager or the device reports a phone type; only a
     * PHONE_TYPE_NONE device counts as inactive.
     */
    private boolean isPhoneActive()
    {
        TelephonyManager telMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telMan == null || (telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Seeds the manager with an empty expander-built playlist under the same storage key as
     * onCreate, then asks it to expand the four resource arrays and save to
     * Radio7834_playlist.json. A PLAYLIST_EXPANDED broadcast, or ERROR with ERROR_EXPANDING, stops
     * the animation started here.
     */
    private void refreshPlaylist()
    {
        // Refresh the list
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio7834.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio7834_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Radio7834/radio_playlist_196718_130378_7834";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // Expand mode AUTOMATIC, repeat off and the stored shuffle mode match the builder used in
        // onCreate.
        Radio7834_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", R.array.Radio7834_track_files);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio7834_track_titles);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio7834_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio7834_track_types);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7834_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Expanding the refresh action view shows its progress; the deferred flag is saved with the
     * instance, so a restart before the menu exists still starts it.
     */
    private void startRefreshAnimation()
    {
        // If the refresh action was found
        if(refreshMenuItem != null) {
            // Start the animation
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        // Otherwise, let it be started when the options menu item is created
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a later onCreateOptionsMenu does not restart a finished
     * refresh.
     */
    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Looks the bar up again when onStop has cleared it.
     */
    private void resetSeekBar()
    {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The text is kept in statusText even when the view is missing, so it is saved and restored.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
    	if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
    	if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Fills the dialog fields for an item. With no info the title and description come from the
     * item. Otherwise the stream's song title is added below the item title after two line
     * separators, and a five-line block holds online status, current and unique listeners, peak,
     * maximum and bitrate. Artist, album and year stay empty.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        // The second test is a reference comparison with what TrackInfo2.empty() returns.
        if(trackInfo == null || trackInfo == TrackInfo2.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
        }
        else {
            String newline = System.getProperty("line.separator");

            String title = item.title;
            String description = trackInfo.getSongTitle();
            // getSongTitle must not return null here; an empty song title leaves the item title
            // alone.
            if(description.length() > 0) {
                title += newline + newline + description;
            }
            trackInfoTitle = title;

            String shoutcast =
                getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
                getString(R.string.metadata_bitrate, trackInfo.bitrate);

            trackInfoShoutcast = shoutcast;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
        }
    }

    /**
     * Picks the control bar text color, then uses it to tint play, pause and stop and to color the
     * title and time text. A swatch of -1 takes the text color from the toolbar theme; any other
     * value is used as it is. toolbarTint comes from the theme when one exists, else it equals the
     * text color.
     */
    private void setToolbarTheme(int swatchColor)
    {
        int primaryColor;

        // -1 means the color is taken from the toolbar theme
        if(swatchColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));

                toolbarTextColor = primaryColor;
            }
        }
        else {
            toolbarTextColor = swatchColor;
        }

        toolbarTint = toolbarTextColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            int tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), toolbarTextColor);

            toolbarTint = tintColor;
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        if(iv != null) {
           iv.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if(iv != null) {
            iv.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView)findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(toolbarTextColor);
        }

        t = (TextView)findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(toolbarTextColor);
        }

        iv = (ImageView)findViewById(R.id.stop);
        if(iv != null) {
            iv.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Self-rescheduling tick: each run reads the service position, updates bar and time, and posts
     * itself again after 1000 ms only while the service plays, so the chain ends on pause or stop.
     * It posts on the seek bar when present, else on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if(audioService != null)
            {
                if(seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String time = TimeFormatter.format(currentPosition);
                        setCurrentTime(time);
                    }
                    else {
                        // A position of -1 goes to the bar unchanged while the text shows 0:00.
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // If we're still playing
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        String time = TimeFormatter.format(currentPosition);
                        setCurrentTime(time);
                    }
                    else {
                        setCurrentTime("0:00");
                    }

                    // If we're still playing
                    if(audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // The service comes out of the binder's serviceReference; the null checks below cover
            // a reference that yields null.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                stopBlinking();
            }

            // If a playlist was loaded
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no or an empty playlist gets ours without autoplay; one already
                // holding the same playlist lends its instance, so activity, service and adapter
                // share one object. A service on another playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track from the launch intent wins over autoPlayPending, and each is consumed
                // once. This only runs when a playlist existed before binding; otherwise
                // refreshPlaylistView does it after loading.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Makes position current; then, when the adapter has an item there and the service exists,
     * hands the playlist over and sends the play action with that index. The title view reference
     * is dropped so updatePlaybackUi reads the new title. If not yet bound, the service is bound
     * with the play intent and the UI is refreshed on connection.
     */
    private void playTrack(int position)
    {
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView must be set up, and its adapter is cast to PlaylistAdapter.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", position);
            startService(playIntent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Each tick flips the time view between visible and invisible; blinkVisible holds the state
     * for the next tick.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * On connection the cache service is pointed at the shared audio_cache.dat and merged with
     * this screen's Radio7834_cache.dat before the sync task runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio7834_cache.dat");

            // The list's cache states are brought in line with the files now that the cache is
            // known.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio7834.this;
            cacheTask.execute();
        }

        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            mediaTask = null;
        }
    };

    /**
     * Menu items carry the row position as item id and the action as group id, as added in
     * onCreateItemContextMenu. A position of -1 or an unknown group goes to the superclass; every
     * handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();

        if(position != -1)
        {
            AudioItem audioItem;

            switch(item.getGroupId())
            {
                case 1:
                    {
                        // Sound actions first need the write-settings grant, then storage;
                        // requestWriteSettingsPermission remembers the pair and the flow resumes
                        // in onActivityResult.
                        if(ringtoneAllowed) {
                            if (canWriteSettings()) {
                                requestStorageThenSet(1, position);
                            } else {
                                requestWriteSettingsPermission(1, position);
                            }
                        }
                    }
                    break;

                case 2:
                    {
                        if(notificationAllowed) {
                            if (canWriteSettings()) {
                                requestStorageThenSet(2, position);
                            } else {
                                requestWriteSettingsPermission(2, position);
                            }
                        }
                    }
                    break;

                case 3:
                    {
                        if(alarmAllowed) {
                            if (canWriteSettings()) {
                                requestStorageThenSet(3, position);
                            } else {
                                requestWriteSettingsPermission(3, position);
                            }
                        }
                    }
                    break;

                case 4:
                    {
                        if(shareAllowed) {
                            Intent shareIntent = null;
                            if(playlist != null) {
                                // The row's item is shaped by buildNowPlayingText; the app label
                                // fallback applies when the text is empty.
                                audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    String s = buildNowPlayingText(audioItem);
                                    if(s.length() == 0) {
                                        s = getString(R.string.listening_to, AppIconResolver.getLabel(this, accentColor));
                                    }

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, s);
                                } else {
                                    int error = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                int error = R.string.error_no_playlist;
                                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                    }
                    break;

                // Stores the item and shows progress dialog 3; onPrepareDialog for dialog 3 picks
                // and starts the fetch.
                case 6:
                    {
                        if(playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioItem.type.isLiveStream();
                                pendingTrackItem = audioItem;
                                showDialog(3);
                            }
                        }
                    }
                    break;

                // Download with autoplay: a play PendingIntent carrying index, player type,
                // playlist id, manager prefix, title and a PendingIntent that reloads the saved
                // playlist is given to the cache. Each PendingIntent gets its own request code
                // from IdGenerator.next(), so Android does not return an earlier one that differs
                // only in extras.
                case 11:
                    {
                        if(playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev130378.app196718.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);

                                if(currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX", Radio7834_PlaylistManager.getActionPrefix());
                                if(title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TITLE", title);
                                }

                                Intent loadIntent = Radio7834_PlaylistManager.createLoadIntent(this, "Radio7834_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                                playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                if(playPendingIntent != null) {
                                    if(audioCacheService != null) {
                                        // The download autoplays through playPendingIntent when it
                                        // finishes.
                                        audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                    }
                                    else {
                                        // Without a bound cache service the same request goes to
                                        // AudioCacheService as a DOWNLOAD intent with the autoplay
                                        // intent attached.
                                        String url = audioItem.uri;
                                        Intent intent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", url);
                                        intent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(intent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                // Plain download for cacheable, non-live items, either directly or through a
                // DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    {
                        if(playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if(audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                }
                                else {
                                    String url = audioItem.uri;
                                    Intent intent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", url);
                                    intent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    {
                        if(playlist != null && audioCacheService != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Both groups simply play the row.
                case 14:
                case 15:
                    {
                        playTrack(position);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                // Pause and stop act only when the row is the current index of the playlist the
                // service is playing; other rows are ignored.
                case 16:
                    {
                        if(audioService != null && playlist != null) {
                            boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            if(isPlayingThisTrack) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 17:
                    {
                        if(audioService != null && playlist != null) {
                            boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            if(isPlayingThisTrack) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Rewind: the playing row is seeked to 0 and its cached position reset; any other
                // row only has its cached position reset, which needs the cache service. The list
                // is redrawn when something changed.
                case 18:
                    {
                        boolean changed = false;
                        if(audioService != null && playlist != null) {
                            boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            if(isPlayingThisTrack) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if(audioCacheService != null) {
                                    audioCacheService.setPosition(playlist.getUri(position), 0);
                                }
                                changed = true;
                            }
                            else {
                                if(audioCacheService != null) {
                                    audioCacheService.setPosition(playlist.getUri(position), 0);
                                    changed = true;
                                }
                            }

                            if(changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if(adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                // Deletes the row's cached copy, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    {
                        if(playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if(audioCacheService != null) {
                                    audioCacheService.delete(audioItem.uri);
                                }
                                else {
                                    String url = audioItem.uri;
                                    Intent intent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", url);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Request code 50 is the settings screen opened by requestWriteSettingsPermission; its result
     * code is ignored and canWriteSettings is asked again instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the system "modify system settings" screen
        if(requestCode == 50) {
            if(canWriteSettings()) {
                // Only a complete pending pair continues to the storage step; a refused grant
                // clears the pair.
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStorageThenSet(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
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
     * First permission step: explains the need in a confirm dialog and, on OK, opens the system
     * write-settings screen for this package, which reports back to onActivityResult with request
     * code 50. Negative or cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingPermissionType = type;
        pendingPermissionTrack = position;

        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    // Positive button pressed
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app196718"));
                        startActivityForResult(intent, 50);
                    }
                    break;
                    // Negative button pressed
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                    break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by the which value; a back press or
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Request codes 1 to 3 are the types passed by requestStorageThenSet, with 3 mapping to sound
     * type 4. The pending pair is cleared afterwards in every case, including denial and unrelated
     * codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the remembered position, since the callback carries only the permission
                    // result.
                    setAsSound(pendingPermissionTrack, 1);
                }
                break;
            }
            case 2: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, 2);
                }
                break;
            }
            case 3: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

  	/**
  	 * Row to play once service and playlist are ready, read from the AutoPlayTrack extra on a
  	 * fresh start; -1 means none.
  	 */
  	private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		// Kept for registering and unregistering the receivers in onStart and onStop.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio7834_activity_title);

        // Add the audio controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The control bar layout is inflated into the stub; the stub is hidden when inflation
        // yields nothing.
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are wired before any playlist exists; their handlers check for a missing service
        // or playlist.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip re-measuring.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Default to theme color
        if(accentColor == -1) {
            accentColor = AppIconResolver.resolve(this);
        }

        // After a restart, track info and refresh state come from onSaveInstanceState; the keys
        // must match those written there.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status goes back onto the title view at once.
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay row is read only on a fresh start, so a rotation does not replay it.
        if(intent != null && savedInstanceState == null) {
            int track = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlayTrack = track;
            intent.getBooleanExtra("fromNotification", false);
        }

		autoPlayPending = false;

        // With the manager idle, an expandable list is loaded from the saved file and finished by
        // PlaylistManagerReceiver; any other list is built right here from the resource arrays.
        if(!Radio7834_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio7834_track_types, R.array.Radio7834_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // Maximum file age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, or 0 while
                // track info is showing or being fetched.
                long maxAge = showingTrackInfo || pendingTrackItem != null ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylistFromFile(maxAge);
            }
            else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.storageKey = "Radio7834/radio_playlist_196718_130378_7834";
				builder = builder.withResources(this, R.array.Radio7834_track_files, R.array.Radio7834_track_titles, R.array.Radio7834_track_descriptions, R.array.Radio7834_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaybackMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy, expandability is recomputed only on a fresh start, since
            // a restart restores it; a running expansion gets its animation back.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio7834_track_types, R.array.Radio7834_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Radio7834_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the volume buttons to control music volume
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation is recorded at creation.
        Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }

        // Colors the controls from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        setToolbarTheme(-1);
    }

    private int rotation = -1;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Saves the fields that onCreate restores. The dialog's scroll offset is read live from its
     * ScrollView only while dialog 2 is marked showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


    /**
     * Binds the current playlist to the list: the first call creates the PlaylistAdapter with this
     * activity as click and context-menu listener, later calls swap its playlist. The saved
     * listIndex is then restored, and a pending autoplay runs when the service is bound.
     */
    private void refreshPlaylistView()
    {
        if(recyclerView == null) return;

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio7834));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                // Autoplay proceeds only when the service is active, or paused on another
                // playlist; either way the request is consumed, so it runs at most once.
                if (audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if(autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Runs each time a managed dialog is shown. Dialog 2 copies the stored fields into its view;
     * dialog 3 starts the fetch whose result later shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case 2:
            {
                if(showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(titleTextView != null) {
                        // An empty title shows the track_has_no_title string.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleTextView.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stream stats, description) is shown only
                    // when its text is non-empty; otherwise heading, divider and text are hidden
                    // together.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the view has been laid
                                // out, restoring the saved offset.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Returns after filling; when the dialog is not marked showing, the case ends
                    // at break without filling.
                    return;
                }
            }
            break;
            case 3:
            {
                final AudioItem finalItem = pendingTrackItem;
                if(finalItem != null) {
                    // Live streams are fetched only when their URI differs from lastBadHtml; other
                    // items are always fetched. A live stream whose URI equals the recorded bad
                    // value goes straight to showTrackInfo with empty info.
                    boolean retry = finalItem.type.isLiveStream() && isNewTrackHtml(finalItem.uri);
                    boolean isNewTrackHtml = !finalItem.type.isLiveStream() || retry;
                    if(isNewTrackHtml) {
                        // The listener sends results to showTrackInfo and records bad values on
                        // error.
                        TrackInfoListener listener = new TrackInfoResultListener(this, finalItem);
                        if(finalItem.type.isLiveStream())
                        {
                            pendingTrackItem = finalItem;
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(finalItem.uri);
                        }
                        else if(finalItem.isAsset()) {
                            // Asset items are read through a file descriptor from the app's
                            // assets, under the playlist folder when one is set. Example: folder
                            // "music" and URI "a.mp3" open "music/a.mp3".
                            pendingTrackItem = finalItem;
                            AssetInfoTask task = new AssetInfoTask(new TrackInfoLoadedCallback(this, finalItem));
                            pendingTask = task;
                            try {

                                String assetFile;
                                String assetPath = finalItem.uri;
                                if(playlist == null || playlist.folder == null || "".equals(playlist.folder)) {
                                    assetFile = assetPath;
                                }
                                else {
                                    assetFile = playlist.folder + "/" + assetPath;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(assetFile);
                                task.execute(descriptor);
                            }
                            catch(IOException exc) {
                                // An unreadable asset clears the fetch and shows the item's own
                                // details instead.
                                exc.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if(handler != null) {
                                    handler.post(new ShowTrackInfoRunnable(this, finalItem));
                                }
                            }
                        }
                        else {
                            // Other items are read as streams by URI.
                            pendingTrackItem = finalItem;
                            StreamInfoTask task = new StreamInfoTask(new TrackInfoLoadedCallback(this, finalItem));
                            pendingTask = task;
                            task.execute(finalItem.uri);
                        }
                    }
                    else {
                        showTrackInfo(finalItem, TrackInfo2.empty());
                    }
                }
                else {
                    // Without a pending item, dialog 3 is removed and an error toast appears.
                    if(handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
            }
            break;
        }
    }

    /**
     * Builds a managed dialog once per id; removeDialog discards it so the next showDialog builds
     * it again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id) {
            case 2:
            {
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState to fill and read.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing by OK or cancel clears showingTrackInfo, so a restart does not
                        // reopen the dialog.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            }

            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the running fetch and removes the dialog, so the next
                        // showDialog(3) builds a fresh one.
                        if(pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share action sits on the toolbar when shareShown is set; the refresh item is kept only
     * when needRefreshAction is set, and a refresh started before the menu existed gets its
     * animation now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Add the share option to the options menu if shown there
        if(shareShown) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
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

    /**
     * Items not marked handled go to the superclass, and its false result is passed on; handled
     * items return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch(item.getItemId())

        {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:

            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
            }

            break;
            case R.id.refresh:
                // Save the list position
                savePlaylistState();
                refreshPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Shuffle choices persist the mode without a toast; handled stays false, so the
            // superclass also sees these items.
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
            }
            break;

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
            }
            break;

            // Repeat choices apply only when a playlist exists; otherwise the item passes to the
            // superclass.
            case R.id.repeat_mode_off:
            {
                if(playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if(playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all:
            {
                if(playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
            }
            break;

            // Share text: with a track in the service, the listening_to text of its now-playing
            // title (skipped when it is the no_track text) plus a remote item's URI; otherwise the
            // playlist's current item through buildNowPlayingText; if still empty, the app label.
            case R.id.share: {
                String s = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            String listeningTo = getString(R.string.listening_to, title);
                            s = listeningTo;
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if(s.length() > 0) s += " ";
                        s += audioItem.uri;
                    }
                } else {
                    if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        String title = buildNowPlayingText(currentItem);
                        s = title;
                    }
                }

                if(s.length() == 0) {
                    s = getString(R.string.listening_to, AppIconResolver.getLabel(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(shareIntent);

                handled = true;
            } break;

            // Stops playback through the service's stop action.
            case R.id.stop:
            {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
            }
            break;
        }

        if(!handled) {
            boolean success = super.onOptionsItemSelected(item);
            if (!success) {
                return false;
            }
        }
        return true;
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The list position and player state are saved on every pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running track info fetch, stops the blinker and drops the service reference before
     * the superclass finishes.
     */
    @Override
    protected void onDestroy()
    {
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        stopBlinking();

        audioService = null;

        super.onDestroy();
    }


    /**
     * Binds AudioService with a START intent and AudioCacheService, then registers the four
     * receivers. Each registration is guarded by a null field that onStop clears, so each receiver
     * is registered at most once per start.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is re-read on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding prevents a second bind while one is already requested.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent playIntent = new Intent("com.mivorio.dev130378.app196718.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app196718.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.Radio7834.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio7834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio7834.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio7834.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio7834.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the UI for a service that is already bound; a new binding refreshes it in
        // onServiceConnected.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving, cancels the
     * cache sync, unbinds, unregisters the receivers, stops progress ticks and clears cached views
     * so they are looked up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if(playlistExpandable && !Radio7834_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Read before the flags are cleared, because the cache binding was requested together with
        // the player binding in onStart.
        boolean bindingRequested = serviceBinding;
        if(serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(cacheBound || bindingRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Removes pending progress ticks that were posted on the time view.
        if(currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Dropping these references makes setTrackTitle and resetSeekBar look the views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Play, pause and stop go to the service; previous and next go to the service only when it
     * plays this playlist, else they move the local selection; the two indicators cycle shuffle
     * and repeat.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            switch(view.getId())
            {
                case R.id.play:
                {
                    if(audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Plays from the playlist's current index, or 0 without a playlist.
                        intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

                case R.id.pause:
                {
                    if(audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case R.id.stop:
                {
                    if(audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case R.id.prev:
                {
                    // When another playlist is playing, only this list's selection moves and the
                    // rows are redrawn; nothing is sent to the service.
                    if(isPlayingThisPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if(playlist != null)
                    {
						playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

                case R.id.next:
                {
                    if(isPlayingThisPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if(playlist != null)
                    {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

                case R.id.indicator_shuffle:
                {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast; any other mode
                    // is treated like SHUFFLE and turns off.
                    Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                    switch(shuffleMode) {

                        case SEQUENTIAL:
                        {
							shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                            String format = getString(R.string.audio_shuffle_is_on);
                            setShuffleMode(shuffleMode, format);
                        }
                        break;

                        case SHUFFLE:
                        default:
                        {
							shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                            String format = getString(R.string.audio_shuffle_is_off);
                            setShuffleMode(shuffleMode, format);
                        }
                        break;
                    }
                }
                break;

                case R.id.indicator_repeat:
                {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
                    // a toast, starting from OFF when there is no playlist.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                    switch(repeatMode) {
                        case OFF:
                        {
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            String format = getString(R.string.repeating_current_song);
                            setRepeatMode(repeatMode, format);
                        }
                        break;

                        case ONE_TRACK:
                        {
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            String format = getString(R.string.repeating_all_songs);
                            setRepeatMode(repeatMode, format);
                            break;
                        }

                        case ALL_TRACKS:
                        {
							repeatMode = Playlist.RepeatMode.OFF;
                            String format = getString(R.string.repeat_is_off);
                            setRepeatMode(repeatMode, format);
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch other than -1 becomes the control bar background; text and icon colors then follow
     * defaultColor through setToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultColor)
    {
        if(swatchColor != -1) {

            // If found, set the swatch color
            this.toolbarColor = swatchColor;

            // Set the toolbar
            LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }

        setToolbarTheme(defaultColor);
    }

    /**
     * Parent activity class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Only expandable playlists react: an EXPANDED status triggers a new expansion, a SAVED status
     * reloads the file with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio7834_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Negative positions are ignored; any other row is played through playTrack.
     */
    @Override
    public void onItemClick(int position)
    {
        if(position < 0) return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The list to save is passed through the manager's static current playlist before the SAVE
     * intent starts the service.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio7834.PlaylistManager.action.SAVE", null, this, Radio7834_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7834_playlist.json");
        Radio7834_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Item ids are the position and groups name the action, matching onContextItemSelected. Only a
     * valid index gets entries; the track info entry needs a non-null item, and the ringtone entry
     * also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneAllowed && isPhoneActive()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Carries a live-stream info fetch back to the activity for one item.
     */
    final class TrackInfoResultListener implements TrackInfoListener {

        private final AudioItem item;
        final Radio7834 radio;

        TrackInfoResultListener(final Radio7834 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo2 trackInfo2) {
            this.radio.showTrackInfo(this.item, trackInfo2);
        }

        /**
         * Codes -1 and -3 record the returned text as the last bad value; any other code is
         * ignored.
         */
        @Override
        public final void onError(final String html, final int code) {
            switch (code) {
                case -3:
                case -1: {
                    this.radio.lastBadHtml = html;
                }
            }
        }
    }

    /**
     * Receives details for asset and stream items and shows dialog 2 at once; a null result leaves
     * artist, album and year empty.
     */
    final class TrackInfoLoadedCallback implements TrackInfoCallback {

        private final AudioItem item;
        final Radio7834 radio;

        TrackInfoLoadedCallback(final Radio7834 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            // The progress dialog is removed before the info dialog replaces it.
            this.radio.removeDialog(3);
            this.radio.pendingTask = null;
            this.radio.trackInfoTitle = this.item.title;
            if (info != null) {
                this.radio.trackInfoArtist = info.artist;
                this.radio.trackInfoAlbum = info.album;
                this.radio.trackInfoYear = info.year;
            }
            else {
                this.radio.trackInfoArtist = "";
                this.radio.trackInfoAlbum = "";
                this.radio.trackInfoYear = "";
            }
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.item.description;
            this.radio.trackInfoScrollY = 0;
            this.radio.showingTrackInfo = true;
            this.radio.pendingTrackItem = null;
            this.radio.showDialog(2);
        }
    }

    /**
     * Used when an asset cannot be opened: shows the item's own title and description with every
     * other field empty.
     */
    final class ShowTrackInfoRunnable implements Runnable {

        private final AudioItem item;
        final Radio7834 radio;

        ShowTrackInfoRunnable(final Radio7834 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            this.radio.removeDialog(3);
            this.radio.pendingTask = null;
            this.radio.pendingTrackItem = null;
            this.radio.trackInfoTitle = this.item.title;
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.item.description;
            this.radio.trackInfoScrollY = 0;
            this.radio.showingTrackInfo = true;
            this.radio.showDialog(2);
        }
    }

    /**
     * Posted when dialog 3 is prepared without an item to look up.
     */
    final class TrackInfoErrorRunnable implements Runnable {

        final Radio7834 radio;

        TrackInfoErrorRunnable(final Radio7834 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed before the toast.
            this.radio.removeDialog(3);
            Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
