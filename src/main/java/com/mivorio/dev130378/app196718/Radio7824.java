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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener. A row tap goes to onItemClick and a long press to
 * onCreateItemContextMenu, whose choices come back through onContextItemSelected.
 */
public class Radio7824 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * File name handed to Radio7824_PlaylistManager for loading, for saving and for the load
     * intent built for play-after-caching, so all three refer to the same saved playlist.
     */
    private static final String PLAYLIST_NAME = "Radio7824_playlist.json";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; passed as the maximum age when onCreate or
     * onRestart asks the manager to load the saved playlist.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Written to audioService.playerType, and sent as the PLAYER_TYPE extra, whenever this
     * activity gives the service its playlist or starts playback.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    // Dialog ids
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Managed dialog ids for showDialog. Preparing TRACK_INFO_PROGRESS_DIALOG starts the lookup in
     * onPrepareDialog, and the lookup's result removes it and shows TRACK_INFO_DIALOG.
     */
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    // Context menu groups of the playlist items. The ringtone, notification and alarm groups
    // are also used as permission request codes.
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    /**
     * Each group is added with the playlist position as the menu item id, so onContextItemSelected
     * reads the row straight from getItemId.
     */
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_INFO = 6;
    private static final int CONTEXT_GROUP_PLAY_AFTER_CACHING = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_REMOVE_CACHED = 13;
    private static final int CONTEXT_GROUP_PLAY_NEXT = 14;
    private static final int CONTEXT_GROUP_PLAY_LAST = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_STREAM_CACHE = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;

    /**
     * Bundle keys for the refresh-progress and refresh-action state, written in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static boolean enabled = true;

    /**
     * Sound type (the ringtone, notification or alarm context group) and playlist position held
     * while a permission dialog or the write-settings screen is open. A value of -1 in both means
     * nothing is pending, and the paths that finish or abandon the request reset them.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    // Makes the current time blink while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                if (blinkOn) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Resolved once in onCreate; its label becomes the share text when no track text can be built.
     */
    int appIcon = -1;

    // The following are used to temporarily store state info in onSaveInstanceState and onCreate
    // Audio track info dialog
    boolean showingTrackInfo;
    /**
     * Track info dialog content. fillTrackInfo or the info callbacks fill it before showDialog,
     * and onPrepareDialog reads it; onSaveInstanceState stores it so a recreated activity redraws
     * the same dialog. The dialog's OK and cancel handlers clear showingTrackInfo.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    // Getting track info
    AudioItem infoItem;
    /**
     * infoItem is the track whose info is being fetched and infoTask the running lookup. A saved
     * non-null infoItem makes onCreate load the playlist with a maximum age of 0 instead of one
     * day.
     */
    TrackInfoTask infoTask;
    /**
     * Holds the string from the last remote lookup that failed with code -1 or -3. isNewBadHtml
     * compares the next live stream's uri with it, so the remote lookup is skipped for that
     * stream.
     */
    volatile String lastBadHtml;

    // This is used in place of tintColor when the real tintColor is determined to be white,
    // so that it can be distinguished from when the real tintColor has still not been determined.
    private static final int INITIAL_TINT_COLOR = 0xDFFFFFFF;
    /**
     * tintColor colours the play, pause and stop icons and the title and time text. accentColor
     * starts equal to it and is then replaced by the toolbar theme's tint when that theme
     * attribute resolves.
     */
    private int tintColor = INITIAL_TINT_COLOR;
    private int accentColor = INITIAL_TINT_COLOR;

    /**
     * View references looked up lazily on first use. onStop and playTrack set some back to null so
     * the next use finds the current view again, and updateControls relies on a null
     * trackTitleView to decide when to refresh the title.
     */
    private TextView trackTitleView;
    private TextView timeCurrent;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    // These are used to update the seek bar while playing
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and time text from audioService.getPosition, then re-posts itself
     * 1000 ms later only while the service is still playing, so the chain ends by itself after
     * pause or stop. A position of -1 shows 0:00. When no seek bar was found, the time view
     * carries the repost instead.
     */
    private Runnable seeker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    // If we are still playing, then reenqueue ourselves for more info
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    // If we are still playing, then reenqueue ourselves for more info
                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * statusText mirrors the title set through setTrackTitle and is saved under this key so
     * onCreate can restore it after recreation. The Stopped and now-playing handlers compare it
     * with the no_track string.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";
    private boolean blinkOn = false;
    private String statusText;

    /**
     * Build-time switches for the item context menu entries and the toolbar share action. They
     * seed the flags below, which onCreateItemContextMenu checks when adding entries and
     * onContextItemSelected checks again before acting.
     */
    private static final boolean SHOW_RINGTONE_MENUS = false;
    private static final boolean SHOW_NOTIFICATION_MENUS = false;
    private static final boolean SHOW_ALARM_MENUS = false;
    private static final boolean SHOW_SHARE_MENU = true;
    private static final boolean SHOW_SHARE_ACTION = true;
    private boolean ringtoneAllowed = SHOW_RINGTONE_MENUS;
    private boolean notificationAllowed = SHOW_NOTIFICATION_MENUS;
    private boolean alarmAllowed = SHOW_ALARM_MENUS;
    private boolean shareAllowed = SHOW_SHARE_MENU;
    private boolean showShareAction = SHOW_SHARE_ACTION;

    /**
     * One Toast shared by showToast, so each message updates the same toast's text before show.
     */
    private Toast toast = null;

    /**
     * Null or empty messages are ignored; the toast is created lazily with empty text and then
     * given the message.
     */
    private void showToast (String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText (message);
                toast.show ();
            }
        }

    }

    /**
     * The same listener receives both buttons, so callers switch on which (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE). The separate cancel listener covers back presses and outside taps, which
     * call onCancel instead of onClick.
     */
    private void showConfirmDialog (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener (cancelListener)
                .create()
                .show();
    }

    /**
     * Called with WHITE from onCreate and with the palette spot colour from onToolbarSwatchReady.
     * White is swapped for the toolbar theme's text colour when the theme attribute resolves;
     * otherwise tintColor keeps its previous value, which on the first call is INITIAL_TINT_COLOR.
     * Any other colour becomes tintColor directly.
     */
    private void applyToolbarTint (int color) {
        if (color == Color.WHITE) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }
        accentColor = tintColor;

        // accentColor is derived from tintColor through the toolbar theme when one is set; without
        // that theme it stays equal to tintColor.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
        }

        // SRC_IN keeps each icon's shape and paints it entirely in tintColor. Views missing from
        // the inflated control layout are skipped.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(tintColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(tintColor);
        }
        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reports a phone when the telephony service is unavailable or its phone type is anything but
     * NONE, so only a device that positively reports no phone radio counts as phone-less. This
     * result hides the ringtone menu entry and rejects ringtone requests.
     */
    private boolean hasPhone () {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // We need WRITE_EXTERNAL_STORAGE permission to set sounds
    private void setSoundOrRequestPermission (int soundType, int position) {
        pendingType = soundType;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // If we need permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String reason = getString(R.string.file_save_permission_request);
                showConfirmDialog(reason, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            // The positive button keeps the pending values, because
                            // onRequestPermissionsResult needs pendingPosition once the user
                            // answers.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Permission Check -- request one of the necessary permissions
                                // The given int is checked later to determine what to do
                                ActivityCompat.requestPermissions(Radio7824.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // No explanation is needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Maps the context group to the RingtoneManager type; any other soundType sets nothing
            // but still clears the pending values.
            switch (soundType) {
                case CONTEXT_GROUP_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_GROUP_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_GROUP_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    // Ask the user to allow this app to write system settings
    private void requestWriteSettings (int soundType, int position) {
        pendingType = soundType;
        pendingPosition = position;
        String reason = getString(R.string.write_settings_permission_request);
        showConfirmDialog(reason, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package data uri opens the write-settings page for this app itself
                        // rather than the general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app196718"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingPosition = -1;
                }
        });
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); earlier versions grant this through the
     * manifest, so they always report true here.
     */
    private boolean canWriteSettings () {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                !Settings.System.canWrite(this)) {
            return false;
        }
        return true;
    }

    /**
     * Maps a RingtoneManager type to its display name for messages. Any other type throws
     * IllegalArgumentException, and the callers pass only the ringtone, notification and alarm
     * types.
     */
    private String soundName (int type) {
        int resource = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resource);
    }
    
    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for a ringtone, a phone is present. The first failing
     * check shows a long toast, and a position of -1 from a cleared request fails the index check.
     * The copy itself runs in SetRingtoneService, which receives the item, the playlist folder and
     * the type.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null ;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
                    } else {
                        // Tell the service to go ahead and do this for us
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up on first use and ignores the text when the layout has no such view.
     */
    private void setTimeText(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * statusText is stored before the view lookup, so onSaveInstanceState keeps the text even when
     * no title view exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Play the given track in the AudioService and make it the current track in this activity
     * @param track the track to make the current track
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;
        if (item != null && (audioService != null)) {
            // The service gets this playlist object before the play intent, so the TRACK_INDEX
            // extra indexes into it, and autoplay is turned off each time.
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);
            // Must specify target class explicitly
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", track);
            startService(intent);
            // Clearing the title view reference makes updateControls reload the now-playing text,
            // which it does only when trackTitleView is null.
            trackTitleView = null;
            // Binds when no connection is up yet, and onServiceConnected then calls
            // updateControls; otherwise it is called here directly.
            if (!playerBound) {
                playerBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_NAME with the given maximum age. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the
     * second one triggers refreshPlaylist.
     */
    private void loadPlaylist (long maxAge) {
        Intent serviceIntent = new Intent("com.mivorio.dev130378.app196718.Radio7824.PlaylistManager.action.LOAD", null, this, Radio7824_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        serviceIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * The playlist travels to the manager through the static setCurrentPlaylist, not the intent,
     * so it must be set before startService; completion is reported as PLAYLIST_SAVED.
     */
    private void savePlaylistFile () {
        Intent serviceIntent = new Intent("com.mivorio.dev130378.app196718.Radio7824.PlaylistManager.action.SAVE", null, this, Radio7824_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        Radio7824_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Called from the remote lookup's listener. It clears the fetch state at once and posts the
     * dialog switch to handler, which removes the progress dialog, fills the fields, resets the
     * scroll to the top and shows TRACK_INFO_DIALOG.
     */
    private void showTrackInfo (final AudioItem item, final TrackInfo2 metadata) {
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the dialog text for a stream. With real metadata, a non-empty song title is added
     * after a blank line: item title Jazz and song Blue give Jazz, newline, newline, Blue. The
     * stream block then lists status, current and unique listeners, peak, max and bitrate on
     * separate lines. Null or TrackInfo2.empty() leave only the item title and an empty stream
     * block. Artist, album and year are blanked so sections from an earlier track do not appear.
     */
    private void fillTrackInfo (AudioItem item, TrackInfo2 metadata) {
        String shoutcast;
        if ((metadata != null) && (metadata != TrackInfo2.empty())) {
            String newline = System.getProperty("line.separator");
            trackTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle()
                    : item.title;
            shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + newline
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    // Makes the given playlist the service's playlist, keeping the service's current track selected
    private void mergeServicePlaylist (Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service without a playlist simply receives newPlaylist; the checks below apply
            // only when it already holds one.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match the activity's current list and is not
                // the same playlist as newPlaylist, the method returns and the service keeps its
                // own list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The selection is carried over. If the service's index 4, say, no longer
                    // holds its current item because the list was rebuilt, that item is searched
                    // in newPlaylist first as an item and then by uri. A result of -1 fails
                    // isValidIndex, and newPlaylist keeps its own selection.
                    int selected = servicePlaylist.getCurrentIndex();
                    if ((selected == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(selected), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            selected = newPlaylist.indexOf(item);
                            if (selected == -1) {
                                selected = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            selected = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(selected)) {
                        newPlaylist.setCurrentIndex(selected);
                    }
                }
                // The player state is copied onto newPlaylist whenever the service had a playlist,
                // including when the two lists matched.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Takes the service object from the binder, marks the connection up, refreshes the controls
     * and resumes the pause blink when this list is the paused one.
     */
    private ServiceConnection playerConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            playerBound = true;
            updateControls();
            if (audioService != null) {
                if (isCurrentPlaylistActive()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            // If the service already holds a non-empty list that is the same playlist, the
            // activity adopts the service's object so selection and modes are shared, and the
            // adapter is pointed at it. A service with an empty or missing list receives the
            // activity's list instead, and a different non-empty list is left untouched.
            if ((playlist != null) && (audioService != null)) {
                // If the audio service is playing the same list, use the service's playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Otherwise, update the audio service's playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                }

                // If an auto play track is specified, use that
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            playerBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Points the cache service at the shared cache file, merges this activity's own cache
            // file into it and then starts CacheStatusTask. cacheTask is kept so onStop can cancel
            // it.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.mergeCache("Radio7824_cache.dat");
            // The list's cache states are brought in line with the files now that the cache is known.
            cacheTask = new CacheStatusTask();
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();

        // Play hands the activity's playlist to the service and starts at its current index, or at
        // 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
                // Must specify target class explicitly
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startPlayingIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", startPlayingIndex);
                intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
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
            // While the service plays this list, previous and next go to the service. Otherwise
            // only the list's selection moves and the rows are redrawn, without starting playback.
            if (isCurrentPlaylistActive()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isCurrentPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, using the stored preference as the
            // current value.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode (Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
            // mode counts as OFF, so the first tap selects ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode (Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode (Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }
    
    /**
     * Called from CacheStatusTask's background loop. True only when the cache service is bound,
     * the file name is non-empty and a file exists at cacheService.getPath(filename).
     */
    static boolean isCachedFile(Radio7824 radio, String filename) {
        if ((radio.cacheService != null) && (filename != null) && (filename.length() > 0)) {
            File f = new File(radio.cacheService.getPath(filename));
            return f.exists();
        }
        return false;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_INFO, position, 0, 
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone, matching the check setAsSound makes.
            if (ringtoneAllowed && hasPhone()) {
                menu.add(CONTEXT_GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
                menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0, 
                        R.string.audio_context_menu_notification_sound);
            if (alarmAllowed) {
                menu.add(CONTEXT_GROUP_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays. The expander sets the key and modes on a
     * playlist built without resource arrays, which goes to the manager through the static setter.
     * The manager fills it from the file, title, description and type arrays and saves it because
     * of SAVE_AFTER_EXPANDING. It answers with PLAYLIST_EXPANDED or an ERROR status, and both stop
     * the progress indicator started here.
     */
    private void refreshPlaylist() {
        Context context = getApplicationContext();
        Intent serviceIntent = new Intent("com.mivorio.dev130378.app196718.Radio7824.PlaylistManager.action.EXPAND", null, context, Radio7824_PlaylistManager.class);
        Playlist.PlaylistExpander intentPlaylist = new Playlist.PlaylistExpander(this);
        intentPlaylist.storageKey = "Radio7824/radio_playlist_196718_130378_7824";
        intentPlaylist.expandMode = Playlist.ExpandMode.AUTOMATIC;
        intentPlaylist.shuffleMode = getPlaylistMode();
        intentPlaylist.repeatMode = Playlist.RepeatMode.OFF;
        intentPlaylist.ownerClassName = getClass().getName();
        
        Radio7824_PlaylistManager.setCurrentPlaylist(intentPlaylist.build());
        serviceIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", R.array.Radio7824_track_files);
        serviceIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio7824_track_titles);
        serviceIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio7824_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio7824_track_types);
        serviceIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        serviceIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startProgress();
    }

    @Override
    public final void onItemClick(int itemIndex) {
        // Negative indexes are ignored; any other index plays through playTrack.
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Turns AudioService broadcasts into UI changes. Everything is ignored while the service plays
     * another list, so playback of a different playlist does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // We only want to know the playing state if it's the same playlist
            if (!isCurrentPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact enum name. A missing state extra raises
                // NullPointerException, and an unknown name raises IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // Preparing shows the new track's text, switches to the pause button, stops any
                // blink and resets position and time.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if ((blinkTimer != null) && (timeCurrent != null)) {
                        blinkTimer.stop();
                        timeCurrent.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                // Stopped resets the position display and the play button, and blanks the title
                // unless it already shows the no_track text.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if ((blinkTimer != null) && (timeCurrent != null)) {
                        blinkTimer.stop();
                        timeCurrent.setVisibility(View.VISIBLE);
                    }
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Paused shows the play button and starts blinking the time.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                // Playing goes through updateControls, which restarts the once-a-second seeker
                // chain.
                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    if ((blinkTimer != null) && (timeCurrent != null)) {
                        blinkTimer.stop();
                        timeCurrent.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                // Rows are redrawn after every state change so they reflect the new state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A broadcast without a position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackName = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. Otherwise, while the service is
                // stopped and the title shows anything but no_track, the title is blanked, as in
                // the Stopped case; so a late text for a stopped stream leaves the title empty.
                if ((trackName == null) || (trackName.length() == 0)) {
                    trackName = getString(R.string.no_track);
                } else if (audioService != null) {
                    if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        trackName = "";
                    }
                }
                setTrackTitle(trackName);
            } else if ("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here
            } else if ("com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // was.
                String message = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
            String action = intent.getAction ();
            if ("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET".equals (action)) {

            } else if ("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR".equals (action)) {

            }
        }
    }

    /**
     * Applies the manager's results. For LOADED and EXPANDED, attachPlaylist is worked out before
     * the playlist field is replaced, because it compares the service's list with the old list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction ();
            if ("com.mivorio.dev130378.app196718.Radio7824.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean attachPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is reset to OFF, and shuffle is taken from the stored preference, on each
                // loaded or expanded list.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio7824_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                        playlist = newPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        // mergeServicePlaylist returns early when the service holds an unrelated
                        // list; attachPlaylist covers the case where the service had no list or
                        // held the old one.
                        mergeServicePlaylist(playlist);

                    updateAdapter();
                        savePlaylistFile();

                    if (attachPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                        // Controls and the pause blink are refreshed as in onServiceConnected,
                        // since the active list may have changed.
                        updateControls();
                        if (audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                    if (blinkTimer != null) {
                                        blinkTimer.start();
                                    }
                                }
                            }
                        }
                    }
            } else if ("com.mivorio.dev130378.app196718.Radio7824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the list from the resource arrays.
                refreshPlaylist();
            } else if ("com.mivorio.dev130378.app196718.Radio7824.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                    // Unlike LOADED, no save is requested here because refreshPlaylist asked the
                    // manager to save after expanding; the progress indicator stops even when no
                    // playlist came back.
                    Playlist newPlaylist = Radio7824_PlaylistManager.getCurrentPlaylist();

                    if (newPlaylist != null) {
                                playlist = newPlaylist;
                                playlist.repeatMode = repeatMode;
                                playlist.shuffleMode = shuffleMode;
                                // If the audio player was using the old list, then also give it the new list
                                mergeServicePlaylist(playlist);

                        updateAdapter();
                        if (attachPlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = PLAYER_TYPE_RADIO;
                        }
                    }

                stopProgress();
            } else if ("com.mivorio.dev130378.app196718.Radio7824.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app196718.Radio7824.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with valueOf. Only an expanding error stops the
                // progress indicator; load and save errors change nothing on screen.
                String message = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");
                if (message != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING: {
                            stopProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private AudioService audioService;
    /**
     * playerBinding is set as soon as bindService is called and stays set until onStop, so onStart
     * does not bind twice while a connection is pending; playerBound follows the connection
     * callbacks.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private PlaylistLoader playlistLoader;
    private CacheStatusTask cacheTask;
    private View infoView;
    /**
     * The activity's list. It can be replaced by a loaded or expanded list, or by the service's
     * object when both are the same playlist.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private MenuItem refreshItem;
    /**
     * progressPending remembers a progress request made before the refresh menu item existed, and
     * onCreateOptionsMenu replays it. needRefreshAction decides whether that item is kept, and
     * playlistExpandable whether onStop and onRestart talk to the playlist manager.
     */
    private boolean progressPending;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Read from the AutoPlayTrack intent extra on a fresh start; -1 means no track is requested.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;
    /**
     * Palette colour last applied to the control bar background.
     */
    private int toolbarColor;

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and this
     * activity's list is the service's list, so playback of another list still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the share text for one item. Non-empty album, artist and year go in parentheses,
     * comma separated, album first, then artist, then year: title Show with artist Host gives Show
     * (Host). A remote item then gets a space and its uri appended. Without a title the uri alone
     * is used. The result is wrapped in the listening_to string, so an item with no title and no
     * uri still yields that string's text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        /* Prefer the album */
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        /* Prefer the artist to the year */
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else { /* hasYear */
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String address = item.uri;
                if ((address != null) && (address.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Lower-cases the prefix, giving radio_event.
     */
    private static String getEventName () {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = false;
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            granted = true;
        }
        switch (requestCode) {
            case CONTEXT_GROUP_RINGTONE:
                if (granted) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_GROUP_NOTIFICATION:
                if (granted) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_GROUP_ALARM:
                if (granted) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio7824_activity_title);

        // The control bar is inflated from a stub using the radio_controls layout; if inflation
        // yields no view, the stub is hidden.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View curView = musicControls.inflate();
            if (curView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each control button routes to onClick; a missing button is skipped.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change the size of the list view itself.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        boolean gotMeta = false;
        if (appIcon == -1) {
            appIcon = AppIconResolver.resolve(this);
        }
        // Restores dialog and status state. A saved infoItem means a lookup was running, which
        // sets gotMeta and later makes loadPlaylist use a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null) {
                gotMeta = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        
        // Check which track, if any, should be played automatically
        Intent intent = getIntent();
        // Auto-play requests are read only on a fresh start, so recreation does not replay the
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlayFirst = intent.getBooleanExtra ("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle, an expandable playlist gets the refresh action and is loaded
        // from the saved file, with a maximum age of one day, or 0 while the info dialog or an
        // info lookup is pending. Otherwise the playlist is built synchronously from the resource
        // arrays and bound at once.
        if (!Radio7824_PlaylistManager.isLoadingOrExpanding (this)) {
            playlistExpandable = Playlist.isExpandable (this, R.array.Radio7824_track_types,
                    R.array.Radio7824_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist
                loadPlaylist (!showingTrackInfo && !gotMeta ? ONE_DAY_MILLISECS : 0);
            } else {
                // If we didn't need to expand an apk playlist, then load the playlist directly
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Radio7824/radio_playlist_196718_130378_7824";

                expander = expander.withResources(this,
                        R.array.Radio7824_track_files,
                        R.array.Radio7824_track_titles,
                        R.array.Radio7824_track_descriptions,
                        R.array.Radio7824_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                updateAdapter();
            }
        } else {
            // While the manager is busy, the playlist arrives only through
            // PlaylistManagerReceiver. The refresh flags are recomputed only on a fresh start,
            // since a recreation restored them, and progress is shown if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable (this, R.array.Radio7824_track_types,
                        R.array.Radio7824_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio7824_PlaylistManager.isExpanding (this)) {
                startProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream (AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the initial rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The initial WHITE request tints the controls with the toolbar theme's text colour until
        // the palette colour arrives in onToolbarSwatchReady.
        applyToolbarTint(Color.WHITE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // infoItem is stored only while a lookup runs, and the scroll offset only while the info
        // dialog is showing; otherwise onCreate reads the scroll offset back as 0.
        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (infoView != null)) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The inflated view is kept in infoView for onPrepareDialog and onSaveInstanceState,
            // and both OK and cancel mark the dialog closed.
            case TRACK_INFO_DIALOG:
                infoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle (R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next info request builds a fresh one and onPrepareDialog starts a new lookup.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                return progDialog;
            default:
                return super.onCreateDialog(id);
        }
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog (id, dialog);
        // Refills the info dialog from the saved fields each time it is shown, or starts the
        // lookup when the progress dialog is about to show.
        switch(id) {
        case TRACK_INFO_DIALOG:
            if (showingTrackInfo && (infoView != null)) {
                TextView tv;
                tv = (TextView) infoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText((trackTitle != null) && (trackTitle.length() > 0) ?
                            trackTitle :
                            getString(R.string.track_has_no_title));
                }
                // Each section below (artist, album, year, stream block, description) shows its
                // heading, divider line and text only when its text is non-empty, and hides all
                // three otherwise.
                View vw;
                vw = infoView.findViewById(R.id.artist_heading);
                View line = infoView.findViewById(R.id.artist_line);
                TextView txt = (TextView) infoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (vw != null) {
                        vw.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackArtist);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vw != null) {
                        vw.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
                vw = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                txt = (TextView) infoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (vw != null) {
                        vw.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackAlbum);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vw != null) {
                        vw.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
                vw = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                txt = (TextView) infoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (vw != null) {
                        vw.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackYear);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vw != null) {
                        vw.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
                vw = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                txt = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (vw != null) {
                        vw.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackShoutcast);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vw != null) {
                        vw.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
                vw = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                txt = (TextView) infoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (vw != null) {
                        vw.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackDescription);
                        txt.setVisibility(View.VISIBLE);

                        // We need to do this in a post in case the dialog has not yet been measured and laid out.
                        // Otherwise it will scroll to 0.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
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
                    if (vw != null) {
                        vw.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
            }
            break;
        // Three lookup paths follow. A live stream uses the remote task unless its uri failed last
        // time, in which case the dialog opens with empty metadata. An asset is opened with the
        // playlist folder prefixed, so folder radio and uri a.mp3 give radio/a.mp3. Any other item
        // uses the stream task on its uri.
        case TRACK_INFO_PROGRESS_DIALOG:
            final AudioItem item = infoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        infoItem = item;
                        TrackInfoListener listener = new TrackInfoResultListener(this, item);
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    infoItem = item;
                    TrackInfoCallback listener = new TrackInfoCallbackImpl(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String basename = (playlist != null) ? playlist.folder : null;
                            if ((basename != null) && !"".equals(basename)) {
                                filename = basename + "/" + filename;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            infoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without an item to look up, the progress dialog is removed and a toast explains
                // why.
                if (handler != null) {
                    handler.post(new UnableToGetTrackInfoRunnable(this));
                }
            }
            break;
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, which may be a different
     * playlist, and stores its name under PLAYLIST_MODE, where getPlaylistMode reads it.
     */
    private void setShuffleMode (Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode and the activity's list gets the field directly;
     * the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode (Playlist.RepeatMode repeatMode, String message) {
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
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Event Handling for Individual menu item selection Identify single menu item by it's
     * id
     * */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // wasMine marks items handled here; the rest go to the superclass.
        boolean wasMine = false;            
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    wasMine = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    wasMine = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    wasMine = true;
                }
                break;
            case R.id.goto_current_track:
                wasMine = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                wasMine = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                // Share prefers whatever the service is playing, even from another list: the
                // listening_to text for a real now-playing text, plus the uri of a remote item.
                // Otherwise the selected item of this list is described, and with neither the app
                // label is used.
                String text = "";
                // If an item is playing, use it, even if it is in a different list.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0)
                            && !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppIconResolver.getLabel(this, appIcon));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                wasMine = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position before rebuilding the list from the resources.
                savePreferences();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                wasMine = true;
                break;
        }
        return wasMine || super.onOptionsItemSelected(item);
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. Shuffle and repeat modes live in this named file, while
     * scroll and track state use getPreferences.
     */
    private SharedPreferences getPrefs () {
        return getSharedPreferences("com.mivorio.dev130378.app196718.AudioActivity", 0);
    }

    /**
     * Reads the stored shuffle name, defaulting to SEQUENTIAL when none is stored; a stored name
     * that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode () {
        Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }                
        }
        return playlistMode;
    }

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the
     * listIndex saved by savePreferences.
     */
    private void updateAdapter() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            // Create the recycler adapter
            recycler.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio7824));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to where you were before
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int i = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }

        // Start playing at the track given if specified
        if ((playlist != null) && (audioService != null)) {
            // Auto-play starts only when the service is stopped, or paused on a different list, so
            // a paused track of this same list is not restarted; the request is consumed either
            // way.
            if (autoPlayTrack >= 0) {
                boolean autoPlayCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !autoPlayCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean autoPlayCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !autoPlayCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the player state
     * name and current index when a playlist exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == RecyclerView.NO_POSITION) {
                i = 0;
            }
            
            // Save away preferences
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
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
     * True when both sides exist and the service's list is the same playlist as the activity's.
     */
    private boolean isCurrentPlaylistActive () {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Progress shows by expanding the refresh action view. Before onCreateOptionsMenu has found
     * that item, the request is only remembered in progressPending.
     */
    private void startProgress () {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * This is where we get a remote connection and can start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // playerType is read from preferences on each start. Both services are bound only when
        // there is neither a player connection nor a pending bind, and onStop relies on the cache
        // service sharing that guard.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!playerBound && !playerBinding) {
            playerBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app196718.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Register the broadcast receivers
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app196718.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver (audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver (ringtoneReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver (cacheReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.Radio7824.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio7824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio7824.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio7824.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio7824.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver (playlistReceiver, filter);
            }
        }
        updateControls();
    }

    /**
     * Does nothing unless the service plays this list. The title is reloaded only when
     * trackTitleView is null, and the seeker is removed before it is posted, so repeated calls do
     * not start a second chain on the time view.
     */
    private void updateControls() {
        // If a stream track from the current list is currently playing, display the controls.
        if ((audioService != null) && isCurrentPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

                if (audioService.isPlaying() && (timeCurrent != null)) {
                    timeCurrent.removeCallbacks(seeker);
                    timeCurrent.postDelayed(seeker, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the playlist, unbinds the audio and cache services and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop ();

        // Saves the playlist only when it is expandable and the manager is not already saving or
        // expanding.
        if (playlistExpandable &&
                !Radio7824_PlaylistManager.isSavingOrExpanding (this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrent != null) {
            timeCurrent.setVisibility(View.VISIBLE);
            timeCurrent.removeCallbacks(seeker);
        }

        // Captured before playerBinding is cleared because the cache service was bound under the
        // same flag in onStart, so it is unbound even if its connection has not come up yet.
        boolean bindingRequested = playerBinding;
        if (playerBound || playerBinding) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }
        if (cacheBound || bindingRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver (audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver (ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver (cacheReceiver);
            cacheReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver (playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopProgress();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list, an EXPANDED status from the manager triggers a fresh rebuild,
        // and SAVED reloads the saved file with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio7824_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio7824_activity_title);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Shared by all instances of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray (R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int paletteColor, int spotColor) {
        // A palette colour of -1 leaves the control bar background unchanged; the spot colour is
        // applied as the tint either way.
        if (paletteColor != -1) {
            toolbarColor = paletteColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTint(spotColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad when the superclass signals a delayed ad load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if writing is now allowed and a request is pending,
        // it continues with the storage permission step; if not, the pending request is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if ((pendingType != -1) && (pendingPosition != -1)) {
                        setSoundOrRequestPermission(pendingType, pendingPosition);
                    }
                } else {
                    pendingType = -1;
                    pendingPosition = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isNewBadHtml (String html) {
        // True for any non-null uri other than the last failing one, so null is never new and a
        // stream whose lookup failed skips the remote lookup next time.
        return (html != null) && !html.equals(lastBadHtml);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The item id is the row position set when the menu was built; an id of -1 goes to the
        // superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int position = id;
        switch (item.getGroupId()) {
            case CONTEXT_GROUP_PLAY_NEXT:
            case CONTEXT_GROUP_PLAY_LAST:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case CONTEXT_GROUP_PLAY_AFTER_CACHING:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    // For a cacheable, non-live item, builds a play intent for that row of this
                    // playlist carrying the playlist id, manager prefix, title and a PendingIntent
                    // that reloads PLAYLIST_NAME. The wrapped PendingIntent is handed to the cache
                    // download as its auto-play intent.
                    if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct,
                        // since PendingIntents with equal intents and the same request code are
                        // shared and keep the first extras.
                        int autoPlayId = IdGenerator.next();

                        Playlist targetPlaylist = playlist;
                        String title = selectedItem.title;
                        PendingIntent pendingIntent;

                            Intent intent = new Intent("com.mivorio.dev130378.app196718.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                            if (targetPlaylist != null) {
                                intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID", targetPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX", Radio7824_PlaylistManager.getActionPrefix());
                            // An empty or null title is left out of the intent.
                            if ((title != null) && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev130378.app196718.extra.TITLE", title);
                            }
                            // Build a custom playlist load intent to use
                            Intent loadIntent = Radio7824_PlaylistManager.createLoadIntent(this, PLAYLIST_NAME);
                            intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            pendingIntent = PendingIntent.getService(this, autoPlayId, intent, 0);
                            if (pendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise the
                            // same request goes to AudioCacheService as a start-service intent.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra ("com.mivorio.dev130378.app196718.extra.AUTOPLAY", true);
                                cacheIntent.putExtra ("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                return true;

            case CONTEXT_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    // A download without auto-play, sent through the bound service when it is
                    // available.
                    if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra ("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                return true;

            case CONTEXT_GROUP_PAUSE:
                // Pause and stop act only on the row that is current in the list the service is
                // playing; other rows return true without any effect.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;

            case CONTEXT_GROUP_STOP:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;

            case CONTEXT_GROUP_STREAM_CACHE:
                // Resets the saved playback position of the row's uri to 0; the current row of the
                // active list is also rewound in the service.
                if ((audioService != null) && (playlist != null)) {
                    boolean refresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        audioService.seekTo (0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(position), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            case CONTEXT_GROUP_DELETE:
                // Delete works with or without a bound cache service; remove-cached works only
                // with a bound one.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                return true;

            case CONTEXT_GROUP_REMOVE_CACHED:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.delete(selectedItem.uri);
                        return true;
                    }
                }
                return true;

            case CONTEXT_GROUP_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // Setting infoItem before showDialog lets onPrepareDialog pick up the row
                        // and start the lookup.
                        infoItem = selectedItem;
                        //noinspection deprecation
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                return true;
            case CONTEXT_GROUP_RINGTONE:
                // Ringtone, notification and alarm run the same chain: the allowed flag, then the
                // write-settings screen if needed, then the storage permission, then setAsSound.
                if (!ringtoneAllowed) {
                    return true;
                }
                if (canWriteSettings()) {
                    setSoundOrRequestPermission(CONTEXT_GROUP_RINGTONE, position);
                    return true;
                }
                requestWriteSettings(CONTEXT_GROUP_RINGTONE, position);
                return true;
            case CONTEXT_GROUP_NOTIFICATION:
                if (!notificationAllowed) {
                    return true;
                }
                if (canWriteSettings()) {
                    setSoundOrRequestPermission(CONTEXT_GROUP_NOTIFICATION, position);
                    return true;
                }
                requestWriteSettings(CONTEXT_GROUP_NOTIFICATION, position);
                return true;
            case CONTEXT_GROUP_ALARM:
                if (!alarmAllowed) {
                    return true;
                }
                if (canWriteSettings()) {
                    setSoundOrRequestPermission(CONTEXT_GROUP_ALARM, position);
                    return true;
                }
                requestWriteSettings(CONTEXT_GROUP_ALARM, position);
                return true;
            case CONTEXT_GROUP_SHARE:
                if (!shareAllowed) {
                    return true;
                }
                // Builds the row's text with buildNowPlayingText and sends it with a text/plain
                // ACTION_SEND; a missing playlist or item only shows a toast.
                boolean canShare = false;
                Intent sendIntent = null;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        String text = buildNowPlayingText(selectedItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppIconResolver.getLabel(this, appIcon));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        canShare = true;
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
                if (canShare) {
                    startActivity(sendIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and track state are saved on every pause.
        savePreferences();
        retainingInstance = false;
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup and drops the fetch state and the service reference.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // When enabled, the share action is forced into the toolbar with its icon. The refresh
        // item is kept only for an expandable playlist, and a progress request made before the
        // menu existed is applied now.
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Brings the cache state of the playlist's items in line with the cached files and the player
    final class CacheStatusTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread, copying the playlist and service fields into locals,
            // and checks isCancelled on every row so onStop can end it early. It returns whether
            // any cache entry changed, and onPostExecute then redraws the rows.
            Playlist current = playlist;
            AudioService audioService = Radio7824.this.audioService;
            boolean changed = false;
            if ((current != null) && (cacheService != null)) {
                boolean storageAvailable = CachePrefs.isCachingEnabled();
                boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
                // With a service, each row's cache entry is reconciled with its file on disk.
                // Queued downloads start when auto-download is on, and a PLAYING or STREAMING mark
                // is moved to STOPPED on rows that are not the service's current item in this
                // list.
                if (audioService != null) {
                    boolean active = current.isSamePlaylist(audioService.getPlaylist());
                    AudioItem playingItem = active ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = current.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = current.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isPlayingItem = track.matches(playingItem);
                            if (cacheService.hasItem(uri)) {
                                CacheItem cached = cacheService.getItem(uri);
                                // A cached flag without a file, or with caching disabled, is
                                // cleared. A DOWNLOADED state without the flag is promoted to
                                // cached when the file exists, and reset to NONE otherwise.
                                if (cached.cached) {
                                    if (!(storageAvailable && isCachedFile(Radio7824.this, cached.fileName))) {
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFile(Radio7824.this, cached.fileName)) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cached.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        cacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!active || !isPlayingItem)) {
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing row of the active list gets STREAMING or PLAYING while
                            // playing and PAUSED while paused; in any other service state it keeps
                            // its cache state.
                            if (active && isPlayingItem) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and rows whose entries already
                    // agree with the disk are skipped.
                    int count = current.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = current.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem cached = cacheService.getItem(uri);
                                if (cached.cached) {
                                    if (storageAvailable && isCachedFile(Radio7824.this, cached.fileName)) {
                                        continue;
                                    }
                                    cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFile(Radio7824.this, cached.fileName)) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when the task was not cancelled, changed something and the
            // list still exists.
            if (!isCancelled() && changed && recycler != null) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Listener for the remote stream lookup. Results go through showTrackInfo, and errors -1 and
     * -3 record the failing string so isNewBadHtml skips the remote lookup next time; other errors
     * change nothing.
     */
    final class TrackInfoResultListener
            implements TrackInfoListener {
        TrackInfoResultListener(final Radio7824 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo2 info) {
            radio.showTrackInfo(item, info);
        }

        @Override
        public final void onError(final String html, final int errorCode) {
            switch (errorCode) {
                case -1:
                case -3: {
                    radio.lastBadHtml = html;
                }
            }
        }

        private final Radio7824 radio;
        private final AudioItem item;
    }

    final class TrackInfoCallbackImpl
            implements TrackInfoCallback {
        TrackInfoCallbackImpl(final Radio7824 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        /**
         * Fields are filled and the scroll offset reset before showDialog(TRACK_INFO_DIALOG) so the
         * dialog can read them. A null trackInfo blanks artist, album and year so values from an
         * earlier track are not shown.
         */
        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Unlike showTrackInfo, this works directly instead of posting to handler, and clears
            // infoItem only after the fields are filled.
            radio.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
            radio.infoTask = null;
            radio.trackTitle = item.title;
            if (trackInfo != null) {
                radio.trackArtist = trackInfo.artist;
                radio.trackAlbum = trackInfo.album;
                radio.trackYear = trackInfo.year;
            } else {
                radio.trackArtist = "";
                radio.trackAlbum = "";
                radio.trackYear = "";
            }
            radio.trackShoutcast = "";
            radio.trackDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.infoItem = null;
            radio.showDialog(TRACK_INFO_DIALOG);
        }

        private final Radio7824 radio;
        private final AudioItem item;
    }

    /**
     * Posted when the asset cannot be opened; shows the dialog with the item's title and
     * description and no metadata.
     */
    final class TrackInfoFallbackRunnable
            implements Runnable {
        TrackInfoFallbackRunnable(final Radio7824 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            radio.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
            radio.infoTask = null;
            radio.infoItem = null;
            radio.trackTitle = item.title;
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
            radio.trackShoutcast = "";
            radio.trackDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(TRACK_INFO_DIALOG);
        }

        private final Radio7824 radio;
        private final AudioItem item;
    }

    /**
     * Posted when the progress dialog is prepared without an infoItem; removes it and shows a long
     * toast.
     */
    final class UnableToGetTrackInfoRunnable
            implements Runnable {
        UnableToGetTrackInfoRunnable(final Radio7824 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            radio.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
            Toast.makeText(radio, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }

        private final Radio7824 radio;
    }
}
