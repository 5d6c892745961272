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
import android.content.res.Resources;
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

public class Radio7832 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * File name sent as the FILENAME extra with every load, save and expand request and to
     * createLoadIntent, so all playlist manager requests from this screen read and write the same
     * stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio7832_playlist.json";

    private static boolean enabled = true;

    /**
     * Static, so one helper is shared by every instance of this activity; only isParentReachable
     * reads it, asking about the "material" parent.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /* Properties for parent activity */

    @Override
    protected boolean isParentReachable() {
        // Stays false when the helper is null, so a missing helper reads as an unreachable parent.
        boolean reachable = false;
        if (themeHelper != null) {
            reachable = themeHelper.isReachable(this, "material");
        }
        return reachable;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns null when resources are unavailable; otherwise the class names come from the
        // activity_000_classes string array.
        String[] array = null;
        Resources res = getResources();
        if (res != null) {
            array = res.getStringArray(R.array.activity_000_classes);
        }
        return array;
    }

    //region Member data

    protected RecyclerView recyclerView;
    /**
     * Used to restore the scroll position in refreshListView and to record the first fully visible
     * row in savePlaybackState, both under the "listIndex" preference key.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Root view of track info dialog 2, inflated in onCreateDialog; onPrepareDialog fills its
     * fields and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Each receiver is created and registered in onStart and unregistered and set back to null in
     * onStop, so a non-null value means the receiver is currently registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started when the cache service connects and cancelled in onStop so its background loop stops
     * early.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Assigned in onCreate; onStart and onStop call it without a null check, so it must be set
     * before either lifecycle step runs.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved as
     * "StatusText" and compared against the no_track string when playback stops.
     */
    private String statusText;
    /**
     * The track* fields hold the content of dialog 2; showTrackInfo, TrackInfoLoadedCallback and
     * ShowTrackInfoRunnable fill them, onPrepareDialog shows each non-empty one, and
     * onSaveInstanceState persists them.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Set before dialog 3 is shown and read by onPrepareDialog to pick the info task; saved as
     * "GettingTrackInfo" so a recreated activity still knows a fetch was under way.
     */
    AudioItem pendingItem;      //Item for track info task

    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Holds the value TrackInfoDownloadListener.onError records; isNewBadHtml compares an item URI
     * against it to skip another remote fetch. Marked volatile so a write from another thread is
     * seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays must be expanded by the playlist manager; decides in onCreate
     * between loading through the manager and building the list directly, and gates the reload in
     * onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Set when the cache service connects and cleared on disconnect or in onStop; onStop also
     * reads it to decide whether to unbind the cache connection.
     */
    private boolean cacheBound;
    /**
     * When true, refreshListView and the playback connection start track 0 once both the playlist
     * and the service are available.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands over its retained configuration object and cleared again in
     * onPause.
     */
    private boolean retainingConfig;

    /**
     * True while dialog 2 should be showing; cleared by its OK button and by cancelling it, and
     * persisted so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the dialog 2 scroll view; reset to 0 for each new track and restored
     * after a configuration change.
     */
    int trackInfoScrollY;

    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private PlaylistLoader cacheSession;

    /**
     * -1 means not yet resolved; onCreate resolves it through AppIconResolver, and the share
     * fallback uses it to fetch the app label.
     */
    int iconTheme = -1;

    private int toolbarBackground;
    /**
     * Overwritten by applyToolbarColors from the toolbar theme or from the swatch color passed in.
     */
    private int iconColor = -536870913;
    private int textColor = -536870913;

    /**
     * serviceBinding is set as soon as bindService is requested and serviceBound once the
     * connection arrives; onStop unbinds when either is true, and onStart binds only when both are
     * false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareVisible controls the share item in the options menu; shareAllowed controls the share
     * entry in the context menu.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * needsRefresh keeps the refresh item in the options menu; refreshSpinning records a progress
     * request made before that menu item existed, so onCreateOptionsMenu can replay it.
     */
    private boolean needsRefresh;
    private boolean refreshSpinning;
    private MenuItem refreshMenuItem;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView titleText;
    private TextView timeText;
    private SeekBar seekBar;

    /**
     * One Toast reused by showToast, with its text replaced on each call.
     */
    private Toast toast = null;

    /**
     * Toggled by blinkHelper on each tick; starting at false means the first tick hides the time
     * text.
     */
    private boolean timeBlinkState = false; //Start hidden
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" intent extra; -1 means none, and it is reset to -1 once
     * used so the track starts only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Carry the requested ringtone type (1 ringtone, 2 notification, 3 alarm) and the list
     * position across permission dialogs and the system settings screen; -1 in either means
     * nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionCode = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    //endregion

    //region Methods

    /**
     * Saves ringtone when permission has been checked
     *
     * @param type The type of ringtone.
     * @param code Position of track in list
     */
    private void checkStoragePermissionAndSet(final int type, final int code) {
        // Stored first because the answer may arrive later in onRequestPermissionsResult or
        // onActivityResult, which read these fields instead of the arguments.
        pendingPermissionType = type;
        pendingPermissionCode = code;
        if (ContextCompat.checkSelfPermission(Radio7832.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // A rationale is shown when the system reports the user has already denied the
            // permission once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio7832.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //Explain to user why permission is needed
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The ringtone type doubles as the request code, so
                                        // onRequestPermissionsResult can map codes 1, 2 and 3 back
                                        // to the sound type.
                                        ActivityCompat.requestPermissions(Radio7832.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining clears the pending request so a later settings
                                        // or permission result does not act on it.
                                        pendingPermissionType = -1;
                                        pendingPermissionCode = -1;
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio7832.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            // Without the permission the work stops here and resumes in onRequestPermissionsResult
            // once the user answers.
            return;
        }
        // Maps the menu type to the RingtoneManager constant: 1 and 2 pass through as
        // TYPE_RINGTONE and TYPE_NOTIFICATION, while menu type 3 becomes 4, TYPE_ALARM.
        switch (type) {
            case 1:
                setAsRingtone(code, 1);
                break;
            case 2:
                setAsRingtone(code, 2);
                break;
            case 3:
                setAsRingtone(code, 4);
                break;
        }
        // Cleared after the request is handed on, so nothing is replayed later.
        pendingPermissionType = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Loads playlist
     *
     * @param maxAgeMillis Maximum age of file if we don't refresh it
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The playlist manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
        // that PlaylistManagerReceiver handles; callers pass 86400000 ms, one day, or 0 when a
        // track info dialog must be restored.
        Intent loadIntent = new Intent("com.mivorio.dev130378.app196718.Radio7832.PlaylistManager.action.LOAD", null, this, Radio7832_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Shows the track info dialog.
     *
     * @param item     The audio track from playlist.
     * @param info     Contains all the currently available info.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Both are cleared at once so the progress cancel handler and onSaveInstanceState no
        // longer see a fetch in progress.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posting to the handler runs the dialog work on the UI thread whichever thread the
            // info listener reports from.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is the progress dialog; removing it also drops the cached instance,
                    // so the next request builds a new one.
                    removeDialog(3); //Removes progress dialog
                    String description = "";
                    // A null result or the shared empty instance gives a dialog with only the
                    // station title and description.
                    if ((info == null) || (info == TrackInfo2.empty())) {
                        trackTitle = item.title;
                    }
                    else {
                        // Builds the text from the platform line separator; for a title "Jazz" and
                        // song "Blue" the title becomes "Jazz", two separators, then "Blue".
                        String br = System.getProperty("line.separator");

                        //Build description
                        trackTitle = item.title;
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = trackTitle + br + br + info.getSongTitle();
                        }

                        // Builds one line each for online status, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate, in that order.
                        description += getString(((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        description += br;
                        description += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        description += br;
                        description += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        description += br;
                        description += getString(R.string.metadata_max_listeners, info.maxListeners);
                        description += br;
                        description += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Left empty when no info came back, which makes onPrepareDialog hide the
                    // stream section.
                    trackShoutcast = description;

                    // Stream entries have no artist, album or year here, so those sections are
                    // hidden.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) calls onPrepareDialog, which copies the fields set above into
                    // the dialog views.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets current playlist shuffle mode and
     * saves as default.
     *
     * @param mode The shuffle mode
     * @param msg  Message to display in the Toast, null for no message
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        // Both the screen's playlist and the service's playlist are updated, since the service may
        // hold a different instance of the same list.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
        }
        // Saved under "PLAYLIST_MODE", which getShuffleMode reads back when a playlist is built,
        // loaded or expanded; commit writes synchronously.
        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // A null or empty message skips the toast, which the options menu relies on.
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Sets current playlist repeat mode and
     * saves as default.
     *
     * @param mode The repeat mode
     * @param msg  Message to display in the Toast, null for no message
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The service sets its own repeat mode before the screen's playlist copy is updated, so
        // both agree.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Stored under "REPEAT_MODE" in the shared audio preferences; commit writes synchronously.
        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Displays a permission rationale in a dialog.
     *
     * @param text             Permission rationale to display
     * @param positiveListener Listener for the dialog buttons
     * @param cancelListener   Listener for cancel
     */
    private void showPermissionRationale(String text,
                                         DialogInterface.OnClickListener positiveListener,
                                         DialogInterface.OnCancelListener cancelListener) {

        // Both buttons go to the same click listener, which tells them apart by its which
        // argument; a back-press or outside tap goes to cancelListener instead.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * Shows either the play or the pause button.
     *
     * @param state Set to true for pause button visible
     */
    private void updatePlayPauseVisibility(boolean state) {
        // The pause button shows only when state is true and the service holds this screen's
        // playlist; if the service plays another list, the play button stays visible.
        boolean playing = state;
        if (!state || !isPlaylistPlaying()) {
            playing = false;
        }
        // Buttons are looked up lazily and cached in the fields, so a call before the controls
        // exist does nothing.
        if (playButton == null) {
            playButton = (ImageButton) Radio7832.this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) Radio7832.this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Check whether str is a new bad html.
     *
     * @param html
     * @return true if html not equal to lastBadHtml.
     */
    private boolean isNewBadHtml(String html) {
        // Returns false for a null URI and for the URI last recorded as failing, so that URI is
        // not fetched again.
        boolean isNew = html != null && !html.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Displays a Toast with message length set to Toast.LENGTH_SHORT.
     *
     * @param msg
     */
    private void showToast(String msg) {
        // Null or empty messages are ignored.
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Applies the icon color to the music controls.
     *
     * @param color The color to use for the icons, -1 for the toolbar theme's color.
     */
    private void applyToolbarColors(int color) {

        // -1 asks for the toolbar theme's text color; if the theme attribute resolves to 0,
        // iconColor keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            iconColor = color;
        }
        textColor = iconColor;

        // textColor starts as the icon color and is then replaced by the theme's tint for that
        // color when a toolbar theme exists.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            textColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }

        // The same color is applied as an SRC_IN filter on the play, pause and stop icons and as
        // text color on the title and time.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(iconColor);
        }

        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(iconColor);
        }

        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets a ringtone, notification sound, or alarm sound
     * to the specified track in the current playlist.
     * <p/>
     * Displays errors using a Toast.
     *
     * @param position Position of the track in the current playlist.
     * @param type     The type of ringtone.
     */
    private void setAsRingtone(int position, int type) {

        // Needs mounted external storage; otherwise a toast names the sound type and nothing is
        // started.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            AudioItem item = null;
            // An invalid position leaves item null and falls through to the "could not get
            // selected item" toast, while a missing playlist gives its own toast and returns.
            if (playlist != null) {
                if (playlist.isValidIndex(position)) { //Operating on a specific item
                    item = playlist.getItem(position);
                }
            }
            else {
                Toast.makeText(Radio7832.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (item != null) {

                // Live streams have no file to copy, so they are refused with a message naming the
                // sound type.
                if (item.type.isLiveStream()) {
                    String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
                    Toast.makeText(Radio7832.this, msg, Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone type needs telephony; notification and alarm sounds go ahead
                // on devices without a phone.
                if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(Radio7832.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // SetRingtoneService does the work in the background with the item, the playlist
                // folder and the type; its outcome is broadcast to SetRingtoneReceiver.
                Intent intent = new Intent(Radio7832.this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            }
            else {
                Toast.makeText(Radio7832.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the current time text field.
     *
     * @param text The whole string formatted as hours:minutes:seconds
     */
    private void setTimeText(String text) {
        // The view is looked up on first use and cached; onStop does not clear this cache.
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /**
     * Sets the current track title in status screen music controls.
     *
     * @param text Track title.
     */
    private void setTrackTitle(String text) {
        // statusText is updated first so the text survives even when the title view cannot be
        // found.
        statusText = text;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    /**
     * Starts playing the track at the given position.
     *
     * @param index Position of the item in the playlist
     */
    private void playTrackAt(int index) {
        // The index is set on the screen's playlist before it is handed to the service, so the
        // service receives it already positioned.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is dereferenced without a check, so this must run after onCreate has set
        // it; a position the adapter cannot map leaves item null and nothing happens.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                // The service takes this playlist, uses player type 3 as every call here does, and
                // has auto-play turned off before the play request goes out.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // The play request is sent as a start command carrying TRACK_INDEX, so the service
                // starts even if it is not yet bound.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes updatePlaybackUi read the service's
                // now-playing text again.
                titleText = null;
                // If the service is not bound, binding is requested and onServiceConnected
                // refreshes the UI; otherwise the UI is refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Updates the title, time and play/pause buttons from the service.
     */
    private void updatePlaybackUi() {
        // Nothing changes unless the service holds this screen's playlist.
        if ((audioService != null) && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is only refreshed when the title view cache is empty, which
                // playTrackAt and onStop arrange by clearing it.
                if (titleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                // A position of -1 from the service shows "0:00"; otherwise TimeFormatter turns
                // the position into the time text.
                setTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && (timeText != null)) {
                    // Removing any queued updater before posting keeps a single progress loop,
                    // ticking every 1000 ms while the service plays.
                    timeText.removeCallbacks(progressUpdater);
                    timeText.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            // The service's playing flag decides between play and pause buttons, after the
            // same-playlist check inside updatePlayPauseVisibility.
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Returns label for a ringtone type.
     *
     * @param type The ringtone type constant from RingtoneManager.
     * @return Ringtone type label.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelId = 0;
        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /**
     * Builds the share text for a track.
     *
     * @param item The track to share.
     * @return The share text.
     */
    private String buildNowPlayingText(AudioItem item) {
        // For title "Song", album "A", no artist and year "1999", the details become "A, 1999",
        // the title "Song (A, 1999)", and a remote item adds a space and its URI.
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
                boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
                boolean hasYear = (item.year != null) && (item.year.length() > 0);
                // Details are joined with ", " in album, artist, year order, and any part that is
                // null or empty is left out.
                if (hasAlbum || hasArtist || hasYear) {
                    String details;
                    if (hasAlbum) {
                        details = item.album;
                        if (hasArtist) {
                            details += ", " + item.artist;
                        }
                        if (hasYear) {
                            details += ", " + item.year;
                        }
                    }
                    else if (hasArtist) {
                        details = item.artist;
                        if (hasYear) {
                            details += ", " + item.year;
                        }
                    }
                    else {
                        details = item.year;
                    }
                    title = title + " (" + details + ")";
                }
                if (item.isRemote()) {
                    text = ((title.length() > 0) ? title + " " : title) + item.uri;
                }
                else {
                    text = title;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0)) {
                text = item.uri;
            }
        }
        // The result is always wrapped in the listening_to format string.
        return getString(R.string.listening_to, text);
    }

    /**
     * Returns the base event name.
     *
     * @return the base event string
     */
    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the track files,
     * then save the playlist JSON file.
     */
    private void expandPlaylist() {

        // Uses the application context, so the request does not hold on to this activity while the
        // manager works.
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio7832.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio7832_PlaylistManager.class);

        // The expander carries the storage key, automatic expansion, the saved shuffle mode,
        // repeat off and this class name; the built playlist is handed to the manager before it
        // starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Radio7832/radio_playlist_196718_130378_7832";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();

        Radio7832_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager gets the four resource array ids for files, titles, descriptions and track
        // types, and is told to save the file once expanded; PLAYLIST_EXPANDED reports back to
        // PlaylistManagerReceiver.
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", R.array.Radio7832_track_files);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio7832_track_titles);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio7832_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio7832_track_types);

        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The refresh indicator stays up until the expanded or error broadcast calls
        // hideRefreshProgress.
        showRefreshProgress();
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio7832.PlaylistManager.action.SAVE", null, this, Radio7832_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist goes to the manager through setCurrentPlaylist rather than the intent, so
        // it is set before the save request is started.
        Radio7832_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets the recycler adapter based on current playlist.
     * Also starts autoplay if requested.
     */
    private void refreshListView() {

        // Does nothing before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click and context menu listener
        // and the row layout; later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio7832));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        //Restore position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row saved by savePlaybackState, or to 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        //Start playing or auto play selected track
        if ((playlist != null) && (audioService != null)) {

            // Without a service the autoplay request waits for onServiceConnected, which handles
            // it too.
            boolean prevService = false;
            if (autoPlayTrack >= 0) {
                prevService = playlist.isSamePlaylist(audioService.getPlaylist());
                // The requested track starts only if the service is stopped, or paused on a
                // different playlist; if the service is playing, the request is dropped without
                // interrupting it.
                if (audioService.isStopped() || (audioService.isPaused() && !prevService)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Returns without touching the service when no autoplay is pending.
                if (!autoPlayPending) {
                    return;
                }
                prevService = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean sameService = audioService.isPaused();
                if (audioService.isStopped() || (sameService && !prevService)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Hands the given playlist to the service, keeping the service's
     * current track when it was playing the same list.
     *
     * @param freshList The newly loaded or expanded playlist.
     */
    private void syncServicePlaylist(Playlist freshList) {
        // Callers assign freshList to the playlist field first, so the matches check below
        // compares the service's list with the new list.
        if ((audioService != null) && (freshList != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // A service list that neither matches nor counts as the same playlist is left
                // alone: the method returns and the service keeps its own list.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(freshList)) {
                        return;
                    }
                    // If the service's index is -1 or points at another item than the one playing,
                    // the playing item is searched in the new list by item, then by URI; a service
                    // at index 4 whose track now sits at 2 gives index 2.
                    int serviceIndex = serviceList.getCurrentIndex();
                    if ((serviceIndex == -1) || !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        serviceIndex = -1;
                        if (serviceItem != null) {
                            serviceIndex = freshList.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = freshList.indexOfUri(serviceItem.uri);
                            }
                        }
                    }
                    // A failed search gives -1, which is not a valid index, so the new list keeps
                    // its own position.
                    if (freshList.isValidIndex(serviceIndex)) {
                        freshList.setCurrentIndex(serviceIndex);
                    }
                }
                // The new list takes over the service's playback state before the service is
                // handed the list.
                freshList.playerState = audioService.getState();
            }
            audioService.setPlaylist(freshList);
            audioService.playerType = 3;
        }
    }

    //endregion

    //region Shared Playlist Methods

    /**
     * @return Shared preferences for audio activities.
     */
    private SharedPreferences getPlaylistPrefs() {
        // Shared by audio activities under one name, so shuffle and repeat choices carry across
        // screens.
        return getSharedPreferences("com.mivorio.dev130378.app196718.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns current shuffle mode.
     *
     * @return Getter for private shuffleMode property.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        // With nothing saved, the mode defaults to SEQUENTIAL.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getPlaylistPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the list position and playlist state.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and it is saved as 0 so the restore scrolls to the
            // top.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    // Player state and current track are stored only when a playlist exists; the
                    // list position is stored regardless.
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
     * Returns whether playlist matches playing service.
     *
     * @return True if service is playing this playlist.
     */
    private boolean isPlaylistPlaying() {
        // True when the service holds the same playlist as this screen, whether it is playing,
        // paused or stopped.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSystemSettings() {
        boolean write = true;
        // From API 23 changing system sounds needs the write-settings grant; earlier versions
        // always return true.
        if (Build.VERSION.SDK_INT >= 23) {
            write = Settings.System.canWrite(this);
        }
        return write;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on
        // devices without a phone, returns false.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Shows the refresh progress indicator.
     * Also sets refreshSpinning accordingly.
     */
    private void showRefreshProgress() {
        // refreshSpinning stays true when the menu item is not created yet, so onCreateOptionsMenu
        // replays the request; once the action view is expanded the flag is cleared.
        refreshSpinning = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
    }

    /**
     * Hides the refresh progress indicator.
     * Also sets refreshSpinning to false.
     */
    private void hideRefreshProgress() {
        // Collapses the action view if the menu item exists, and always clears the replay flag.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    //endregion

    //region Service Connections

    /**
     * Connection to playback service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder prevService) {

            // The service instance comes from the binder's serviceReference; serviceBound is set
            // before the UI refresh so later calls see the binding.
            audioService = (AudioService) ((ServiceBinder) prevService).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null) {
                boolean playing = isPlaylistPlaying();
                // When the service is paused on this playlist, the time text starts blinking as it
                // does after a Paused broadcast.
                if (playing) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A non-empty service list that is the same playlist is adopted, so screen and
                // service share one instance; a null or empty service list is replaced by this
                // screen's list, and a different non-empty list is left alone.
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit autoplay track wins over the pending start of track 0, and both are
                // consumed here.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache file is set before the merge, so the merge goes into that file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.mergeCache("Radio7832_cache.dat");
            // The list's cache states are brought in line with the files now that the cache is
            // known.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio7832.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    //endregion

    //region Helper Tasks

    /**
     * Syncs stored track state with current track state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Assigned before execute; doInBackground reads the playlist, the service and the cache
         * service through it off the UI thread.
         */
        Radio7832 activity;

        @Override
        protected Boolean doInBackground(Void... p) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;

            if ((playlist != null) && (activity.cacheService != null)) {

                // Caching decides whether downloaded flags are kept, and auto-download decides
                // whether queued items are started.
                boolean keepCached = CachePrefs.isCachingEnabled();
                boolean useQueue = CachePrefs.isAutoDownloadEnabled();

                if (audioService != null) {

                    boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, the empty item stands in as current, so no
                    // track here counts as the current track.
                    AudioItem currentItem = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    //Only sync the cached states in the current playlist, not the entire cache file
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checked on each item so cancel(true) from onStop ends the loop between
                        // tracks.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String thisFile = item.uri;
                            boolean isCurrentTrack = item.matches(currentItem);
                            if (activity.cacheService.hasItem(thisFile)) {
                                CacheItem cacheItem = activity.cacheService.getItem(thisFile);

                                //First, fix downloaded flags
                                boolean deleteIt = false;
                                // A cached entry is unmarked when caching is off, or when its file
                                // name is empty or the file is missing; caching on with "a.mp3"
                                // absent from the cache path gives setDownloaded(false) and
                                // changed true.
                                if (cacheItem.cached) {
                                    deleteIt = !keepCached;
                                    //Avoid marking items as not-cached if they really are cached
                                    if (!deleteIt && (activity.cacheService != null)) {
                                        String back = cacheItem.fileName;
                                        if ((back != null) && (back.length() > 0)) {
                                            File check = new File(activity.cacheService.getPath(back));
                                            deleteIt = !check.exists();
                                        }
                                        else {
                                            deleteIt = true;
                                        }
                                    }
                                    if (deleteIt) {
                                        activity.cacheService.setDownloaded(thisFile, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    deleteIt = keepCached;
                                    if (deleteIt && (activity.cacheService != null)) {
                                        String back = cacheItem.fileName;
                                        if ((back != null) && (back.length() > 0)) {
                                            File check = new File(activity.cacheService.getPath(back));
                                            deleteIt = check.exists();
                                        }
                                        else {
                                            deleteIt = false;
                                        }
                                    }
                                    if (deleteIt) {
                                        activity.cacheService.setDownloaded(thisFile, true);
                                    }
                                    else {
                                        activity.cacheService.setState(thisFile, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                //Now fix other states
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded only when auto-download is on and
                                // the track is cacheable and not a live stream.
                                if (useQueue && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.download(item.uri);
                                        }
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.PLAYING) {
                                    if (!isPlaylistPlaying || !isCurrentTrack) {
                                        activity.cacheService.setState(thisFile, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylistPlaying || !isCurrentTrack) {
                                        activity.cacheService.setState(thisFile, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track then takes its state from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused.
                            if (isPlaylistPlaying && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setState(thisFile, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setState(thisFile, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    activity.cacheService.setState(thisFile, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    //Only sync the cached states in the current playlist, not the entire cache file
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String thisFile = item.uri;
                            if (activity.cacheService.hasItem(thisFile)) {
                                CacheItem cacheItem = activity.cacheService.getItem(thisFile);

                                //First, fix downloaded flags
                                boolean deleteIt = false;
                                if (cacheItem.cached) {
                                    deleteIt = !keepCached;
                                    //Avoid marking items as not-cached if they really are cached
                                    if (!deleteIt && (activity.cacheService != null)) {
                                        String back = cacheItem.fileName;
                                        if ((back != null) && (back.length() > 0)) {
                                            File check = new File(activity.cacheService.getPath(back));
                                            deleteIt = !check.exists();
                                        }
                                        else {
                                            deleteIt = true;
                                        }
                                    }
                                    if (deleteIt) {
                                        activity.cacheService.setDownloaded(thisFile, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    deleteIt = keepCached;
                                    if (deleteIt && (activity.cacheService != null)) {
                                        String back = cacheItem.fileName;
                                        if ((back != null) && (back.length() > 0)) {
                                            File check = new File(activity.cacheService.getPath(back));
                                            deleteIt = check.exists();
                                        }
                                        else {
                                            deleteIt = false;
                                        }
                                    }
                                    if (deleteIt) {
                                        activity.cacheService.setDownloaded(thisFile, true);
                                    }
                                    else {
                                        activity.cacheService.setState(thisFile, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // True when any cache entry was rewritten, which tells onPostExecute to redraw the
            // list.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {

            // The list is redrawn on the UI thread only when the task was not cancelled and
            // something changed.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged(); //Force a complete refresh
                }
            }
        }
    }

    //endregion

    //region Runnables

    /**
     * Blinks the time display.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time text between visible and invisible, as long as the view is
            // cached.
            if (timeText != null) {
                timeText.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself once a second while the service plays and stops by not posting
            // when playback ends; a position of -1 shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000); //Once per second
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(this, 1000); //Once per second
                    }
                }
            }
        }
    };

    //endregion

    //region RecyclerView Listeners

    /* Listens for list item click. */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as -1, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /* Listens for context menu create */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Only valid positions get a menu; each entry's group id names the action and its item id
        // carries the position, which onContextItemSelected decodes.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                int groupId = 0;
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Group 6 is the track info entry, added only for a non-null item.
                    groupId = 6;
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                    groupId = 0;
                }
                if (item != null) {
                    if (groupId != 0) {
                        menu.add(groupId, position, 0, R.string.audio_context_menu_track_info);
                    }
                }
                // Groups 1, 2, 3 and 4 are ringtone, notification sound, alarm sound and share,
                // each behind its flag; ringtone also needs telephony.
                if (ringtoneAllowed && hasTelephony()) {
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
        }
    }

    /* Listens for context menu item click. */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // An item id of -1 carries no list position, so it goes to the superclass.
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    // Without the write-settings grant the user is sent to system settings first,
                    // and onActivityResult resumes with the storage check; otherwise the storage
                    // check runs now.
                    if (canWriteSystemSettings()) {
                        checkStoragePermissionAndSet(1, item.getItemId());
                    }
                    else {
                        checkWriteSettingsPermission(1, item.getItemId());
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSystemSettings()) {
                        checkStoragePermissionAndSet(2, item.getItemId());
                    }
                    else {
                        checkWriteSettingsPermission(2, item.getItemId());
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSystemSettings()) {
                        checkStoragePermissionAndSet(3, item.getItemId());
                    }
                    else {
                        checkWriteSettingsPermission(3, item.getItemId());
                    }
                    return true;
                }
                break;
            case 4:
                if (shareAllowed) {
                    // Shares the selected track's description as plain text; a missing item or
                    // playlist shows a toast and the method returns true after the switch.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(item.getItemId());
                        if (selectedItem != null) {
                            String msg = buildNowPlayingText(selectedItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppIconResolver.getLabel(this, iconTheme));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else {
                            Toast.makeText(Radio7832.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Radio7832.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(item.getItemId());
                    if (selectedItem != null) {
                        if (selectedItem.isCacheable()) {
                            if (!selectedItem.type.isLiveStream()) {

                                // Distinct request codes from IdGenerator keep the play and load
                                // PendingIntents apart, since PendingIntent.getService returns an
                                // existing one for the same code and an equal intent.
                                int requestId = IdGenerator.next();
                                Playlist newPlaylist = playlist;
                                String newTitle = selectedItem.title;

                                // The play request carries the position, player type 3, playlist
                                // id, manager prefix, track title and a PendingIntent to reload
                                // the playlist, so it can be run after the download finishes.
                                Intent playIntent = new Intent("com.mivorio.dev130378.app196718.audio.action.PLAY", null, Radio7832.this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", item.getItemId());
                                playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);

                                if (newPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID", newPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX", Radio7832_PlaylistManager.getPrefix());
                                if ((newTitle != null) && !newTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TITLE", newTitle);
                                }
                                Intent loadIntent = Radio7832_PlaylistManager.createLoadIntent(Radio7832.this, PLAYLIST_FILENAME);
                                playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio7832.this, IdGenerator.next(),
                                        loadIntent, 0));

                                PendingIntent actionIntent = PendingIntent.getService(Radio7832.this, requestId, playIntent, 0);
                                if (actionIntent != null) {

                                    // With the cache service bound the download is asked for
                                    // directly with the play PendingIntent; otherwise a DOWNLOAD
                                    // command is started with AUTOPLAY true and the same
                                    // PendingIntent.
                                    if (cacheService != null) {
                                        cacheService.download(selectedItem.uri, false, true, actionIntent);
                                    }
                                    else {
                                        Intent intent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT", actionIntent);
                                        startService(intent);
                                    }
                                }
                                else {
                                    Toast.makeText(Radio7832.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(item.getItemId());
                    if (selectedItem != null) {
                        if (selectedItem.isCacheable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                // Download only, with no play request; falls back to a DOWNLOAD
                                // start command with AUTOPLAY false when the cache service is not
                                // bound.
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; otherwise the switch falls through to
                // return true.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(item.getItemId());
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean refresh = false;
                    // For the service's current track the service seeks to 0 as well as resetting
                    // the stored position; for other tracks only the cache position is reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(item.getItemId()), 0);
                        }
                        refresh = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(item.getItemId()), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged(); //Force a complete refresh
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(item.getItemId());
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            // Deletes the cached file for the track, directly or through a DELETE
                            // start command.
                            cacheService.delete(selectedItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both start the track at the menu item's position.
                playTrackAt(item.getItemId());
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    // Pause and stop act only on the track the service is playing from this
                    // playlist; any other track falls through to return true with no effect.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    // The selected item is stored before dialog 3 is shown, because
                    // onPrepareDialog reads pendingItem to start the matching info task.
                    AudioItem selectedItem = playlist.getItem(item.getItemId());
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Groups that break out of the switch still report the item as handled.
        return true;
    }

    //endregion

    //region Click Listener

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the screen's playlist to the service and plays its current index,
                    // or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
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
                // When the service holds this playlist, prev and next are sent to the service;
                // otherwise only the screen's playlist index moves and the list is redrawn.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on the
                // playlist field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it
                // counts as OFF, so the next mode is ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    //endregion

    //region MivorioActivity Members

    /**
     * Event name.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Title for event.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio7832_activity_title);
    }

    /* UI properties */

    /**
     * Disables custom status bar and toolbar colors.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Indicates whether to set up toolbar, if it exists.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * @return true if detail activity, false if regular activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Loads main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the contentAdLayout view when the superclass reports the
        // delayed load.
        AdManager.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    @Override
    protected void onDestroy() {

        // Cancels any running info task and stops the blink timer before the activity goes, and
        // drops the service reference.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        blinkHelper.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that a configuration change is in progress; onPause clears it again.
        retainingConfig = true;
        Object customData = super.onRetainCustomNonConfigurationInstance();
        return customData;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionCode != -1)) {
                    checkStoragePermissionAndSet(pendingPermissionType, pendingPermissionCode);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionCode = -1;
            }
        }

        // Every result, including code 50, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Asks the user to allow this app to change system settings.
     *
     * @param type     The type of ringtone.
     * @param code     The position of the item in the list.
     */
    private void checkWriteSettingsPermission(final int type, final int code) {

        // Stored so onActivityResult can continue the same request after the settings screen
        // returns.
        pendingPermissionType = type;
        pendingPermissionCode = code;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the write-settings page for this app's package; the answer
                                // arrives in onActivityResult with request code 50.
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app196718"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }

    /**
     * Define task when permissions granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Codes 1, 2 and 3 are the ringtone types used as request codes; an empty result array, as
        // on a cancelled request, starts nothing.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The position comes from pendingPermissionCode, since the permission result
                    // carries no list position.
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes handed to the
        // superclass.
        pendingPermissionType = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Saves the track info dialog and refresh state.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {

        super.onSaveInstanceState(state);
        if (pendingItem != null) {
            // Saved only while a fetch is pending; onCreate reads it back to know the info dialog
            // must be finished.
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // the last stored value is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // These keys must match the ones onCreate reads back.
        state.putString("TrackInfoTitle", trackTitle);
        state.putString("TrackInfoAlbum", trackAlbum);
        state.putString("TrackInfoArtist", trackArtist);
        state.putString("TrackInfoYear", trackYear);
        state.putString("TrackInfoShoutcast", trackShoutcast);
        state.putString("TrackInfoDescription", trackDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        state.putBoolean("NeedRefreshAction", needsRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Binds the playback service and registers the receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Player type is re-read on every start, so a changed preference is picked up after
        // returning.
        playerType = PodcastPreferences.getPlayerType(this);
        // Both bindings are requested together under one guard, so the cache service is only bound
        // alongside the playback service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev130378.app196718.audio.action.START", null, this, AudioService.class);
            // The START action and player type 3 travel on the bind intent.
            serviceIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start; the null checks stop double registration
        // when onStart runs again before onStop.
        if (audioReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app196718.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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

            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.Radio7832.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio7832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio7832.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio7832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction("com.mivorio.dev130378.app196718.Radio7832.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes controls from a service kept from an earlier binding; a new binding refreshes
        // again when it connects.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists are refreshed: an EXPANDED status expands again from
        // resources, SAVED reloads with a one-day maximum age, and other statuses do nothing.
        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Radio7832_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and player state on each pause, so onCreate can restore them.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Saves the playlist, unbinds the service and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saves the current playlist unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio7832_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile(); //Saves whatever we have at exit
        }
        // Cancelling the sync task stops its loop at the next track.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Captured before the flags are cleared, because the cache service was bound under the
        // same guard and must be unbound even if it has not connected yet.
        boolean bindingRequested = serviceBinding;
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || bindingRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and nulled so the next onStart registers it again.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        // Stops the progress loop, then drops cached views so they are looked up again after
        // restart.
        if (timeText != null) {
            timeText.removeCallbacks(progressUpdater);
        }
        titleText = null;
        seekBar = null;
        // Collapses the refresh indicator and clears its replay flag.
        hideRefreshProgress();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.share: {
            // The service's now-playing text is used unless it equals no_track; a remote track
            // adds its URI after a space.
            String text = "";
            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem current = audioService.getCurrentItem();
                if ((current != null) && current.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += current.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            // An empty text falls back to the listening_to string with the app label.
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppIconResolver.getLabel(this, iconTheme));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;
        }

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            else {
                handled = false;
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        // Saves position and state first, then rebuilds the playlist from resources through the
        // manager.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }

        // Items not handled here go to the superclass, and false is returned only when neither
        // handles them.
        if (!handled && !super.onOptionsItemSelected(item)) {
            return false;
        }
        return true;
    }

    /**
     * Inflates the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is always shown as an action with the share icon, or removed when sharing
        // is hidden.
        if (shareVisible) {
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

        // The refresh item is kept only for expandable playlists; a progress request made before
        // the menu existed is replayed here.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu to the superclass overload with false as its third
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets up the music controls and the list, restores saved state
     * and loads or builds the playlist.
     *
     * @param bundle The saved instance state, or null.
     */
    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        // Must be set before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio7832_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflates the radio controls into the stub; NO_ID lets the inflated root keep the id
            // from its own layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The three control buttons route their clicks to onClick.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // recyclerView is assumed present in the layout; later code uses it without checks.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (iconTheme == -1) {
            iconTheme = AppIconResolver.resolve(this);
        }

        // gettingInfo becomes true when dialog 2 was showing or a fetch was pending, which makes
        // the playlist load below ask for a maximum age of 0 instead of one day.
        boolean gettingInfo;
        if (bundle != null) {
            gettingInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingInfo = true;
            }
            trackTitle = bundle.getString("TrackInfoTitle");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            needsRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingInfo = false;
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation does not start the track
        // again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is not already loading or expanding, an expandable list is loaded and any
        // other list is built at once from resource arrays and shown.
        if (!Radio7832_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio7832_track_types, R.array.Radio7832_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                loadPlaylist((!showingTrackInfo && !gettingInfo) ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Radio7832/radio_playlist_196718_130378_7832";
                Playlist.PlaylistExpander arrays = expander.withResources(this, R.array.Radio7832_track_files, R.array.Radio7832_track_titles,
                        R.array.Radio7832_track_descriptions, R.array.Radio7832_track_types);
                arrays.expandMode = Playlist.ExpandMode.AUTOMATIC;
                arrays.shuffleMode = getShuffleMode();
                arrays.repeatMode = Playlist.RepeatMode.OFF;
                arrays.ownerClassName = this.getClass().getName();

                playlist = arrays.build();
                refreshListView();
            }
        }
        else {
            // While the manager is busy, its broadcast will deliver the list; on a fresh start the
            // expandable flag is computed here, and the spinner shows during an expansion.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio7832_track_types, R.array.Radio7832_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Radio7832_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the icon color from the toolbar theme until a swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int bg, int text) {

        // A background of -1 leaves the controls background unchanged; the text color is passed
        // on, where -1 also means the theme color.
        if (bg != -1) {
            toolbarBackground = bg;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarBackground);
            }
        }

        //Customize icons and title color
        applyToolbarColors(text);
    }

    /**
     * Define creation of dialog boxes.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {

            case 2: //Track info dialog
                // Dialog 2 is built around the inflated info view; its OK button and cancel both
                // clear showingTrackInfo so it is not restored.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = aboutBuilder.create();
                break;

            case 3:
                // Dialog 3 shows indeterminate progress; cancelling it cancels the task, clears
                // the pending item and removes the dialog so the next request builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
                dialog = progressDialog;
                break;
        }
        if (dialog != null) {
            return dialog;
        }
        // Ids other than 2 and 3 go to the superclass.
        return super.onCreateDialog(id);
    }

    /**
     * Fills in the track info dialog, or starts the task that gets the track info.
     *
     * @param id     The dialog id.
     * @param dialog The dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        if (id == 2) {//Track info dialog
            // Each section is shown only when its text is non-empty and hidden otherwise,
            // including its heading and divider line.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title string.
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        titleText.setText(trackTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after the new text has been laid
                        // out.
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {

                // Live streams fetch remote info unless their URI last failed, in which case the
                // dialog opens at once with empty info.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {

                        pendingItem = item;

                        // The listener forwards results to showTrackInfo and records failures in
                        // lastBadHtml.
                        TrackInfoListener listener = new TrackInfoDownloadListener(this, item);

                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        pendingTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {

                    // Other tracks read tag info through TrackInfoLoadedCallback, from an asset or
                    // from the URI.
                    pendingItem = item;

                    TrackInfoCallback listener = new TrackInfoLoadedCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String file = item.uri;

                            String folder = (playlist != null) ? playlist.folder : null;
                            boolean hasFolder = false;
                            // A non-empty playlist folder is prefixed: folder "audio" and URI
                            // "a.mp3" open "audio/a.mp3" from the assets.
                            if ((folder != null) && !"".equals(folder)) {
                                hasFolder = true;
                            }

                            if (hasFolder) {
                                file = folder + "/" + file;
                            }

                            assetTask.execute(getAssets().openFd(file));
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        pendingTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            }
            else {
                // Without a pending item, the progress dialog is removed and an error toast shown.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    //endregion

    //region Broadcast Listener

    /**
     * Receives results from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Both the RINGTONE_SET and the ERROR broadcasts from SetRingtoneService end without
            // any UI change.
            String action = intent.getAction();
            boolean ready = "com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET".equals(action);
            if (ready) {
                //Do nothing
            }
            else {
                boolean error = "com.mivorio.dev130378.app196718.SetRingtoneService.ERROR".equals(action);
                if (error) {
                    //Do nothing
                }
            }
        }
    }

    /**
     * Updates the audio UI from the AudioService broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String state;

            String action = intent.getAction();

            // Broadcasts are ignored while the service holds a different playlist.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState value, which valueOf turns into the
                // enum.
                state = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                switch (newState) {

                    // Preparing shows the service's title and the pause button, stops blinking and
                    // resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        if (blinkHelper != null) {
                            if (timeText != null) {
                                blinkHelper.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        if (blinkHelper != null) {
                            if (timeText != null) {
                                blinkHelper.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused shows the play button and starts the time text blinking until a
                    // Playing, Preparing or Stopped broadcast.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    // Stopped resets seek bar and time and shows play; a title other than no_track
                    // is cleared.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        if (blinkHelper != null) {
                            if (timeText != null) {
                                blinkHelper.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                String title = "";
                                setTrackTitle(title);
                            }
                        }
                        break;

                    default:
                        break;
                }
                // After any state change the list is redrawn so rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged(); //Force a complete refresh
                }
            }
            else if ("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0 when absent.
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                state = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track; while the service is stopped a
                // non-empty text is blanked, unless the title already shows no_track.
                if ((state == null) || (state.length() == 0)) {
                    state = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                state = "";
                            }
                        }
                    }
                }
                setTrackTitle(state);
            }
            else if ("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a missing message leaves the title as
                // it was.
                state = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");
                if (state != null) {
                    setTrackTitle(state);
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache STATUS_CHANGE broadcast; each broadcast is received and
     * nothing is done.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Takes over the playlist when the playlist manager has loaded or expanded it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Playlist.RepeatMode repeatMode;
            boolean fileSynced = false;
            Playlist.ShuffleMode shuffleMode;

            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev130378.app196718.Radio7832.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (loaded) {
                // Computed before the playlist is replaced: true when the service has no list or
                // holds the screen's old list, so the service follows the new one.
                fileSynced = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded list always starts with repeat off and the saved shuffle mode.
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();

                Playlist freshList = Radio7832_PlaylistManager.getCurrentPlaylist();
                if (freshList != null) {

                    playlist = freshList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Service sync and list refresh happen before the save, so the saved file
                    // holds the list as now shown.
                    syncServicePlaylist(playlist);

                    refreshListView();

                    savePlaylistFile();

                    // A synced service is handed the new list directly, whatever
                    // syncServicePlaylist decided.
                    if (fileSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // As on connect, a paused service on this playlist starts the time text
                    // blinking.
                    if (audioService != null) {
                        boolean playing = isPlaylistPlaying();
                        if (playing) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app196718.Radio7832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored file could be loaded, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app196718.Radio7832.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as the loaded case, without saving, since the expand request already
                // asked the manager to save; the refresh indicator is hidden afterwards.
                fileSynced = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();

                Playlist freshList = Radio7832_PlaylistManager.getCurrentPlaylist();
                if (freshList != null) {

                    playlist = freshList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshListView();

                    if (fileSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev130378.app196718.Radio7832.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app196718.Radio7832.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus value; only ERROR_EXPANDING has an
                // effect, hiding the refresh indicator.
                String str = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");
                if (str != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(str);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    //endregion

    final class TrackInfoDownloadListener implements com.mivorio.dev130378.app196718.TrackInfoListener
    {
        /**
         * Reports remote info for a live stream back to the activity that started the fetch.
         */
        final Radio7832 owner;
        final AudioItem item;

        TrackInfoDownloadListener(Radio7832 owner, AudioItem item)
        {
            this.owner = owner;
            this.item  = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo2 trackInfo2)
        {
            // Passes the result to showTrackInfo, which posts the dialog work to the UI thread.
            owner.showTrackInfo(item, trackInfo2);
        }

        @Override
        public final void onError(String html, int statusCode)
        {
            // Status codes -3 and -1 record the value in lastBadHtml, so isNewBadHtml blocks
            // another fetch of that URI; other failures record nothing.
            if ( (statusCode == -3) || (statusCode == -1) )
                owner.lastBadHtml = html;
        }
    }

    /**
     * Fills dialog 2 from tag info read for a file or asset track.
     */
    final class TrackInfoLoadedCallback implements TrackInfoCallback
    {
        final Radio7832 owner;
        final AudioItem item;

        TrackInfoLoadedCallback(Radio7832 owner, AudioItem item)
        {
            this.owner = owner;
            this.item  = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Removes the progress dialog and clears the task before filling the fields, so the
            // progress cancel handler no longer finds a task.
            owner.removeDialog(3);
            owner.pendingTask = null;
            owner.trackTitle = item.title;
            // A null result leaves artist, album and year empty, so those sections are hidden; the
            // stream section is always empty for these tracks.
            if (trackInfo != null)
            {
                owner.trackArtist  = trackInfo.artist;
                owner.trackAlbum   = trackInfo.album;
                owner.trackYear    = trackInfo.year;
            }
            else
                    owner.trackArtist = owner.trackAlbum = owner.trackYear = "";
            owner.trackShoutcast = "";
            owner.trackDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.pendingItem = null;
            owner.showDialog(2);
        }
    }

    /**
     * Opens dialog 2 with only the title and description, used when an asset cannot be opened.
     */
    final class ShowTrackInfoRunnable implements Runnable
    {
        final Radio7832 owner;
        final AudioItem item;

        ShowTrackInfoRunnable(Radio7832 owner, AudioItem item)
        {
            this.owner = owner;
            this.item  = item;
        }

        @Override
        public final void run()
        {
            // Clears the progress dialog and pending state first, so the progress cancel handler
            // no longer acts.
            owner.removeDialog(3);
            owner.pendingTask = null;
            owner.pendingItem = null;
            owner.trackTitle = item.title;
            owner.trackArtist  = "";
            owner.trackAlbum   = "";
            owner.trackYear    = "";
            owner.trackShoutcast = "";
            owner.trackDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }

    /**
     * Ends a track info request that had no item by removing the progress dialog and showing a
     * toast.
     */
    final class TrackInfoErrorRunnable implements Runnable
    {
        final Radio7832 owner;

        TrackInfoErrorRunnable(Radio7832 owner)
        {
            this.owner = owner;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
