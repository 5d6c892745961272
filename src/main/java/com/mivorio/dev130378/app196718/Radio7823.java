/*
 * Shows one radio playlist in a RecyclerView and drives playback by sending action intents to
 * AudioService, whose bound instance also supplies state for the controls, title and position
 * text. The list is built straight from resource arrays, or, when those arrays need expanding,
 * loaded or expanded by Radio7823_PlaylistManager, which hands the result back through a static
 * slot and a local broadcast. PlaylistManagerReceiver then swaps the playlist field, syncs it into
 * the service and refreshes the adapter. Once AudioCacheService connects, CacheSyncTask brings
 * each track's cache state in line with the files and the service. Track-info dialogs and
 * set-as-sound permission requests keep their progress in fields that outlive callbacks, and the
 * track-info fields also survive recreation through the saved-instance bundle.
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
 * Screen for one radio playlist. It binds AudioService and AudioCacheService in onStart and
 * unbinds them in onStop, and registers four local receivers for that same span. Playlist
 * loading, expansion and saving go through Radio7823_PlaylistManager. Rows use context menus
 * whose item id is the track index.
 */
public class Radio7823
        extends MivorioActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener
{
    /**
     * Set up in onCreate and read by playTrack, onClick and the receivers, which call getAdapter
     * on it without a null check, so it must exist before any of them run.
     */
    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager = null;

    /**
     * serviceBound turns true only in onServiceConnected; serviceBindPending marks a bindService
     * call made in onStart or playTrack. onStop unbinds when either is set, so a bind that has not
     * yet connected is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Set when AudioCacheService connects and cleared on disconnect or in onStop; onStop also
     * unbinds the cache service when only the audio-service flags are set, since onStart binds
     * both together.
     */
    private boolean cacheBound = false;
    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded; it
     * switches on the load, reload and save path in onCreate, onRestart and onStop and is kept in
     * the saved-instance bundle.
     */
    private boolean playlistExpandable = false;
    /**
     * When true, refreshList and the service connection start track 0 and then clear it; onCreate
     * resets it to false on every creation.
     */
    private boolean startPlaybackPending = false;

    /**
     * The list on screen; onServiceConnected replaces it with the service's own object when both
     * describe the same playlist, and PlaylistManagerReceiver replaces it with the manager's
     * loaded or expanded list.
     */
    private Playlist playlist = null;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager = null;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * refreshMenuItem exists only while the options menu keeps the refresh item; refreshInProgress
     * remembers a refresh animation asked for before that item existed, and onCreateOptionsMenu
     * replays it. needRefreshAction decides whether the refresh item is kept at all.
     */
    private MenuItem refreshMenuItem = null;
    private boolean refreshInProgress = false;
    private boolean needRefreshAction = false;

    /**
     * showingTrackInfo is true while the track-info dialog should be up; gettingTrackInfoItem is
     * the track whose info is being fetched, and a non-null value restored from the bundle makes
     * onCreate treat the dialog as showing.
     */
    boolean showingTrackInfo;
    AudioItem gettingTrackInfoItem;
    /**
     * The running info task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Source uri of the last live-stream info request that failed; isNewHtml compares against it
     * so a failing stream is not fetched again. Being volatile, a write from a listener callback
     * is seen by any thread that reads it afterwards.
     */
    volatile String lastBadHtml;

    /**
     * Text shown by the track-info dialog; onPrepareDialog fills each section from these and hides
     * a section whose value is null or empty. All of them, with the scroll offset, go through
     * onSaveInstanceState so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    private static boolean flagEnabled = true;
    /**
     * Shared by every instance through the static field; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlaylistLoader cacheListener;

    /**
     * Started when the cache service connects and cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask = null;

    private View trackInfoView = null;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the current one instead
     * of queuing another.
     */
    private Toast toast = null;

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved,
     * restored and compared with the no_track string in AudioServiceReceiver.
     */
    private String statusText;

    /**
     * -1 means not resolved yet; onCreate resolves it through AppIconResolver, and the share paths
     * pass it to AppIconResolver.getLabel for fallback text.
     */
    private int accentColor = -1;
    private int toolbarColor;
    /**
     * toolbarColorValue is the colour painted on the control icons and texts; toolbarTextColor is
     * that value tinted against the toolbar theme. Both keep these starting values until
     * applyThemeColors changes them.
     */
    private int toolbarColorValue = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;

    /**
     * Carry a set-as-sound request across the permission dialog, system settings screen and
     * permission result; -1 in both means nothing is pending. Request codes 1, 2 and 3 map to
     * sound types 1, 2 and 4.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * A toolbarTextColor of -1 means take the text colour from the toolbar theme; any other value
     * is used as given. If it is -1 and no toolbar theme is set, toolbarColorValue keeps its
     * earlier value. onCreate calls this with -1 and onToolbarSwatchReady with the swatch's title
     * colour.
     */
    private void applyThemeColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                this.toolbarColorValue = toolbarTextColor;
            }
        } else {
            this.toolbarColorValue = toolbarTextColor;
        }
        // toolbarTextColor restarts from the untinted value, then is replaced by the theme tint
        // when a toolbar theme exists; the views below use toolbarColorValue, not this tinted
        // copy.
        this.toolbarTextColor = this.toolbarColorValue;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.toolbarColorValue);
        }
        // SRC_IN keeps each icon's shape and replaces its pixels with the given colour; each view
        // is looked up again and skipped if this layout lacks it.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.toolbarColorValue);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.toolbarColorValue);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The view is looked up only once and cached; onStop and playTrack set the cache back to null,
     * which also tells updatePlaybackUi to rewrite the title.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Formats a track as the listening_to string. Title "Song", empty album, artist "A" and year
     * "1999" give "Song (A, 1999)"; a remote item then gets a space and its uri appended. With no
     * title the uri alone is used, and a null item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String abstractText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String text = title;
                // The parenthesised part appears only when at least one of album, artist or year
                // is non-empty, and the separators are added only between values that exist.
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                abstractText = text;
                if (audioItem.isRemote()) {
                    if (abstractText.length() > 0) {
                        abstractText += " ";
                    }
                    abstractText += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                abstractText = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, abstractText);
    }

    /**
     * Type 1 is ringtone, 2 notification sound and 4 alarm sound, matching getSoundTypeName. Each
     * check that fails shows a long toast and stops: storage mounted, playlist present, valid
     * index, not a live stream, and telephony for a ringtone. The work is done by
     * SetRingtoneService, whose outcome arrives as broadcasts for SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int type) {
        // "mounted" is the value Environment.MEDIA_MOUNTED stands for, so any other storage state
        // ends here.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (this.playlist != null) {
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(trackIndex)) {
                audioItem = this.playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only types 1, 2 and 4 have names; any other value throws IllegalArgumentException, so
     * callers of setAsSound must keep to those three.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Before API 23 the permission is granted with the app, so true is returned without asking;
     * from 23 on it depends on the user's setting, read by Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        if (Settings.System.canWrite(this)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Records the request, then asks the user. OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult resumes the request from the stored
     * fields; Cancel, any other button or dismissing the dialog clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app196718"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio7823.this.pendingRequestCode = -1;
                                Radio7823.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio7823.this.pendingRequestCode = -1;
                        Radio7823.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Maps request code 1, 2 or 3 to sound type 1, 2 or 4. A granted storage permission
     * (checkSelfPermission returns 0) acts at once; otherwise a rationale dialog or a direct
     * permission request follows, and onRequestPermissionsResult completes it using the same
     * request code.
     */
    private void requestSetAsSound(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
            }
            // The immediate path gets no later callback, so the pending pair is cleared here.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequestCode doubles as the permission request code so
                            // onRequestPermissionsResult can tell which sound type was asked for.
                            ActivityCompat.requestPermissions(Radio7823.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio7823.this.pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Radio7823.this.pendingRequestCode = -1;
                            Radio7823.this.pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Radio7823.this.pendingRequestCode = -1;
                    Radio7823.this.pendingTrackIndex = -1;
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Asks the playlist manager to load the stored JSON list; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAgeMilliseconds is passed through; callers use
     * 86400000 (24 × 60 × 60 × 1000, one day) or 0.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio7823.PlaylistManager.action.LOAD", null, this, Radio7823_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7823_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Writes the mode into the local playlist, the service's playlist and the preferences, so
     * getPlaylistMode and later list builds see it. The toast shows only for a non-empty message,
     * so the options-menu path, which passes null, is silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist serviceList;
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getPlaylistMode called right after reads the new
                // name.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service changes its repeat mode through its own setter, while the local playlist field
     * is set directly; the name is also stored for later reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Preferences file shared by the shuffle and repeat settings; mode 0 is Context.MODE_PRIVATE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app196718.AudioActivity", 0);
    }

    /**
     * Like setTrackTitle, looks the view up once and caches it.
     */
    private void setTimeText(String timeText) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }
    }

    /**
     * Handles the control buttons by view id; the transport buttons act only while the service is
     * bound, and a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.indicator_shuffle:
                    // The current mode comes from the preferences, so the toggle works even before
                    // a playlist or service exists.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
                    // current mode counts as OFF, so the first press asks for ONE_TRACK.
                    switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                // Commands go to the service as start-service intents built from the bound
                // instance's action string and class, not as direct method calls.
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                // Gives the service this playlist, then plays its current index, or index 0 when
                // there is no playlist.
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                // When the service is playing this playlist it moves to the previous track itself;
                // otherwise only the local index moves and the rows are redrawn to show the new
                // current row.
                case R.id.prev: {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // Same split as prev: the service advances its own list, or the local list
                // advances with MANUAL mode and the rows are redrawn.
                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                default:
                    return;
            }
        }
    }

    /**
     * The menu item id carries the track index and the group id selects the action. Every handled
     * group returns true even when its checks fail, so the superclass only sees id -1 and unknown
     * groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                // A set-as-sound group acts only when its option flag is on; the write-settings
                // permission is checked before the storage permission that requestSetAsSound
                // handles.
                if (this.showRingtoneOption) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, trackIndex);
                    } else {
                        requestSetAsSound(1, trackIndex);
                    }
                }
                return true;
            case 2:
                if (this.showNotificationOption) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, trackIndex);
                    } else {
                        requestSetAsSound(2, trackIndex);
                    }
                }
                return true;
            case 3:
                if (this.showAlarmOption) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, trackIndex);
                    } else {
                        requestSetAsSound(3, trackIndex);
                    }
                }
                return true;
            case 4:
                // Builds a plain-text send intent from the selected track, falling back to the app
                // label when the text is empty; a missing playlist or item shows a toast and sends
                // nothing.
                if (this.showShareOption) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String nowPlayingText = buildNowPlayingText(selectedItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppIconResolver.getLabel(this, this.accentColor));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Only stores the item and opens the progress dialog; onPrepareDialog for that dialog
            // starts the info fetch.
            case 6:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        this.gettingTrackInfoItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            // Download and then play: a PLAY intent for this track is wrapped in a PendingIntent
            // for the cache service to fire when the download ends. A fresh IdGenerator value as
            // request code keeps it from matching an earlier PendingIntent, since matching ignores
            // extras.
            case 11:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        int id = IdGenerator.next();
                        Playlist currentList = this.playlist;
                        String title = selectedItem.title;
                        Intent intent = new Intent("com.mivorio.dev130378.app196718.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
                        if (currentList != null) {
                            intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID", currentList.id);
                        }
                        intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX", Radio7823_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev130378.app196718.extra.TITLE", title);
                        }
                        // A second PendingIntent, holding the manager's load intent, goes inside
                        // the PLAY intent so the service can reload this playlist by itself.
                        Intent loadIntent = Radio7823_PlaylistManager.buildLoadIntent(this, "Radio7823_playlist.json");
                        intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, id, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service gets the call directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY set carries the same PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Download without playback; like group 11 it accepts only cacheable items that are
            // not live streams, and falls back to a DOWNLOAD intent with AUTOPLAY false when the
            // cache service is not bound.
            case 12:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(selectedItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            // Cancel has no intent fallback, so it works only while the cache service is bound.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem selectedItem = this.playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        this.audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the row is the current track of the list the service is
            // playing; autoplay is turned off first.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            // Rewind: for the playing track the service seeks to 0 and the cached resume position
            // is reset; for any other track only the cached position is reset. Rows are redrawn
            // only when one of these happened.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean refresh = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setPosition(this.playlist.getUri(trackIndex), 0);
                        }
                        refresh = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setPosition(this.playlist.getUri(trackIndex), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file directly when bound, otherwise through a DELETE intent to
            // AudioCacheService.
            case 19:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.delete(selectedItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Only a valid index gets entries. The track-info entry needs a real item, the ringtone entry
     * also needs telephony, and each entry carries the track index as its id for
     * onContextItemSelected.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = this.playlist.getItem(trackIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle((CharSequence) audioItem.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneOption && hasTelephony()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationOption) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmOption) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareOption) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; if
     * the setting is now granted, the stored request goes on to the storage-permission step,
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    requestSetAsSound(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Wires the controls and list, restores dialog and refresh state from the bundle, and then
     * builds the playlist directly or asks the manager to load it. The order matters: the restored
     * showingTrackInfo values choose the load age, and needRefreshAction must be set before the
     * options menu is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        int i = -1;
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio7823_activity_title);
        // -1 is View.NO_ID, so the inflated controls keep the id from their own layout; if
        // inflation returns null the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter contents
        // change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == i) {
            this.accentColor = AppIconResolver.resolve(this);
        }
        // This local copy can become true from a restored pending info item as well as from the
        // saved flag; both are checked when choosing the load age below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // The saved animation request becomes refreshInProgress, which onCreateOptionsMenu
            // replays once the refresh item exists.
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation after rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.startPlaybackPending = false;
        // With the manager idle, an expandable list is loaded from the stored file and the refresh
        // action is offered; otherwise the list is built at once from the four resource arrays and
        // shown.
        if (!Radio7823_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio7823_track_types, R.array.Radio7823_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A one-day limit (86400000 ms) applies normally; if a track-info dialog was
                // restored, 0 is passed instead.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.storageKey = "Radio7823/radio_playlist_196718_130378_7823";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Radio7823_track_files, R.array.Radio7823_track_titles, R.array.Radio7823_track_descriptions, R.array.Radio7823_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh start, since a
            // restored bundle already set them, and the refresh animation is shown if expansion is
            // running.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio7823_track_types, R.array.Radio7823_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio7823_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE; the rotation at creation is stored in
        // displayRotation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 takes the control colours from the toolbar theme until onToolbarSwatchReady supplies
        // a swatch colour.
        applyThemeColors(-1);
    }

    /**
     * Pause shows only when playback is running and the service's list is this one; every other
     * case shows play, so another screen's playback leaves this screen on play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean shouldHidePlay = isPlaying && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (shouldHidePlay) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (shouldHidePlay) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ids for the managed dialogs used with showDialog, removeDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The track-info dialog keeps its inflated view in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach it; OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        switch (which) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Radio7823.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio7823.this.showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running task and removes the
                        // dialog so the next request builds it afresh; with no task, dismissing
                        // does nothing more.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(which);
        }
    }

    /**
     * 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, keeping share on the toolbar. The refresh item is kept
     * only when needRefreshAction is set, and an animation requested before the menu existed is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareMenu) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(2);
                if (share != null) {
                    share.setShowAsAction(2);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the info task, stops the blinker and drops the service reference so nothing on this
     * screen drives them after destruction.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.progressBlinker.stop();
        this.gettingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * notify true means the item was handled here. The shuffle items and repeat items with no
     * playlist leave it false, so the superclass also sees them and decides the result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean notify = false;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                notify = true;
                break;
            case R.id.repeat_mode_all:
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (this.playlist != null) {
                    setRepeatMode(repeatMode, null);
                    notify = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                repeatMode = Playlist.RepeatMode.OFF;
                if (this.playlist != null) {
                    setRepeatMode(repeatMode, null);
                    notify = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (this.playlist != null) {
                    setRepeatMode(repeatMode, null);
                    notify = true;
                    break;
                }
                break;
            // The list position is saved before expansion so refreshList can scroll back to it
            // once the expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                notify = true;
                break;
            case R.id.share:
                String text = "";
                // Share text comes from the service when it has a track, else from the local
                // list's current item; text equal to no_track counts as empty, and empty text
                // falls back to the app label.
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track))) {
                        text = "";
                    } else {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    // A remote track gets its uri appended after the now-playing text, as in
                    // buildNowPlayingText.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppIconResolver.getLabel(this, this.accentColor));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(shareIntent);
                notify = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                notify = true;
                break;
        }
        if (!notify) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position and track state on every pause; configurationChanging, set when a
     * configuration change begins, is reset here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.configurationChanging = false;
    }

    /**
     * For track info, each section shows its heading, divider and text only when its value is
     * non-empty; visibility 0 is View.VISIBLE. Nothing is filled unless showingTrackInfo is set
     * and the dialog's view exists.
     */
    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);
        switch (which) {
            case DIALOG_TRACK_INFO:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    View trackInfoView = this.trackInfoView;
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(0);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(0);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(this.trackInfoArtist);
                            artistTextView.setVisibility(0);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(this.trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(this.trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(this.trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descTextView = trackInfoView.findViewById(R.id.description_text);
                    // Description is the last section; its branches return straight away because
                    // the scroll offset is only restored when the description text is shown.
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (descHeader != null) {
                            descHeader.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descTextView != null) {
                            descTextView.setVisibility(View.GONE);
                            return;
                        }
                        return;
                    }
                    if (descHeader != null) {
                        descHeader.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descTextView != null) {
                        descTextView.setText(this.trackInfoDescription);
                        descTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits until the dialog has laid out the new text, so the
                            // saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio7823.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            // Live streams get a RemoteInfoTask unless their uri is the last one that failed,
            // which shows empty info at once. Assets get an AssetInfoTask on an opened descriptor,
            // other tracks a StreamInfoTask; every result goes to showTrackInfo.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = this.gettingTrackInfoItem;
                if (item != null) {
                    TrackInfoListener infoListener;
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            this.gettingTrackInfoItem = item;
                            infoListener = new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }

                                private void onError(String error) {
                                    if (!isFinishing()) {
                                        if (error != null && error.length() > 0) {
                                            showToast(error);
                                        }
                                        trackInfoTask = null;
                                        gettingTrackInfoItem = null;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                }
                                            });
                                        }
                                    }
                                }

                                // This two-argument callback records the failing uri in
                                // lastBadHtml, so the next request for the same stream skips the
                                // fetch.
                                @Override
                                public void onError(String sourceUri, int code) {
                                    lastBadHtml = sourceUri;
                                }
                            };
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
                            this.trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    } else {
                        this.gettingTrackInfoItem = item;
                        infoListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }

                            private void onError(String error) {
                                if (!isFinishing()) {
                                    if (error != null && error.length() > 0) {
                                        showToast(error);
                                    }
                                    trackInfoTask = null;
                                    gettingTrackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void onError(String sourceUri, int code) {
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                            this.trackInfoTask = assetInfoTask;
                            try {
                                String path = item.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                // Assets are opened relative to the playlist folder: folder
                                // "radio" and uri "a.mp3" open "radio/a.mp3"; a null or empty
                                // folder uses the uri alone.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.gettingTrackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showToast(item.uri + " is not available.");
                                        }
                                    });
                                    return;
                                }
                                return;
                            }
                        }
                        StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                } else if (this.handler != null) {
                    this.handler.post(new TrackInfoErrorRunnable(this));
                    return;
                } else {
                    return;
                }
            default:
        }
    }

    /**
     * False for a null uri or the one that last failed; true otherwise.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Clears the task state at once, then on the handler removes the progress dialog, fills the
     * dialog fields and shows it. Empty info (null or the shared empty instance, compared by
     * reference) gives only the item title; otherwise the song title goes under the item title
     * after two line separators.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String description;
                    if (info == null || info == TrackInfo2.empty()) {
                        Radio7823.this.trackInfoTitle = item.title;
                        description = "";
                    } else {
                        String line = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Radio7823.this.trackInfoTitle = item.title + line + line + info.getSongTitle();
                        } else {
                            Radio7823.this.trackInfoTitle = item.title;
                        }
                        // Any non-zero online value counts as online; the lines that follow hold
                        // the listener counts and bitrate, separated by the system line separator
                        // with none after the last.
                        description = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line;
                        description += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line;
                        description += getString(R.string.metadata_peak_listeners, info.peakListeners) + line;
                        description += getString(R.string.metadata_max_listeners, info.maxListeners) + line;
                        description += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    Radio7823.this.trackInfoShoutcast = description;
                    Radio7823.this.trackInfoArtist = "";
                    Radio7823.this.trackInfoAlbum = "";
                    Radio7823.this.trackInfoYear = "";
                    Radio7823.this.trackInfoDescription = item.description;
                    Radio7823.this.trackInfoScrollY = 0;
                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // fills the views only while it is true.
                    Radio7823.this.showingTrackInfo = true;
                    Radio7823.this.showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Empty or null messages are ignored; the shared Toast is created once with empty text and
     * then reused.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A result of 0 in grantResults[0] is PERMISSION_GRANTED; codes 1 to 3 map to sound types 1, 2
     * and 4, and other codes go to the superclass. The pending pair is cleared in every case,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable lists, a coming-back screen reads the manager's stored status: EXPANDED
     * starts a new expansion and SAVED reloads the saved file with the one-day limit; other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio7823_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks that the activity is being torn down for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it shows; otherwise no offset is
     * written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services at once when neither a binding nor a pending bind exists, with the
     * AudioService bind carrying the START action and player type 3. Each receiver is registered
     * only while its field is null, and onStop nulls it after unregistering, so registrations
     * never stack.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindPending) {
            this.serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev130378.app196718.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), this.audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app196718.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app196718.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, intentFilter);
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app196718.Radio7823.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app196718.Radio7823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app196718.Radio7823.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app196718.Radio7823.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app196718.Radio7823.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Called at the end so a service reference kept from earlier can update the controls
        // before the new connection callback arrives.
        updatePlaybackUi();
    }

    /**
     * Acts only while the service plays this playlist. The title is rewritten only when the cached
     * title view is null, position -1 shows "0:00", and while playing the progress updater is
     * re-posted 1000 ms later after removing any earlier post, so one updater chain runs.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isPlayingCurrentPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    if (this.timeCurrentView != null) {
                        this.timeCurrentView.removeCallbacks(this.progressUpdater);
                        this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, cancels the
     * sync task, unbinds, unregisters the four receivers and stops the updater. Cached views are
     * dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio7823_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        boolean bindingsActive = this.serviceBound || this.serviceBindPending;
        if (bindingsActive) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
        }
        // The cache service was bound together with the audio service, so it is unbound whenever
        // either set of flags shows a binding.
        if (this.cacheBound || bindingsActive) {
            unbindService(this.audioCacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch colour, so only the text colours are applied; otherwise the controls bar
     * background is set to the swatch first.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    /**
     * Negative indexes are ignored; any other index starts playback of that row.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter once and afterwards only gives it the new playlist, then scrolls to the
     * position stored by savePlaybackState. An autoplay request or pending playback starts a track
     * only when the service is loading, or paused on a different list; the autoplay index is reset
     * to -1 either way, so it is used once.
     */
    private void refreshList() {
        int trackIndex;
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio7823);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    trackIndex = this.autoPlayTrack;
                    boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isLoading() || (this.audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(trackIndex);
                    }
                    this.autoPlayTrack = -1;
                } else if (!this.startPlaybackPending) {
                    return;
                } else {
                    trackIndex = 0;
                    boolean isSamePlaylist2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isLoading() || (this.audioService.isPaused() && !isSamePlaylist2)) {
                        playTrack(trackIndex);
                    }
                }
                this.startPlaybackPending = false;
            }
        }
    }

    /**
     * Makes the index current and plays it only if the adapter returns an item and the service is
     * bound. The title cache is reset so updatePlaybackUi rewrites it. If the service is not
     * marked bound, it binds again with the same intent and leaves the UI update to
     * onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindPending = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * An empty-built playlist with this screen's storage key and modes is placed in the manager's
     * static slot; the intent names the resource arrays to expand and asks for a save afterwards.
     * The manager answers with PLAYLIST_EXPANDED or an ERROR status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio7823.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio7823_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Radio7823/radio_playlist_196718_130378_7823";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio7823_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", R.array.Radio7823_track_files);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio7823_track_titles);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio7823_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio7823_track_types);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7823_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * With the menu item present the animation starts now and no request is left pending;
     * otherwise the request is recorded for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshInProgress = false;
        } else {
            this.refreshInProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL when nothing is stored; Enum.valueOf
     * throws for a name that is not a constant of ShuffleMode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (result == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1 from the layout
     * manager), plus the playlist's player state and current index.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The list goes through the manager's static slot before the SAVE intent starts, so the
     * service saves this exact object.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio7823.PlaylistManager.action.SAVE", null, this, Radio7823_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7823_playlist.json");
        Radio7823_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Hands a freshly loaded or expanded playlist to the audio service, keeping the current track when it is the same list.
    private void syncServicePlaylist(Playlist newList) {
        // Nothing happens without both a service and a list. When the service's list differs from
        // the on-screen one but is the same playlist as newList, the playing item is found in
        // newList by item, then by uri; for example a track that moved from index 2 to 5 makes
        // index 5 current. The service's state is then copied and newList handed over.
        if (this.audioService != null && newList != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(this.playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newList.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                newList.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newList);
            this.audioService.playerType = 3;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the cache
     * service's path for it exists.
     */
    private boolean cacheFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getPath(path)).exists();
    }

    /**
     * Checks only that the service holds this same playlist, not that anything is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * getPhoneType 0 is TelephonyManager.PHONE_TYPE_NONE; a missing manager counts as telephony
     * being present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService("phone");
        if (telephony != null && telephony.getPhoneType() == 0) {
            return false;
        }
        return true;
    }

    /**
     * -1 means no autoplay request; onCreate sets it from the launching intent and it is cleared
     * once used.
     */
    private int autoPlayTrack = -1;
    private boolean configurationChanging;
    private int displayRotation = -1;
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread, so posted runnables run there and may touch
     * views.
     */
    private final Handler handler = new Handler();
    /**
     * Decide which context-menu entries onCreateItemContextMenu adds and which actions
     * onContextItemSelected performs; showShareMenu controls the toolbar share item.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;

    /**
     * On connect the binder's weak reference gives the service, the controls are updated and a
     * paused state starts the blinker. An empty service list receives this playlist; a matching
     * one replaces the local playlist so screen and service share one object. A pending autoplay
     * or start then plays.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused && progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }
            // A service list holding some other playlist is left alone, but a pending autoplay
            // still calls playTrack, which hands this list to the service.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at the shared cache file and merges in this screen's own cache file
     * before the sync task reads cache states.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio7823_cache.dat");
            // The list's cache states are brought in line with the files now that the cache is known.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Radio7823.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible; it runs while paused, and the
     * state receiver stops it and makes the text visible again on other states.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service position and re-posts itself every 1000
     * ms while playing, through the seek bar when it exists or the time view otherwise. Position
     * -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int sliderPosition;
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                sliderPosition = audioService.getPosition();
                if (sliderPosition != -1) {
                    seekBar.setProgress(sliderPosition);
                    setTimeText(TimeFormatter.format(sliderPosition));
                } else {
                    seekBar.setProgress(sliderPosition);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
                return;
            }
            sliderPosition = audioService.getPosition();
            if (sliderPosition != -1) {
                setTimeText(TimeFormatter.format(sliderPosition));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of possible parent screens, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the static checker shared by all instances, passing "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio7823_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET".equals(action) && "com.mivorio.dev130378.app196718.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Ignores every broadcast while the service is playing another list. STATE_CHANGED updates the
     * buttons, blinker, title, seek bar and rows; the other actions carry position, now-playing
     * text or an error message for the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistsMatch = isPlayingCurrentPlaylist();
            if (playlistsMatch) {
                if ("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the extra is missing or not a PlaybackState name, so the
                    // service must always send a valid state name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null && timeCurrentView != null) {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is cleared unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                                break;
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && timeCurrentView != null) {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && timeCurrentView != null) {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the current row's state display
                    // stays in step with the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                }
                int position;
                if ("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                        return;
                    }
                    position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                } else if ("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED".equals(action)) {
                } else {
                    if ("com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action)) {
                        String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");
                        if (nowPlayingText != null) {
                            setTrackTitle(nowPlayingText);
                        }
                    }
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED take the manager's current list, apply the stored shuffle mode and
     * repeat OFF, sync it into the service and refresh the rows; LOADED also saves it. NOT_LOADED
     * starts an expansion, and an ERROR status of ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app196718.Radio7823.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // list or holds the old list, so the new list is handed to the service afterwards.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Radio7823_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused && progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app196718.Radio7823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app196718.Radio7823.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Radio7823_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev130378.app196718.Radio7823.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) || !"com.mivorio.dev130378.app196718.Radio7823.PlaylistManager.broadcast.ERROR".equals(action)) {
            } else {
                String statusValue = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    switch (PlaylistStatus.valueOf(statusValue)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * In the background, walks the playlist and reconciles each track's cache record with the
     * files and preferences. With a service bound it also stops stale PLAYING or STREAMING states,
     * starts queued downloads when auto-download is on and gives the current track the service's
     * state. Whether anything changed decides the redraw in onPostExecute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio7823 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlistRef = this.owner.playlist;
            AudioService audioService = this.owner.audioService;
            boolean changed = false;
            if (playlistRef != null && this.owner.audioCacheService != null) {
                boolean keepCache = CachePrefs.isCachingEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isSamePlaylist = playlistRef.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list the current item is AudioItem.empty(),
                    // and the state update below also needs isSamePlaylist, so no track of this
                    // list takes the service's state.
                    AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int surveySize = playlistRef.size();
                    for (int i = 0; i < surveySize && !isCancelled(); i++) {
                        AudioItem item = playlistRef.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isSameTrack = item.matches(currentItem);
                            if (this.owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(url);
                                // A record marked cached is unmarked when caching is off or its
                                // file is gone; a DOWNLOADED record not marked cached becomes
                                // cached when the file exists and caching is on, or NONE
                                // otherwise.
                                if (cacheItem.cached) {
                                    if (!(keepCache && this.owner.cacheFileExists(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && this.owner.cacheFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks are downloaded only with auto-download on and only
                                // if cacheable and not live streams; PLAYING or STREAMING on any
                                // track other than the service's current one becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isSameTrack)) {
                                    this.owner.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isSamePlaylist && isSameTrack) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache state and is skipped.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.owner.audioCacheService.setState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs, with the same rules as
                    // above.
                    int size = playlistRef.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlistRef.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (keepCache && this.owner.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCache && this.owner.cacheFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService ignored = this.owner.audioCacheService;
            }
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread after the background pass; rows are redrawn only if something
         * changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Passes the downloaded result for the item to the activity.
    // Stores the error text for result codes -1 and -3.
    final class TrackInfoResultListener implements TrackInfoListener {
        @Override
        public final void onTrackInfo(TrackInfo2 result) {
            outer.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String html, int resultCode) {
            switch(resultCode) {
                default:
                    break;

                case -1:
                    outer.lastBadHtml = html;
                    break;

                case -3:
                    outer.lastBadHtml = html;
                    break;
            }
        }

        /**
         * Keeps the activity and the item whose info was requested so the callbacks can update
         * that activity.
         */
        TrackInfoResultListener(Radio7823 radio, AudioItem item) {
            outer = radio;
            this.item = item;
        }

        final Radio7823 outer;
        final AudioItem item;
    }

    // Track info callback. Display dialog with track info.
    final class TrackInfoLoadedCallback implements TrackInfoCallback {
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The progress dialog is removed before the result fields are written and the info
            // dialog shown.
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            outer.trackInfoTask = null;
            outer.trackInfoTitle = item.title;
            // A null trackInfo still shows the dialog, with empty artist, album and year.
            if(trackInfo != null) {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.gettingTrackInfoItem = null;
            outer.showDialog(DIALOG_TRACK_INFO);
        }

        /**
         * Holds the activity and the item whose title and description fill the dialog.
         */
        TrackInfoLoadedCallback(Radio7823 radio, AudioItem item) {
            outer = radio;
            this.item = item;
        }

        final Radio7823 outer;
        final AudioItem item;
    }

    // Display dialog with minimal track information.
    final class ShowTrackInfoRunnable implements Runnable {
        @Override
        public final void run() {
            // This sets the same fields as TrackInfoLoadedCallback with a null trackInfo, but clears the pending
            // item before setting them rather than after the scroll offset is reset.
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            outer.trackInfoTask = null;
            outer.gettingTrackInfoItem = null;
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.showDialog(DIALOG_TRACK_INFO);
        }

        ShowTrackInfoRunnable(Radio7823 radio, AudioItem item) {
            outer = radio;
            this.item = item;
        }

        final Radio7823 outer;
        final AudioItem item;
    }

    // Display Toast that no track info is available.
    final class TrackInfoErrorRunnable implements Runnable {
        /**
         * Used when no pending item is found; it only removes the progress dialog and shows a long
         * toast, leaving the other track-info fields as they are.
         */
        @Override
        public final void run() {
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        TrackInfoErrorRunnable(Radio7823 radio) {
            outer = radio;
        }

        final Radio7823 outer;
    }
}
