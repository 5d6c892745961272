/*
 * Drives a playlist screen for radio streams and audio tracks: it shows the playlist in a
 * RecyclerView, starts and controls playback through a bound AudioService, and keeps per-track
 * cache records in step through a bound AudioCacheService. The playlist comes either straight from
 * resource arrays or, when expandable, from the Radio7830_PlaylistManager service, whose results
 * return as local broadcasts that replace the playlist, hand it to the player and redraw the list.
 * Both services are bound and all receivers registered in onStart, and onStop releases them. Track
 * details use two managed dialogs: id 3 shows progress while a background task fetches info, and
 * id 2 shows the result. Setting a sound from a row goes through write-settings and storage
 * permission steps before SetRingtoneService is started.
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

import com.mivorio.dev130378.app196718.AudioService.PlaybackState;
import com.mivorio.dev130378.app196718.Playlist.AdvanceMode;
import com.mivorio.dev130378.app196718.Playlist.ExpandMode;
import com.mivorio.dev130378.app196718.Playlist.RepeatMode;
import com.mivorio.dev130378.app196718.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that is its own click listener for the player buttons and its own row-click and
 * row-context-menu listener for PlaylistAdapter, so every user action on this screen lands in a
 * method of this class. It owns the playlist, the references to both bound services, the text of
 * the track info dialog and the pending permission state that those handlers share.
 */
