/*
 * Runs a radio-style playlist screen: it shows the tracks in a RecyclerView, drives playback
 * through a bound AudioService and keeps per-track cache state in step with a bound
 * AudioCacheService. The playlist either comes back asynchronously from Radio7835_PlaylistManager,
 * or is built directly from the track resource arrays in onCreate. The manager either loads a
 * saved JSON file or expands those arrays, and answers with local broadcasts that
 * PlaylistManagerReceiver handles. Either way the list ends in refreshPlaylistAdapter and is
 * handed to the service. onStart binds both services and registers four local broadcast receivers,
 * and onStop undoes this, so every field filled by a connection can be null around those calls.
 * Row context menus route through onContextItemSelected to ringtone setting, sharing, caching and
 * playback commands, while a track-info lookup started from onPrepareDialog reports back through
 * the small callback classes at the end.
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

public class Radio7835 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText across recreation and compared with the no_track string to decide whether a stop
     * should blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in audioServiceConnection and cleared only in onDestroy. Every use
     * checks it for null because broadcasts and clicks can arrive before the connection completes.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop or a disconnect; playTrack uses it to choose
     * between binding and just refreshing the UI.
     */
    private boolean serviceBound;
    /**
     * Set before each bindService call so onStart does not bind a second time while a connection
     * is still pending; onStop reads it to decide what to unbind.
     */
    private boolean serviceBinding;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * True once cacheServiceConnection connects; onStop unbinds the cache service when this or the
     * recorded audio bind request is set.
     */
    private boolean cacheBound;
    private PlaylistLoader cacheListener;

    /**
     * Resolved once in onCreate while still -1; the share actions use it to get the app label for
     * a fallback message.
     */
    int appIconRes = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the track resource arrays need expanding by the playlist manager. When true, the
     * playlist is loaded or expanded asynchronously and saved again in onStop; when false,
     * onCreate builds it directly. It survives recreation as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service exist. onCreate resets it to false,
     * and its two readers, onServiceConnected and refreshPlaylistAdapter, clear it after acting.
     */
    private boolean pendingAutoPlay;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is read only on a
     * fresh start and reset to -1 by whichever of onServiceConnected or refreshPlaylistAdapter
     * plays it first.
     */
    private int autoPlayTrack = -1;
    /**
     * Remembers that refresh progress should show although the menu item did not exist yet;
     * onCreateOptionsMenu checks it once the item is found.
     */
    private boolean startProgressWhenActionReady;
    private boolean retainingInstance;
    /**
     * The refresh menu item, whose action view is expanded to show progress; null before the menu
     * is created or when the item was removed.
     */
    private MenuItem refreshItem;
    private AudioCacheService audioCacheService;
    /**
     * The running cache consistency task, started when the cache service connects and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The list shown in the RecyclerView. It is replaced by a loaded or expanded playlist, or by
     * the service's own copy when both describe the same playlist.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton stopButton;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created with the activity, so Runnables posted here run on the thread that created it; the
     * track-info dialog work is delivered through it.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * A single reusable Toast so successive status messages replace each other instead of
     * queueing.
     */
    private Toast toast = null;

    private ImageButton pauseButton;

    /**
     * Replaced by applyToolbarTheme, which onCreate calls with -1 to read the toolbar theme's text
     * color; the result tints the control icons and texts.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Background color of the music controls, set only when onToolbarSwatchReady receives a
     * palette color other than -1.
     */
    private int toolbarColor;

    // pending permission request: context menu group id and track index
    private int ringtoneType = -1;
    private int ringtoneItem = -1;

    /**
     * Shared across instances; isParentReachable asks it about this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * These flags gate which entries onCreateItemContextMenu adds and which actions
     * onContextItemSelected carries out; shareAction decides whether the options menu keeps the
     * share item.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareAction = true;

    /**
     * Brings title, elapsed time and play/pause buttons in line with the service, but only when
     * the service is playing this activity's playlist; otherwise the screen is left unchanged.
     * While playing it restarts the once-a-second progressUpdater.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is refreshed only when the view reference is null. playTrack and
                // onStop reset that reference, so the next call after them fetches the now-playing
                // text again.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int duration = audioService.getPosition();
                // The service reports -1 when it has no position, which shows as 0:00.
                if (duration != -1) {
                    setTimeText(TimeFormatter.format(duration));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing before posting keeps a single updater chain; repeated calls
                        // would otherwise stack chains and the time would tick several times a
                        // second.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Play and pause are shown mutually exclusively. The service's playing flag counts only
        // when it plays this playlist, so another list playing still shows the play button here.
        boolean playing = isPlaying && isPlayingThisPlaylist();
        // Views are looked up lazily and cached in fields; a layout without the button is
        // tolerated.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTimeText(String text) {
        // A no-op when the layout has no time_current view.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Sameness is decided by Playlist.isSamePlaylist, so a replaced but equivalent playlist
        // object still counts; false whenever the service or the playlist is missing.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setTrackTitle(String title) {
        // statusText is recorded before the view lookup, so the text survives into
        // onSaveInstanceState even if the view is absent.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Blinks the elapsed time while paused: each tick sets visibility from blinkOn and then flips
     * it. Callers that stop the blinker also force the view VISIBLE, since it may stop on an
     * invisible phase.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;

    // Advances the progress display once a second during playback
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every 1000 ms only while the service is playing, so the chain ends on its
        // own after pause or stop. seekBar is looked up only when a Stopped state arrives, so
        // until then the text-only branch runs.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int duration = audioService.getPosition();
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        setTimeText(TimeFormatter.format(duration));
                    } else {
                        seekBar.setProgress(duration);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int duration = audioService.getPosition();
                    if (duration != -1) {
                        setTimeText(TimeFormatter.format(duration));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private Playlist.ShuffleMode getShuffleMode() {
        // Reads the name stored under PLAYLIST_MODE by setShuffleMode, using SEQUENTIAL when
        // nothing has been stored yet.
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

    /**
     * Build the "listening to" text for an item
     * @param audioItem the item to describe
     * @return the text to share
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDescription = "";
        if (audioItem != null) {
            String title = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String shoutcast = audioItem.shoutcast;
            // Only a non-empty title gets the bracketed details. With title Song, album A, no
            // artist and shoutcast S the text becomes "Song (A, S)"; with only an artist B it
            // becomes "Song (B)".
            if (title != null && title.length() > 0) {
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                if (hasAlbum || hasArtist || hasShoutcast) {
                    StringBuilder sb = new StringBuilder(title);
                    sb.append(" (");
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(", ");
                            sb.append(artist);
                        }
                        if (hasShoutcast) {
                            sb.append(", ");
                            sb.append(shoutcast);
                        }
                    } else if (hasArtist) {
                        sb.append(artist);
                        if (hasShoutcast) {
                            sb.append(", ");
                            sb.append(shoutcast);
                        }
                    } else if (hasShoutcast) {
                        sb.append(shoutcast);
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                // Remote items also carry their URI, so "Song (B)" with URI u becomes "Song (B)
                // u".
                if (audioItem.isRemote()) {
                    StringBuilder sb = new StringBuilder();
                    if (title.length() > 0) {
                        sb.append(title);
                        sb.append(" ");
                    }
                    sb.append(audioItem.uri);
                    title = sb.toString();
                }
                trackDescription = title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                // Without a title the URI alone describes the item; with neither, the description
                // stays empty.
                trackDescription = audioItem.uri;
            }
        }
        // The description is inserted into the listening_to resource string, including when it is
        // empty.
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Set the ringtone while first checking for storage write permission
     * @param ringtoneType the context menu group of the request
     * @param itemId the sound to set
     */
    private void setRingtoneWithPermission(int ringtoneType, int itemId) {
        // The request is stored first because the dialog callbacks, onRequestPermissionsResult and
        // onActivityResult all read these fields rather than the parameters.
        this.ringtoneType = ringtoneType;
        this.ringtoneItem = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, a dialog explains the request first. OK asks
            // for the permission, while Cancel or back clears the pending request so no later
            // callback acts on it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String request = getString(R.string.file_save_permission_request);
                showPermissionDialog(request,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The group id doubles as the request code, which
                                        // onRequestPermissionsResult maps back to a ringtone type.
                                        ActivityCompat.requestPermissions(Radio7835.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio7835.this.ringtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Radio7835.this.ringtoneType = -1;
                                        Radio7835.this.ringtoneItem = -1;
                                        break;
                                }
                            }
                        }
                        , new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Radio7835.this.ringtoneType = -1;
                                Radio7835.this.ringtoneItem = -1;
                            }
                        });
            } else {
                // Without a rationale the system prompt is shown directly; the answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission already held: the group id is mapped to its RingtoneManager type and the
            // request runs now, then the pending fields are cleared. A group id other than the
            // three sound ids does nothing here.
            switch (ringtoneType) {
                case ContextMenuGroupIds.SET_AS_RINGTONE:
                    setRingtone(ringtoneItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ContextMenuGroupIds.SET_AS_NOTIFICATION_SOUND:
                    setRingtone(ringtoneItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ContextMenuGroupIds.SET_AS_ALARM_SOUND:
                    setRingtone(ringtoneItem, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.ringtoneType = -1;
            this.ringtoneItem = -1;
        }
    }

    /**
     * Show a permission request dialog
     * @param message the message describing why permission is needed
     * @param clickListener the click listener
     * @param cancelListener the cancel listener (like the back button)
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder
                builder = new android.support.v7.app.AlertDialog.Builder(this);
        // Both buttons share one click listener, which tells them apart by the BUTTON_POSITIVE or
        // BUTTON_NEGATIVE argument; back or an outside touch goes to the cancel listener.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Set the ringtone to an item
     * @param itemId the item to set
     * @param ringtoneType the ringtone type
     */
    private void setRingtone(int itemId, int ringtoneType) {
        // check for external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Checks run in order: external storage mounted, playlist present, index valid, item
            // not a live stream, and for the ringtone type a telephony radio. Each failure shows
            // its own long toast.
            if (playlist != null) {
                AudioItem audioItem = null;
                // An out-of-range index leaves audioItem null, which reports
                // error_could_not_get_selected_item.
                boolean canSetItem = playlist.isValidIndex(itemId);
                if (canSetItem) {
                    audioItem = playlist.getItem(itemId);
                }
                if (audioItem != null) {
                    boolean isLiveStream = audioItem.type.isLiveStream();
                    if (isLiveStream) {
                        // cannot use a live stream as ringtone
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // device has no telephony radios
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // The work is handed to SetRingtoneService with the item, the playlist
                        // folder and the RingtoneManager type; its outcome comes back as
                        // RINGTONE_SET or ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Detect whether device has telephony functions
     * @return true if telephony available
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony, so the ringtone option stays
        // available.
        if (tm == null) {
            return true;
        }
        // A phone type of PHONE_TYPE_NONE means the device has no telephony radio.
        boolean hasPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }

    /**
     * Get the name for the ringtone type
     * @param ringtoneType the type
     * @return the localized name
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        // Only the three RingtoneManager types are accepted and any other value throws
        // IllegalArgumentException, so callers must pass a RingtoneManager type, not a context
        // menu group id.
        switch(ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * Set up and start the service to load the JSON file saved earlier.
     * @param maxAge the maximum age of the saved playlist in millisecs
     */
    private void loadPlaylist(long maxAge) {
        // create and start an intent to start the PlaylistManager
        Intent intent = new Intent(
                "com.mivorio.dev130378.app196718.Radio7835.PlaylistManager.action.LOAD",
                null, this, Radio7835_PlaylistManager.class);
        // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver expands
        // the playlist afresh in the second case.
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7835_playlist.json");
        // Callers pass 86400000 ms, which is 24 hours, or 0 while a dialog is being restored.
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; otherwise the shared Toast's text is replaced and
        // shown again.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row without a valid adapter position, are ignored.
        if (position >= 0) {
            playTrack(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Every entry uses the row position as its item id, so onContextItemSelected gets the
        // track index from getItemId and the action from the group id.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item; the menu header falls back
                // to a generic title otherwise.
                menu.add(ContextMenuGroupIds.TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(ContextMenuGroupIds.SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(ContextMenuGroupIds.SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ContextMenuGroupIds.SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(ContextMenuGroupIds.SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids for context menu entries; SET_AS_RINGTONE, SET_AS_NOTIFICATION_SOUND and
     * SET_AS_ALARM_SOUND also serve as permission request codes. onCreateItemContextMenu here adds
     * only groups 1, 2, 3, 4 and 6, while onContextItemSelected handles every group listed.
     */
    static class ContextMenuGroupIds {
        static final int SET_AS_RINGTONE = 1;
        static final int SET_AS_NOTIFICATION_SOUND = 2;
        static final int SET_AS_ALARM_SOUND = 3;
        static final int SHARE = 4;
        static final int TRACK_INFO = 6;
        static final int CACHE_AND_PLAY = 11;
        static final int ADD_TO_CACHE = 12;
        static final int STOP_CACHING = 13;
        static final int PLAY = 14;
        static final int RESUME = 15;
        static final int PAUSE = 16;
        static final int STOP = 17;
        static final int REWIND = 18;
        static final int DELETE_FROM_CACHE = 19;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set in onCreateItemContextMenu; -1 goes to the
        // superclass.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case ContextMenuGroupIds.TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // pendingTrack must be set before showDialog, because onPrepareDialog
                            // for DIALOG_GET_TRACK_INFO reads it to choose and start the lookup.
                            pendingTrack = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case ContextMenuGroupIds.SET_AS_RINGTONE:
                    if (ringtoneEnabled) {
                        // Setting a sound is a two-step permission chain: the write-settings grant
                        // first, then the storage permission inside setRingtoneWithPermission.
                        // Both branches record the index so the chain can resume after the
                        // settings screen returns.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(ContextMenuGroupIds.SET_AS_RINGTONE, index);
                        } else {
                            requestSettingsPermission(ContextMenuGroupIds.SET_AS_RINGTONE, index);
                        }
                        return true;
                    }
                    break;
                case ContextMenuGroupIds.SET_AS_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(ContextMenuGroupIds.SET_AS_NOTIFICATION_SOUND, index);
                        } else {
                            requestSettingsPermission(ContextMenuGroupIds.SET_AS_NOTIFICATION_SOUND, index);
                        }
                        return true;
                    }
                    break;
                case ContextMenuGroupIds.SET_AS_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(ContextMenuGroupIds.SET_AS_ALARM_SOUND, index);
                        } else {
                            requestSettingsPermission(ContextMenuGroupIds.SET_AS_ALARM_SOUND, index);
                        }
                        return true;
                    }
                    break;
                case ContextMenuGroupIds.SHARE:
                    if (shareEnabled) {
                        Intent i = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String msg = describeTrack(audioItem);
                                // A zero-length message falls back to listening_to with the app
                                // label.
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to,
                                            AppIconResolver.getLabel(this, appIconRes));
                                }
                                // The plain-text ACTION_SEND intent lets the user pick any app
                                // that accepts shared text.
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                            return true;
                        }
                    }
                    break;
                case ContextMenuGroupIds.CACHE_AND_PLAY:
                    // Cache-and-play applies only to cacheable items that are not live streams;
                    // anything else falls through to the final return true.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code per PendingIntent keeps the system from
                            // treating it as equal to an earlier one, because PendingIntent
                            // matching ignores extras and would hand back the old intent with its
                            // old track index.
                            int requestCode = IdGenerator.next();
                            Playlist playlistToCache = playlist;
                            String title = audioItem.title;
                            // The PLAY intent is not started now; it is wrapped in a PendingIntent
                            // and given to the cache service as the autoplay intent for this
                            // download.
                            Intent intent = new Intent(
                                    "com.mivorio.dev130378.app196718.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", index);
                            intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
                            if (playlistToCache != null) {
                                intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID",
                                        playlistToCache.id);
                            }
                            intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio7835_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev130378.app196718.extra.TITLE", title);
                            }
                            // lets the audio service reload this playlist if necessary
                            Intent loadIntent = Radio7835_PlaylistManager.createLoadIntent(this,
                                    "Radio7835_playlist.json");
                            intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            // Without a PendingIntent nothing is downloaded and the error is
                            // shown.
                            if (pendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service is called directly; otherwise the same
                            // download is requested through a DOWNLOAD intent carrying the URI,
                            // the autoplay flag and the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                case ContextMenuGroupIds.ADD_TO_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Plain caching: the same download as above but without autoplay.
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                case ContextMenuGroupIds.STOP_CACHING:
                    // Stopping a download needs the bound cache service; without it the case falls
                    // through and the click is still reported as handled.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                // Play and resume both start the chosen index through playTrack.
                case ContextMenuGroupIds.PLAY:
                case ContextMenuGroupIds.RESUME:
                    playTrack(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case ContextMenuGroupIds.PAUSE:
                    // Pause and stop act only when the chosen row is the current track of the list
                    // the service is playing; other rows fall through.
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case ContextMenuGroupIds.STOP:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case ContextMenuGroupIds.REWIND:
                    if (audioService != null && playlist != null) {
                        // Rewind on the current track of the playing list seeks to 0 and clears
                        // its saved cache position; on any other track only the saved position is
                        // reset, and only with a bound cache service. Either change redraws the
                        // list.
                        boolean changed = false;
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                            if (recyclerAdapter != null) {
                                recyclerAdapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case ContextMenuGroupIds.DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev130378.app196718.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass; every known group that breaks out of
                    // the switch still returns true below.
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) there is no runtime write-settings check, so the permission
        // counts as held.
        boolean modifySettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            modifySettings = Settings.System.canWrite(this);
        }
        return modifySettings;
    }

    private void requestSettingsPermission(int ringtoneType, int track) {
        // Records the pending request, then asks the user in a dialog before opening the system
        // screen that lets this app modify system settings.
        this.ringtoneType = ringtoneType;
        this.ringtoneItem = track;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // the result arrives in onActivityResult
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings toggle for this app rather
                                // than the general list.
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app196718"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio7835.this.ringtoneType = -1;
                                Radio7835.this.ringtoneItem = -1;
                                break;
                        }
                    }
                }
                , new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Radio7835.this.ringtoneType = -1;
                        Radio7835.this.ringtoneItem = -1;
                    }
                });
    }

    /**
     * Request code for the write-settings screen, distinct from the sound group ids used as
     * permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The outcome is decided by asking canWriteSettings again, not by resultCode. When
        // granted, the stored request continues into the storage-permission step; otherwise it is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (ringtoneType != -1 && ringtoneItem != -1) {
                    setRingtoneWithPermission(ringtoneType, ringtoneItem);
                }
            } else {
                ringtoneType = -1;
                ringtoneItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The request code is the context menu group id passed earlier. The stored index is
            // used only when the first result is a grant; an empty result array counts as denied.
            case ContextMenuGroupIds.SET_AS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(ringtoneItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ContextMenuGroupIds.SET_AS_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(ringtoneItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ContextMenuGroupIds.SET_AS_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(ringtoneItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not.
        ringtoneType = -1;
        ringtoneItem = -1;
    }

    /**
     * Whether a cached file exists for the given file name
     */
    private boolean cachedFileExists(String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise the
        // cache service maps the name to a path and the file's presence is checked.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Background task that makes each track's cache state match its files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Assigned by cacheServiceConnection just before execute; the background thread reads the
         * activity's fields through it.
         */
        Radio7835 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Two preferences steer the pass: whether caching is enabled at all, and whether
                // queued items should be downloaded now.
                boolean useCache = CachePrefs.isCachingEnabled();
                boolean removePending = CachePrefs.isAutoDownloadEnabled();
                if (audioService != null) {
                    // Only when the service is playing this same list does its current item take
                    // part; otherwise the comparison runs against AudioItem.empty().
                    boolean currentListContainsCurrentTrack =
                            currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = currentListContainsCurrentTrack
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = currentPlaylist.size();
                    // The loop checks isCancelled on each step, so the cancel in onStop ends it
                    // early.
                    for (int index = 0;
                         index < trackCount && !isCancelled();
                         index++) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Items flagged cached lose the flag when caching is off or the
                                // file is gone. Items in state DOWNLOADED but not flagged gain the
                                // flag when caching is on and the file exists, or drop to NONE.
                                // Example: cached true with a deleted file gives
                                // setDownloaded(uri, false).
                                if (cacheItem.cached) {
                                    if (!(useCache && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are handed to the cache for download when the
                                // preference allows it and the item is cacheable and not a live
                                // stream.
                                if (removePending && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!currentListContainsCurrentTrack || !isCurrentItem)) {
                                    // reset a streaming or playing item that is no longer current
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // mark the current item as streaming, playing or paused
                            if (currentListContainsCurrentTrack && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // state and does not count as a change.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run: cached flags must
                    // match files, DOWNLOADED items are flagged or reset, and other items are
                    // skipped.
                    int trackCount = currentPlaylist.size();
                    for (int index = 0;
                         index < trackCount && !isCancelled();
                         index++) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (useCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (useCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result tells onPostExecute whether any row state changed.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread; the list is redrawn only when something changed and the
            // task was not cancelled.
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // refresh list view
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void expandPlaylist() {
        // create and start an intent to expand the playlist
        Intent intent = new Intent(
                "com.mivorio.dev130378.app196718.Radio7835.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio7835_PlaylistManager.class);
        // The empty playlist carries the storage key, modes and owner class and is registered with
        // the manager before the EXPAND intent starts. Expansion uses the four track resource
        // arrays, saves the JSON file afterwards and answers with PLAYLIST_EXPANDED or an ERROR
        // broadcast.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Radio7835/radio_playlist_196718_130378_7835";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio7835_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", R.array.Radio7835_track_files);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio7835_track_titles);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio7835_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio7835_track_types);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7835_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the current track selected
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens unless both the service and the loaded playlist exist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.prepare();
                // When the service's list matches the activity's list no remapping is needed. When
                // it is a different playlist altogether the method returns, leaving the service
                // untouched.
                if (!currentList.matches(playlist)) {
                    if (!currentList.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // preserve the currently selected track
                    int trackIndex = currentList.getCurrentIndex();
                    // The service list's current index is kept while it still points at the
                    // playing item. Otherwise the loaded list is searched by item, then by URI: a
                    // track at index 4 of the old list found at index 2 of the new one selects
                    // index 2. An invalid index is not applied.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(currentList.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = loadedPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The loaded list inherits the service's playback state before it replaces the
                // service's list.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    // receives broadcasts from the playlist manager service
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each manager result replaces or rebuilds the playlist; results arrive only while the
            // receiver is registered between onStart and onStop.
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app196718.Radio7835.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the playlist was loaded
                boolean playThisList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Loaded lists always get repeat OFF and the stored shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio7835_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // playThisList, computed above from the old playlist field, must be evaluated
                    // before this replacement.
                    playlist = loadedPlaylist;
                    // set the playing order
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // The freshly loaded list is written back at once through savePlaylist.
                    savePlaylist();
                    // When the service had no list or was already on this playlist, it is pointed
                    // at the new object so both share one list.
                    if (playThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // start blinking if paused and this is the current playlist
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app196718.Radio7835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // create the playlist afresh
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app196718.Radio7835.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // the playlist was created
                boolean playThisList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Same handling as a load, except that nothing is saved here, since expansion was
                // started with SAVE_AFTER_EXPANDING, and the refresh progress is hidden even when
                // no playlist came back.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio7835_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // set the playing order
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (playThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev130378.app196718.Radio7835.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist is saved
            } else if ("com.mivorio.dev130378.app196718.Radio7835.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusData = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");
                if (statusData != null) {
                    // The status name is parsed with valueOf; only ERROR_EXPANDING needs action,
                    // hiding the progress left by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusData);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // remove progress animation
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void showRefreshAction() {
        // With the menu built, the refresh item's action view is expanded to show progress.
        // Otherwise the request is remembered, and onCreateOptionsMenu calls this again once it
        // finds the item.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenActionReady = false;
        } else {
            // wait for the menu to be created
            startProgressWhenActionReady = true;
        }
    }

    private void hideRefreshAction() {
        // Clears the remembered request too, so a later menu creation does not show progress
        // again.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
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
     * <p>Handles events sent by the audio service</p>
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so playback of another list does not change this screen.
            boolean playingThisPlaylist = isPlayingThisPlaylist();
            if (!playingThisPlaylist) {
                return;
            }
            if ("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);
                // The STATE extra holds a PlaybackState name. Preparing shows the new title and
                // the pause button and resets progress; Stopped resets progress and may blank the
                // title; Playing refreshes everything; Paused starts the blinker.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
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
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is blanked only when it does not already show the no_track
                        // text; statusText is null when nothing has been shown yet.
                        if (statusText != null && !statusText.equals(getString(R.string
                                .no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after any state change so rows can show the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. A non-empty text arriving while the service is
                // stopped becomes blank instead, unless the title already reads no_track or
                // nothing has been shown, matching how Stopped clears it.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string
                                .no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do when the track changes
            } else if ("com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Errors replace the title text; an error without a message is ignored.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        // The repeat mode goes to the service, the local playlist and the REPEAT_MODE preference;
        // commit writes synchronously before the toast shows.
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
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        // Shuffle changes both the activity's playlist and the service's current playlist object,
        // which may be another list, and persists PLAYLIST_MODE for getShuffleMode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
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
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * <p>Handles binding and unbinding the audio service</p>
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's serviceReference yields the service instance; serviceBinding stays set
            // until onStop clears it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Radio7835.this.serviceBound = true;
            updatePlaybackUi();
            // A paused service playing this list starts the blinker straight after binding.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // set up the selected playlist
            if (playlist != null && audioService != null) {
                Playlist enteringPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one receives this activity's list without
                // auto-playing.
                if (enteringPlaylist == null || enteringPlaylist.size() == 0) {
                    // give the selected list to the audio service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(enteringPlaylist)) {
                    // use the service's copy of this list
                    playlist = enteringPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter is pointed at the service's copy as well, so rows reflect the
                    // service's current index.
                    PlaylistAdapter listItemAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (listItemAdapter != null) {
                        listItemAdapter.setPlaylist(enteringPlaylist);
                    }
                }
                // A pending launch track or auto-play request is carried out once here and then
                // cleared, so a later rebinding does not replay it.
                if (autoPlayTrack >= 0) {
                    // select this track to play
                    playTrack(autoPlayTrack);
                    // auto-play has been performed, so clear it
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    // auto-play this playlist
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }
        public void onServiceDisconnected(ComponentName name) {
            Radio7835.this.serviceBound = false;
        }
    };

    // handles binding and unbinding the audio cache service
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache file is set before merging the activity's own cache file, and only after
            // both calls is the consistency task started.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio7835_cache.dat");
            // The list's cache states are brought in line with the files now that the cache is
            // known.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio7835.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName name) {
            // With cacheBound false, onStop unbinds the cache service only if an audio bind
            // request is still recorded.
            cacheBound = false;
            cacheListener = null;
        }
    };

    private void playTrack(int index) {
        // The selection is stored in the playlist first and then checked by asking the adapter for
        // the item at that index; an index with no adapter item plays nothing.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter listItemAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (listItemAdapter != null) {
            item = listItemAdapter.getItem(index);
        }
        if (item != null) { // a valid selection was made
            if (audioService != null) {
                // start playing
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the following updatePlaybackUi fetch the
                // new now-playing text.
                trackTitleView = null;
                // When not yet bound, the play intent also binds, and updatePlaybackUi then runs
                // from onServiceConnected.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio7835_activity_title);
        // The controls layout is inflated into the stub; View.NO_ID lets the inflated layout keep
        // its own root id.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appIconRes == -1) {
            appIconRes = AppIconResolver.resolve(this);
        }
        boolean restoringDialog;
        // State saved by onSaveInstanceState is read back here; a saved pendingTrack means a
        // lookup was in progress, which also counts as restoring a dialog.
        if (savedInstanceState != null) {
            restoringDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringDialog;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringDialog = false;
        }
        Intent intent = getIntent();
        // The launch intent's auto-play track is read only on a fresh start, so recreation after a
        // rotation does not play it again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is already loading or expanding, nothing new is started and its result
        // arrives through PlaylistManagerReceiver.
        if (!Radio7835_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio7835_track_types,
                    R.array.Radio7835_track_files);
            if (playlistExpandable) {
                // Expandable lists keep the refresh item and are loaded from the saved JSON file;
                // the fresh-start age limit, 86400000 ms, is 24 hours.
                needRefreshAction = true;
                // reload the saved playlist, accepting any age while a dialog is being restored
                loadPlaylist(!showingTrackInfo && !restoringDialog ? 86400000L : 0L);
            } else {
                // Lists that need no expansion are built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKey = "Radio7835/radio_playlist_196718_130378_7835";
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, R.array.Radio7835_track_files,
                        R.array.Radio7835_track_titles,
                        R.array.Radio7835_track_descriptions,
                        R.array.Radio7835_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandable flags are computed here; after recreation they
            // already came from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio7835_track_types,
                        R.array.Radio7835_track_files);
            }
            // An expansion already in progress shows refresh progress, deferred until the menu
            // exists if necessary.
            if (Radio7835_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes the icon and text color come from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound together under one guard; serviceBinding prevents a second bind
        // while the first connection is pending.
        if (!serviceBound && !serviceBinding) {
            // Bind to AudioService so that the UI can be updated
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev130378.app196718.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Receivers are created and registered only if none is left; onStop unregisters and nulls
        // each, so every start registers a fresh set.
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
            IntentFilter
                    filter =
                    new IntentFilter("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET");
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
            IntentFilter
                    filter =
                    new IntentFilter("com.mivorio.dev130378.app196718.Radio7835.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio7835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio7835.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio7835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio7835.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the controls up to date for an already bound service; when the service is not yet
        // connected the call does nothing.
        updatePlaybackUi();
    }

    /**
     * Apply the icon and text color theme
     * @param fallbackColor the color to use, or -1 to take it from the toolbar theme
     */
    private void applyToolbarTheme(int fallbackColor) {
        // With -1 the text color is read from the toolbar_theme attribute, and themeColor keeps
        // its previous value when the theme lacks that attribute; any other value is used
        // directly.
        if (fallbackColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils
                        .getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            themeColor = fallbackColor;
        }
        accentColor = themeColor;
        int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (id != 0) {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, id), themeColor);
        }
        // The same color tints the play, pause and stop icons with SRC_IN and colors the title and
        // time texts.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(themeColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Handle the toolbar color and icon theme after palette is ready
     * @param paletteColor the background color for the controls, or -1
     * @param fallbackColor the color for icons and text
     */
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int fallbackColor) {
        // A palette color of -1 leaves the controls' background as it is; the icon and text theme
        // is applied in either case.
        if (paletteColor != -1) {
            toolbarColor = paletteColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(fallbackColor);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // save the current playlist for later reuse
        if (playlistExpandable && !Radio7835_PlaylistManager
                .isSavingOrExpanding(this)) {
            // Expandable lists are saved for reuse unless the manager is already saving or
            // expanding.
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the background pass, which also checks isCancelled on
            // each track.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Captured before the flags are cleared, since onStart binds the cache service in the same
        // step that sets serviceBinding; with cacheBound it decides whether the cache service is
        // unbound.
        boolean bindingRequested = serviceBinding;
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || bindingRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // Each receiver is unregistered and nulled so onStart can register a fresh one.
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
        if (timeCurrentView != null) {
            // Stops the progress chain posted on the time view so it does not keep running while
            // stopped.
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // View references are dropped so the next start looks them up again; the null title view
        // also makes updatePlaybackUi refresh the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A running track-info lookup is cancelled and the blinker stopped before the activity
        // goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Scroll position, player state and current track are saved on every pause.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // an expandable playlist is restored from the manager
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio7835_PlaylistManager
                    .getStatus(this);
            // When the manager reports EXPANDED, the list is expanded again rather than loaded;
            // when SAVED, the saved file is loaded with the 24-hour limit. Other statuses leave
            // the current list.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }

        }
    }

    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        // The first completely visible row is stored; -1, when no row is fully visible, is saved
        // as 0.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }
        // Uses the activity's own preferences file, separate from the named file returned by
        // getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    int currentTrack = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", currentTrack);
                }
                editor.commit();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences file holding PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.mivorio.dev130378.app196718.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Show the playlist in the list, restore the scroll position and start any pending auto-play
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with the activity passed for several constructor arguments
        // because it implements both listener interfaces; later calls only swap in the new
        // playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio7835));
        } else {
            PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (recyclerAdapter != null) {
                recyclerAdapter.setPlaylist(playlist);
            }
        }

        // restore the list position
        int listPosition = 0;
        // The scroll position stored by savePlaylistState is restored, defaulting to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
        if (playlist != null && audioService != null) {
            // A launch track plays only when the service is stopped, or paused on another
            // playlist, so a list already playing is not interrupted; the request is consumed
            // either way.
            if (autoPlayTrack >= 0) {
                boolean currentListIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentListIsPlaying)) {
                    // select this track to play
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play the method ends here; with one, track 0 starts under
                // the same conditions.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean currentListIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // auto-play if the service is stopped or paused on a different playlist
                if (audioService.isStopped() || (audioService.isPaused() && !currentListIsPlaying)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio7835_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private void savePlaylist() {
        // create an intent to save the playlist
        Intent intent = new Intent(
                "com.mivorio.dev130378.app196718.Radio7835.PlaylistManager.action.SAVE",
                null, this, Radio7835_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7835_playlist.json");
        // The playlist is handed to the manager before the SAVE intent starts; the manager answers
        // with PLAYLIST_SAVED.
        Radio7835_PlaylistManager.setCurrentPlaylist(playlist);
        // start the playlist manager to save the playlist
        startService(intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNames = getResources().getStringArray(
                R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys written here mirror those read in onCreate. The dialog's scroll offset is taken
        // live from infoView only while the info dialog is showing; otherwise it is not written
        // and onCreate reads 0.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) { // play button
                if (audioService != null) {
                    // Play hands this playlist to the service and plays its current index, or 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int track = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", track);
                    intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent to the service whatever playlist it plays.
                if (audioService != null) { // pause button
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) { // stop button
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // Previous and next move the service when it plays this list; otherwise only the
                // local selection moves and the list is redrawn, starting nothing.
                if (isPlayingThisPlaylist()) { // prev button
                    Intent i = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) { // next button
                    Intent i = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored preference
                // and announces the new state in a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it
                // starts from OFF, so one tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static String buildEventName() {
        // Returns radio_event.
        String name = "Radio" + "_event";
       return name.toLowerCase();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced to always show as an action with its icon, or removed when
        // shareAction is off.
        if (shareAction) {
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
        // The refresh item is kept only when needed; a progress request made before the menu
        // existed is carried out now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The shuffle items, and the repeat items when no playlist exists, leave handled false, so
        // the superclass also sees them.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // refresh the current list
                savePlaylistState();
                // Refresh saves the scroll position and rebuilds the list from the resource
                // arrays.
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String msg = "";
                // Sharing prefers the service's now-playing text, skipping the no_track text, plus
                // the URI of a remote item; without a track it describes the playlist's current
                // item, and an empty result falls back to the app label.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            msg = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeTrack(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            AppIconResolver.getLabel(this, appIconRes));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(i);
                handled = true;
                break;
            case R.id.stop:
                // quit playing
                if (audioService != null) {
                    // The stop item counts as handled even when no service is bound.
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Ids for the managed dialogs: the info display and the progress shown while info is fetched.
     */
    public static final int DIALOG_TRACK_INFO = 2;
    public static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Texts shown by DIALOG_TRACK_INFO, filled by the callbacks below and saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View infoView;
    /**
     * The running lookup and its track; pendingTrack is what onPrepareDialog uses to start the
     * lookup.
     */
    TrackInfoTask pendingTask;
    AudioItem pendingTrack;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // infoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // fields; OK or cancel marks the dialog as no longer showing.
                infoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder
                        builder = new android.support.v7.app.AlertDialog.Builder(
                        this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                    break;
            case DIALOG_GET_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next showDialog builds a new one and prepares it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // the dialog has been cancelled, so cancel the task
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Return whether the given HTML differs from the last one that failed to parse.
     * @param html the String containing the HTML for the current media item
     * @return true if the HTML is new, false if it is a repeat
     */
    private boolean isNewBadHtml(String html) {
        // The argument is compared with lastBadHtml and a null argument counts as not new. With
        // lastBadHtml equal to the item's URI, the live-stream lookup is skipped and empty info is
        // shown.
        boolean newHtml = html != null && !html.equals(lastBadHtml);
        return newHtml;
    }

    /**
     * volatile so a value written from another thread is seen by the next read; saved as
     * LastBad7Html across recreation.
     */
    volatile String lastBadHtml;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Views are filled only when an info dialog is meant to be showing; a missing
                // title shows track_has_no_title.
                if (showingTrackInfo) {
                    if (infoView != null) {
                        TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        View headingView = infoView.findViewById(R.id.artist_heading);
                        View lineView = infoView.findViewById(R.id.artist_line);
                        TextView dataText = (TextView)infoView.findViewById(R.id.artist_text);
                        // Each optional section, artist, album, year, shoutcast and description,
                        // shows its heading, rule and text together when its value is non-empty
                        // and hides all three otherwise.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (dataText != null) {
                                dataText.setText(trackInfoArtist);
                                dataText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (dataText != null) {
                                dataText.setVisibility(View.GONE);
                            }
                        }
                        headingView = infoView.findViewById(R.id.album_heading);
                        lineView = infoView.findViewById(R.id.album_line);
                        dataText = (TextView)infoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (dataText != null) {
                                dataText.setText(trackInfoAlbum);
                                dataText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (dataText != null) {
                                dataText.setVisibility(View.GONE);
                            }
                        }
                        headingView = infoView.findViewById(R.id.year_heading);
                        lineView = infoView.findViewById(R.id.year_line);
                        dataText = (TextView)infoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (dataText != null) {
                                dataText.setText(trackInfoYear);
                                dataText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (dataText != null) {
                                dataText.setVisibility(View.GONE);
                            }
                        }
                        headingView = infoView.findViewById(R.id.shoutcast_heading);
                        lineView = infoView.findViewById(R.id.shoutcast_line);
                        dataText = (TextView)infoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (dataText != null) {
                                dataText.setText(trackInfoShoutcast);
                                dataText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (dataText != null) {
                                dataText.setVisibility(View.GONE);
                            }
                        }
                        headingView = infoView.findViewById(R.id.description_heading);
                        lineView = infoView.findViewById(R.id.description_line);
                        dataText = (TextView)infoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (dataText != null) {
                                dataText.setText(trackInfoDescription);
                                dataText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The saved scroll offset is applied in a posted Runnable so
                                    // it runs after the dialog has laid out its text.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (dataText != null) {
                                dataText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case DIALOG_GET_TRACK_INFO:
                final AudioItem audioItem = pendingTrack;
                if (audioItem != null) {
                    // Live streams fetch remote info for the URI unless it matches the stored bad
                    // value, in which case an empty-info dialog is shown instead.
                    if (audioItem.type.isLiveStream()) {
                        // skip HTML that has already failed to parse
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrack = audioItem;
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(
                                    new TrackDownloadListener(this, audioItem)
                            );
                            pendingTask = remoteInfoTask;
                            remoteInfoTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrack = audioItem;
                        TrackInfoCallback callback =
                                new TrackInfoLoadCallback(this, audioItem);
                        // Asset items are opened relative to the playlist folder: folder music and
                        // URI a.mp3 open music/a.mp3. If opening fails the lookup is dropped and a
                        // title-and-description dialog is posted; other items are read from their
                        // URI.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            pendingTask = assetInfoTask;
                            try {
                                String fromUri = audioItem.uri;
                                String path = playlist != null ? playlist.folder : null;
                                if (path != null && !"".equals(path)) {
                                    fromUri = path + "/" + fromUri;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(fromUri);
                                assetInfoTask.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // Without a pending track only the failure toast is posted.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo2) {
        // The pending lookup is cleared at once, while the dialog changes are posted to the
        // handler so they run on the activity's thread.
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // Data counts only when it is not the shared TrackInfo2.empty() instance. A
                    // song title goes under the track title after a blank line, so Station and
                    // Song show as Station, two line breaks, then Song.
                    if (trackInfo2 != null && trackInfo2 != TrackInfo2.empty()) {
                        String eol = System.getProperty("line.separator");
                        if (trackInfo2.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + eol + eol + trackInfo2.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // The stream statistics take one line each: online status, current and
                        // unique listeners, peak, maximum and bitrate.
                        sb.append(getString(trackInfo2.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                        .append(eol)
                        .append(getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners)).append(eol)
                        .append(getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners)).append(eol)
                        .append(getString(R.string.metadata_max_listeners, trackInfo2.maxListeners)).append(eol)
                        .append(getString(R.string.metadata_bitrate, trackInfo2.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        // no stream data to show
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // This path never fills artist, album or year, so they are reset to empty; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog so onPrepareDialog fills the
                    // views.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    final class TrackDownloadListener implements TrackInfoListener {
        /**
         * Passes the remote lookup's result to showTrackInfo together with the track the lookup
         * was started for.
         */
        final Radio7835 owner;
        final AudioItem track;

        TrackDownloadListener(Radio7835 owner, AudioItem track) {
            this.owner = owner;
            this.track = track;
        }

        @Override
        public final void onTrackInfo(TrackInfo2 trackInfo) {
            owner.showTrackInfo(track, trackInfo);
        }

        @Override
        public final void onError(String webpageContent, int errorCode) {
            // the content is only kept for error codes -3 and -1
            if (errorCode == -3 || errorCode == -1) {
                // Stored for isNewBadHtml to compare against on the next live-stream lookup.
                owner.lastBadHtml = webpageContent;
            }
        }
    }

    final class TrackInfoLoadCallback implements TrackInfoCallback {
        /**
         * Fills the info fields from a local asset or stream lookup, leaving artist, album and
         * year empty for a null result; unlike showTrackInfo it calls the dialog methods directly,
         * without posting.
         */
        final Radio7835 owner;
        final AudioItem track;

        TrackInfoLoadCallback(Radio7835 owner, AudioItem track) {
            this.owner = owner;
            this.track = track;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // The progress dialog is removed first so the next request builds a fresh one.
            owner.removeDialog(DIALOG_GET_TRACK_INFO);
            owner.pendingTask = null;
            owner.trackInfoTitle = track.title;
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = track.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            // The pending track is cleared only after the dialog fields are set.
            owner.pendingTrack = null;
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows only the title and description for a track, after clearing the pending lookup.
     */
    final class ShowTrackInfoRunnable implements Runnable {
        /**
         * Holds the activity and the track whose title and description the dialog shows.
         */
        final Radio7835 owner;
        final AudioItem track;

        ShowTrackInfoRunnable(Radio7835 owner, AudioItem track) {
            this.owner = owner;
            this.track = track;
        }

        @Override
        public final void run() {
            // Same field reset as the lookup callback, with artist, album and year always empty.
            owner.removeDialog(DIALOG_GET_TRACK_INFO);
            owner.pendingTask = null;
            owner.pendingTrack = null;
            owner.trackInfoTitle = track.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = track.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Closes dialog 3 and reports the failure in a long toast. The pending lookup is left as it is.
     */
    final class TrackInfoErrorRunnable implements Runnable {
        /**
         * Holds the activity whose progress dialog is closed.
         */
        final Radio7835 owner;

        TrackInfoErrorRunnable(Radio7835 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(DIALOG_GET_TRACK_INFO);
            Toast.makeText(owner, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }

    }
}
