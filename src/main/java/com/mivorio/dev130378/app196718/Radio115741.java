/*
 * Shows a fixed radio playlist in a RecyclerView and controls playback through a bound
 * AudioService, with an AudioCacheService bound alongside it for downloaded copies of tracks. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Radio115741_PlaylistManager. That manager answers with local broadcasts, and
 * PlaylistManagerReceiver then swaps the new list in and hands it to the audio service.
 * AudioServiceReceiver copies playback state, position and now-playing text into the title, time
 * and play/pause controls, but only while the service holds this playlist. onStart binds both
 * services and registers the receivers; onStop saves, cancels the cache sync, unbinds, unregisters
 * and drops cached views, so the pair must stay balanced.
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
 * Acts as click listener for the transport buttons and as the item-click and context-menu listener
 * handed to each PlaylistAdapter that updateList creates.
 */
public class Radio115741 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Registered in onStart for the cache service's STATUS_CHANGE broadcast and unregistered in
     * onStop, in the same cycle as the other receivers.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        public AudioCacheServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered through LocalBroadcastManager in onStart for five playback actions and removed in
     * onStop, so it only updates the screen while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            RecyclerView.Adapter adapter;
            int seekPosition;
            String err;
            String nowPlayingText;
            String stateName;
            AudioService.PlaybackState state;

            // Broadcasts about a playlist other than this one are dropped before any branch runs,
            // so another list's progress never appears on this screen.
            if ( ! isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action)) {
                // PlaybackState.valueOf needs the STATE extra to hold the exact name of a
                // constant; an unknown name throws IllegalArgumentException, and a missing extra
                // throws too.
                stateName = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing takes the service's now-playing text as the title, shows the pause
                    // button, stops the blink and resets both the seek bar and the time to zero
                    // before any position arrives.
                    case Preparing: if (audioService != null) setTitleText(audioService.getNowPlayingText()); updatePlayPauseButtons(true); doBlinkOn(); if (seekBar != null) seekBar.setProgress(0); setTimeText("0:00"); break;
                    // Playing rereads position and title through refreshPlaybackUi, which also
                    // restarts the once-a-second progress updater.
                    case Playing: refreshPlaybackUi(); updatePlayPauseButtons(true); doBlinkOn(); break;
                    // Paused shows the play button and starts the time display blinking; Playing,
                    // Preparing and Stopped all stop that blink again.
                    case Paused: updatePlayPauseButtons(false); doBlinkOff(); break;
                    // Stopped looks the seek bar up again because onStop sets it to null. The
                    // title is blanked unless it already shows the no-track string, so that
                    // message survives a stop.
                    case Stopped: if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar); if (seekBar != null) seekBar.setProgress(0); setTimeText("0:00"); updatePlayPauseButtons(false); doBlinkOn(); if (statusText != null && ! statusText.equals(getString(R.string.no_track))) setTitleText(""); break;
                }
                // Each state change redraws every row so that per-row state indicators follow
                // playback; recyclerView is assumed to have been set in onCreate.
                adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position value drives both the seek bar and the formatted time; while
                // seekBar is null, only the text changes.
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no-track string. Non-empty text is blanked
                // while the service reports Stopped, unless the title already shows no-track,
                // which matches the Stopped branch above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);
            } else if ("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action)) {
                // An error broadcast without a message leaves the title as it was; otherwise the
                // message replaces the title.
                err = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");
                if (err != null) {
                    setTitleText(err);
                }
            }
        }
    }

    /**
     * Runs on a background thread to bring each playlist item's cache entry in line with the files
     * on disk and with what the service is playing. It returns whether any entry was written, so
     * that onPostExecute redraws only when needed. It is started from cacheConnection and
     * cancelled in onStop.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
    {

        CacheSyncTask()
        {
            super();
        }

        @Override
        protected Boolean doInBackground(Void[] params)
        {
            // The three references are copied once at the start. onStop sets cacheService to null,
            // and the loop keeps working on the service it started with.
            Playlist playlist = Radio115741.this.playlist;
            AudioService audioService = Radio115741.this.audioService;
            AudioCacheService cacheService = Radio115741.this.cacheService;
            AudioItem item;
            boolean changed = false;

            int i;

            if (playlist != null && cacheService != null)
            {
                // When isCachingEnabled is false, every hasLocal below is false, so cached entries
                // are marked not downloaded. isAutoDownloadEnabled decides whether QUEUED entries
                // are sent to download.
                boolean cacheOnPlay = CachePrefs.isCachingEnabled();
                boolean removeQueued = CachePrefs.isAutoDownloadEnabled();
                if (audioService != null)
                {
                    // When the service holds another playlist, current becomes AudioItem.empty(),
                    // and because later checks also require playlistMatch, no item of this list is
                    // marked as playing.
                    boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem current = playlistMatch ? audioService.getCurrentItem() : AudioItem.empty();

                    int n = playlist.size();
                    for (i = 0; i < n; ++i)
                    {
                        // isCancelled is checked before each item, so cancel(true) from onStop
                        // ends the loop between items instead of finishing the whole list.
                        if (isCancelled())
                            break;
                        item = playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;
                            boolean match = item.matches(current);
                            // Only items the cache already knows are reconciled here; an unknown
                            // item can still be marked playing or paused further down.
                            if (cacheService.hasItem(key))
                            {
                                CacheItem cacheItem = cacheService.getItem(key);

                                // An entry flagged cached keeps its flag only if caching is on and
                                // its file name points at an existing file. For example, an empty
                                // fileName gives hasLocal false, then setDownloaded(key, false)
                                // and changed = true.
                                if (cacheItem.cached)
                                {
                                    boolean hasLocal = cacheOnPlay &&
                                            ( cacheService != null ) &&
                                            ( cacheItem.fileName != null ) &&
                                            ( cacheItem.fileName.length() > 0 ) &&
                                            ( new File(cacheService.getPath(cacheItem.fileName)).exists() );
                                    if  ( ! hasLocal )
                                    {
                                        cacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean hasLocal = cacheOnPlay &&
                                            ( cacheService != null ) &&
                                            ( cacheItem.fileName != null ) &&
                                            ( cacheItem.fileName.length() > 0 ) &&
                                            ( new File(cacheService.getPath(cacheItem.fileName)).exists() );
                                    if (hasLocal)
                                        cacheService.setDownloaded(key, true);
                                    else
                                        cacheService.setState(key, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                // The state is read from the CacheItem fetched at the top of this
                                // item's pass.
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry is downloaded only when auto download is on and
                                // the item is cacheable and not a live stream; other queued items
                                // wait.
                                if (removeQueued && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && ! item.type.isLiveStream())
                                        cacheService.download(item.uri);
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if ( ! playlistMatch || ! match)
                                    {
                                        cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING depending on
                            // isStreaming, or PAUSED; while the service is stopped this item keeps
                            // whatever was set above.
                            if (playlistMatch && match)
                            {
                                if (audioService.isPlaying())
                                {
                                    CacheItem.CacheState state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    cacheService.setState(key, state);
                                    changed = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the file checks run: no playing or paused
                    // marks are written and no queued downloads start.
                    int n = playlist.size();
                    for (i = 0; i < n; ++i)
                    {
                        if (isCancelled())
                            break;
                        item = playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;
                            if (cacheService.hasItem(key))
                            {
                                CacheItem cacheItem = cacheService.getItem(key);
                                if (cacheItem.cached)
                                {
                                    boolean hasLocal = cacheOnPlay &&
                                            ( cacheService != null ) &&
                                            ( cacheItem.fileName != null ) &&
                                            ( cacheItem.fileName.length() > 0 ) &&
                                            ( new File(cacheService.getPath(cacheItem.fileName)).exists() );
                                    if ( ! hasLocal ) {
                                        cacheService.setDownloaded(key, false);
                                    } else {
                                        // An entry whose file is still present needs no write, so
                                        // continue skips the changed flag below.
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean hasLocal = cacheOnPlay &&
                                            ( cacheService != null ) &&
                                            ( cacheItem.fileName != null ) &&
                                            ( cacheItem.fileName.length() > 0 ) &&
                                            ( new File(cacheService.getPath(cacheItem.fileName)).exists() );
                                    if (hasLocal)
                                        cacheService.setDownloaded(key, true);
                                    else
                                        cacheService.setState(key, CacheItem.CacheState.NONE);
                                }
                                else
                                {
                                    // Entries in other states are left alone and do not set
                                    // changed.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService audioCacheService = cacheService;

            }
            // The Boolean is non-null in every path, so onPostExecute can unbox it directly.
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Boolean b)
        {
            // Runs on the main thread; a cancelled task leaves the list untouched, and rows are
            // redrawn only when an entry changed and the view still exists.
            if (isCancelled())
                return;
            if (b.booleanValue() && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        { }
    }

    /**
     * Handles the results of Radio115741_PlaylistManager. LOADED and EXPANDED install the list the
     * manager has published through getCurrentPlaylist; NOT_LOADED falls back to expansion; ERROR
     * may end the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            PlaylistStatus status;
            Playlist list;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean playlistMatch;

            if ("com.mivorio.dev130378.app196718.Radio115741.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistMatch is computed against the old playlist before it is replaced. It is
                // true when the service has no playlist or the same one, and false when no service
                // is bound.
                playlistMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Every loaded list is given repeat OFF and the shuffle mode stored in
                // preferences, whatever the file held.
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                list = Radio115741_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    // Order matters: syncServicePlaylist carries the service's current index and
                    // state into the new list first, updateList then rebinds the adapter and
                    // restores scroll, and savePlaylist writes the result back.
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();

                    savePlaylist();
                    // This repeats the hand-off that syncServicePlaylist may already have made, so
                    // a matching service ends up holding this exact list object.
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // refreshPlaybackUi does not touch the blink, so paused playback of this list
                    // restarts it here after the reload.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        doBlinkOff();
                    }

                }
            } else if ("com.mivorio.dev130378.app196718.Radio115741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When loading fails, the list is rebuilt from the resource arrays through
                // expandPlaylist, which answers later with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app196718.Radio115741.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Works like LOADED but skips savePlaylist and the UI refresh. The expand request
                // already asked the manager to save, and the refresh spinner is collapsed whether
                // or not a list arrived.
                playlistMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                list = Radio115741_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev130378.app196718.Radio115741.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app196718.Radio115741.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, or valueOf throws; of the
                // listed errors only ERROR_EXPANDING changes the screen.
                String err = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");
                if (err != null) {
                    status = PlaylistStatus.valueOf(err);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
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

    private static boolean enabled = true;

    /**
     * One static instance is shared by every instance of this activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static ParentChecker themeHelper = new ParentChecker();

    @Override
    public String[] getParentClassNamesArray()
    {
        // Returns the class names from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * The text most recently put into the title, kept even when the view is missing. It is saved
     * across recreation and compared with the no-track string before the title is blanked.
     */
    private String statusText;
    /**
     * -1 means not yet resolved; onCreate fills it from AppIconResolver, and the share fallbacks
     * pass it to AppIconResolver.getLabel.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * -1 in both fields means no sound request is pending. While a request waits for a permission
     * answer, the type is 1, 2 or 3 (ringtone, notification, alarm) and also serves as the
     * permission request code.
     */
    private int pendingSoundType = -1;
    private int pendingSoundTrack = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Null until the options menu exists, and kept null when the refresh item is removed;
     * refreshPending records a spinner start requested before that.
     */
    private MenuItem refreshItem;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService cacheService;
    boolean cacheBound;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needsRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingConfig;
    private Radio115741.CacheSyncTask cacheTask;
    /**
     * Whether the track resources need expansion through the playlist manager. It decides load
     * against direct build in onCreate, save in onStop and reload in onRestart.
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioReceiver;
    /**
     * Reset to false in onCreate and cleared after use; when true, the next service connection or
     * list update starts track 0.
     */
    private boolean pendingAutoPlay;
    /**
     * Each tick of the timer flips the time view between visible and invisible; timeBlinkOn holds
     * the visibility to apply on the next tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                timeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    private boolean timeBlinkOn;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means no track is to start by itself.
     */
    private int autoPlayTrack = -1;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Builds share text of the form title (album, artist, year), leaving out empty parts, then
     * wraps it in the listening_to string. For example, title "Song", album empty, artist "Band"
     * and year "1999" give "Song (Band, 1999)". Without a title, only the uri is used.
     */
    private String describeTrack(AudioItem audioItem)
    {
        String item;
        item = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if ( hasAlbum || hasArtist || hasYear )
                {
                    title += " (";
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
                    title += ")";
                }
                // Remote items also carry their uri after a space, so the shared text points at
                // the stream.
                if (audioItem.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
                item = title;
            }
            else
            {
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                    item = audioItem.uri;
            }
        }
        // Even an empty description is passed through listening_to, so the result contains that
        // string's fixed text.
        return getString(R.string.listening_to, item);
    }

    /**
     * Records the pending request, then checks storage write permission. If it is missing, the
     * method asks for it (with a rationale dialog when the system wants one) and returns;
     * onRequestPermissionsResult finishes the job. If it is granted, sound types map to
     * RingtoneManager types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM, whose
     * value is 4.
     */
    private void setSoundAfterPermission(int type, int track)
    {
        pendingSoundType = type;
        pendingSoundTrack = track;
        // checkSelfPermission returns PERMISSION_GRANTED, which is 0, when granted, so any other
        // value means the grant is still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the sound type, so
                                // onRequestPermissionsResult can match it with cases 1 to 3.
                                ActivityCompat.requestPermissions(Radio115741.this,
                                        new String [] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingSoundType);
                                // Returning keeps the pending type and track for the permission
                                // callback; a negative answer falls through and clears them.
                                return;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                        pendingSoundType = -1;
                        pendingSoundTrack = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingSoundTrack = -1;
                    }
                });
                return;
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String [] {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
                return;
            }
        }
        // Types outside 1 to 3 change nothing except clearing the pending values.
        switch (type)
        {
            case 1: setAsRingtone(track, 1); break;
            case 2: setAsRingtone(track, 2); break;
            case 3: setAsRingtone(track, 4); break;
        }
        pendingSoundType = -1;
        pendingSoundTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds (86400000 is one day). The answer arrives later as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadIntent = new Intent("com.mivorio.dev130378.app196718.Radio115741.PlaylistManager.action.LOAD", null, this, Radio115741_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio115741_playlist.json");
        loadIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Clears the task fields at once, then posts the dialog work to the main-thread handler. The
     * lookup callbacks can therefore call it, and the progress dialog is swapped for the info
     * dialog in one step.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The comparison is by reference, so the instance returned by
                    // TrackInfo2.empty() counts as having no data, as null does.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String nl = System.getProperty("line.separator");
                        // With a song title the dialog heading shows the item title, a blank line,
                        // then the song title; otherwise only the item title.
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + nl + nl + trackInfo.getSongTitle() : item.title;
                        // The stream block lists online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, one per line.
                        trackInfoShoutcast = getString(
                                trackInfo.online != 0? R.string.metadata_status_online : R.string.metadata_status_offline
                        ) + nl + getString(
                                R.string.metadata_current_listeners,
                                trackInfo.currentListeners,
                                trackInfo.uniqueListeners
                        ) + nl + getString(
                                R.string.metadata_peak_listeners, trackInfo.peakListeners
                        ) + nl + getString(
                                R.string.metadata_max_listeners, trackInfo.maxListeners
                        ) + nl + getString(
                                R.string.metadata_bitrate, trackInfo.bitrate
                        );
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those three sections for every lookup.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog for DIALOG_TRACK_INFO, which copies the
                    // fields set above into the dialog's views.
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value; back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The binder carries a reference to the cache service. The cache file is set and the
     * activity's own cache file merged in before CacheSyncTask starts, so the sync sees the merged
     * entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.mergeCache("Radio115741_cache.dat");
            // The list's cache states are brought in line with the files now that the cache is known.
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            // A disconnect also drops metadataTask along with the service reference.
            cacheBound = false;
            cacheService = null;
            metadataTask = null;
        }
    };

    /**
     * serviceBinding is set when a bind is requested and serviceBound when it completes. onStop
     * unbinds if either is true, so a bind still in flight is released as well.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Connection for AudioService. onStart binds it, and so does playTrack when no bind exists
     * yet.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder)
        {
            AudioService service = (AudioService)((ServiceBinder)binder).serviceReference.get();
            audioService = service;
            serviceBound = true;
            // The screen is refreshed first. Then, if the service already holds this playlist with
            // items, the activity adopts the service's object (keeping its index and state) and
            // points the adapter at it. If the service holds no list or an empty one, this list is
            // handed over instead.
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                doBlinkOff();
            }

            if (playlist != null && audioService != null) {
                Playlist otherList = audioService.getPlaylist();
                if (otherList != null && otherList.size() != 0) {
                    if (playlist.isSamePlaylist(otherList)) {
                        playlist = otherList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) playlistAdapter.setPlaylist(otherList);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit autoPlayTrack wins over pendingAutoPlay, which starts track 0; both
                // are cleared once used, so a reconnect does not replay.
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
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed = true;
    private Playlist playlist;
    private boolean shareMenuVisible = true;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private TextView timeView;
    private TextView titleView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    private View trackInfoView;
    TrackInfoTask trackInfoTask;
    AudioItem pendingTrackInfoItem;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Polls the service once a second while it plays and writes the position to the seek bar and
     * time. The chain ends when the service stops playing or onStop removes the callback; a
     * position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            int position;

            if (audioService == null) return;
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
                    seekBar.postDelayed(this, 1000);
                }
            } else {
                position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(this, 1000);
                }
            }
        }
    };
    /**
     * Both colours start at a fixed value and are replaced by applyToolbarTheme, called from
     * onCreate and onToolbarSwatchReady.
     */
    private int activeColor = -536870913;
    private int secondaryColor = -536870913;
    private AudioService audioService;
    private PlaylistLoader metadataTask;
    private Toast toast = null;
    /**
     * hasNewHtml compares a live stream's uri with this value to decide whether to look it up
     * again; it is saved and restored across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Nulled in onStop; the Stopped branch of AudioServiceReceiver looks it up again, and every
     * other use only checks for null.
     */
    SeekBar seekBar;
    /**
     * Rotation of the default display when onCreate ran, or -1 if no display was returned.
     */
    private int rotation = -1;
    /**
     * Created with the activity on the main thread, so posted runnables can touch views and
     * dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Stores the text before looking up the view, so statusText stays right for saving even when
     * the view is missing. The view is found lazily because onStop and playTrack set titleView to
     * null.
     */
    private void setTitleText(String text)
    {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The time view is looked up lazily in the same way, and the first call caches it in timeView.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Sets the current index on this list and takes the item from the adapter; with no item the
     * call returns without playing. Otherwise it hands the playlist to the bound service and
     * starts PLAY through startService with the track index, then binds if not yet bound, or
     * refreshes the screen.
     */
    private void playTrack(int trackNumber)
    {
        AudioItem item = null;
        if (playlist != null)
            playlist.setCurrentIndex(trackNumber);
        // recyclerView is assumed set by onCreate; an adapter that returns null for the index
        // stops the call before any service work.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) item = adapter.getItem(trackNumber);
        if (item == null)
            return;
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", trackNumber);
            startService(playIntent);

            // Nulling titleView lets refreshPlaybackUi replace the title with the service's
            // now-playing text, since it only does so while titleView is null.
            titleView = null;
            if ( ! serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }

        }
    }

    private static String eventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist with the same storage key and modes as onCreate but without withResources,
     * and publishes it as the manager's current playlist. It then asks the manager to expand it
     * from the four resource arrays and save the result, and PLAYLIST_EXPANDED arrives when done.
     * The refresh action is collapsed now and again when expansion ends.
     */
    private void expandPlaylist()
    {
        Intent intentExpand = new Intent("com.mivorio.dev130378.app196718.Radio115741.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio115741_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Radio115741/radio_playlist_196718_130378_115741";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist expandTo = expander.build();
        Radio115741_PlaylistManager.setCurrentPlaylist(expandTo);
        intentExpand.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", R.array.Radio115741_track_files);
        intentExpand.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio115741_track_titles);
        intentExpand.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio115741_track_descriptions);
        intentExpand.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio115741_track_types);
        intentExpand.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio115741_playlist.json");
        intentExpand.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intentExpand);
        hideRefreshAction();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. The scroll
     * position saved under listIndex is restored. Pending auto-play then starts only if the
     * service is playing or preparing, or paused on another playlist: autoPlayTrack 2 with an idle
     * service plays nothing and is just reset.
     */
    private void updateList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio115741));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // Because && binds tighter than ||, this reads: playing or preparing, or else
                // paused while holding a different playlist.
                if (audioService.isPlayingOrPreparing() || audioService.isPaused() && ! playlistMatch)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without an explicit track or pendingAutoPlay the method ends here, before
                // pendingAutoPlay is touched.
                if ( ! pendingAutoPlay)
                    return;
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPlayingOrPreparing() || audioService.isPaused() && ! playlistMatch)
                    playTrack(0);
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat keys. It is separate from
     * getPreferences, which stores the list position and player state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev130378.app196718.AudioActivity", 0);
    }

    /**
     * Reads the stored shuffle name, SEQUENTIAL when none is stored; a stored name that is not a
     * ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible), plus the playlist's
     * player state and current index. commit writes synchronously, so the values are on disk
     * before onPause returns.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) listIndex = 0;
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

    /**
     * Below API 23 the permission needs no runtime grant; from 23 on, Settings.System.canWrite
     * reports whether the user allowed this app.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Anything but PHONE_TYPE_NONE counts as a phone, and so does a missing TelephonyManager;
     * ringtone actions are offered and run only on phones.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager phone = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it sets refreshPending,
     * so onCreateOptionsMenu starts the spinner once the item is created.
     */
    private void showRefreshAction()
    {
        boolean startProgress;

        startProgress = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        }
        refreshPending = startProgress;
    }

    /**
     * Collapsing is harmless when the item does not exist, and the pending start is always
     * cleared.
     */
    private void hideRefreshAction()
    {

        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshPending = false;
    }

    /**
     * Does nothing unless the service holds this playlist. The title is replaced only when
     * titleView is null, that is after onStop or playTrack cleared it. The progress updater is
     * removed before being posted again, so two polling chains never run together.
     */
    private void refreshPlaybackUi()
    {
        int position = 0;
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null)
                    setTitleText(audioService.getNowPlayingText());
                position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            } else
                setTimeText("0:00");
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes this playlist as the manager's current one before sending SAVE, because the
     * manager saves the list it holds, not anything in the intent.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev130378.app196718.Radio115741.PlaylistManager.action.SAVE", null, this, Radio115741_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio115741_playlist.json");
        Radio115741_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands a reloaded playlist to the service, keeping the service's current track and state
    private void syncServicePlaylist(Playlist newList)
    {
        // Nothing happens without a bound service or a new list; a service with no list simply
        // receives the new one.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service's list does not match the activity's current list but is the
                // same playlist as the new one, the current index is carried over. The service
                // list's index is used if its item is the service's current item; otherwise the
                // current item is looked up in the new list, first by item and then by uri. For
                // example, an index pointing at X while Y plays, with Y at 5 in the new list,
                // gives index 5.
                if ( ! serviceList.matches(playlist)) {
                    // A service holding a different playlist keeps it: the method returns before
                    // the hand-off below.
                    if ( ! serviceList.isSamePlaylist(newList))
                        return;
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1)
                                index = newList.indexOfUri(current.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index))
                        newList.setCurrentIndex(index);
                }
                // The service's playback state is copied into the new list, so the rows show the
                // right state after a reload.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    @Override
    public final void onItemClick(int trackIndex)
    {
        // Negative indexes from the adapter are ignored; any other index goes to playTrack.
        if (trackIndex < 0)
            return;
        playTrack(trackIndex);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry's group id names the action and its item id carries the track index, which
     * onContextItemSelected reads back. This menu adds groups 1 to 4 and 6; groups 11 to 19 are
     * handled there but are not added here.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist == null || ! playlist.isValidIndex(trackIndex))
            return;
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A ringtone entry appears only when ringtones are allowed and the device has a phone.
        if (ringtoneAllowed && isPhoneDevice()) menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed) menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed) menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed) menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
    }

    /**
     * The item id is the track index and the group id picks the action; an item id of -1 and
     * unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        int index;
        AudioItem audioItem;
        Intent intent;
        String description;
        Intent shareIntent;
        boolean playlistMatch;
        RecyclerView.Adapter adapter;

        index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Sound actions need WRITE_SETTINGS first. Without it, the system settings screen
            // opens with request code 50, and onActivityResult continues into the storage
            // permission step.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            // Shares the track description as plain text, falling back to the app label from
            // AppIconResolver; a missing playlist or item only shows a toast.
            case 4:
                if (shareAllowed) {
                    shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            description = describeTrack(audioItem);
                            if (description.length() == 0)
                                description = getString(R.string.listening_to, AppIconResolver.getLabel(this, accentColor));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                return true;
            // pendingTrackInfoItem must be set before showDialog, because onPrepareDialog for the
            // progress dialog starts the lookup task from that field.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause is sent only when the service holds this playlist and the index is its current
            // track; any other row is ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ( ! playlistMatch || ! playlist.isCurrentIndex(index)) return true;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            // Stop follows the same rule as pause: only the current track of this playlist can be
            // stopped from its row.
            case 17:
                if (audioService != null && playlist != null) {
                    playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ( ! playlistMatch || ! playlist.isCurrentIndex(index)) return true;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            // For the current track the service seeks to 0 and the cached position is reset as
            // well. For other tracks only the cache's stored position is reset, and that needs a
            // bound cache service. Rows are redrawn after either reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean retry = false;
                    playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistMatch && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(index), 0);
                        }
                        retry = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(index), 0);
                        retry = true;
                    }
                    if (retry) {
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                    return true;
                }
                return true;
            // Download, then play. The PLAY intent carries the track index, player type, playlist
            // id, manager prefix, title and a PendingIntent that reloads the playlist. It is
            // wrapped in a PendingIntent for the cache service to fire when the download ends.
            // Each PendingIntent gets its own IdGenerator request code, so one does not replace
            // another.
            case 11:
                if (playlist == null || (audioItem = playlist.getItem(index)) == null || !audioItem.isCacheable() || audioItem.type.isLiveStream())
                    return true;
                int downloadRequestId = IdGenerator.next();
                final Playlist p = playlist;
                final AudioItem i = audioItem;
                final String title = i.title;
                final Intent playIntent = new Intent("com.mivorio.dev130378.app196718.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
                if (p != null)
                    playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID", p.id);
                playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX", Radio115741_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                    playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TITLE", title);
                final Intent reloadIntent = Radio115741_PlaylistManager.createLoadIntent(Radio115741.this, "Radio115741_playlist.json");
                PendingIntent reloadPendingIntent = PendingIntent.
                        getService(Radio115741.this, IdGenerator.next(), reloadIntent, 0);
                playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT", reloadPendingIntent);
                final PendingIntent playPendingIntent = PendingIntent.getService(Radio115741.this, downloadRequestId, playIntent, 0);
                // A null PendingIntent ends the action with a toast before any download is
                // requested.
                if (playPendingIntent == null) {
                    Toast.makeText(Radio115741.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                // A bound cache service is called directly; otherwise a DOWNLOAD intent with
                // AUTOPLAY true starts the service with the same play intent.
                if (cacheService != null) {
                    cacheService.download(i.uri, false, true, playPendingIntent);
                } else {
                    final Intent downloadIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", i.uri);
                    downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT", playPendingIntent);
                    startService(downloadIntent);
                }
                eventName();
                getActivityTitleForAnalytics();
                return true;
            // Plain download with the same item checks; the fallback intent sets AUTOPLAY false
            // and carries no play intent.
            case 12:
                if (playlist == null || (audioItem = playlist.getItem(index)) == null || !audioItem.isCacheable() || audioItem.type.isLiveStream())
                    return true;
                if (cacheService != null) {
                    cacheService.download(audioItem.uri);
                } else {
                    final Intent downloadIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            // Cancelling needs a bound cache service; there is no intent fallback, so the action
            // does nothing while unbound.
            case 13:
                if (playlist != null && cacheService != null && (audioItem = playlist.getItem(index)) != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
                return true;
            // Deletes the cached copy, through the bound service or else with a DELETE intent to
            // the cache service.
            case 19:
                if (playlist != null && (audioItem = playlist.getItem(index)) != null) {
                    if (cacheService != null) {
                        cacheService.delete(audioItem.uri);
                    } else {
                        final Intent deleteIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Request code 50 is the WRITE_SETTINGS screen. The result code is ignored and
     * canWriteSettings is checked again; if the grant is still missing the pending request is
     * dropped, otherwise it goes on to the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if ( ! canWriteSettings()) {
                pendingSoundType = -1;
                pendingSoundTrack = -1;
            } else if (pendingSoundType != -1 && pendingSoundTrack != -1) {
                setSoundAfterPermission(pendingSoundType, pendingSoundTrack);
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
     * Request codes 1 to 3 are sound types and map to RingtoneManager types 1, 2 and 4 on a grant.
     * The pending values are cleared in every case, including denial and codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String [] permissions, final int [] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingSoundTrack, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingSoundTrack, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingSoundTrack, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingSoundTrack = -1;
    }

    /**
     * Stores the request, then asks for confirmation before opening the system's write-settings
     * screen for this package with request code 50. A negative answer or a cancel drops the
     * request.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex)
    {
        pendingSoundType = soundType;
        pendingSoundTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        permissionIntent.setData(Uri.parse("package:com.mivorio.dev130378.app196718"));
                        startActivityForResult(permissionIntent, 50);
                        return;
                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
                pendingSoundType = -1;
                pendingSoundTrack = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingSoundType = -1;
                pendingSoundTrack = -1;
            }
        });
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing this playlist, so
     * playback of another list leaves the play button here. The buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio115741_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Play hands this playlist to the service and starts its current index (0 without a playlist).
     * Play, pause and stop do nothing while the service is unbound.
     */
    @Override
    public void onClick(View view)
    {
        final Intent pauseIntent;
        final Intent stopIntent;

        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // With the service holding this playlist, prev and next go to the service.
                // Otherwise only this list's current index moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    stopIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                } else  if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    stopIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle flips between SEQUENTIAL and SHUFFLE based on the stored mode, not on
                // the list's own field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist
                // counts as OFF.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                    case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                    case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                }
            }
        }
    }

    /**
     * True whenever the bound service holds the same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * One Toast is reused, so a new message replaces the shown one instead of queueing behind it;
     * null or empty messages are ignored.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A toolbar value of -1 means the foreground colour is taken from the toolbar_theme attribute
     * when it resolves; any other value is used as given. The colour tints the play, pause and
     * stop icons and the title and time texts.
     */
    private void applyToolbarTheme(int toolbar)
    {
        int themeRes;

        if (toolbar == -1) {
            themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else
            activeColor = toolbar;
        secondaryColor = activeColor;
        themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0)
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeRes), activeColor);
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Turns a RingtoneManager type into its display name for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resid;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: resid = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resid = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resid = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resid);
    }

    /**
     * Checks in order that external storage is mounted, the index is valid, the item is not a live
     * stream, and the device is a phone or the type is not a ringtone. It then hands the item, the
     * playlist folder and the type to SetRingtoneService, whose answer is broadcast to
     * SetRingtoneReceiver. Each failed check shows its own toast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        AudioItem item;
        String folderPath;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if ( ! item.type.isLiveStream()) {
                        // Notification and alarm sounds can be set without a phone; a ringtone on
                        // a device without one gets the toast below.
                        if (isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            folderPath = playlist.folder;
                            Intent soundIntent = new Intent(this, SetRingtoneService.class);
                            soundIntent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", item);
                            soundIntent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER", folderPath);
                            soundIntent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(soundIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    // Stops the blinking of the time display and leaves it visible
    private void doBlinkOn()
    {
        // Does nothing until timeView has been looked up, so an early call neither stops the timer
        // nor changes visibility.
        if (blinkTimer != null && timeView != null) {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    // Starts blinking the time display while paused
    private void doBlinkOff()
    {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved state, reads the auto-play
     * extra, then either starts a playlist load or builds the list from resources, and finally
     * applies the theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio115741_activity_title);
        // The stub is replaced by the radio_controls layout; an inflated id of -1 (View.NO_ID)
        // keeps the id set in that layout.
        ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.radio_controls);
            musicStub.setInflatedId(-1);
            View view = musicStub.inflate();
            if (view == null)
                musicStub.setVisibility(View.GONE);
        }

        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; later code uses recyclerView without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppIconResolver.resolve(this);
        
        boolean needLookupInfo = false;
        
        // Track info state is restored so the dialog can be shown again. A saved pending lookup
        // item sets needLookupInfo, and that forces the load below to use a maximum age of 0.
        if (savedInstanceState != null) {
            needLookupInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needLookupInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                needLookupInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent extras = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation after rotation does not
        // start the track again.
        if (extras != null && savedInstanceState == null)
        {
            autoPlayTrack = extras.getIntExtra("AutoPlayTrack", -1);
            extras.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // If the manager is not already loading, expandable resources are loaded from the saved
        // JSON (one day old at most, or age 0 while track info is involved). Fixed resources are
        // built at once and shown through updateList.
        if ( ! Radio115741_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio115741_track_types, R.array.Radio115741_track_files);
            if (playlistExpandable)
            {
                needsRefresh = true;
                long maxAge = showingTrackInfo || needLookupInfo ? 0 : 86400000L;
                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKey = "Radio115741/radio_playlist_196718_130378_115741";
                builder = builder.withResources(this,R.array.Radio115741_track_files,R.array.Radio115741_track_titles,R.array.Radio115741_track_descriptions,R.array.Radio115741_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                updateList();
            }
        }
        else
        {
            // While a load is running, only a fresh start recomputes the flags, and a restored
            // activity keeps its saved ones. The spinner is shown if the manager is expanding.
            if (savedInstanceState == null)
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio115741_track_types, R.array.Radio115741_track_files);
            if (Radio115741_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager manager = (WindowManager)getSystemService(WINDOW_SERVICE);
        final Display display = manager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog fills them on every
     * show. removeDialog throws the progress dialog away, so the next show builds and prepares it
     * again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // OK and cancel both clear showingTrackInfo, so a closed dialog is not
                            // restored after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });
            return builder.create();
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Cancelling the progress dialog stops a running lookup and clears the pending
                    // item; once the task has finished and been cleared, cancelling does nothing
                    // more.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return dialog;
        default: return super.onCreateDialog(id);
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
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
     * Share is forced onto the action bar when visible. The refresh item is kept only when
     * needsRefresh is set, and a spinner requested earlier starts now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * True for any non-null string that differs from lastBadHtml; for example, lastBadHtml null
     * and uri "x" give true, while a null argument gives false.
     */
    private boolean hasNewHtml(String newHtml)
    {
        return newHtml != null && ! newHtml.equals(lastBadHtml);
    }

    /**
     * Writes the mode to this list and to the service's list object, then stores it under
     * PLAYLIST_MODE, which getPlaylistMode and the loaders read. A toast shows only when a message
     * is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * The service, this list and preferences all get the new mode. The load and expand paths in
     * this class set repeat to OFF rather than reading REPEAT_MODE back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup and stops the blink. The service reference is dropped here, while
     * unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share uses the service's now-playing text (never the no-track string) plus the uri for
     * remote items. Without a track it describes this list's current item, and with nothing at all
     * it uses the app label. Shuffle items leave consumed false, so they also reach the
     * superclass; repeat items count as consumed only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        String nowPlayingName = null;
        AudioItem current = null;
        int id = item.getItemId();
        boolean consumed = false;
        Intent intent;
        if (id == R.id.share) {
            nowPlayingName = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track)))
                    nowPlayingName = getString(R.string.listening_to, trackTitle);
                current = audioService.getCurrentItem();
                if (current != null && current.isRemote()) {
                    if (nowPlayingName.length() > 0) nowPlayingName += " ";
                    nowPlayingName += current.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                current = playlist.getCurrentItem();
                String description = describeTrack(current);
                nowPlayingName = description;
            }
            String itemNowPlaying = nowPlayingName;
            if (nowPlayingName.length() == 0) itemNowPlaying = getString(R.string.listening_to, AppIconResolver.getLabel(this, accentColor));
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, itemNowPlaying);
            startActivity(intent);
            consumed = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            consumed = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
        } else if (id == R.id.refresh) {
            // The list position is saved before the expansion replaces the list, so updateList can
            // scroll back to it.
            savePlaybackState();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            consumed = true;
        }

        // Unhandled items go to the superclass, and its answer becomes the result.
        if ( ! consumed) {
            if (super.onOptionsItemSelected(item))
                return true;
            consumed = false;
        }
        return consumed;
    }

    /**
     * Saves the scroll position and player state on every pause and clears retainingConfig.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * For the info dialog, each section (artist, album, year, stream, description) with its
     * heading and line is shown only when its text is non-empty and hidden with GONE otherwise.
     * For the progress dialog, the lookup task is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        View view;
        ScrollView scroll;
        final ScrollView finalScroll;
        AudioItem item;
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                view = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        finalScroll = scroll;
                        if (finalScroll != null) {
                            // The scroll is posted so it runs after the new description has been
                            // laid out; scrolling earlier could stop at the old content height.
                            finalScroll.post(new Runnable(){
                                @Override
                                public final void run()
                                {
                                    finalScroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
            break;
        // Live streams use RemoteInfoTask, assets use AssetInfoTask, and everything else uses
        // StreamInfoTask. The task's callback opens the info dialog.
        case DIALOG_GETTING_TRACK_INFO:
            // Live streams whose uri equals lastBadHtml skip the network lookup and show the
            // dialog with empty info.
            item = pendingTrackInfoItem;
            String url;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        RemoteInfoTask remoteTask = new RemoteInfoTask(new TrackInfoListener(){
                            @Override
                            public void onTrackInfo(final TrackInfo2 trackInfo)
                            {
                                showTrackInfo(item, trackInfo);
                            }
                        });
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                        break;
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                        break;
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener callback = new TrackInfoListener(){
                        @Override
                        public void onTrackInfo(final TrackInfo2 trackInfo)
                        {
                            showTrackInfo(item, trackInfo);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            url = item.uri;
                            // Asset paths get the playlist folder in front when one is set; for
                            // example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                            final String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && ! "".equals(folder))
                                url = folder + "/" + url;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor. The catch clears the task and posts the dialog with
                            // empty info instead.
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(url)});
                        } catch (final IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) handler.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                        break;
                    }
                    StreamInfoTask urlTask = new StreamInfoTask(callback);
                    trackInfoTask = urlTask;
                    urlTask.execute(new String[]{item.uri});
                    break;
                }
            } else if (handler != null) handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable playlists are refreshed on restart. After EXPANDED the list is expanded
     * again, after SAVED it is reloaded with a one-day maximum age, and any other status changes
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio115741_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate reads back. The dialog's scroll position is
     * taken from the live view only while the info dialog is showing; otherwise the last stored
     * value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Both services are bound once per start cycle, guarded by serviceBound and serviceBinding.
     * The four receivers are registered only when their fields are null, which onStop restores.
     * refreshPlaybackUi does nothing until the audio service has connected.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if ( ! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev130378.app196718.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard, so onStop uses the player flags to
            // decide whether to unbind it.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app196718.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringFilter = new IntentFilter("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET");
            ringFilter.addAction("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR");
            ringFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev130378.app196718.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.Radio115741.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio115741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio115741.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio115741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio115741.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves expandable playlists unless the manager is already saving, and cancels the cache sync.
     * bindingRequested is read before the player flags are reset, so the cache connection is
     * unbound even if the player bind never completed.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && ! Radio115741_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        boolean bindingRequested = serviceBinding;
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || bindingRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The progress updater is removed, and the cached title and seek bar views are dropped so
        // they are looked up again after the next start.
        if (timeView != null) timeView.removeCallbacks(progressUpdater);
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A toolbar colour of -1 leaves the controls' background unchanged. The foreground colour goes
     * to applyToolbarTheme, where -1 means the colour is taken from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {

    }
}