public class Radio7830 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /* Color of the toolbar and player UI */
    private int toolbarColor;

    /* The status line text */
    private String statusText;

    /** The bound audio playback service. */
    private AudioService audioService;

    /** Handles status broadcasts from the {@link AudioService}. */
    private AudioServiceReceiver audioReceiver;

    /** Set when we have a connection to the {@link AudioCacheService}. */
    private boolean cacheBound;

    /** Our current connection to the {@link AudioCacheService}. */
    private AudioCacheService audioCacheService;

    /** Handles status broadcasts from the {@link SetRingtoneService}. */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Handles status broadcasts from the {@link AudioCacheService}. */
    private AudioCacheServiceReceiver cacheReceiver;

    /** Handles broadcasts from the playlist manager */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate; onStart registers all four receivers through it and onStop unregisters
     * them, so it has to exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;

    /** Used to sync cache state after playlist changes, etc. */
    private CacheSyncTask cacheTask;

    /** Content view of the track info dialog. */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState reads it
     * from the view, onCreate restores it, and onPrepareDialog reapplies it after layout; every
     * new lookup result resets it to 0, so a new dialog opens at the top.
     */
    int trackInfoScrollY;
    /**
     * These strings are the text of dialog 2. showTrackInfo or the helper classes at the end of
     * the class fill them before showDialog(2), onSaveInstanceState saves them, and
     * onPrepareDialog hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched while progress dialog 3 is up. onPrepareDialog for dialog 3
     * reads it to choose and start a lookup; it is saved as a Parcelable, and after recreation its
     * presence makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Background lookup started for pendingItem. Cancelling the progress dialog or destroying the
     * activity calls cancel(true) on it, and the result handlers clear it.
     */
    TrackInfoTask pendingTask;

    /**
     * Uri of the last live stream whose lookup gave no info, or an error text stored by
     * TrackInfoResultListener. isNewBadHtml compares against it so the same stream is not queried
     * again, and it is saved under "LastBad7Html". Declared volatile so a write made on a callback
     * thread is seen by other threads.
     */
    volatile String lastBadHtml;

    /** Set when the playlist might contain expandable entries. */
    private boolean playlistExpandable;

    /** Set when the user selects a playlist item before a connection to the
     *  audio player service exists. */
    private boolean autoPlayPending;

    /** Set when the activity is being recreated for a configuration change. */
    private boolean configChanging;

    /** Shows the playlist. */
    protected RecyclerView recyclerView;

    /** Controls the recycler view. */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu entry, found in onCreateOptionsMenu only while refreshNeeded is set and null
     * otherwise; its action view is expanded while the playlist is being expanded.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it through showRefreshAction.
     */
    private boolean progressWanted;
    /**
     * Whether the menu keeps the refresh entry. onCreate sets it for expandable playlists, and it
     * is saved across recreation.
     */
    private boolean refreshNeeded;

    /** Set when track info dialog is displayed. */
    boolean showingTrackInfo;

    /** The current playlist. */
    private Playlist playlist;

    /** Current playlist loader. */
    private PlaylistLoader pendingLoader;

    /** Tracks playback position. */
    private SeekBar seekBar;

    /** Tracks playback elapsed time. */
    private TextView timeCurrentView;

    /** Track title. */
    private TextView trackTitleView;

    /**
     * The play, pause and stop buttons come from the layout inflated into the controls ViewStub
     * and are looked up lazily, so each use checks for null.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * -1 means not resolved yet; onCreate fills it from AppIconResolver, and both share commands
     * use it to get the app label when there is no track text.
     */
    int appTitleResId = -1;

    /** The next permission request code.  Also a flag that indicates that there's a permission check in
      * progress. */
    private int permissionRequestCode = -1;

    /** Index of the item whose sound we're trying to set if we've asked for permission. */
    private int pendingRingtoneType = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new status message replaces the text of the one on
     * screen instead of queuing another.
     */
    private Toast toast = null;

    /**
     * Color painted on the player icons and on the title and time text; applyToolbarColors
     * overwrites this starting value with a theme or swatch color.
     */
    private int toolbarColor1 = -536870913;

    /**
     * Tint derived from toolbarColor1 by ThemeUtils when the toolbar theme attribute resolves;
     * otherwise it equals toolbarColor1.
     */
    private int tintColor = -536870913;

    /**
     * serviceBound is true from the audio service connecting until onStop or a disconnect;
     * serviceBindRequested is true from bindService until onStop. onStart binds only when both are
     * false, which keeps a second onStart from binding twice, and onStop unbinds when either is
     * set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate the row context menu entries in both onCreateItemContextMenu and
     * onContextItemSelected. With the values set here, the ringtone, notification and alarm
     * entries are left out and the share entry is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share command is pinned to the toolbar or
     * removed.
     */
    private boolean shareMenuVisible = true;

    /**
     * Flipped on every blinker tick; the tick shows the elapsed time view when it is set and hides
     * the view otherwise, which makes the time blink.
     */
    private boolean blinkOn = false;
    /**
     * Handler bound to the looper of the thread that built the activity, the main thread, so
     * runnables posted by showTrackInfo and the lookup paths touch views on that thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation at creation, or -1 if no display was returned.
     */
    private int rotation = -1;

    /**
     * Track index from the "AutoPlayTrack" extra on a fresh start, -1 for none. Whichever of
     * refreshList and onServiceConnected first has both a playlist and the service plays it and
     * resets it to -1, so it takes effect once.
     */
    private int autoPlayTrack = -1;

    /**
     * Runnable run by BlinkTimer on each tick. The Preparing, Stopped and Playing states start it,
     * while Paused and onDestroy stop it; the null check skips ticks until setTimeText has looked
     * up the time view.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title and type strings reported to the analytics layer of MivorioActivity.
        return getString(R.string.Radio7830_activity_title);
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
        // Class names of possible parent screens, read from the resource array
        // activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * Empty body: with no super call, the base class's own handling of this hook does not run when
     * the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Called by the base class to supply the layout; audio_main has to contain the recycler
        // view, which onCreate uses without a null check.
        setContentView(R.layout.audio_main);
    }

    /** Sets a ringtone. */
    private void setRingtone(int index, int type) {

        // Checks run in order and the first failure ends in a long toast: external storage not
        // mounted, no playlist, an out-of-range index or null item, a live stream, or a ringtone
        // request on a device without a phone radio. Only when all pass is SetRingtoneService
        // started.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {

                // isValidIndex keeps getItem from being called with an out-of-range index such as
                // -1.
                AudioItem item = playlist.isValidIndex(index)? playlist.getItem(index) : null;
                if (item != null) {

                    // Not valid for live streams
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName accepts only the ringtone, notification and alarm
                        // constants and throws IllegalArgumentException for anything else, so
                        // callers pass just those three.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }

                    // Phone-only
                    else if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // Ringtones need a phone: hasPhone is false only when TelephonyManager
                        // reports PHONE_TYPE_NONE. Notification and alarm sounds skip this check.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }

                    // OK
                    else {
                        // The item, the playlist folder and the sound type go as extras;
                        // SetRingtoneService reports back with RINGTONE_SET or ERROR broadcasts,
                        // which SetRingtoneReceiver is registered for.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            // Show alert
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /** Sets the track description */
    private void setTrackTitle(String s) {
        // statusText is stored even when the view cannot be found, so onSaveInstanceState still
        // saves it. The view reference is cached; onStop and playTrack set it to null, which makes
        // the next call look it up again.
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private static String getAnalyticsEventName() {
        // Yields "radio_event": "Radio" lowercased to "radio", then "_" and "event" appended.
        return "Radio".toLowerCase() + "_" + "event";
    }

    /** Returns the localized name of a sound type. */
    private String getSoundTypeName(int type) {
        int resId;
        // Maps a RingtoneManager type to its display name for toasts; any other value throws
        // IllegalArgumentException.
        switch (type) {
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
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /** Obtains and refreshes the playlist */
    private void refreshPlaylist() {
        // Re-expands the playlist through Radio7830_PlaylistManager: the EXPAND intent carries the
        // resource array ids and file name, while a playlist built from the expander settings is
        // stored as the manager's current playlist before startService. The result returns as a
        // PLAYLIST_EXPANDED or ERROR broadcast, and the refresh progress shown at the end stays up
        // until then.
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio7830.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio7830_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Radio7830/radio_playlist_196718_130378_7830";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // Stored before the service starts, since the intent itself carries only resource ids and
        // options, not the settings set on the expander above.
        Radio7830_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", R.array.Radio7830_track_files);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio7830_track_titles);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio7830_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio7830_track_types);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7830_playlist.json");
        // Asks the manager to save after expanding; the PLAYLIST_EXPANDED handler does not call
        // savePlaylist itself.
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /** Performs a list refresh. */
    private void refreshList() {
        // Nothing to fill until onCreate has set up the recycler view.
        if (this.recyclerView == null) {
            return;
        }

        // The first call creates the adapter, with this activity as row click and context menu
        // listener; later calls swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio7830));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to cached position
        SharedPreferences sp = this.getPreferences(MODE_PRIVATE);
        // Scrolls to the first fully visible position saved by savePlaybackState under
        // "listIndex", or 0 if none was saved.
        if (sp != null) {
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Handle the case where the user clicked an item but we didn't have a service
        if ((this.playlist != null) && (this.audioService != null)) {

            // Use the selected item
            if (autoPlayTrack >= 0) {

                // Whether the playlist has changed
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

                // Start only if stopped, or paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    // Starts only when the service is stopped, or paused on a different playlist;
                    // for example, a service paused on this same playlist is left paused.
                    playTrack(autoPlayTrack);
                }

                // Clear no matter what
                autoPlayTrack = -1;
            }

            // Use first item
            else {
                // Without an explicit track, track 0 plays only when autoPlayPending is set;
                // returning here also leaves autoPlayPending as it is.
                if (!autoPlayPending) {
                    return;
                }

                // Whether the playlist has changed
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

                // Start only if stopped, or paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            // Reached after either branch, so a pending autoplay request is used at most once.
            autoPlayPending = false;
        }
    }

    /** Returns the {@link SharedPreferences} to use for audio settings. */
    private SharedPreferences getAudioPrefs() {
        // Settings file under a fixed name, separate from this activity's getPreferences file; it
        // holds PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.mivorio.dev130378.app196718.AudioActivity", MODE_PRIVATE);
    }

    /** Returns the currently active playlist mode: shuffle or sequential. */
    private ShuffleMode getPlaylistMode() {
        // Parses the stored enum name, with SEQUENTIAL as default when the key is absent. valueOf
        // throws IllegalArgumentException if the stored text names no constant.
        ShuffleMode shuffleMode = ShuffleMode.valueOf(getAudioPrefs().getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /** Saves the current playback state. */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, and that is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            // getPreferences returns this activity's private file named after its class, separate
            // from getAudioPrefs; refreshList reads "listIndex" back from it.
            @SuppressWarnings("deprecation")
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state is stored by enum name together with the current index,
                        // both only when a playlist exists; the scroll position is stored whenever
                        // the layout manager exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns or a refresh starts.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // True only when the service is bound, a playlist is loaded and isSamePlaylist says the
        // service is playing this playlist. Button state, the service receiver and prev/next
        // routing all depend on it.
        boolean ok = (audioService != null) && (this.playlist != null);
        if (ok) {
            ok = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return ok;
    }

    private boolean canWriteSettings() {
        boolean can = true;
        // Runtime permission checks for system settings exist only from Marshmallow on, so older
        // releases return true and newer ones ask Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /** Returns true if the device has a phone. */
    private boolean hasPhone() {
        boolean hasPhone = true;
        // Assumes a phone when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
        // phone.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    private void showRefreshAction() {
        // With the menu item present its action view is expanded now; otherwise the request is
        // remembered in progressWanted and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWanted = false;
        }
        else {
            progressWanted = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // progressWanted is cleared in both cases, so a later menu build does not show the
        // progress again.
        progressWanted = false;
    }

    /** Requests permission for a file operation. */
    private void setSoundWithPermission(int type, final int index) {

        // Save info for after callback
        permissionRequestCode = type;
        // type is 1, 2 or 3 for ringtone, notification or alarm and doubles as the permission
        // request code, so onRequestPermissionsResult switches on the same numbers. The row index
        // is kept in pendingRingtoneType, which the permission callbacks pass to setRingtone as
        // the index.
        pendingRingtoneType = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Permission not granted
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // When the system asks for a rationale, an explanation dialog comes first: OK requests
            // the permission with the saved code, while Cancel, back or a tap outside reset both
            // pending fields to -1.
            boolean showRequestDialog = ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRequestDialog) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio7830.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            permissionRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    });
            }
            else {
                // No rationale needed, so the request goes out directly with type as the request
                // code.
                ActivityCompat.requestPermissions(Radio7830.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            }
        }

        // Permission granted; go ahead
        else {
            // Already granted: the sound is set at once. Types other than 1 to 3 do nothing, and
            // both pending fields are cleared either way.
            switch (type) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    private void loadPlaylist(long maxAgeInMillisecs) {
        // Call PlaylistManager to load the playlist
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio7830.PlaylistManager.action.LOAD", null, this, Radio7830_PlaylistManager.class);
        // Asks the manager to load the saved Radio7830_playlist.json with the caller's max age:
        // onCreate passes one day, or 0 when track info is pending, and onRestart one day. The
        // answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts a new
        // expansion.
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7830_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    /** Shows track info in a dialog. */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Pending state is cleared at once, before the posted runnable runs, so a cancel arriving
        // meanwhile finds no task to cancel. The dialog work is posted to uiHandler so it runs on
        // the main thread whichever thread called.
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes progress dialog 3, discarding its managed instance so a later
                    // showDialog(3) creates and prepares a new one.
                    removeDialog(3);

                    // Prepare the data
                    String shoutcast = "";
                    // An identity check against TrackInfo2.empty(): only that shared instance, or
                    // null, counts as no info.
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        String newLine = System.getProperty("line.separator");
                        boolean hasDesc = info.getSongTitle().length() > 0;
                        // With a song title the dialog title stacks station and song, e.g. item
                        // title "Station" and song "Song" give Station, two line separators, then
                        // Song; without one it is just the item title.
                        trackInfoTitle = hasDesc? (item.title + newLine + newLine + info.getSongTitle()) : item.title;
                        // The online flag is an int, and any nonzero value selects the online
                        // status text.
                        String status = getString((info.online != 0)?
                            R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Five lines: online status, current and unique listeners, peak, maximum
                        // and bitrate, each filled through a format string resource.
                        shoutcast =
                                status + newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate)
                            ;
                    }

                    // Info not available
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Stream info carries no artist, album or year here, so those sections are
                    // emptied and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    // showingTrackInfo is set first because onPrepareDialog fills dialog 2 only
                    // while it is true.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /** Brings the service's playlist state over to the given playlist and hands it to the service. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until both the service and the new playlist exist. When the service has no
        // playlist, the new one is handed over as is.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's playlist matches this.playlist, the index step is skipped and
                // only the player state is copied. Otherwise, unless isSamePlaylist pairs the
                // service's playlist with the new one, the method returns without a hand-over.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when its item is the service's current item;
                    // otherwise the current item is looked up in the new list, by item first and
                    // by uri second. Example: with the old index -1 and the playing item found at
                    // position 6 of the new list, 6 becomes the current index.
                    int index = current.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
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
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied even when no index was carried, so the
                // new list reports the same state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Player type 3 is set on every hand-over from this screen, as in playTrack, onClick
            // and the broadcast handlers.
            audioService.playerType = 3;
        }
    }

    /** Returns true if the cache service has an existing file for the given path. */
    private static boolean isCachedFile(Radio7830 activity, String path) {
        // Static with the activity passed in, so CacheSyncTask can call it from its background
        // thread. False without a cache service or for a null or empty path; otherwise the service
        // maps the path and the file there has to exist.
        return (activity.audioCacheService != null) && (path != null) && (path.length() > 0)
            && new File(activity.audioCacheService.getPath(path)).exists();
    }

    private void showPermissionDialog(
        String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument; the
        // cancel listener covers back presses and outside taps, which press neither button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            ;
        builder.create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // Playing counts only for this playlist, so playback of another playlist shows the play
        // button. The two buttons swap: playing shows pause and sets play to GONE, otherwise the
        // reverse.
        isPlaying = isPlaying && isPlaylistPlaying();
        int visDefault = isPlaying? View.GONE : View.VISIBLE;
        int visAlt = isPlaying? View.VISIBLE : View.GONE;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(visDefault);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(visAlt);
        }
    }

    /** Returns true if the specified html is not the last bad html encountered. */
    private boolean isNewBadHtml(String html) {
        // False for a null uri; otherwise true unless it equals the last recorded bad value, e.g.
        // true for any uri while lastBadHtml is still null.
        return (html != null) && !html.equals(lastBadHtml);
    }

    /** Requests {@link Settings#ACTION_MANAGE_WRITE_SETTINGS} permission. */
    private void requestWriteSettings(int type, final int index) {
        // Information alert and permission request
        this.permissionRequestCode = type;
        // Stores type and index as setSoundWithPermission does; OK opens the system screen with
        // request code 50 and onActivityResult resumes with these stored values, while Cancel or
        // dismissal clears them.
        this.pendingRingtoneType = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: URI scopes the write-settings screen to this app's package
                    // name.
                    intent.setData(Uri.parse("package:com.mivorio.dev130378.app196718"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /** Temporary status message display. */
    private void showToast(String s) {
        // Null or empty text shows nothing. The single Toast is created on first use and reused
        // after that.
        if ((s != null) && (s.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /** Sets and stores the shuffle mode. */
    private void setPlaylistMode(ShuffleMode mode, String s) {

        // Pending
        if (playlist != null) {
            // The activity's playlist and the service's playlist are updated separately because
            // they can be different objects; onServiceConnected shares one object only when the
            // playlists are the same.
            playlist.shuffleMode = mode;
        }

        // Current
        Playlist servicePlaylist = (audioService != null)? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // Save
        SharedPreferences sp = getAudioPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                // Saved by enum name, so getPlaylistMode and later playlist builds use it.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Status
        if ((s != null) && (s.length() > 0)) {
            // Only the indicator buttons pass a message; the menu items pass null and change the
            // mode silently.
            showToast(s);
        }
    }

    /** Sets and stores the repeat mode. */
    private void setRepeatMode(RepeatMode mode, String s) {

        // Update service
        if (audioService != null) {
            // The service takes the repeat mode through its own setter, while the activity's
            // playlist field is set directly.
            audioService.setRepeatMode(mode);
        }

        // Update playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save
        SharedPreferences sp = getAudioPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                // Stored as the enum name under REPEAT_MODE in the shared audio settings file.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Status
        if ((s != null) && (s.length() > 0)) {
            showToast(s);
        }
    }

    private void applyToolbarColors(int color) {

        // Get color from theme
        if (color == -1) {
            // -1 asks for the toolbar theme's text color; if the theme attribute does not resolve,
            // toolbarColor1 keeps its previous value.
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                Context theme = ThemeUtils.getThemedContext(this, themeAttr);
                color = ThemeUtils.getTextColor(theme);
                toolbarColor1 = color;
            }

        }

        // Color was known; use it
        else {
            toolbarColor1 = color;
        }

        // Toolbar tint
        tintColor = toolbarColor1;
        // The tint is recomputed from the chosen color and the toolbar theme; without the
        // attribute it equals the color.
        int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            Context theme = ThemeUtils.getThemedContext(this, themeAttr);
            tintColor = ThemeUtils.getTintColor(theme, toolbarColor1);
        }

        // Update toolbar elements
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            // SRC_IN keeps each icon's shape from its alpha and fills it with the color.
            iv.setColorFilter(toolbarColor1, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(toolbarColor1, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarColor1);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarColor1);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(toolbarColor1, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set app title for placement in Toolbar and share commands
        setToolbarTitle(R.string.Radio7830_activity_title);

        // Ensure player button visibility
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // Inflates radio_controls in place of the ViewStub; NO_ID as the inflated id keeps
        // whatever id the controls layout gives its root.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Play, pause and stop all route to onClick, which dispatches on the view id.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter its own size; the layout
        // manager is kept for saving and restoring the scroll position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleResId == -1) {
            appTitleResId = AppIconResolver.resolve(this);
        }

        boolean trackInfoPending;
        // Restores the keys written by onSaveInstanceState. A restored pendingItem counts as
        // pending track info too, which forces a max age of 0 when the playlist is loaded below.
        if (savedInstanceState != null) {

            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restored status text is shown at once, so the title line survives recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            this.progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();
        // Intent extras are read only on a fresh start, so recreation does not replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // Start list refresh now that recycler view is available
        if (!Radio7830_PlaylistManager.isLoading(this)) {

            // Check for saved version; initiate refresh if necessary
            this.playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio7830_track_types, R.array.Radio7830_track_files);
            // Expandable playlists are loaded from their saved file, with refresh kept in the
            // menu. 86400000 ms is 24 × 60 × 60 × 1000, one day; a showing or pending track info
            // dialog drops the max age to 0.
            if (this.playlistExpandable) {

                refreshNeeded = true;
                long maxAge = 86400000;
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }

            // Ordinary list
            else {
                // Ordinary playlists are built directly from the four resource arrays and shown at
                // once; refreshList may then start autoplay if the service is already bound.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Radio7830/radio_playlist_196718_130378_7830";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio7830_track_files, R.array.Radio7830_track_titles,
                    R.array.Radio7830_track_descriptions, R.array.Radio7830_track_types);
                loaded.expandMode = ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }

        // Loading
        else {

            // While the manager is loading, the playlist arrives later by broadcast. Only on a
            // fresh start is expandability computed again; after recreation the saved flags are
            // kept.
            if (savedInstanceState == null) {
                // Initial creation or process death; can't be sure whether it's expandable.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio7830_track_types, R.array.Radio7830_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            // Expanding
            if (Radio7830_PlaylistManager.isExpanding(this)) {
                // An expansion already in progress keeps the refresh progress visible.
                showRefreshAction();
            }
        }

        // Make streaming volume consistent with keyboard
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load and show banner
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }

        // -1 selects the theme colors until onToolbarSwatchReady supplies a swatch color.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: the system calls this once per id until removeDialog discards the
        // dialog, and calls onPrepareDialog before every show.
        Dialog dialog = null;
        switch (id) {
        case 2:         // Track info dialog
            // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
            // dialog's views. OK and cancel both clear showingTrackInfo, so the dialog is not
            // restored after recreation.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }
                );
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
            dialog = builder.create();
            break;
        case 3:         // Progress dialog
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling stops the lookup and removes the dialog, so the next info request gets a
            // new one; with no task running the dialog is dismissed but kept.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = pd;
            break;
        default:
            // Ids other than 2 and 3 go to the base class.
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the main deck menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show or hide the share command
        if (shareMenuVisible) {
            // The share command is pinned to the toolbar with its icon when shareMenuVisible is
            // set, and removed otherwise.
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

        // Show or hide the refresh action
        if (this.refreshNeeded) {
            // The refresh entry is kept only while refreshNeeded is set; a progress request made
            // before the menu existed is replayed here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWanted) {
                showRefreshAction();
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
        // The content ad is loaded again into the same layout used in onCreate.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancel any background activity
        if (pendingTask != null) {
            // Cancels any running info lookup and stops blinking; unbinding and receiver removal
            // already happen in onStop.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        blinker.stop();
        // The service reference is dropped, so the destroyed activity no longer reaches the
        // service through this field.
        audioService = null;

        super.onDestroy();
    }

    /** Handles option selections. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for items not matched here, and those go to the base class.
        boolean handled = false;
        Intent intent;
        String s;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // Shows a no-current-track message and consumes the item.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.stop:
            handled = true;
            if (audioService != null) {
                // Stop is sent to the service class with the service's own stop action, as the
                // stop button does.
                intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            // Repeat changes need a playlist; without one the item goes on to the base class.
            if (playlist != null) {
                handled = true;
                setRepeatMode(RepeatMode.OFF, null);
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                handled = true;
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                handled = true;
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            }
            break;
        case R.id.refresh:
            handled = true;
            // Save before refreshing
            savePlaybackState();
            refreshPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.share:
            handled = true;
            s = "";
            // Share text prefers the service's now-playing text, skipping the no_track
            // placeholder, and appends the item's uri when it is remote; with no track the current
            // playlist item's label is used; if both are empty the app label fills the
            // listening_to format.
            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                    s = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if ((audioItem != null) && audioItem.isRemote()) {
                    // Example: now playing "Song" from a remote item gives the listening_to text
                    // for Song, a space, then the uri.
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += audioItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                s = buildTrackLabel(playlist.getCurrentItem());
            }
            if (s.length() == 0) {
                s = getString(R.string.listening_to, AppIconResolver.getLabel(this, appTitleResId));
            }
            // Plain-text ACTION_SEND lets the user pick any app that accepts shared text.
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, s);
            startActivity(intent);
            break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Saves scroll position and player state each time the screen leaves the foreground.
        savePlaybackState();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it when the activity is kept
        // for a configuration change.
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            // Dialog 2 is filled only while showingTrackInfo is set and onCreateDialog has
            // inflated the view.
            if (showingTrackInfo && (trackInfoView != null)) {

                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    String s = trackInfoTitle;
                    // An empty or null title shows the track_has_no_title text.
                    if ((s == null) || (s.length() == 0)) {
                        s = getString(R.string.track_has_no_title);
                    }
                    title.setText(s);
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a divider line and a text view; all three are shown
                // when the string is non-empty and set to GONE otherwise, so empty sections take
                // no space. Album, year, shoutcast and description below follow the same pattern.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The offset is applied in a posted runnable because the ScrollView cannot
                        // scroll there until its content has been laid out.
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
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
            break;
        case 3:
            // Dialog 3 starts a lookup each time it is shown, based on pendingItem; the chosen
            // task is kept in pendingTask so cancelling the dialog can stop it.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                if (item.type.isLiveStream()) {

                    // Live streams are queried only when their uri is not the last bad one; a
                    // known bad stream shows its basic info straight away with empty info.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoListener remoteListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                // A null or empty result records this stream's uri as the last bad
                                // one, then the basic item info is shown.
                                if ((info == null) || (info == TrackInfo2.empty())) {
                                    // Record the address leading to the bad result
                                    lastBadHtml = item.uri;
                                    info = TrackInfo2.empty();
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        RemoteInfoTask task = new RemoteInfoTask(remoteListener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }

                // Podcast or audio file
                else {
                    pendingItem = item;
                    // Podcasts and audio files report through TrackInfoLoadedCallback, which fills
                    // artist, album and year.
                    TrackInfoCallback listener = new TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask asyncTask = new AssetInfoTask(listener);
                        pendingTask = asyncTask;
                        try {
                            String audioFile = item.uri;
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            // Assets sit under the playlist folder when one is set: folder "audio"
                            // and uri "a.mp3" open "audio/a.mp3".
                            if ((audioFolder != null) && !"".equals(audioFolder)) {
                                audioFile = audioFolder + "/" + audioFile;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(audioFile);
                            asyncTask.execute(afd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, pending state is cleared and the
                            // dialog shows title and description only.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }

                    // Remote or local file given by URL
                    else {
                        // Non-asset items, remote or local, are read from their uri by
                        // StreamInfoTask.
                        StreamInfoTask asyncTask = new StreamInfoTask(listener);
                        pendingTask = asyncTask;
                        asyncTask.execute(item.uri);
                    }
                }
            }
            // No item to get info for; the progress dialog is removed and the failure shown
            else {
                // No pending item means nothing to look up; the posted runnable removes the
                // progress dialog and shows an error toast.
                if (uiHandler != null) {
                    uiHandler.post(new TrackInfoErrorRunnable(this));
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /** Starts playing the specified item. */
    @Override
    public void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /** Creates a context menu for the selected item. */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // The row's position becomes the menu item id and the action is the group id (6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes.
        // Invalid positions get no entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setRingtone.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /** Handle context menu selection */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent intent = null;
        // Items built by onCreateItemContextMenu carry a validated row position as their id, so an
        // id of -1 is not one of them and goes to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
        case 1:

            // Disallow if disabled
            if (!ringtoneEnabled) {
                // A disabled entry breaks out of the switch, and the final return still reports it
                // handled.
                break;
            }

            // Ensure write permission
            if (!canWriteSettings()) {
                // Write-settings permission comes first; requestWriteSettings resumes through
                // onActivityResult into setSoundWithPermission, which then checks storage
                // permission.
                requestWriteSettings(1, position);
            }
            else {
                setSoundWithPermission(1, position);
            }
            return true;
        case 2:

            // Disallow if disabled
            if (!notificationSoundEnabled) {
                break;
            }

            // Ensure write permission
            if (!canWriteSettings()) {
                requestWriteSettings(2, position);
            }
            else {
                setSoundWithPermission(2, position);
            }
            return true;
        case 3:

            // Disallow if disabled
            if (!alarmSoundEnabled) {
                break;
            }

            // Ensure write permission
            if (!canWriteSettings()) {
                requestWriteSettings(3, position);
            }
            else {
                setSoundWithPermission(3, position);
            }
            return true;
        case 4:

            // Disallow if disabled
            if (!shareEnabled) {
                break;
            }

            if (this.playlist != null) {
                // Share builds the same kind of label as the toolbar share, but from the chosen
                // row; an empty label falls back to the app label.
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    String s = buildTrackLabel(audioItem);
                    if (s.length() == 0) {
                        s = getString(R.string.listening_to, AppIconResolver.getLabel(this, appTitleResId));
                    }
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, s);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
                startActivity(intent);
                return true;
            }
            break;
        case 6: {
            if (this.playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // pendingItem has to be set before showDialog(3), because onPrepareDialog
                    // reads it to start the lookup.
                    this.pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        case 11: {

            if (this.playlist == null) {
                // Group 11 downloads a cacheable, non-stream item and then plays it; without a
                // playlist or a suitable item the selection is consumed with no action.
                return true;
            }

            // Get audio item
            AudioItem audioItem = playlist.getItem(position);

            // Ignore if not appropriate
            if ((audioItem == null) || !audioItem.isCacheable() || audioItem.type.isLiveStream()) {
                return true;
            }

            // Make it start playing once it has been downloaded
            int id = IdGenerator.next();
            Playlist playlist = this.playlist;
            String title = audioItem.title;
            Intent autoPlayIntent = new Intent("com.mivorio.dev130378.app196718.audio.action.PLAY", null,
                this, AudioService.class);
            // The play intent carries the index, player type 3, the playlist id, the manager's
            // action prefix and the title, plus a PendingIntent that reloads the saved playlist.
            autoPlayIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", position);
            autoPlayIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
            if (playlist != null) {
                autoPlayIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID", playlist.id);
            }
            autoPlayIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX", Radio7830_PlaylistManager.getActionPrefix());
            if ((title != null) && !title.isEmpty()) {
                autoPlayIntent.putExtra("com.mivorio.dev130378.app196718.extra.TITLE", title);
            }
            Intent loadIntent = Radio7830_PlaylistManager.createLoadIntent(this, "Radio7830_playlist.json");
            autoPlayIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            // Each PendingIntent gets its own IdGenerator request code, so the play intent and the
            // nested load intent do not replace each other or earlier ones with equal intents.
            PendingIntent playPending = PendingIntent.getService(this, id, autoPlayIntent, 0);
            if (playPending != null) {

                // With a bound cache service the download starts directly with the play
                // PendingIntent; otherwise a DOWNLOAD intent with AUTOPLAY true carries it.
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(audioItem.uri, false, true, playPending);
                }

                // Call the service
                else {
                    Intent downloadIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT", playPending);
                    startService(downloadIntent);
                }

                // Analytics
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

            // Error
            else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        case 12: {

            if (this.playlist == null) {
                return true;
            }

            // Get audio item
            AudioItem audioItem = playlist.getItem(position);

            // Ignore if not appropriate
            if ((audioItem == null) || !audioItem.isCacheable() || audioItem.type.isLiveStream()) {
                return true;
            }

            // Download using existing service connection
            if (this.audioCacheService != null) {
                this.audioCacheService.download(audioItem.uri);
            }

            // Otherwise, send an intent
            else {
                Intent downloadIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false);
                startService(downloadIntent);
            }
            return true;
        }
        case 13: {

            // Group 13 cancels a download, and only through a bound cache service.
            if ((this.playlist != null) && (this.audioCacheService != null)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    this.audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            return true;
        }
        case 14:
        case 15:
            // Groups 14 and 15 both play the row.
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        case 16:
            if ((audioService != null) && (this.playlist != null)) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Pause (16) and stop (17) act only when the row is the current item of the
                // playlist the service plays; otherwise the selection is consumed with no effect.
                if (sameList && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            return true;
        case 17:
            if ((audioService != null) && (this.playlist != null)) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (sameList && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            return true;
        case 18:
            if ((audioService != null) && (this.playlist != null)) {
                boolean needNotify = false;
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Group 18 rewinds: the current item of the playing list seeks to 0, and the row's
                // cached position is set to 0 whenever the cache service is bound; the adapter is
                // then told to redraw.
                if (sameList && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(position), 0);
                    }
                    needNotify = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setPosition(playlist.getUri(position), 0);
                    needNotify = true;
                }
                if (needNotify) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        case 19: {
            if (this.playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // Group 19 deletes the cached file, through the bound service or a DELETE
                    // intent.
                    if (audioCacheService != null) {
                        this.audioCacheService.delete(audioItem.uri);
                    }
                    else {
                        intent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            return true;
        }
        case 5:
        case 7:
        case 8:
        case 9:
        case 10:
        default:
            // Remaining groups and unknown ids go to the base class.
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. If the
        // permission is now granted and both pending values are set, the storage step follows;
        // without the permission the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingRingtoneType != -1)) {
                    setSoundWithPermission(permissionRequestCode, pendingRingtoneType);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the recreation as a configuration change; onPause clears the flag again.
        this.configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
        case 1:
            // Codes 1 to 3 are the sound types used as request codes. An empty grantResults, as
            // when the request is interrupted, counts as denied.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Pending values are cleared after every result, including codes this screen did not send.
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are checked on return: an EXPANDED status starts a new
        // expansion and a SAVED status reloads the file with a one-day max age, while other
        // statuses leave things as they are.
        if (this.playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Radio7830_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }

            // Starting over
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);    // One day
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is saved only while a lookup is running; onCreate treats its presence as
        // pending track info.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog shows;
        // otherwise no offset is saved and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", this.progressWanted);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Create and bind to Services
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The audio bind intent carries the START action and player type 3; the cache service
            // is bound in the same step under the same request flag.
            Intent intent = new Intent("com.mivorio.dev130378.app196718.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up the service receivers
        if (this.audioReceiver == null) {
            // Each receiver is registered only if its field is null; onStop unregisters and nulls
            // them, so a start after a stop registers again without duplicates.
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app196718.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                this.broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Set up the SetRingtoneService receiver
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Set up the AudioCacheService receiver
        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Set up the PlaylistManager receiver
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.Radio7830.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio7830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio7830.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio7830.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio7830.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings buttons and time in line with the service if it is already bound; otherwise
        // audioConnection does this on connect.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save an expandable playlist unless the manager is still working on it
        if (playlistExpandable
                && !Radio7830_PlaylistManager.isBusy(this)) {
            // An expandable playlist is saved on stop unless the manager reports it is busy.
            savePlaylist();
        }

        // Stop any background cache synchronization
        if (this.cacheTask != null) {
            // Cancelling the cache sync ends its loop at the next isCancelled check, and
            // onPostExecute then skips the adapter update.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbind
        boolean bindRequested = serviceBindRequested;
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound || bindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unsubscribe from receivers
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (this.timeCurrentView != null) {
            // Stops the pending progress updates that refreshPlaybackUi posted on the time view.
            this.timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Drop view references
        this.trackTitleView = null;
        this.seekBar = null;

        // Collapses the refresh action and clears progressWanted.
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int brightRgb) {
        // An rgb of -1 leaves the controls background unchanged; brightRgb goes to
        // applyToolbarColors, where -1 picks the theme color.
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(brightRgb);
    }

    /** Starts to play the specified track. */
    private void playTrack(int index) {
        // The playlist's current index is moved to the chosen row before the playlist is handed to
        // the service.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; nothing is sent when the adapter has no item at that
        // index or the service is not bound yet.
        AudioItem item = (adapter != null)? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {

            // Update the contents
            audioService.setPlaylist(this.playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Start playing
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi set the new now-playing text.
            trackTitleView = null;

            // Bind if not yet connected
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setTimeText(String text) {
        // Looked up lazily; while the view is missing the text is dropped.
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with what the
     * service is playing. doInBackground reads the activity's playlist and service fields on a
     * background thread, and onPostExecute redraws the list when any record changed. activity has
     * to be set before execute, as cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        Radio7830 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object... params) {

            // Becomes true whenever a cache record is changed and decides whether the list is
            // redrawn.
            boolean saveRequired = false;
            Playlist list = activity.playlist;
            AudioService audioService = activity.audioService;
            if ((list != null) && (activity.audioCacheService != null)) {

                // Behavior settings
                boolean cacheEnabled = CachePrefs.isCachingEnabled();
                boolean prefetch = CachePrefs.isAutoDownloadEnabled();

                // Resynchronize all cache items
                if (audioService != null) {

                    // Whether the playlist of this activity is the one being played
                    boolean matched = list.isSamePlaylist(audioService.getPlaylist());
                    // Only when the service plays this playlist is its current item used;
                    // otherwise rows are compared with AudioItem.empty().
                    AudioItem current = matched? audioService.getCurrentItem() : AudioItem.empty();

                    int count = list.size();
                    for (int i = 0; i < count; i++) {

                        // Checked on each item, so cancel(true) from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = list.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        // Verify that the cache file still exists; if not, clear its state.
                        String url = item.uri;
                        // Marks the row the service is playing, when matched is also true.
                        boolean urlMatched = item.matches(current);

                        // Only consider items that are cached
                        if (activity.audioCacheService.hasItem(url)) {

                            // Get cache item
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            // A record marked cached whose file is gone, or with caching disabled,
                            // is set back to not downloaded.
                            if (cacheItem.cached) {
                                boolean cached = cacheEnabled && isCachedFile(activity, cacheItem.fileName);
                                if (!cached) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    saveRequired = true;
                                }
                            }

                            // Cache item is not current; ensure it's in the right state
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                // Pin the item if in cache
                                boolean cached = cacheEnabled && isCachedFile(activity, cacheItem.fileName);
                                // A DOWNLOADED record not marked cached is pinned when its file
                                // exists and reset to NONE otherwise; either way it counts as a
                                // change.
                                if (cached) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                }

                                // Otherwise initialize
                                else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }

                                saveRequired = true;
                            }

                            // Either download or stop others
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Start automatic downloading
                            if (prefetch && cacheState == CacheItem.CacheState.QUEUED) {
                                // With auto-download on, queued items that are cacheable and not
                                // live streams start downloading.
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }

                            // Not current
                            else if ((cacheState == CacheItem.CacheState.PLAYING)
                                    || (cacheState == CacheItem.CacheState.STREAMING)) {

                                // A record still PLAYING or STREAMING for a row the service is not
                                // playing becomes STOPPED.
                                if (!matched || !urlMatched) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    saveRequired = true;
                                }
                            }
                        }

                        // Update status only if active
                        if (matched && urlMatched) {
                            // The playing row's record follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                }
                                saveRequired = true;
                            }
                            else if (audioService.isPaused()) {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                saveRequired = true;
                            }
                        }
                    }
                }

                // No service connection
                else {

                    // Just clear bad items
                    int count = list.size();
                    // Without a service connection only the file checks run, and playback states
                    // are left alone.
                    for (int i = 0; i < count; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = list.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;

                        // Only consider items that are cached
                        if (activity.audioCacheService.hasItem(url)) {

                            // Get cache item
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            if (cacheItem.cached) {
                                boolean cached = cacheEnabled && isCachedFile(activity, cacheItem.fileName);
                                if (!cached) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    saveRequired = true;
                                }
                            }

                            // Cache item is not current; ensure it's in the right state
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                // Pin the item if in cache
                                boolean cached = cacheEnabled && isCachedFile(activity, cacheItem.fileName);
                                if (cached) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                }

                                // Otherwise initialize
                                else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }

                                saveRequired = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The boxed result goes to onPostExecute.
            return new Boolean(saveRequired);
        }

        @Override
        protected void onPostExecute(Boolean saveRequired) {
            // A cancelled task leaves the list as it is.
            if (!isCancelled()) {

                if (saveRequired) {
                    // Notify the list of the changes
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /** Called when the {@link AudioService} is ready. */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The service instance comes from the binder's serviceReference.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Restore UI state
            refreshPlaybackUi();
            // A paused playback of this playlist stops the blinking.
            if ((audioService != null) && isPlaylistPlaying()
                    && (audioService.getState() == PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.stop();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist p = audioService.getPlaylist();
                // A non-empty service playlist that isSamePlaylist matches replaces the activity's
                // copy, so both share one object and the adapter is rebound to it. An empty or
                // missing service playlist gets this activity's playlist; a non-empty different
                // one is left alone.
                if ((p != null) && (p.size() != 0)) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;

                        // Update the current playlist
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Rebind the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit autoplay track wins over autoPlayPending, and both are cleared after
                // one use.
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /** Called when the {@link AudioCacheService} is ready. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // List must be synced to cache state
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio7830_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio7830.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and pendingLoader; the audioCacheService reference stays.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    private void refreshPlaybackUi() {
        // Updates only while the service plays this playlist. The title is set only when
        // trackTitleView is null, which happens after onStop or playTrack clear it.
        if ((audioService != null) && isPlaylistPlaying()) {
            // Refresh text
            if (audioService.hasTrack()) {

                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Update elapsed time, showing activity if playing
                int position = audioService.getPosition();
                // A position of -1 shows 0:00.
                setTimeText(
                    (position != -1)?
                        TimeFormatter.format(position) :
                        "0:00");
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    // Removing before posting keeps a single progressUpdater chain, which runs one
                    // second later and repeats while playing.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            // Update controls
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio7830.PlaylistManager.action.SAVE", null, this,
            Radio7830_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7830_playlist.json");
        // The playlist is handed to the manager as its current playlist before the SAVE intent,
        // which carries only the file name.
        Radio7830_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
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
     * Applies the manager's results: a loaded or expanded playlist replaces this.playlist, is
     * synced with the service and redrawn; a missing saved playlist starts an expansion; an
     * expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev130378.app196718.Radio7830.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Reload playlist, possibly handing it to the service
                boolean forcePlay = (audioService != null)
                    && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeat = RepeatMode.OFF;
                ShuffleMode shuffle = getPlaylistMode();
                Playlist p = Radio7830_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    // Repeat is reset to OFF and shuffle taken from the stored setting whenever a
                    // playlist arrives.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded result is saved back at once; the expanded branch below does not
                    // save, since refreshPlaylist requests SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (forcePlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlaylistPlaying()
                            && (audioService.getState() == PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app196718.Radio7830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist: build one from resources through an expansion.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev130378.app196718.Radio7830.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Reload playlist, possibly handing it to the service
                boolean forcePlay = (audioService != null)
                    && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeat = RepeatMode.OFF;
                ShuffleMode shuffle = getPlaylistMode();
                Playlist p = Radio7830_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (forcePlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The expansion is over whether or not a playlist came back, so the refresh
                // progress is hidden.
                hideRefreshAction();
            }
            else if (!"com.mivorio.dev130378.app196718.Radio7830.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app196718.Radio7830.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusText = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name; only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for AudioCache STATUS_CHANGE broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts on screen, but only while the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Ignore if this playlist isn't the one being played
            if (!isPlaylistPlaying()) {
                return;
            }

            // State changed
            if ("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action)) {

                String stateText = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);

                // Preparing and Playing show pause and blink the time; Stopped resets progress,
                // shows play and blinks; Paused shows play and stops blinking.
                switch (PlaybackState.valueOf(stateText)) {
                    case Preparing:

                        // Set title right away
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clear progress
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        {
                            String noTrack = getString(R.string.no_track);
                            // When stopped, a real title is cleared, e.g. "Song A" becomes an
                            // empty line; a null title or the no_track text is kept.
                            if ((statusText != null) && !statusText.equals(noTrack)) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so rows can reflect playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the current time and progress indicator
                if (seekBar != null) {
                    // The position from the broadcast, 0 by default, moves the seek bar when there
                    // is one and always updates the time text.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }

            else if ("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String s = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");

                // No text set
                if ((s == null) || (s.length() == 0)) {
                    // Empty text shows the no_track string.
                    s = getString(R.string.no_track);
                }

                // Stopped; doesn't make sense to show this
                else if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped)) {
                    // While stopped, non-empty text is blanked unless the current title is null or
                    // the no_track string.
                    String noTrack = getString(R.string.no_track);
                    if ((statusText != null) && !statusText.equals(noTrack)) {
                        s = "";
                    }
                }

                // Update UI
                setTrackTitle(s);
            }

            else if (!"com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action)) {

                // An ERROR broadcast's message replaces the title line; TRACK_CHANGED changes
                // nothing here.
                String s = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }
    }

    /** Updates the progress bar and elapsed time once a second while playing. */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            // Does nothing without a service. With a seek bar the chain reposts on it, otherwise
            // on the time view, and only while playing, so pausing or stopping ends the one-second
            // updates.
            if (audioService != null) {

                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onClick(View view) {

        if (view != null) {

            int id = view.getId();
            Intent intent;

            // Play
            if (id == R.id.play) {

                // Play hands this playlist to the service and starts at its current index, or at 0
                // with no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            }

            // Pause
            else if (id == R.id.pause) {
                // Pause and stop use the service's own action names and need a bound service.
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
            }

            // Stop
            else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
            }

            // Previous song
            else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this playlist; otherwise only
                // the local cursor moves and the list is redrawn, with nothing played.
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }

                // Move back in playlist
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                // No playlist
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            // Next song
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }

                // Advance playlist
                else if (playlist != null) {
                    playlist.advance(AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                // No playlist
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            // Toggle shuffle mode, update playlist, store value
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles the stored mode and announces the new one.
                if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            // Toggle repeat mode, update playlist, store value
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, starting from the
                // playlist's mode, or from OFF without a playlist.
                RepeatMode mode = (playlist != null)? playlist.repeatMode : RepeatMode.OFF;
                switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * The label is the title plus any of artist, album and year in parentheses, comma-separated,
     * e.g. title "T", artist "A", year "1999" gives "T (A, 1999)". A remote item gets a space and
     * its uri appended, and an item without title uses its uri alone. The result always goes
     * through the listening_to format, even when empty.
     */
    private String buildTrackLabel(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    s = title + " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        s = s + year;
                    }
                    s += ")";
                }
                else {
                    s = title;
                }
                if (item.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0)) {
                s = item.uri;
            }
        }
        s = getString(R.string.listening_to, s);
        return s;
    }

/**
 * Forwards stream info to showTrackInfo. On error codes -1 and -3 the error message is stored as
 * lastBadHtml; -2 and other codes change nothing.
 */
final class TrackInfoResultListener implements TrackInfoListener
{
    final Radio7830 radio;
    final AudioItem item;

    TrackInfoResultListener(Radio7830 radio, AudioItem item)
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
    public final void onError(String errorMessage, int errorCode)
    {
        switch (errorCode)
        {
        case -3: 
        case -1: 
            radio.lastBadHtml = errorMessage;
            break;

        case -2: 
        default: 
            break;
        }
    }
}

/**
 * Result handler for asset and stream lookups: removes progress dialog 3, copies the item's title
 * and description and the lookup's artist, album and year into the dialog fields, and shows dialog
 * 2. A null result leaves those three empty.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Radio7830 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio7830 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.trackInfoTitle = item.title;
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else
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
        radio.showDialog(2);
    }
}

/**
 * Used when an asset cannot be opened: clears pending state and shows dialog 2 with only title and
 * description.
 */
final class ShowTrackInfoRunnable
    implements Runnable
{

    final Radio7830 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio7830 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingItem = null;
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
 * Removes progress dialog 3 and reports that no track info could be obtained.
 */
final class TrackInfoErrorRunnable
    implements Runnable
{

    final Radio7830 radio;

    TrackInfoErrorRunnable(Radio7830 radio)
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
