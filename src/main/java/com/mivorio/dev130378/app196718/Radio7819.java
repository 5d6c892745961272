/*
 * An Android screen that shows a radio playlist in a RecyclerView and controls playback through a
 * bound AudioService, while a bound AudioCacheService tracks downloaded copies of the tracks.
 * onStart binds both services and registers local broadcast receivers for player state, ringtone
 * results, cache status and playlist-manager events. onStop saves an expandable playlist, cancels
 * the cache sync task, unbinds the services and unregisters every receiver. The playlist is either
 * built here from resource arrays or loaded and expanded by Radio7819_PlaylistManager, whose
 * broadcasts replace it, hand it to the service and rebind the list. Row context menus set system
 * sounds behind permission checks, share text, manage cached downloads and fetch track info into
 * dialogs whose texts survive recreation.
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
import android.graphics.Color;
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

public class Radio7819
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Created once in the static block below and shared by every instance; isParentReachable
     * passes it this activity and a fixed key string to decide whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentChecker parentChecker;

    static {
        parentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * Kept so savePlaylistPosition can read the first fully visible row and refreshList can scroll
     * back to the row saved earlier.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Holds the PlaylistAdapter created in refreshList; many handlers below cast its adapter or
     * call notifyDataSetChanged on it after a playback or cache state change.
     */
    protected RecyclerView recyclerView;
    private AudioServiceReceiver audioServiceReceiver;
    private MenuItem refreshMenuItem;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * When true, the next service connection, or refreshList with a bound service, starts track 0;
     * both places clear it after checking, and onCreate sets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in each onPause.
     */
    private boolean retainedInstance;
    /**
     * Records that the refresh spinner must be shown once the refresh menu item exists:
     * showRefreshItem sets it while the item is still missing, onCreateOptionsMenu replays it, and
     * it is saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set from
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist that Radio7819_PlaylistManager must load
     * or expand; it controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Both set by cacheConnection; audioCacheService stays null until the cache service connects,
     * so every caller checks it, and several fall back to sending an intent to the service
     * instead.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Background color of the music controls bar, taken from the toolbar swatch unless that swatch
     * is plain white.
     */
    private int toolbarColor;

    /**
     * Resolved once in onCreate through AppIconResolver and used to get the app label for the
     * fallback share text; -1 means not resolved yet.
     */
    int colorIndex = -1;

    /**
     * Request code (A) and playlist position (B) of a ringtone, notification or alarm action
     * waiting for a permission; both are -1 when nothing is pending and are reset together on
     * every finish, refusal or cancel.
     */
    private int pendingPermissionA = -1;
    private int pendingPermissionB = -1;

    /**
     * Registered in onStart and removed in onStop for the two result actions of the ringtone
     * service that setSoundForItem starts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            if ("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Registered in onStart for the cache service's status-change broadcast and unregistered in
     * onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent i) {
        }
    }
////////////////////////////////////////////////////////////////////////////////////////////////////

    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader playlistLoadTask;

    /**
     * Overwritten from PodcastPreferences on every onStart, so STREAM only holds before the first
     * start.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, so each new message replaces the text of the same
     * Toast instead of creating another.
     */
    private Toast toast = null;

    /**
     * themeColorA tints the player icons and texts; themeColorB is a tint derived from it. Both
     * start as a partly transparent white and are replaced in applyThemeColor.
     */
    private int themeColorA = 0xDFFFFFFF;
    private int themeColorB = 0xDFFFFFFF;

    /**
     * Set the swatch colors.
     *
     * @param color int
     * @param orig  int
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int orig) {
        // Plain white is treated as no usable swatch, so the bar keeps its background and only
        // applyThemeColor below runs.
        if (color != Color.WHITE) {
            toolbarColor = color;
            // The lookup can return null when the bar isn't in the current layout, hence the
            // check.
            LinearLayout l = (LinearLayout) findViewById(R.id.music_controls);

            if (l != null) {
                l.setBackgroundColor(toolbarColor);
            }
        }

        // Receives the unmodified swatch color, so white here also triggers the theme fallback
        // inside applyThemeColor.
        applyThemeColor(orig);
    }


    /**
     * Non-white input is used as is. White input is replaced by the text color of the toolbar
     * theme when that theme attribute resolves to a resource; when it doesn't, themeColorA keeps
     * its earlier value. Every view lookup below is null-checked, so missing controls are skipped.
     */
    private void applyThemeColor(int origColor) {
        if (origColor == Color.WHITE) {
			/*
			 * Set themeColor based on colorPrimary theme attribute.
			 */
            int tbTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (tbTheme != 0) {
                int colorPrimary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tbTheme));
                origColor = colorPrimary;
                themeColorA = origColor;
            }
        } else {
            themeColorA = origColor;
        }
        // Without a toolbar theme themeColorB equals themeColorA; with one it becomes the tint
        // ThemeUtils derives from themeColorA in that theme.
        themeColorB = themeColorA;

        int t = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (t != 0) {
            int tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, t), themeColorA);
            themeColorB = tintColor;
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its pixels with the tint, so the
            // whole icon shows in themeColorA.
            v.setColorFilter(themeColorA, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(themeColorA, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(themeColorA);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(themeColorA);
        }

        v = (ImageView) findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(themeColorA, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * AudioService interface
     */

    private AudioService audioService;

    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Runs on the main thread when the AudioService bind from onStart or playTrack completes: it
     * stores the service, refreshes the controls, shares the playlist with the service and then
     * starts any pending auto-play.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName classname, IBinder service) {
                    // The binder wraps a reference to the service; the value read from it is
                    // null-checked below before use.
                    ServiceBinder b = (ServiceBinder) service;
                    audioService = (AudioService) b.serviceReference.get();
                    // Set even when the reference was empty; onStop uses this flag to decide
                    // whether to unbind.
                    serviceBound = true;

                    updatePlaybackUi();

                    if (audioService != null) {
                        // A paused playback of this screen's playlist resumes the blinking time
                        // display, as the Paused broadcast would.
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }

                    if (playlist != null && audioService != null) {
                        Playlist pl = audioService.getPlaylist();
                        // When the service already holds a non-empty playlist that isSamePlaylist
                        // reports as ours, the service's instance replaces the local one so index
                        // and state agree, and the adapter shows it. A service holding a different
                        // non-empty playlist is left untouched.
                        if (pl != null && pl.size() != 0) {
                            if (playlist.isSamePlaylist(pl)) {
                                playlist = pl;
                                audioService.playerType = PLAYER_TYPE_RADIO;
                                audioService.setAutoPlay(false);
                                PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                                if (a != null) {
                                    a.setPlaylist(pl);
                                }
                            }
                        } else {
                            // A missing or empty service playlist is replaced by ours without
                            // starting playback.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoPlay(false);
                        }
                        // A track index from the launching intent wins over autoPlayPending: it is
                        // played, both markers are cleared and the method ends. Example: an
                        // EXTRA_AUTOPLAY_TRACK of 2 plays index 2, and track 0 is not started.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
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
                public void onServiceDisconnected(ComponentName classname) {
                    serviceBound = false;
                }
            };

	/* **********************************************************************************************
	 * AudioCacheService interface
     ***********************************************************************************************
     */

    private static boolean sharedFlag = true;

    /**
     * From API 23 (M) changing system settings needs the separate write-settings access that
     * Settings.System.canWrite reports; on earlier versions the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    /**
     * Connection to AudioCacheService, bound together with the player in onStart and unbound in
     * onStop.
     */
    private ServiceConnection cacheConnection =

            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName classname, IBinder service) {
                    ServiceBinder binder = (ServiceBinder) service;
                    audioCacheService = (AudioCacheService) binder.serviceReference.get();
                    audioCacheBound = true;

                    // The cache file is set before mergeCache and before the sync task starts, so
                    // both work against the same cache.
                    audioCacheService.setCacheFile("audio_cache.dat");

                    audioCacheService.mergeCache("Radio7819_cache.dat");
                    // The list's cache states are brought in line with the files now that the
                    // cache is known.
                    syncTask = new CacheSyncTask(Radio7819.this);
                    // The task is kept in syncTask so onStop can cancel it; each new connection
                    // replaces it with a new task.
                    syncTask.execute();
                }

                @Override
                public void onServiceDisconnected(ComponentName classname) {
                    audioCacheBound = false;
                    // playlistLoadTask is cleared together with the bound flag.
                    playlistLoadTask = null;
                }
            };

    /**
     * Switches for the context menu entries; onContextItemSelected tests the same flags again, so
     * an entry does nothing if it reaches the handler while its flag is false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action and shows it with an icon.
     */
    private boolean shareVisible = true;


    /**
     * Visibility the next blink tick applies to the time view; it flips after each tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Alternates the time view between visible and invisible on each tick; started when playback
     * of this playlist is paused, and stopped, with the view made visible again, on Stopped,
     * Playing and Preparing, and in onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility;
                if (titleBlinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Background pass that brings each cache entry of the playlist in line with the files on disk,
     * the caching preferences and the live player state. doInBackground returns a Boolean telling
     * whether any entry changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * A direct reference to the activity; onStop cancels the task so the loop ends early once
         * the screen stops.
         */
        Radio7819 host;

        CacheSyncTask(Radio7819 activity) {
            host = activity;
        }

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;
            // The fields are read once at the start, so a playlist or service replaced during the
            // run is not seen.
            Playlist playlist = host.playlist;
            AudioService audioService = host.audioService;
            if (playlist != null && host.audioCacheService != null) {
                // CachePrefs tell whether cached files are kept and whether queued entries are
                // downloaded automatically.
                boolean keepCachedFiles = CachePrefs.isCachingEnabled();
                boolean autoCache = CachePrefs.isAutoDownloadEnabled();

                boolean playlistIsCurrent = false;
                AudioItem currentItem = null;
                if (audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item; without a service currentItem stays null and itemIsCurrent is
                    // false through the audioService check below.
                    playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentItem = playlistIsCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                }
                int n = playlist.size();

                for (int k = 0; k < n; k++) {

                    // Checked before every item, so cancel(true) from onStop stops the walk
                    // between two items.
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = playlist.getItem(k);
                    if (item != null) {
                        String uri = item.uri;
                        boolean itemIsCurrent = audioService != null && item.matches(currentItem);
                        boolean isCached = host.audioCacheService.hasItem(uri);
                        if (isCached) {
                            CacheItem ci = host.audioCacheService.getItem(uri);
                            // A cached entry survives only while caching is on and its file
                            // exists; with caching off fileExists stays false. Example:
                            // keepCachedFiles false and a cached entry lead to setDownloaded(uri,
                            // false) and changed = true.
                            if (ci.cached) {
                                // Keep the entry only while its cached file still exists
                                boolean fileExists = false;
                                if (keepCachedFiles) {
                                    fileExists = false;
                                    String fileName = ci.fileName;
                                    if (host.audioCacheService != null) {
                                        if (fileName != null && fileName.length() > 0) {
                                            String path = host.audioCacheService.getPath(fileName);
                                            File f = new File(path);
                                            fileExists = f.exists();
                                        }
                                    }
                                }
                                if (!fileExists) {
                                    host.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCachedFiles) {
                                    boolean fileExists = false;
                                    String fileName = ci.fileName;
                                    if (host.audioCacheService != null) {
                                        if (fileName != null && fileName.length() > 0) {
                                            String path = host.audioCacheService.getPath(fileName);
                                            File f = new File(path);
                                            fileExists = f.exists();
                                        }
                                    }
                                    if (fileExists) {
                                        host.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        host.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    host.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // Queueing downloads and cleaning up play states happen only while the
                            // player service is bound.
                            if (audioService != null) {
                                CacheItem.CacheState state = ci.state;
                                // Queued entries are downloaded only with auto download on, and
                                // only for cacheable items that are not live streams.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            host.audioCacheService.download(item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on an item that is not the
                                    // service's current item of this playlist is set to STOPPED.
                                    if (!playlistIsCurrent || !itemIsCurrent) {
                                        host.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }

                                }
                            }
                        }
                        // playlistIsCurrent can be true only with a service, so audioService is
                        // non-null here. The current item follows the service: streaming gives
                        // STREAMING, other playback PLAYING, pause PAUSED; a stopped service
                        // changes nothing.
                        if (playlistIsCurrent && itemIsCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    host.audioCacheService.setState(uri,
                                            CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    host.audioCacheService.setState(uri,
                                            CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (audioService.isPaused()) {
                                host.audioCacheService.setState(uri,
                                        CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }

            } else {
                if (host.playlist != null) {
                    // No cache service!?
                    AudioCacheService acs = host.audioCacheService;
                }
            }
            // Boxed to Boolean for the untyped AsyncTask result.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean comes from doInBackground; a cancelled task skips the redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (host.recyclerView != null) {
                        RecyclerView.Adapter a = host.recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    private CacheSyncTask syncTask;

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title string reported to the analytics layer of the superclass.
        return getString(R.string.Radio7819_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_ANALYTICS_TYPE;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.mivorio.dev130378.app196718.MivorioActivity#isParentReachable()
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Joins "Radio" and "_event" and lowercases the result, giving "radio_event".
     */
    private static String eventName() {
        String name = "Radio";
        name += "_event";
        return name.toLowerCase();
    }

    /**
     * Builds share text for one item: the title, then album, artist and year in parentheses for
     * those present, then the uri for remote items; a missing title falls back to the uri alone.
     * Example: title "Song", no album, artist "Band", year "1999" and a remote uri u give "Song
     * (Band, 1999) u", which is then put into the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses appear only when at least one of album, artist or year is non-empty;
                // with all three empty the plain title is used.
                if (hasAlbum || hasArtist || hasYear) {
                    String s = "";
                    s += title;
                    s += " (";
                    // With an album, artist and year follow it, each after ", "; e.g. album "A",
                    // no artist and year "2001" give "(A, 2001)".
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", ";
                            s += artist;
                        }
                        if (hasYear) {
                            s += ", ";
                            s += year;
                        }
                    } else {
                        if (hasArtist) {
                            s += artist;
                            if (hasYear) {
                                s += ", ";
                                s += year;
                            }
                        } else {
                            if (hasYear) {
                                s += year;
                            }
                        }
                    }
                    title = s + ")";
                }
                listeningTo = title;
                // Remote items get their uri appended, with a separating space only after
                // non-empty text.
                if (item.isRemote()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.uri;
                }
            } else {
                // A null item leaves listeningTo empty, so the listening_to template is filled
                // with an empty string.
                if (item.uri != null && item.uri.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Request code 50 is the write-settings screen opened in requestWriteSettingsPermission. If
     * access was granted there and a sound action is still pending, the flow moves on to the
     * storage-permission step; without access the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                // Returning from the write settings screen
                if (canWriteSettings()) {
                    if (pendingPermissionA != -1 && pendingPermissionB != -1) {
                        setSoundWithPermission(pendingPermissionA, pendingPermissionB);
                    }
                } else {
                    pendingPermissionA = -1;
                    pendingPermissionB = -1;
                }
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Row click from PlaylistAdapter; negative positions mean no row and are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Second step of setting a sound, after write-settings access: stores the pending action, then
     * asks for WRITE_EXTERNAL_STORAGE if needed, explaining first when the system says a rationale
     * should be shown. The answer arrives in onRequestPermissionsResult under the same request
     * code. With the permission already granted the sound is set at once and the pending action
     * cleared.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingPermissionA = requestCode;
        pendingPermissionB = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // The stored request code is reused, so
                                    // onRequestPermissionsResult can tell ringtone, notification
                                    // and alarm apart.
                                    ActivityCompat.requestPermissions(Radio7819.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingPermissionA);
                                } else {
                                    pendingPermissionA = -1;
                                    pendingPermissionB = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionA = -1;
                                pendingPermissionB = -1;
                            }
                        });
                return;
            }
            // Without a rationale the system prompt is shown directly; the pending values stay set
            // until its answer arrives.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes other than the three sound codes do nothing here, but the pending values
        // are still cleared below.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE_PERMISSION: {
                setSoundForItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND_PERMISSION: {
                setSoundForItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_SET_ALARM_SOUND_PERMISSION: {
                setSoundForItem(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        pendingPermissionA = -1;
        pendingPermissionB = -1;
    }

    /**
     * First step when write-settings access is missing: explains, then opens the system screen
     * that manages that access with request code 50, which onActivityResult handles. Refusing or
     * cancelling the dialog drops the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionA = requestCode;
        pendingPermissionB = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent i = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package: data uri points the settings screen at this app only.
                            i.setData(Uri.parse("package:com.mivorio.dev130378.app196718"));
                            startActivityForResult(i, 50);
                        } else {
                            pendingPermissionA = -1;
                            pendingPermissionB = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionA = -1;
                        pendingPermissionB = -1;
                    }
                });
    }

    /**
     * Shows a two-button alert; both buttons go to the same listener, which tells them apart by
     * the which value (BUTTON_POSITIVE for OK), while dismissal by back key or outside touch goes
     * to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the position is
     * valid, the item is not a live stream and, for ringtones, that the device has a phone; each
     * failure shows a long toast and stops. Otherwise SetRingtoneService is started with the item,
     * the playlist folder and the RingtoneManager type.
     */
    private void setSoundForItem(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(i);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name; any value other than TYPE_ALARM,
     * TYPE_RINGTONE or TYPE_NOTIFICATION throws IllegalArgumentException, so callers must pass one
     * of those three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Builds the per-row context menu: each entry's item id is the playlist position and its group
     * id the action, which onContextItemSelected reads back. A missing playlist or invalid
     * position gives an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(GROUPID_SHOW_TRACK_INFO, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    // With no item only the header differs; the entries below are still added for
                    // a valid position.
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone, the same condition setSoundForItem checks
                // before starting the service.
                if (ringtoneAllowed && hasPhoneService()) {
                    contextMenu.add(GROUPID_SET_RINGTONE, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    contextMenu.add(GROUPID_SET_NOTIFICATION_SOUND, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    contextMenu.add(GROUPID_SET_ALARM_SOUND, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    contextMenu.add(GROUPID_SHARE, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

// Context menu Group Ids
    private static final int GROUPID_SET_RINGTONE = 0x01; // 1
    /**
     * Group ids tell onContextItemSelected which action a menu entry stands for, while the item id
     * carries the playlist position.
     */
    private static final int GROUPID_SET_NOTIFICATION_SOUND = 0x0002; // 2
    private static final int GROUPID_SET_ALARM_SOUND = 0x0003; // 3
    private static final int GROUPID_SHARE = 0x0004; // 4

    private static final int GROUPID_SHOW_TRACK_INFO = 0x0006; // 6

    // Context menu for possible download entries
    private static final int GROUPID_DOWNLOAD_AND_PLAY = 0x000B;  // 11
    /**
     * Groups 11 to 19 cover download, cache and transport actions, each handled by its own case in
     * onContextItemSelected.
     */
    private static final int GROUPID_DOWNLOAD = 0x000C; // 12
    private static final int GROUPID_REMOVE_FROM_DEVICE = 0x000D; // 13
    private static final int GROUPID_PLAY = 0x000E; // 14
    private static final int GROUPID_PLAY_FROM_DEVICE = 0x000F; // 15
    private static final int GROUPID_PAUSE = 0x0010; // 16
    private static final int GROUPID_STOP = 0x0011; // 17
    private static final int GROUPID_RESET_POSITION = 0x0012; // 18
    private static final int GROUPID_DELETE_CACHED_FILE = 0x0013; // 19

    /**
     * Dispatches a context menu choice: groupId picks the action and itemId is the playlist
     * position set in onCreateItemContextMenu. A known group that takes no action still reaches
     * the final return true; unknown groups and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        int groupId = item.getGroupId();
        if (id != -1) {
            switch (groupId) {
                case GROUPID_SET_NOTIFICATION_SOUND: {
                    if (notificationAllowed) {
                        // With write-settings access the storage-permission step runs at once;
                        // otherwise the write-settings screen is requested first and the flow
                        // resumes in onActivityResult.
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND_PERMISSION, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND_PERMISSION, id);
                        }
                        return true;
                    }
                    break;
                }
                case GROUPID_SET_RINGTONE: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_RINGTONE_PERMISSION, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE_PERMISSION, id);
                        }
                        return true;
                    }
                    break;
                }
                case GROUPID_SET_ALARM_SOUND: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_ALARM_SOUND_PERMISSION, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND_PERMISSION, id);
                        }
                        return true;
                    }
                    break;
                }
                // Shares the selected row as plain text through ACTION_SEND; a missing playlist or
                // item shows a toast and starts nothing.
                case GROUPID_SHARE: {
                    if (shareAllowed) {
                        AudioItem selectedItem;
                        int msgId = 0;
                        Intent i = null;
                        if (playlist != null) {
                            selectedItem = playlist.getItem(id);
                            if (selectedItem != null) {
                                String listeningTo = buildListeningText(selectedItem);
                                // An empty listening text is replaced by the listening_to string
                                // filled with the app label for colorIndex.
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to,
                                            AppIconResolver.getLabel(this, colorIndex));
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                // Add data to the intent, the receiving app will decide
                                // what to do with it.
                                i.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                msgId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(Radio7819.this, msgId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            msgId = R.string.error_no_playlist;
                            Toast.makeText(Radio7819.this, msgId, Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                            return true;
                        }
                    }
                    break;
                }
                // Starts a track info lookup: the item becomes pendingTrackItem and the progress
                // dialog is shown, whose onPrepareDialog starts the fetch task for that item.
                case GROUPID_SHOW_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            pendingTrackItem = selectedItem;
                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                }
                // Only cacheable items that are not live streams are downloaded; with the cache
                // service bound it is called directly, otherwise a DOWNLOAD intent with the uri
                // and AUTOPLAY false starts the service.
                case GROUPID_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            boolean isStream = selectedItem.type.isLiveStream();
                            if (selectedItem.isCacheable() && !isStream) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri);
                                    return true;
                                } else {
                                    Intent i =
                                            new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", selectedItem.uri);
                                    i.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false);
                                    startService(i);
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                }
                // Removing a download needs a bound cache service; without one the choice falls
                // through to the final return true.
                case GROUPID_REMOVE_FROM_DEVICE: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            audioCacheService.delete(selectedItem.uri);
                            return true;
                        }
                    }
                    break;
                }
                // Both play entries start the same track through playTrack.
                case GROUPID_PLAY:
                case GROUPID_PLAY_FROM_DEVICE: {
                    playTrack(id);
                    eventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                // Downloads a cacheable, non-live item and has it played afterwards: a
                // PendingIntent for the service's PLAY action carries track index, player type,
                // playlist id, manager prefix, title and a second PendingIntent that loads the
                // saved playlist through the manager. The cache service receives it directly, or
                // through a DOWNLOAD intent with AUTOPLAY true.
                case GROUPID_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            boolean isStream = selectedItem.type.isLiveStream();
                            if (selectedItem.isCacheable() && !isStream) {
                                // Fresh request codes from IdGenerator keep the PendingIntents
                                // apart, because PendingIntents that differ only in their extras
                                // are otherwise matched to one that already exists.
                                int autoPlayIntentId = IdGenerator.next();
                                Playlist playlist_ = playlist;

                                String trackTitle = selectedItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev130378.app196718.audio.action.PLAY", null,
                                        Radio7819.this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX",
                                        id);
                                playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                                if (playlist_ != null) {
                                    playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID",
                                            playlist_.id);
                                }
                                playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio7819_PlaylistManager.getPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TITLE", trackTitle);
                                }
                                Intent plMgrIntent = Radio7819_PlaylistManager.createLoadIntent(Radio7819.this, "Radio7819_playlist.json");
                                int plMgrIntentId = IdGenerator.next();
                                PendingIntent plMgrPendingIntent =
                                        PendingIntent.getService(Radio7819.this, plMgrIntentId, plMgrIntent, 0);
                                playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT",
                                        plMgrPendingIntent);

                                PendingIntent autoPlayIntent = PendingIntent.getService(
                                        Radio7819.this, autoPlayIntentId, playIntent, 0
                                );
                                if (autoPlayIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(selectedItem.uri, false,
                                                true, autoPlayIntent);
                                    } else {
                                        Intent i =
                                                new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                        i.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", selectedItem.uri);
                                        i.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", true);
                                        i.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT",
                                                autoPlayIntent);
                                        startService(i);
                                    }
                                    eventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                } else {
                                    Toast.makeText(Radio7819.this,
                                            R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                }
                // Stop and pause act only when the service holds this playlist and the chosen row
                // is its current index; any other row falls through.
                case GROUPID_STOP: {
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(id)) {
                                    audioService.playerType = PLAYER_TYPE_RADIO;
                                    audioService.setAutoPlay(false);
                                    // The action string comes from the service, and the intent
                                    // targets the service's own class.
                                    Intent i = new Intent(audioService.getStopAction(), null, Radio7819.this, audioService.getClass());
                                    startService(i);
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                }
                case GROUPID_PAUSE: {
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(id)) {
                                    audioService.playerType = PLAYER_TYPE_RADIO;
                                    audioService.setAutoPlay(false);
                                    Intent i = new Intent(audioService.getPauseAction(), null, Radio7819.this, audioService.getClass());
                                    startService(i);
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                }
                // Resets the stored position of a row to 0; for the current track of this playlist
                // the service also seeks to 0. The list is redrawn so the rows show the new
                // position.
                case GROUPID_RESET_POSITION: {
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(id), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(id), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Deleting a cached file goes to the bound cache service, or else is sent as a
                // DELETE intent with the uri.
                case GROUPID_DELETE_CACHED_FILE: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(selectedItem.uri);
                                return true;
                            } else {
                                Intent i =
                                        new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", selectedItem.uri);
                                startService(i);
                                return true;
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first, so the layout exists before the views below are looked up.
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio7819_activity_title);

        // The controls bar is a ViewStub filled with radio_controls; NO_ID lets the inflated view
        // keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not already cached, and every one found sends its
        // clicks to onClick.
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

        // setHasFixedSize tells RecyclerView that adapter changes don't change the size of the
        // list view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        if (colorIndex == -1) {
            colorIndex = AppIconResolver.resolve(this);
        }

        // isInFlight_ marks a track-info lookup that was running when the activity was recreated;
        // with an idle manager and an expandable playlist it makes the load below use a maximum
        // age of 0.
        boolean isInFlight_ = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWING);
            lastBadHtml = savedInstanceState.getString(TRACK_INFO_LAST_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(TRACK_INFO_GETTING);
            if (pendingTrackItem != null) {
                isInFlight_ = true;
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
                // A restored status text is written back into the title view right away.
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean(REFRESH_IN_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        Intent i = getIntent();
        // The auto-play extra is read only on first creation, so a recreated activity does not
        // start the track again.
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            i.getBooleanExtra(EXTRA_AUTOPLAY, false);
        }

        autoPlayPending = false;

        // isAvailable holds whether the manager is loading or expanding. When it is idle, an
        // expandable playlist is loaded through the manager and a fixed one is built here from the
        // resource arrays and bound at once; when it is busy, only the flags are set and the
        // playlist arrives later through PlaylistManagerReceiver.
        boolean isAvailable = Radio7819_PlaylistManager.isLoadingOrExpanding(this);
        if (!isAvailable) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio7819_track_types, R.array.Radio7819_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms = 24 × 60 × 60 × 1000, one day, passed as the maximum age of the
                // saved playlist file.
                long refreshInterval = 86400000L; // one day
                if (showingTrackInfo || isInFlight_) {
                    // A track-info dialog shown or being fetched passes 0 as the maximum age
                    // instead.
                    refreshInterval = 0L;
                }
                startPlaylistLoad(refreshInterval);
            } else {
                // The storage key, AUTOMATIC expand mode, stored shuffle mode, repeat OFF and
                // owner class name match what expandPlaylist uses.
                Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
                ex.storageKey = "Radio7819/radio_playlist_196718_130378_7819";
                Playlist.PlaylistExpander loaded = ex.withResources(this, R.array.Radio7819_track_files,
                        R.array.Radio7819_track_titles,
                        R.array.Radio7819_track_descriptions,
                        R.array.Radio7819_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio7819_track_types, R.array.Radio7819_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh spinner, or records it until the menu exists.
            if (Radio7819_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }

        // White forces the toolbar-theme fallback in applyThemeColor until a swatch arrives
        // through onToolbarSwatchReady.
        applyThemeColor(Color.WHITE);
    }

    /**
     * Ids for managed dialogs: onCreateDialog builds each one, and onPrepareDialog runs before
     * every showDialog.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int PROGRESS_DIALOG_ID = 3;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description, saved with the instance state and applied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Texts shown by the track info dialog; a null or empty value hides its section, and all of
     * them are saved with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; saved with the instance state, so a recreated activity
     * still knows it.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch task, cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Declared volatile so a value written on one thread is seen by reads on another; isNewHtml
     * compares the stream uri against it, and it is saved with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Builds the managed dialogs; each is kept until removeDialog, so the track-info handlers call
     * removeDialog(PROGRESS_DIALOG_ID) and the next request gets a fresh progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog rval = null;
        ProgressDialog pd = null;
        AlertDialog.Builder builder;

        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing by OK or by cancel clears showingTrackInfo, so the dialog is not
                        // restored after recreation.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                rval = builder.create();
                break;
            }
            case PROGRESS_DIALOG_ID: {
                pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch, forgets the item and
                // removes the dialog.
                pd.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(PROGRESS_DIALOG_ID);
                                }
                            }
                        });
                rval = pd;
                break;
            }
            default: {
                rval = super.onCreateDialog(id);
                break;
            }
        }

        return rval;
    }

    /**
     * Created during construction on the main thread, so runnables posted to it run on the main
     * looper.
     */
    private final Handler uiHandler = new Handler();
    private static final String ACTIVITY_ANALYTICS_TYPE = "Radio";

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout after the superclass has run.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running track-info fetch, drops the pending item and stops blinking before the
        // activity goes away; audioService is cleared so this instance keeps no service reference.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is visible the share item is always shown in the action bar with its icon;
        // otherwise it is removed.
        if (shareVisible) {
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

        // With a refreshable playlist the item is kept and, if a refresh started before the menu
        // existed, its spinner is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view; with no item yet,
     * refreshInProgress stays true so onCreateOptionsMenu shows it later. Example: expandPlaylist
     * from onRestart before the menu exists sets the flag, and the next onCreateOptionsMenu picks
     * it up.
     */
    private void showRefreshItem() {
        MenuItem refresh = refreshMenuItem;
        boolean needAction = true;
        if (refresh != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refresh);
            needAction = false;
        }
        refreshInProgress = needAction;
    }

    /**
     * Collapses the spinner when the item exists and clears the flag in every case.
     */
    private void hideRefreshItem() {
        MenuItem refresh = refreshMenuItem;
        if (refresh != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refresh);
        }
        refreshInProgress = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved every time the screen leaves the
        // foreground.
        savePlaylistPosition();
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True only for non-null text that differs from lastBadHtml. Example: with lastBadHtml "a",
     * isNewHtml("b") is true while isNewHtml("a") and isNewHtml(null) are false.
     */
    private boolean isNewHtml(String html) {
        if (html != null) {
            String lastHtml = lastBadHtml;
            if (!html.equals(lastHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs before each showing of a managed dialog. For TRACK_INFO it copies the stored texts into
     * the view, hiding each section's heading, divider and text when the value is empty. For
     * PROGRESS it starts the fetch that matches the pending item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            // Nothing is filled when the flag was cleared or the view was never inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (v != null) {
                // A missing title shows the track_has_no_title text instead of leaving the field
                // blank.
                v.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            v = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (v != null) {
                    v.setText(trackInfoArtist);
                    v.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            v = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (v != null) {
                    v.setText(trackInfoAlbum);
                    v.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            v = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (v != null) {
                    v.setText(trackInfoYear);
                    v.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (v != null) {
                    v.setText(trackInfoShoutcast);
                    v.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            v = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (v != null) {
                    v.setText(trackInfoDescription);
                    v.setVisibility(View.VISIBLE);

                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // Posted so the offset is applied after the new text is laid out; newly
                        // fetched info resets trackInfoScrollY to 0 before the dialog shows.
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }

            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }
        } else if (id == PROGRESS_DIALOG_ID) {
            // Live streams use RemoteInfoTask on the uri unless isNewHtml rejects it, assets use
            // AssetInfoTask on an asset file descriptor, and any other item uses StreamInfoTask on
            // the uri.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String uri = item.uri;
                    if (isNewHtml(uri)) {
                        pendingTrackItem = item;
                        TrackInfoListener listener = new TrackInfoResultListener(this, item);
                        RemoteInfoTask t = new RemoteInfoTask(listener);
                        pendingTask = t;
                        t.execute(uri);
                    } else {
                        // A uri equal to lastBadHtml skips the fetch and shows the empty info,
                        // which fillTrackInfo renders as title and description only.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask t = new AssetInfoTask(callback);
                        pendingTask = t;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets inside a playlist folder are opened by folder plus name; e.g.
                            // folder "music" and uri "a.mp3" open "music/a.mp3", while a null or
                            // empty folder uses the uri alone.
                            if (folder == null || "".equals(folder)) {
                            } else {
                                fileName = folder + "/" + fileName;
                            }
                            // AssetManager.openFd throws IOException for assets it can't hand out
                            // as a file descriptor, such as compressed ones; the catch then shows
                            // title and description only.
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            t.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                // Posted, so the progress dialog removal runs after
                                // onPrepareDialog has returned.
                                uiHandler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask t = new StreamInfoTask(callback);
                        pendingTask = t;
                        t.execute(item.uri);
                    }
                }
            } else {
                // Without a pending item an error toast is posted instead of a fetch.
                if (uiHandler != null) {
                    uiHandler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Bundle keys for the saved state; each put in onSaveInstanceState has a matching get in
     * onCreate.
     */
    private static final String TRACK_INFO_SHOWING = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_GETTING = "GettingTrackInfo";
    private static final String TRACK_INFO_LAST_HTML = "LastBad7Html";
    private static final String REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    private static final String STATUS_TEXT = "StatusText";

    /**
     * True while the track info dialog should be visible; saved so it comes back after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Called with RemoteInfoTask results through TrackInfoResultListener and with empty info from
     * onPrepareDialog. The pending fields are cleared at once, and the dialog switch is posted to
     * the main-thread handler, which removes the progress dialog, fills the texts and shows the
     * info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG_ID);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog texts from live-stream info: a non-empty song title is added after two line
     * breaks, e.g. "Station" and "Tune" give "Station", a blank line, then "Tune". The stream
     * status section lists online state, current and unique listeners, peak, maximum and bitrate,
     * one per line. Empty or null info leaves only title and description, and artist, album and
     * year are always cleared.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String s;
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineBreak = System.getProperty("line.separator");
            String title = trackInfo.getSongTitle();
            trackInfoTitle =
                    title.length() > 0 ? item.title + lineBreak + lineBreak + trackInfo.getSongTitle() : item.title;
            // Any non-zero online value counts as online.
            s = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            s += lineBreak;
            s += getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners);
            s += lineBreak;
            s += getString(R.string.metadata_peak_listeners,
                    trackInfo.peakListeners);
            s += lineBreak;
            s += getString(R.string.metadata_max_listeners,
                    trackInfo.maxListeners);
            s += lineBreak;
            s += getString(R.string.metadata_bitrate,
                    trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            s = "";
        }
        trackInfoShoutcast = s;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Handled ids set isHandled and return true; every other id goes to the superclass, whose
     * answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean isHandled = false;
        switch (id) {
            case R.id.share: {
                Intent i = null;
                String sharedContent = "";
                // With a service that has a track, the text comes from its now-playing text,
                // skipped when it equals no_track, plus the uri of a remote item; otherwise from
                // the playlist's current item. Example: now playing "Tune" on a remote item with
                // uri u gives the listening_to text for "Tune", a space, then u.
                if (audioService != null) {
                    if (audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0
                                && !title.equals(getString(R.string.no_track))) {
                            sharedContent =
                                    getString(R.string.listening_to, title);
                        }
                        AudioItem aitem = audioService.getCurrentItem();
                        if (aitem != null && aitem.isRemote()) {
                            if (sharedContent.length() > 0) {
                                sharedContent += " ";
                            }
                            sharedContent += aitem.uri;
                        }
                    } else {
                        if (playlist != null) {
                            if (playlist.getCurrentIndex() != -1) {
                                AudioItem aitem = playlist.getCurrentItem();
                                sharedContent = buildListeningText(aitem);
                            }
                        }
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem aitem = playlist.getCurrentItem();
                            sharedContent = buildListeningText(aitem);
                        }
                    }
                }
                // No text found anywhere falls back to the app label, so something is always
                // shared.
                if (sharedContent.length() == 0) {
                    sharedContent =
                            getString(R.string.listening_to,
                                    AppIconResolver.getLabel(this, colorIndex));
                }
                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                // Add data to the intent, the receiving app will decide
                // what to do with it.
                i.putExtra(Intent.EXTRA_TEXT, sharedContent);

                startActivity(i);
                isHandled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                isHandled = true;
                break;
            }
            // Refresh saves the list position, asks the manager to rebuild the playlist from
            // resources and shows the spinner.
            case R.id.refresh: {
                savePlaylistPosition();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            }
            // Shuffle choices store the mode without a toast and leave isHandled false.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Repeat choices count as handled only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            }
            default: {
                break;
            }
        }

        if (!isHandled) {
            boolean result = super.onOptionsItemSelected(item);
            if (result) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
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
    public void onSaveInstanceState(Bundle outState) {
        // pendingTrackItem is saved only when set, so onCreate can tell an unfinished fetch by the
        // key's presence.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(TRACK_INFO_GETTING, pendingTrackItem);
        }
        outState.putString(TRACK_INFO_LAST_HTML, lastBadHtml);
        outState.putBoolean(TRACK_INFO_SHOWING, showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise no offset
        // is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(REFRESH_IN_PROGRESS, refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Request codes for requestPermissions; the same values pick the sound type in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND_PERMISSION = 0x0002; // 2
    private static final int REQUEST_SET_RINGTONE_PERMISSION = 0x0001; // 1
    private static final int REQUEST_SET_ALARM_SOUND_PERMISSION = 0x0003; // 3

    /**
     * Sets the pending sound once the storage permission has been granted.
     *
     * @param requestCode  int
     * @param permissions  String[]
     * @param grantResults int[]
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Handles the storage-permission answer: for the three sound codes a grant sets the sound
        // for the stored position, mapping code to type, e.g. 3 gives TYPE_ALARM and 2 gives
        // TYPE_NOTIFICATION. The pending values are cleared afterwards whatever the outcome.
        switch (requestCode) {
            case REQUEST_SET_NOTIFICATION_SOUND_PERMISSION:
            case REQUEST_SET_RINGTONE_PERMISSION:
            case REQUEST_SET_ALARM_SOUND_PERMISSION: {
                // An empty grantResults array, as when the prompt is interrupted, counts as a
                // refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int type = requestCode == REQUEST_SET_ALARM_SOUND_PERMISSION ?
                            RingtoneManager.TYPE_ALARM : requestCode == REQUEST_SET_NOTIFICATION_SOUND_PERMISSION ?
                            RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_RINGTONE;
                    setSoundForItem(pendingPermissionB, type);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionA = -1;
        pendingPermissionB = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from a stopped state an expandable playlist is refreshed by the manager's
        // status: EXPANDED expands again, SAVED loads the saved file with a one-day maximum age,
        // and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio7819_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long refreshInterval = 86400000L; // one day
                startPlaylistLoad(refreshInterval);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding stays true from here until onStop, so repeated starts don't bind twice;
        // the cache service is bound in the same step.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent i =
                        new Intent("com.mivorio.dev130378.app196718.audio.action.START", null,
                                this, AudioService.class);
                // PLAYER_TYPE_RADIO identifies this screen to AudioService, here and in the other
                // intents and fields set from this class.
                i.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                bindService(i, playerConnection,
                        Context.BIND_AUTO_CREATE);
                bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }

        // Receivers are registered on each start because onStop unregisters and nulls them; the
        // null checks prevent registering twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED");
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
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev130378.app196718.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev130378.app196718.Radio7819.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio7819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio7819.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio7819.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio7819.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // updatePlaybackUi does nothing while audioService is null, as before the first
        // connection; the connection callback calls it again.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Radio7819_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling makes the sync loop stop at its next item check.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // serviceBinding is copied before it is cleared below, because the cache service was bound
        // in the same step and must be unbound even if its connection has not completed.
        boolean bindingPending = serviceBinding;
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioCacheBound || bindingPending) {
            unbindService(cacheConnection);
            audioCacheBound = false;
        }
        if (audioServiceReceiver != null) {
            // Unregister since the activity is not visible
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            // Unregister since the activity is not visible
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

        // Stops the progress loop that updatePlaybackUi posted on the time view.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Dropping the cached views makes the next lookups fetch them again, and lets
        // updatePlaybackUi rewrite the title on the next start, since it sets the title only while
        // trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /* **********************************************************************************************
     * AudioService Interface
     ***********************************************************************************************
     */

    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * Last text given to setTrackTitle, saved with the instance state and compared with no_track
     * when playback stops.
     */
    private String statusText;

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent i) {
            // Controls are updated from AudioService broadcasts only while the service holds this
            // screen's playlist.
            String action = i.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state;
                // The STATE extra must hold the exact name of a PlaybackState constant for valueOf
                // to succeed.
                String ss = i.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");
                i.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);
                state = AudioService.PlaybackState.valueOf(ss);
                switch (state) {
                    // Stopped resets seek bar and time to 0:00, shows the play button, stops
                    // blinking and clears the title unless it shows the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar =
                                    (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    // Playing refreshes time and title through updatePlaybackUi, which also
                    // schedules the progress loop, and ends any blinking.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    // Preparing shows the service's now-playing text and resets the position
                    // display to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            String tt = audioService.getNowPlayingText();
                            setTrackTitle(tt);
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Paused shows the play button and starts the blinking time display.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state broadcast so they show the new state.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION moves the seek bar when it has been found and always updates the
                // time text via TimeFormatter.
                if (seekBar != null) {
                    int sp = i.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(sp);
                    String stime = TimeFormatter.format(sp);
                    setCurrentTimeText(stime);
                } else {
                    int sp = i.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    String stime = TimeFormatter.format(sp);
                    setCurrentTimeText(stime);
                }
            } else if ("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While stopped, new text is replaced by "" unless
                // the title shows no_track. Example: stopped, title "Old", text "New" leaves an
                // empty title.
                String text = i.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() ==
                            AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the track title.
                String message = i.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, stores its
     * name under PLAYLIST_MODE for getPlaylistMode, and shows msg when given; commit writes the
     * preference synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, stores its name under
     * REPEAT_MODE, and shows msg when given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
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
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service and starts its current index, or index 0
            // without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        i.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    } else {
                        i.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", 0);
                    }
                    i.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    startService(i);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(i);
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the
                // playlist's field.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
                // playlist's mode, or OFF without a playlist.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as this screen's layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the playlist to the list and starts a pending auto-play track.
     */
    private void refreshList() {
        // Creates the adapter on the first call and later only swaps its playlist, then scrolls to
        // the row saved by savePlaylistPosition. With a bound service it also handles auto-play;
        // without one the markers stay set for the service connection.
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (recyclerView.getAdapter() == null) {
            a = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio7819);
            recyclerView.setAdapter(a);
        } else {
            a = recyclerView.getAdapter();
            if (a != null) {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) a;
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // getPreferences(0) is MODE_PRIVATE on this activity's own preferences file, the same file
        // savePlaylistPosition writes.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist p = audioService.getPlaylist();
                    boolean match = playlist.isSamePlaylist(p);
                    // The requested track starts only when the service is stopped, or paused on a
                    // different playlist; while the service plays anything, or is paused on this
                    // playlist, nothing starts. autoPlayTrack is cleared either way.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !match)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    if (!autoPlayPending) {
                        return;
                    }
                    Playlist p = audioService.getPlaylist();
                    boolean match = playlist.isSamePlaylist(p);
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !match)) {
                        playTrack(0);
                    }
                }
                // Regardless whether we are playing or not, we are no longer auto-play pending
                autoPlayPending = false;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Track index from EXTRA_AUTOPLAY_TRACK; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Stores the text in statusText even when the view can't be found, so it can be saved and
     * shown again; the view is looked up once and cached.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * The time view is looked up once and cached; onStop keeps this reference and only removes its
     * callbacks.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Shared preferences file holding shuffle and repeat modes, separate from the per-activity
     * file used by getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app196718.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode name, SEQUENTIAL when none is stored; valueOf needs a valid
     * constant name.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode rval = Playlist.ShuffleMode.valueOf(getPrefs().getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (rval == null) {
            if (playlist != null) {
                rval = playlist.shuffleMode;
            } else if (audioService != null) {
                rval =
                        audioService.getShuffleMode();
            } else {
                rval = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return rval;
    }

    /**
     * Returns OFF in every case; expandPlaylist and PlaylistManagerReceiver use it for each new
     * playlist.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Marks the index current, looks the item up through the adapter, and only when both item and
     * service exist hands over the playlist and sends PLAY with the index. If the service isn't
     * bound the same intent is used to bind; otherwise the controls refresh at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (a != null) {
            // The item is taken from the adapter, so without an adapter nothing is played.
            item = (AudioItem) a.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
                audioService.setAutoPlay(false);
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", index);
                startService(i);
                // Clearing the cached title view makes updatePlaybackUi write the new now-playing
                // text, since it sets the title only while trackTitleView is null.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist reports as this one, whether
     * playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        if (audioService != null) {
            if (playlist != null) {
                Playlist p = audioService.getPlaylist();
                return playlist.isSamePlaylist(p);
            }
        }
        return false;
    }

    /**
     * Refreshes controls for this playlist only: the title when trackTitleView is null, the time,
     * the play/pause buttons, and while playing a progress tick one second later. A position of -1
     * shows as 0:00.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int sp = audioService.getPosition();
                    String stime = sp != -1 ? TimeFormatter.format(sp) : "0:00";
                    setCurrentTimeText(stime);
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // Removing before posting keeps a single pending tick when this runs
                            // repeatedly.
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and this screen's playlist is the service's; otherwise
        // play shows.
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hands the playlist to the manager through its static setCurrentPlaylist, then sends SAVE
     * with the file name; the receiver listens for the manager's PLAYLIST_SAVED and ERROR
     * broadcasts.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev130378.app196718.Radio7819.PlaylistManager.action.SAVE", null,
                this, Radio7819_PlaylistManager.class);
        i.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7819_playlist.json");
        Radio7819_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Stores the first completely visible row, the player state name and the current index in this
     * activity's preferences; -1, as for an empty list, is stored as 0. Nothing is saved without a
     * layout manager.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int k =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (k == -1) {
                k = 0;
            }
            SharedPreferences prefs =
                    getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, k);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Progress tick: reads the service position, shows it in the seek bar when found and in the
     * time text, shows -1 as 0:00, and reposts itself one second later while playing, stopping
     * once playback ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String sp = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(sp);
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        String sp = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(sp);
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
     * Hands the given playlist to the audio service, keeping the current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service. When the service's list doesn't match the field
        // playlist but isSamePlaylist with the new one, the service's current track is found in
        // the new list. When it is a different playlist, the method returns and the service keeps
        // its own. PlaylistManagerReceiver assigns the field first, so there playlist and
        // newPlaylist are the same object.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is the service's current item;
                    // otherwise the item is searched by identity, then by uri. Example: index 4
                    // holds another item, the search finds it at 6, so 6 becomes current; no match
                    // gives -1, which leaves the index unchanged.
                    int track = current.getCurrentIndex();
                    if (track == -1 || !AudioItem.areSame(current.getItem(track), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            track = newPlaylist.indexOf(item);
                            if (track == -1) {
                                track = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                // The player state is copied so the new playlist reflects what the service is
                // doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    public class PlaylistManagerReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context c, Intent i) {
            // LOADED and EXPANDED replace the field playlist with the manager's current one,
            // reapply the stored modes, sync it to the service and rebind the list; NOT_LOADED
            // falls back to expanding from resources, and an expanding error hides the spinner.
            String action = i.getAction();
            if ("com.mivorio.dev130378.app196718.Radio7819.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no playlist or
                // holds the old one.
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.isSamePlaylist(playlist)) {
                        isPlaying = true;
                    }
                }
                Playlist.RepeatMode rmode = getRepeatMode();
                Playlist.ShuffleMode smode = getPlaylistMode();
                Playlist p = Radio7819_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = smode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is saved again; the EXPANDED branch doesn't, because the
                    // expand request already asks the manager to save after expanding.
                    savePlaylist();
                    if (isPlaying) {
                        // isPlaying is true only with a non-null service, so audioService can be
                        // used here.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app196718.Radio7819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            } else if ("com.mivorio.dev130378.app196718.Radio7819.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.isSamePlaylist(playlist)) {
                        isPlaying = true;
                    }
                }
                Playlist.RepeatMode rmode = getRepeatMode();
                Playlist.ShuffleMode smode = getPlaylistMode();
                Playlist p = Radio7819_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = smode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                // The spinner started by expandPlaylist ends here.
                hideRefreshItem();
                return;
            } else if ("com.mivorio.dev130378.app196718.Radio7819.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev130378.app196718.Radio7819.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = i.getStringExtra(
                        "com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS"
                );
                if (s != null) {
                    // valueOf needs the exact name of a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Intent extra keys read in onCreate; the track index is kept in autoPlayTrack.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_AUTOPLAY = "fromNotification";

    /**
     * Preference keys written by savePlaylistPosition.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Seeds the manager with a playlist built from the storage key, modes and owner only, then
     * sends EXPAND with the four resource ids and the file name, asking to save after expanding;
     * the spinner shows until EXPANDED or an expanding error.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev130378.app196718.Radio7819.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio7819_PlaylistManager.class);
        Playlist.PlaylistExpander ex =
                new Playlist.PlaylistExpander(Radio7819.this);
        ex.storageKey = "Radio7819/radio_playlist_196718_130378_7819";
        ex.expandMode =
                Playlist.ExpandMode.AUTOMATIC;
        ex.shuffleMode = getPlaylistMode();
        ex.repeatMode = getRepeatMode();
        String className = getClass().getName();
        ex.ownerClassName = className;
        Radio7819_PlaylistManager.setCurrentPlaylist(ex.build());
        int fr = R.array.Radio7819_track_files;
        int tr = R.array.Radio7819_track_titles;
        int dr = R.array.Radio7819_track_descriptions;
        int typesr = R.array.Radio7819_track_types;
        i.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", fr);
        i.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", tr);
        i.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", dr);
        i.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID",  typesr);
        i.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME",  "Radio7819_playlist.json");
        i.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING",  true);

        startService(i);

        showRefreshItem();
    }

    /**
     * Sends LOAD with the file name and the maximum age in milliseconds; PlaylistManagerReceiver
     * handles the LOADED and NOT_LOADED broadcasts it listens for.
     */
    private void startPlaylistLoad(long freshness) {
        Intent i = new Intent("com.mivorio.dev130378.app196718.Radio7819.PlaylistManager.action.LOAD", null,
                this, Radio7819_PlaylistManager.class);
        i.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7819_playlist.json");
        i.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", freshness);
        startService(i);
    }

    /**
     * Links RemoteInfoTask to the activity: success goes to showTrackInfo, and an error only
     * records its text, for codes -3 and -1, in lastBadHtml.
     */
    final class TrackInfoResultListener implements TrackInfoListener
    {

    	final Radio7819 radio;
    	final AudioItem item;


    	TrackInfoResultListener(Radio7819 radio, AudioItem item)
    	{
    		this.radio = radio;
    		this.item = item;
    	}

    	@Override
    	public final void onTrackInfo(TrackInfo2 trackInfo)
    	{
    		radio.showTrackInfo(item, trackInfo);
    	}

    	@Override
    	public final void onError(String html, int errorCode)
    	{
    		// Only error codes -3 and -1 keep the response text.
    		if (errorCode == -3 || errorCode == -1)
    		{
    			radio.lastBadHtml = html;
    		}
    	}
    }

    /**
     * Result handler for AssetInfoTask and StreamInfoTask; it touches dialogs directly, so it
     * relies on being called on the main thread. Null info leaves artist, album and year empty.
     */
    final class TrackInfoLoadedCallback implements TrackInfoCallback
    {

    	final Radio7819 radio;
    	final AudioItem item;


    	TrackInfoLoadedCallback(Radio7819 radio, AudioItem item)
    	{
    		this.radio = radio;
    		this.item = item;
    	}

    	@Override
    	public final void onTrackInfo(TrackInfo trackInfo)
    	{
    		radio.removeDialog(PROGRESS_DIALOG_ID);
    		radio.pendingTask = null;
    		radio.trackInfoTitle = item.title;
    		if (trackInfo != null)
    		{
    			radio.trackInfoArtist = trackInfo.artist;
    			radio.trackInfoAlbum = trackInfo.album;
    			radio.trackInfoYear = trackInfo.year;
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
    		radio.pendingTrackItem = null;
    		radio.showDialog(TRACK_INFO_DIALOG_ID);
    	}
    }

    /**
     * Posted when the asset can't be opened: shows the info dialog with title and description
     * only.
     */
    final class ShowTrackInfoRunnable
    	implements Runnable
    {

    	final Radio7819 radio;
    	final AudioItem item;


    	ShowTrackInfoRunnable(Radio7819 radio, AudioItem item)
    	{
    		this.radio = radio;
    		this.item = item;
    	}

    	@Override
    	public final void run()
    	{
    		radio.removeDialog(PROGRESS_DIALOG_ID);
    		radio.pendingTask = null;
    		radio.pendingTrackItem = null;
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
     * Posted from onPrepareDialog when the progress dialog is prepared without a pending item.
     */
    final class TrackInfoErrorRunnable
    	implements Runnable
    {

    	final Radio7819 radio;


    	TrackInfoErrorRunnable(Radio7819 radio)
    	{
    		this.radio = radio;
    	}

    	@Override
    	public final void run()
    	{
    		// The progress dialog is removed first, as in the other track info handlers.
    		radio.removeDialog(PROGRESS_DIALOG_ID);
    		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }
}
