package com.mivorio.dev130378.app196718;

import android.Manifest;
import android.annotation.TargetApi;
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu with row positions that index into playlist.
 */
public class Radio7826 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance because it is static; isParentReachable asks it whether the
     * "material" parent can be reached from this activity.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    private static boolean initialized = true;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * -1 means not yet resolved; onCreate fills it once through AppIconResolver, and the share
     * paths use it to build the fallback "listening to" text from the app label.
     */
    int appTitleResId = -1;
    /**
     * Colour from the toolbar swatch, painted as the background of the music_controls layout in
     * onToolbarSwatchReady.
     */
    private int tintColor;

    /**
     * Negative positions, such as -1 for a row no longer in the adapter, are dropped before any
     * playlist index is changed.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        // playTrack moves the playlist's current index and starts the service, so the tapped row
        // becomes the playing track.
        playTrack(trackIndex);
        Radio7826.getEventName();
        this.getActivityTitleForAnalytics();
    }

    private PlaylistLoader cacheHelper;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; with the false values set here, the ringtone,
     * notification and alarm entries are not added and their groups break out without action.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blinker tick; it holds the visibility the elapsed-time label gets on the
     * next tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Managed-dialog ids for showDialog and removeDialog: 3 is the progress dialog shown while
     * info is fetched, 2 the dialog showing the result. They share values with the permission
     * request codes below but live in a separate id space.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int TRACK_INFO_REQUEST = 3;
    /**
     * Uri of the last live stream whose info request failed; volatile so a value written in a
     * listener callback is seen by whichever thread later reads it in isDifferentFromLastBad.
     */
    volatile String lastBadUrl;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;
    /**
     * Whether the track arrays describe a playlist that the manager must expand; restored from the
     * bundle and used by onRestart and onStop to decide on reloading and saving.
     */
    private boolean playlistExpandable;
    /**
     * Controls whether the refresh menu item is kept; onCreateOptionsMenu removes it when this is
     * false.
     */
    private boolean needRefreshAction;
    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity, which is where the dialogs are shown.
     */
    private final Handler handler = new Handler();
    /**
     * Set when a bind to the audio service has been asked for but not yet torn down; onStart uses
     * it to avoid a second bind and onStop to know it must unbind.
     */
    private boolean serviceStarting = false;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, passed as the maximum playlist age when loading.
     */
    private static final long ONE_DAY_MS = 24 * 60 * 60 * 1000;
    /**
     * Permission request codes that also select the ringtone type: 1 ringtone, 2 notification, 3
     * alarm, mapped in requestStorageThenSet and onRequestPermissionsResult.
     */
    private static final int EXTERNAL_STORAGE_WRITE_RINGTONE_REQUEST = 1;
    private static final int EXTERNAL_STORAGE_WRITE_NOTIFICATION_REQUEST = 2;
    private static final int EXTERNAL_STORAGE_WRITE_ALARM_REQUEST = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the pending sound request.
     */
    private static final int WRITE_SETTINGS_ACTIVITY_RESULT_REQ = 50;
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Builds "Title (Artist, Album, Year)" using only the parts that are present, then wraps it in
     * the listening_to string. Example: title "Jazz", no artist, album "Live", year "1999" gives
     * "Jazz (Live, 1999)". A null item yields the format with an empty argument.
     */
    private String getNowPlayingText(final AudioItem I) {
        String s;
        s = "";
        if (I!= null) {
            String pT;
            pT = I.title;
            if (pT != null && pT.length() > 0) {
                String aT;
                String rT;
                String cT;
                aT = I.artist;
                rT = I.album;
                cT = I.year;
                boolean aH = aT != null && aT.length() > 0;
                boolean rH = rT != null && rT.length() > 0;
                boolean cH = cT != null && cT.length() > 0;
                // Parentheses are added only when at least one of the three parts is non-empty, so
                // a bare title stays unchanged.
                if (aH || rH || cH) {
                    pT += " (";
                    // With an artist present it leads and the others follow after commas; without
                    // one, the album leads, and the year stands alone only when neither is
                    // present.
                    if (aH) {
                        pT += aT;
                        if (rH) {
                            pT += ", " + rT;
                        }
                        if (cH) {
                            pT += ", " + cT;
                        }
                    } else if (rH) {
                        pT += rT;
                        if (cH) {
                            pT += ", " + cT;
                        }
                    } else if (cH) {
                        pT += cT;
                    }
                    pT += ")";
                }
                // For remote items the uri is appended after a space, so the shared text carries a
                // link to the stream.
                if (I.isRemote()) {
                    if (pT.length() > 0) {
                        pT += " ";
                    }
                    pT += I.uri;
                }
                s = pT;
            } else {
                String uT = I.uri;
                if (uT != null && uT.length() > 0) {
                    s = I.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }
    /**
     * Returns "radio_event" by lowercasing the literal and adding the suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Records the request first so the dialog handlers and onRequestPermissionsResult can find
     * which sound type and row were asked for. With storage permission already granted, the code
     * is mapped to a ringtone type and applied at once and the pending values are cleared;
     * otherwise a rationale dialog or a direct permission request follows.
     */
    private void requestStorageThenSet(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Radio7826.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case Radio7826.EXTERNAL_STORAGE_WRITE_RINGTONE_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case Radio7826.EXTERNAL_STORAGE_WRITE_NOTIFICATION_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case Radio7826.EXTERNAL_STORAGE_WRITE_ALARM_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
            }
            // Cleared after the synchronous path so a later permission result cannot reapply the
            // same request.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        } else {
            // The rationale dialog is shown only when the platform says an explanation is due,
            // usually after an earlier denial.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio7826.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface I, int w) {
                        switch (w) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending field rather than the parameter, so the request
                                // carries whatever code is pending when OK is pressed.
                                ActivityCompat.requestPermissions(Radio7826.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel and any other button drop the pending request, so nothing
                                // happens when a later result arrives.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface I) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No rationale needed: the system prompt is shown directly and the answer arrives
                // in onRequestPermissionsResult, which reads pendingItemIndex.
                ActivityCompat.requestPermissions(Radio7826.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * Text shown in the track-info dialog; onPrepareDialog hides any section whose string is null
     * or empty, and all of them are saved in onSaveInstanceState so a recreated dialog is filled
     * again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, read live in onSaveInstanceState and applied
     * after the description is set.
     */
    int trackInfoScrollY;

    /**
     * Inflated in onCreateDialog and kept so onPrepareDialog and onSaveInstanceState can reach its
     * child views.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched; onPrepareDialog for the progress dialog reads it to start
     * the task. A non-null value restored in onCreate forces a fresh playlist load.
     */
    AudioItem pendingItem;
    /**
     * True while the info dialog should be on screen; cleared by its OK button or by cancelling
     * it.
     */
    boolean showingTrackInfo;
    /**
     * Running fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Bundle keys for the state saved in onSaveInstanceState; changing a value means state saved
     * under the old key is no longer found on restore.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_STREAM_KEY = "LastBad7Html";
    private static final String TRACKINFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACKINFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACKINFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACKINFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACKINFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACKINFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACKINFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String START_SPINNER_KEY = "StartProgressWhenActionReady";

    /**
     * Records that a spinner was asked for while refreshItem did not exist yet;
     * onCreateOptionsMenu starts it once the item is there, and it is saved across recreation.
     */
    private boolean refreshSpinning;
    private MenuItem refreshItem;

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing, saved in the bundle
     * and compared with no_track by the receiver.
     */
    private String statusText;
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Result path for live streams. It clears the running task and pending item, then posts the
     * dialog work to the handler so the fields are filled and the dialog shown on the handler's
     * thread, whichever thread delivered the result.
     */
    private void showTrackInfo(final AudioItem I, final TrackInfo2 T) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler !=null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String t = "";
                    String s = "";
                    removeDialog(TRACK_INFO_REQUEST);
                    // The empty() result is compared by reference; a null or empty result falls
                    // back to the item title with no stream section.
                    if (T != null && T!= TrackInfo2.empty()) {
                        // s first holds the platform line separator and is reused to join the
                        // lines below.
                        s = System.getProperty("line.separator");
                        if (T.getSongTitle().length() > 0) {
                            // A song title is placed after a blank line, e.g. item "Station" and
                            // song "Song A" give "Station", an empty line, then "Song A".
                            t = I.title + s + s + T.getSongTitle();
                        } else {
                            t = I.title;
                        }
                        // Lists online status, current and unique listeners, peak, maximum and
                        // bitrate, one per line, each from its string resource.
                        s = getString(T.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + s +
                                    getString(R.string.metadata_current_listeners, T.currentListeners, T.uniqueListeners) + s +
                                    getString(R.string.metadata_peak_listeners, T.peakListeners) + s +
                                    getString(R.string.metadata_max_listeners, T.maxListeners) + s +
                                    getString(R.string.metadata_bitrate, T.bitrate);
                    } else {
                        t = I.title;
                        s = "";
                    }
                    trackInfoTitle = t;
                    trackInfoShoutcast = s;
                    // Streams carry no tag data, so artist, album and year are blanked and their
                    // sections hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = I.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields must be set before showDialog, because onPrepareDialog reads them
                    // to fill the view.
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isDifferentFromLastBad(I.uri);
                }
            });
        }
    }

    /**
     * Reads the shuffle mode name saved by setShuffleMode, defaulting to SEQUENTIAL when none is
     * stored. A stored value must be the name of a ShuffleMode constant, since valueOf throws for
     * any other string.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode m = Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (m == null) {
            if (playlist != null) {
                m = playlist.shuffleMode;
            } else if (audioService != null) {
                m = audioService.getShuffleMode();
            } else {
                m = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return m;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be a
     * different object, then persists it. commit writes synchronously so a following read sees the
     * new mode; the toast appears only for a non-empty message, so menu callers passing null get
     * none.
     */
    private void setShuffleMode(Playlist.ShuffleMode m, String s) {
        if (playlist != null) {
            playlist.shuffleMode = m;
        }
        Playlist l;
        if (audioService != null) {
            l = audioService.getPlaylist();
        } else {
            l = null;
        }
        if (l != null) {
            l.shuffleMode = m;
        }
        SharedPreferences p = getAudioPreferences();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", m.name());
                e.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * Same steps as setShuffleMode for the repeat mode, stored under REPEAT_MODE. Loaded and
     * expanded playlists are reset to OFF in PlaylistManagerReceiver, so this choice lasts until
     * the next reload.
     */
    private void setRepeatMode(Playlist.RepeatMode m, String s) {
        if (audioService != null) {
            audioService.setRepeatMode(m);
        }
        if (playlist != null) {
            playlist.repeatMode = m;
        }
        SharedPreferences as = getAudioPreferences();
        if (as != null) {
            SharedPreferences.Editor e = as.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", m.name());
                e.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the button argument;
     * dismissing with back or outside the dialog calls the cancel listener instead.
     */
    private void showConfirmDialog(final String m, final DialogInterface.OnClickListener l, final DialogInterface.OnCancelListener cL) {
        final android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(m)
                .setPositiveButton(android.R.string.ok, l)
                .setNegativeButton(android.R.string.cancel, l)
                .setOnCancelListener(cL);
        final android.support.v7.app.AlertDialog aD = b.create();
        aD.show();
    }

    @Override
    public void onClick(View v) {

        // A null view is ignored rather than switched on.
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            // Hands this playlist to the service and asks it to play the playlist's current index,
            // or index 0 without a playlist. The player type 3 is set both on the service and in
            // the extra, the same value used throughout this activity.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (this.playlist != null) {
                        startIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", this.playlist.getCurrentIndex());
                    } else {
                        startIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", 0);
                    }
                    startIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
                    startService(startIntent);
                    Radio7826.getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // When the service plays this playlist it moves the track itself; otherwise only the
            // local index moves and the list is redrawn, so the highlight changes without starting
            // playback.
            case R.id.prev:
                if (isCurrentPlaylistActive()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter a = trackList.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio7826.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Mirrors prev: a MANUAL advance on the local playlist when the service is playing
            // another list.
            case R.id.next:
                if (isCurrentPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        final RecyclerView.Adapter a = trackList.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio7826.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Toggles between the two modes, reading the current one from preferences rather than
            // from the playlist object.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode m = getPlaylistMode();
                if (m == Playlist.ShuffleMode.SEQUENTIAL) {
                    m = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(m, getString(R.string.audio_shuffle_is_on));
                } else {
                    m = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(m, getString(R.string.audio_shuffle_is_off));
                }
                break;
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; with no playlist the
            // mode counts as OFF, so the first tap selects ONE_TRACK.
            case R.id.indicator_repeat:
                final Playlist.RepeatMode r = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (r) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * A single Toast is created lazily and reused, each call replacing its text, so repeated taps
     * update one message; null or empty text shows nothing.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio7826.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private Toast toast = null;
    /**
     * -1 in both fields means no sound request is waiting for a permission answer or the settings
     * screen.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Looked up in onCreate, which calls setHasFixedSize on it without a null check, so the layout
     * must contain R.id.recycler.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Background pass that brings each playlist item's cache state in line with the files on disk
     * and with what the audio service is playing. It returns true when any state changed, and
     * onPostExecute then redraws the list. radio must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio7826 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty = false;
            // Playlist and service are copied into locals so the whole pass works on one snapshot
            // even if the activity fields change meanwhile.
            Playlist playlist = radio.playlist;
            AudioService audioService = radio.audioService;
            if (playlist != null && radio.cacheService !=null) {
                // Both preferences are read once per pass.
                final boolean cachingEnabled = CachePrefs.isCachingEnabled();
                final boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
                if (audioService != null) {
                    // The current item is known only when the service plays this playlist;
                    // otherwise an empty item is used so no row matches.
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem current;
                    if (isCurrentPlaylist) {
                        current = audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    dirty = false;
                    final int N = playlist.size();
                    // Checks isCancelled on every step so onStop's cancel ends the pass early.
                    for (int i=0; i<N && !isCancelled(); i++) {
                        final AudioItem I = playlist.getItem(i);
                        if (I != null) {
                            final String U = I.uri;
                            final boolean isCurrentItem = I.matches(current);
                            if (radio.cacheService.hasItem(U)) {
                                final CacheItem C = radio.cacheService.getItem(U);
                                // A cached entry stays valid only when caching is on, a file name
                                // is recorded and that file exists; otherwise it is marked as not
                                // downloaded.
                                if (C.cached) {
                                    boolean valid = cachingEnabled && radio.cacheService !=null && C.fileName !=null && C.fileName.length() > 0 && new File(radio.cacheService.getPath(C.fileName)).exists();
                                    if (!valid) {
                                        radio.cacheService.setDownloaded(U, false);
                                        dirty = true;
                                    }
                                } else if (C.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = cachingEnabled && radio.cacheService !=null && C.fileName !=null && C.fileName.length() > 0 && new File(radio.cacheService.getPath(C.fileName)).exists();
                                    if (valid) {
                                        radio.cacheService.setDownloaded(U, true);
                                    } else {
                                        radio.cacheService.setState(U, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState st = C.state;
                                // Queued items are downloaded only when auto-download is on and
                                // the item is cacheable and not a live stream.
                                if (downloadAllowed && st == CacheItem.CacheState.QUEUED) {
                                    if (I.isCacheable() && !I.type.isLiveStream()) {
                                        radio.cacheService.download(I.uri);
                                    }
                                } else if (st == CacheItem.CacheState.PLAYING || st == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        radio.cacheService.setState(U, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; when stopped st stays null and
                            // nothing is written.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState st = null;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        st = CacheItem.CacheState.STREAMING;
                                    } else {
                                        st = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    st = CacheItem.CacheState.PAUSED;
                                }
                                if (st != null) {
                                    radio.cacheService.setState(U, st);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only file checks run; continue skips items already
                    // consistent, so only real changes set dirty. Example: a cached item whose
                    // file exists is skipped and leaves dirty false.
                    dirty = false;
                    final int N = playlist.size();
                    for (int i=0; i<N && !isCancelled(); i++) {
                        final AudioItem I = playlist.getItem(i);
                        if (I != null) {
                            final String U = I.uri;
                            if (radio.cacheService.hasItem(U)) {
                                final CacheItem C = radio.cacheService.getItem(U);
                                if (C.cached) {
                                    boolean valid = cachingEnabled && radio.cacheService !=null && C.fileName !=null && C.fileName.length() > 0 && new File(radio.cacheService.getPath(C.fileName)).exists();
                                    if (!valid) {
                                        radio.cacheService.setDownloaded(U, false);
                                    } else {
                                        continue;
                                    }
                                } else if (C.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = cachingEnabled && radio.cacheService !=null && C.fileName !=null && C.fileName.length() > 0 && new File(radio.cacheService.getPath(C.fileName)).exists();
                                    if (valid) {
                                        radio.cacheService.setDownloaded(U, true);
                                    } else {
                                        radio.cacheService.setState(U, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.cacheService;
            }
            // Boxed so onPostExecute can unbox it as the change flag.
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the pass was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean B = (Boolean)result;
            if (!isCancelled()) {
                if (B) {
                    if (radio.trackList != null) {
                        RecyclerView.Adapter a = radio.trackList.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * -1 asks for a colour derived from the toolbar theme's text colour; if no toolbar theme
     * resolves, themeColor keeps its previous value. The tint is then derived from that theme and
     * the colour is applied to the play, pause and stop icons with SRC_IN and to the title and
     * time text.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        tintColorValue = themeColor;
        final int tT = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (tT != 0) {
            tintColorValue = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(Radio7826.this, tT), themeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Starting value used when applyThemeColor gets -1 and no toolbar theme can be resolved.
     */
    private int themeColor = -536870913;
    private int tintColorValue = -536870913;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio7826_activity_title);
    }

    /**
     * The group id encodes the action and the item id encodes the row position, which
     * onContextItemSelected reads back with getItemId. Example: long-pressing row 5 adds Share as
     * group 4, id 5. An invalid position adds no entries.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu M, int p) {
        if (playlist == null || !playlist.isValidIndex(p)) {
            return;
        }
        AudioItem I = playlist.getItem(p);
        int o = 0;
        if (I !=null) {
            M.setHeaderTitle(I.title);
            // Group 6 is the track-info entry, offered only when the row has an item.
            M.add(6, p, o, R.string.audio_context_menu_track_info);
        } else {
            M.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, since a device without a phone cannot use one.
        if (ringtoneAllowed && hasPhoneService()) {
            M.add(1, p, o, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            M.add(2, p, o, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            M.add(3, p, o, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            M.add(4, p, o, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds the controls, wires buttons and the list, restores saved state, then picks the
     * playlist source: a loaded or expanded list from the manager, or one built at once from
     * resource arrays. Colours are applied last, once all views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio7826_activity_title);
        // The stub is replaced by the radio_controls layout; NO_ID keeps the stub's id off the
        // inflated view, and the stub is hidden if nothing is inflated.
        final ViewStub vS = (ViewStub)findViewById(R.id.music_controls);
        if (vS !=null) {
            vS.setLayoutResource(R.layout.radio_controls);
            vS.setInflatedId(View.NO_ID);
            final View v =vS.inflate();
            if (v ==null) {
                vS.setVisibility(View.GONE);
            }
        }

        // Buttons may already be set by updatePlayPauseButtons, so they are looked up only when
        // null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton !=null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton !=null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        if (appTitleResId == -1) {
            appTitleResId = AppIconResolver.resolve(this);
        }

        boolean notifySetPlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadUrl = savedInstanceState.getString(LAST_BAD_STREAM_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // An info fetch was running before recreation; this forces a fresh playlist load with
            // zero maximum age.
            if (pendingItem !=null) {
                notifySetPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACKINFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACKINFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACKINFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACKINFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACKINFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACKINFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText !=null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(START_SPINNER_KEY);
            // Restores the menu flags so the refresh item and its spinner come back after
            // rotation.
            needRefreshAction = savedInstanceState.getBoolean(Radio7826.NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(Radio7826.PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        // The auto-play index is taken only on a first creation, so a rotation does not restart
        // the requested track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // When the manager is idle, an expandable list is loaded from its JSON file and a plain
        // one is built synchronously from resources. When the manager is busy, only the flags are
        // computed and the result arrives through playlistReceiver after onStart registers it.
        if (!Radio7826_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio7826_track_types, R.array.Radio7826_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age is 0 when a track-info dialog is shown or pending, otherwise one day
                // (86,400,000 ms).
                long maxAge = (showingTrackInfo || notifySetPlaylist) ? 0L : ONE_DAY_MS;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Storage key and owner class identify this list, so isSamePlaylist can match it
                // to the one the service holds.
                expander.storageKey = "Radio7826/radio_playlist_196718_130378_7826";
                expander = expander.withResources(this, R.array.Radio7826_track_files, R.array.Radio7826_track_titles, R.array.Radio7826_track_descriptions, R.array.Radio7826_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                updateTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio7826_track_types, R.array.Radio7826_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion gets its spinner back; it stops on PLAYLIST_EXPANDED or
            // ERROR_EXPANDING.
            if (Radio7826_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout aL = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, aL);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            // Rotation at creation time, stored in displayRotation.
            displayRotation = d.getRotation();
        }

        applyThemeColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(final int C, final int tC) {
        // -1 means no swatch colour, so the controls background is left as it is; the text colour
        // still goes to applyThemeColor, where -1 selects the theme-derived colour.
        if (C != -1) {
            tintColor = C;
            final LinearLayout aL = (LinearLayout)findViewById(R.id.music_controls);
            if (aL !=null) {
                aL.setBackgroundColor(tintColor);
            }
        }
        applyThemeColor(tC);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same layout once the delayed ad load runs.
        final LinearLayout aL = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, aL);
    }

    /**
     * True for a non-null uri other than the last failed one; null gives false. Example:
     * lastBadUrl "a" with uri "b" gives true.
     */
    private boolean isDifferentFromLastBad(final String S){
        return S != null && !S.equals(lastBadUrl);
    }

    /**
     * Refreshes the seek bar and elapsed time once a second; it reposts itself only while the
     * service is playing, so it stops after pause or stop. updatePlaybackUi removes it before
     * reposting so only one copy is queued.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int p = audioService.getPosition();
                    // -1 from getPosition means no position, shown as "0:00".
                    if (p != -1) {
                        seekBar.setProgress(p);
                        final String s = TimeFormatter.format(p);
                        setTimeText(s);
                    } else {
                        seekBar.setProgress(p);
                        final String s = "0:00";
                        setTimeText(s);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio7826.this.progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the time label is updated and the loop posts on that
                    // label instead.
                    int p = audioService.getPosition();
                    if (p != -1) {
                        final String s = TimeFormatter.format(p);
                        setTimeText(s);
                    } else {
                        final String s = "0:00";
                        setTimeText(s);
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(Radio7826.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Both views are cached after the first lookup; null means look them up again, and playTrack
     * and onStop reset trackTitleView.
     */
    private TextView timeCurrentView;

    private TextView trackTitleView;

    private void setTimeText(final String s) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * Intent extra holding the row to play once the playlist and service are ready; -1 means none.
     */
    private static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";

    private int autoPlayTrack = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Moves the playlist's current index, gets the item from the adapter and stops if there is
     * none. The service gets this playlist with auto-play off and a PLAY intent for the index.
     * trackTitleView is cleared so updatePlaybackUi, which sets the title only when that view is
     * null, refreshes it.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }

        // trackList is set in onCreate, so this may run only after creation.
        RecyclerView.Adapter a = trackList.getAdapter();
        final PlaylistAdapter pL = (PlaylistAdapter)a;
        final AudioItem I = pL != null ? pL.getItem(i) : null;
        if (I == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", i);
            startService(startIntent);
            trackTitleView = null;
            // When not yet bound, the service is also bound with the same intent and the UI
            // updates in onServiceConnected.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Shows pause when state is true and the service plays this playlist, play otherwise, so
     * exactly one of them is visible whenever both exist.
     */
    private void updatePlayPauseButtons(final boolean state) {
        final boolean aV = state && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (aV) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (aV) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog fills them each time
     * they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case TRACK_INFO_REQUEST: {
                final ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and drops the dialog so
                // the next request creates a fresh one.
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface d) {
                        if (trackInfoTask !=null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_REQUEST);
                        }
                    }
                });
                return d;
            }
            case DIALOG_SHOW_TRACK_INFO:
                // The view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState look up its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this)
                                                    .setTitle(R.string.track_info_dialog_title)
                                                    .setView(trackInfoView)
                                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(final DialogInterface d, int w) {
                                                            // Clearing the flag stops the dialog from being
                                                            // restored after recreation.
                                                            showingTrackInfo = false;
                                                        }
                                                    })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface d) {
                                showingTrackInfo = false;
                            }
                        });
                return b.create();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields, hiding the heading,
     * divider line and text of any empty section. For the progress dialog, it starts the fetch
     * that later replaces it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);

        if (id == DIALOG_SHOW_TRACK_INFO) {
            // Skips filling when the dialog is being shown without current data or before its view
            // exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A missing title falls back to the track_has_no_title string rather than leaving
                // the field blank.
                if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                    titleText.setText(getString(R.string.track_has_no_title));
                } else {
                    titleText.setText(trackInfoTitle);
                }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
            } else {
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
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
            } else {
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
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
            } else {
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
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
            } else {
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
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the view has taken the new text,
                    // restoring the position saved before recreation.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
        } else if (TRACK_INFO_REQUEST == id) {
            final AudioItem item = pendingItem;
            if (item !=null) {
                // Live streams are queried remotely unless the uri last failed, in which case the
                // title-only dialog is shown at once.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingItem = item;
                        // The listener records a failing uri in lastBadUrl and passes a good
                        // result to showTrackInfo.
                        TrackInfoListener listener = new TrackInfoResultListener(this, item);
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;
                    // Non-stream items read tag data: bundled assets through a file descriptor,
                    // anything else through the uri.
                    TrackInfoCallback listener = new TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            // The asset path is prefixed with the playlist's folder when one is
                            // set: folder "audio" and uri "a.mp3" open "audio/a.mp3". Without a
                            // playlist, the uri is used as it is.
                            String assetsFolder = playlist != null ? playlist.folder : null;
                            if (assetsFolder != null && !"".equals(assetsFolder)) {
                                path = assetsFolder + '/' + item.uri;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] {descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler !=null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                // No pending item: the progress dialog is removed and an error toast shown.
                if (handler !=null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    private boolean serviceBound = false;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; null until the first
     * connection.
     */
    private AudioService audioService;

    /**
     * True when there is no TelephonyManager or the phone type is not PHONE_TYPE_NONE, so only a
     * device that reports no radio returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tM = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tM == null || tM.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below API 23 there is no separate grant and the answer is always true; from 23 on,
     * Settings.System.canWrite decides.
     */
    @TargetApi(23)
    private boolean canWriteSettings() {
        boolean writeGranted = true;
        if (Build.VERSION.SDK_INT >= 23) {
            writeGranted = Settings.System.canWrite(this);
        }
        return writeGranted;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Back from the write-settings screen, the check is repeated: if now allowed, the saved
        // request continues to the storage step, otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_ACTIVITY_RESULT_REQ) {
            if (canWriteSettings()) {
                if (pendingRequestCode !=-1 && pendingItemIndex !=-1) {
                    requestStorageThenSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        // The parent gets every result, including this one.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private android.content.ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName C, final IBinder S) {
            // The binder carries a reference to the service object; taking it directly lets this
            // activity call the service's methods.
            Radio7826.this.audioService = (AudioService)((ServiceBinder)S).serviceReference.get();
            serviceBound = true;
            Radio7826.this.updatePlaybackUi();
            // Resumes the paused-time blink when the service was already paused on this playlist.
            if (Radio7826.this.audioService != null && isCurrentPlaylistActive()) {
                if (Radio7826.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Radio7826.this.blinker!= null) {
                        Radio7826.this.blinker.start();
                    }
                }
            }
            if (Radio7826.this.playlist != null && Radio7826.this.audioService != null) {
                Playlist pC = Radio7826.this.audioService.getPlaylist();
                // An empty service takes this playlist; a service already playing the same list is
                // adopted instead, keeping its current index and state, and the adapter is pointed
                // at it.
                if (pC == null || pC.size() == 0) {
                    Radio7826.this.audioService.setPlaylist(Radio7826.this.playlist);
                    Radio7826.this.audioService.playerType = 3;
                    Radio7826.this.audioService.setAutoPlay(false);
                } else if (Radio7826.this.playlist.isSamePlaylist(pC)) {
                    Radio7826.this.playlist = pC;
                    Radio7826.this.audioService.playerType = 3;
                    Radio7826.this.audioService.setAutoPlay(false);
                    final RecyclerView.Adapter a = trackList.getAdapter();
                    final PlaylistAdapter pL = (PlaylistAdapter)a;
                    if (pL != null) {
                        pL.setPlaylist(pC);
                    }
                }
                // A pending auto-play index wins over playFirstPending, and both are cleared once
                // used so they fire once.
                if (Radio7826.this.autoPlayTrack >= 0) {
                    Radio7826.this.playTrack(Radio7826.this.autoPlayTrack);
                    Radio7826.this.autoPlayTrack = -1;
                    Radio7826.this.playFirstPending = false;
                } else if (Radio7826.this.playFirstPending) {
                    Radio7826.this.playTrack(0);
                    Radio7826.this.playFirstPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName C) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";

    /**
     * True only when both exist and the service's playlist is this one, as decided by
     * isSamePlaylist.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Turns service broadcasts into UI changes; all of them are ignored while the service plays
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent I) {
            final String action = I.getAction();
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = I.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");
                I.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; valueOf throws for
                // null or any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing resets the seek bar and time to zero and shows pause ahead of
                    // playback.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker !=null && timeCurrentView !=null) {
                            blinker.stop();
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
                        if (blinker !=null && timeCurrentView !=null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the blink that flashes the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker !=null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets the position display and clears the title unless it already
                    // shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar !=null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker !=null && timeCurrentView !=null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText !=null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their state icons follow the service.
                final RecyclerView.Adapter a = trackList.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio7826.this.seekBar != null) {
                    final int p = I.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(p);
                    String s = TimeFormatter.format(p);
                    setTimeText(s);
                } else {
                    final int p = I.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    final String s = TimeFormatter.format(p);
                    setTimeText(s);
                }
            } else if ("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String t = I.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while stopped, non-empty text is blanked unless the
                // status is already no_track.
                if (t!= null && t.length()!= 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText !=null && !statusText.equals(getString(R.string.no_track))) {
                        t = "";
                    }
                } else {
                    t = getString(R.string.no_track);
                }
                setTrackTitle(t);
                return;
            } else if ("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action)) {
                String errMsg = I.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");
                if (errMsg !=null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    /**
     * Registered in onStart for STATUS_CHANGE broadcasts; the empty body leaves the screen
     * unchanged when they arrive.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent I) {
        }
    }

    /**
     * Points the cache service at its shared data file and merges this activity's own cache data
     * into it before the sync pass runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName C, final IBinder S) {
            Radio7826.this.cacheService = (AudioCacheService) ((ServiceBinder)S).serviceReference.get();
            Radio7826.this.cacheBound = true;
            Radio7826.this.cacheService.setCacheFile("audio_cache.dat");
            Radio7826.this.cacheService.mergeCache("Radio7826_cache.dat");
            // The list's cache states are brought in line with the files now that the cache is known.
            cacheTask = new CacheSyncTask();
            cacheTask.radio = Radio7826.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName C) {
            // Only the flags and cacheHelper are cleared; cacheService keeps its reference.
            Radio7826.this.cacheBound = false;
            Radio7826.this.cacheHelper = null;
        }
    };

    /**
     * Looked up lazily in the Stopped case and cleared in onStop.
     */
    private SeekBar seekBar;

    /**
     * Asks for track 0 to be played once the playlist and service are both ready; consumed by
     * updateTrackList or onServiceConnected.
     */
    private boolean playFirstPending;

    // Toggles the elapsed-time label on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // With timeBlinkVisible starting false, the first tick hides the label and the next
            // shows it again.
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Asks the manager to load the JSON playlist, passing maxAge in milliseconds; the outcome
     * arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev130378.app196718.Radio7826.PlaylistManager.action.LOAD", null, this, Radio7826_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7826_playlist.json");
        loadIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu and the group id picks the
     * action. Any case that breaks out of the switch still returns true, so the selection counts
     * as handled even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // An id of -1 carries no row and goes to the parent.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Sound groups first need write-settings access; if it is missing the user is sent to
            // the settings screen and the storage step runs from onActivityResult.
            case 1:
                if (!ringtoneAllowed) break;
                if (canWriteSettings()) {
                    requestStorageThenSet(EXTERNAL_STORAGE_WRITE_RINGTONE_REQUEST, itemId);
                    return true;
                }
                requestWriteSettingsPermission(EXTERNAL_STORAGE_WRITE_RINGTONE_REQUEST, itemId);
                return true;
            case 2:
                if (!notificationAllowed) break;
                if (canWriteSettings()) {
                    requestStorageThenSet(EXTERNAL_STORAGE_WRITE_NOTIFICATION_REQUEST, itemId);
                    return true;
                }
                requestWriteSettingsPermission(EXTERNAL_STORAGE_WRITE_NOTIFICATION_REQUEST, itemId);
                return true;
            case 3:
                if (!alarmAllowed) break;
                if (canWriteSettings()) {
                    requestStorageThenSet(EXTERNAL_STORAGE_WRITE_ALARM_REQUEST, itemId);
                    return true;
                }
                requestWriteSettingsPermission(EXTERNAL_STORAGE_WRITE_ALARM_REQUEST, itemId);
                return true;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem I = playlist.getItem(itemId);
                        if (I != null) {
                            String shareTextBase = getNowPlayingText(I);
                            // Empty text falls back to "listening to" with the app label.
                            if (shareTextBase.length() == 0) {
                                shareTextBase = getString(R.string.listening_to, AppIconResolver.getLabel(this, appTitleResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareTextBase);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent !=null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    final AudioItem I = playlist.getItem(itemId);
                    if (I != null) {
                        I.type.isLiveStream();
                        // Setting pendingItem before showDialog lets onPrepareDialog start the
                        // fetch for this item.
                        pendingItem = I;
                        showDialog(TRACK_INFO_REQUEST);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    final AudioItem I = playlist.getItem(itemId);
                    if (I != null && I.isCacheable() && !I.type.isLiveStream()) {
                        // PendingIntent.getService with flags 0 reuses an existing intent with the
                        // same action, component and request code, ignoring extras, so fresh ids
                        // keep each request separate.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = I.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app196718.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX", Radio7826_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TITLE", title);
                        }
                        // The load intent rides along so the player can reload this playlist from
                        // its JSON file.
                        Intent loadIntent = Radio7826_PlaylistManager.createLoadIntent(this, "Radio7826_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (service != null) {
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the play intent to start once
                            // done.
                            if (cacheService != null) {
                                cacheService.download(I.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", I.uri);
                                downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            Radio7826.getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    final AudioItem I = playlist.getItem(itemId);
                    if (I != null && I.isCacheable() && !I.type.isLiveStream()) {
                        if (cacheService != null) {
                            // Download only, with auto-play off when the service has to be
                            // started.
                            cacheService.download(I.uri);
                            return true;
                        }
                        Intent startIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        startIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", I.uri);
                        startIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false);
                        startService(startIntent);
                        return true;
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem I = playlist.getItem(itemId);
                    if (I != null) {
                        cacheService.cancelDownload(I.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                Radio7826.getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only on the row that the service is playing from this
                // playlist.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the playing row the service seeks to 0 and the cached position is reset;
                    // for other rows only the cached position is reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter a = trackList.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    // Deletes the cached file through the bound service, or by a DELETE intent
                    // when it is not bound.
                    final AudioItem I = playlist.getItem(itemId);
                    if (I !=null) {
                        if (cacheService != null) {
                            cacheService.delete(I.uri);
                            return true;
                        } else {
                            Intent dS = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            dS.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", I.uri);
                            startService(dS);
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the pending request, then asks for confirmation; OK opens the system write-settings
     * screen for this package and the answer returns to onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface I, int w) {
                switch (w) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app196718"));
                        Radio7826.this.startActivityForResult(intent, WRITE_SETTINGS_ACTIVITY_RESULT_REQ);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface I) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Requires mounted external storage. Live streams are refused, and ringtones are refused on
     * devices without telephony; otherwise SetRingtoneService receives the item, the playlist
     * folder and the ringtone type.
     */
    private void setAsSound(int i, int ringtoneType) {
        // "mounted" is the Environment.MEDIA_MOUNTED state string.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem I = null;
            if (playlist != null) {
                if (playlist.isValidIndex(i)) {
                    I = playlist.getItem(i);
                }
                if (I != null) {
                    if (I.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", I);
                        intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their names; any other value throws
     * IllegalArgumentException, and setAsSound only passes those three.
     */
    private String getSoundName(int ringtoneType) {
        int i;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                i = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                i = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                i = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(i);
    }

    /**
     * Creates the adapter on first call, with this activity as both listeners, and swaps the
     * playlist on later calls. It then scrolls to the saved row and runs any pending auto-play.
     */
    private void updateTrackList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            PlaylistAdapter a = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio7826);
            trackList.setAdapter(a);
        } else {
            RecyclerView.Adapter a = trackList.getAdapter();
            final PlaylistAdapter pL = (PlaylistAdapter)a;
            if (pL !=null) {
                pL.setPlaylist(playlist);
            }
        }
        // Mode 0 is private activity preferences; the row index comes from savePlaybackState.
        SharedPreferences sP = getPreferences(0);
        if (sP !=null) {
            int index = sP.getInt(Radio7826.LIST_INDEX_KEY, 0);
            if (layoutManager !=null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist!=null && audioService !=null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped or paused on another playlist,
                // so ongoing playback is not cut off; the index is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            // Reached only when both playlist and service exist, so the flag survives until that
            // moment.
            playFirstPending = false;
        }
    }

    private static final String LIST_INDEX_KEY = "listIndex";

    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Shuffle and repeat modes live in this named file, shared with any code opening the same
     * name.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app196718.AudioActivity", 0);
    }

    /**
     * statusText changes even when the view is missing, so the saved status stays current.
     */
    private void setTrackTitle(final String S) {
        statusText = S;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView !=null) {
            trackTitleView.setText(S);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is, plus the player state and current
     * index into the activity preferences.
     */
    private void savePlaybackState() {
        if (layoutManager !=null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == RecyclerView.NO_POSITION) {
                i = 0;
            }
            SharedPreferences p = getPreferences(0);
            if (p !=null) {
                SharedPreferences.Editor e = p.edit();
                if (e !=null) {
                    e.putInt(Radio7826.LIST_INDEX_KEY, i);
                    if (playlist !=null) {
                        e.putString(Radio7826.PLAYER_STATE_KEY, playlist.playerState.name());
                        e.putInt(Radio7826.CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping its current track when it is the same list.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Callers assign the playlist field before calling, so playlist and newPlaylist are the
        // same object here. When the service holds a list that does not match it and is not the
        // same playlist, the method returns and the service keeps its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it still points at the playing
                    // item; otherwise the item is found in the new list by identity and then by
                    // uri. Example: a playing item at index 2 that reappears at index 4 gives
                    // index 4.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's current state before replacing the service's
                // list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context C, final Intent I) {
            final String action = I.getAction();
            if (!"com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app196718.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Stores a descriptor with the storage key and modes as the manager's current playlist, then
     * sends the resource ids so the manager expands the list and saves it to the JSON file. The
     * spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev130378.app196718.Radio7826.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio7826_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Radio7826/radio_playlist_196718_130378_7826";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio7826_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", R.array.Radio7826_track_files);
        expandIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio7826_track_titles);
        expandIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio7826_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio7826_track_types);
        expandIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7826_playlist.json");
        expandIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * The playlist is passed through setCurrentPlaylist rather than as an extra; the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev130378.app196718.Radio7826.PlaylistManager.action.SAVE", null, this, Radio7826_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7826_playlist.json");
        Radio7826_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Applies manager results. LOADED and EXPANDED replace the playlist, reset repeat to OFF, take
     * shuffle from preferences, sync the service and refresh the list; NOT_LOADED starts an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent i) {
            final String action = i.getAction();
            if ("com.mivorio.dev130378.app196718.Radio7826.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares against the old list; a
                // service without a list also counts as the same.
                boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode r = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode s = getPlaylistMode();
                Playlist pc = Radio7826_PlaylistManager.getCurrentPlaylist();
                if (pc !=null) {
                    playlist = pc;
                    playlist.repeatMode = r;
                    playlist.shuffleMode = s;
                    Radio7826.this.syncPlaylistWithService(playlist);
                    Radio7826.this.updateTrackList();
                    // A loaded list is saved again through the manager; an expanded one is not
                    // saved here, since expansion was asked to save.
                    Radio7826.this.savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app196718.Radio7826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio7826.this.expandPlaylist();
            } else if ("com.mivorio.dev130378.app196718.Radio7826.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode r = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode s = getPlaylistMode();
                Playlist pc = Radio7826_PlaylistManager.getCurrentPlaylist();
                if (pc !=null) {
                    playlist = pc;
                    playlist.repeatMode = r;
                    playlist.shuffleMode = s;
                    Radio7826.this.syncPlaylistWithService(playlist);
                    Radio7826.this.updateTrackList();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev130378.app196718.Radio7826.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.mivorio.dev130378.app196718.Radio7826.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = i.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            Radio7826.this.stopRefreshSpinner();
                            break;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * With the menu item present the action view is expanded now and the flag cleared; without it
     * the flag stays set so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        refreshSpinning = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Share is always shown as an action; the refresh item stays only when needRefreshAction is
     * set, and a spinner requested earlier is started on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        MenuInflater i = getMenuInflater();
        i.inflate(R.menu.radio_list_options_menu, m);
        if (shareMenuEnabled) {
            MenuItem sI = m.findItem(R.id.share);
            if (sI !=null) {
                sI.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (sI != null) {
                    sI.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    sI.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            m.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = m.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            m.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(i, m, false);
    }

    /**
     * called marks items handled here; the shuffle items leave it false, so they also go to the
     * parent, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem i) {
        boolean called = false;
        switch (i.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                called = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items count as handled only when a playlist exists.
                if (playlist != null) {
                    Playlist.RepeatMode r = Playlist.RepeatMode.OFF;
                    setRepeatMode(r, null);
                    called = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode r = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(r, null);
                    called = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode r = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(r, null);
                    called = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                called = true;
                break;
            case R.id.refresh: {
                // The list position is saved before the expansion replaces the list.
                savePlaybackState();
                expandPlaylist();
                Radio7826.getEventName();
                getActivityTitleForAnalytics();
                called = true;
                break;
            }
            case R.id.share:
                // Share text comes from the service's now-playing text plus a remote uri, or from
                // the local current item, and otherwise the app label.
                String shareText = "";
                if (audioService !=null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // no_track is not shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem I = audioService.getCurrentItem();
                    if (I !=null && I.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += I.uri;
                    }
                } else {
                    if (playlist !=null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem I = playlist.getCurrentItem();
                            shareText = getNowPlayingText(I);
                        }
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppIconResolver.getLabel(this, appTitleResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                called = true;
                break;
            default:
        }
        if (!called) {
            boolean handledByParent = super.onOptionsItemSelected(i);
            return handledByParent ? true : false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu m) {
        return super.onPrepareOptionsMenu(m);
    }

    /**
     * -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation = -1;

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and playback state are saved on every pause.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react: after EXPANDED the list is expanded again, after SAVED it
        // is loaded with a one-day maximum age, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus pS = Radio7826_PlaylistManager.getStatus(this);
            if (pS == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (pS == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept through a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Stored only when non-null, so a restore reads null when nothing was pending.
        if (pendingItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        bundle.putString(LAST_BAD_STREAM_KEY, lastBadUrl);

        bundle.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll is read live only while the dialog shows; otherwise the key is left out and
        // restore falls back to 0.
        if (showingTrackInfo && trackInfoView !=null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView !=null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACKINFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        bundle.putString(TRACKINFO_TITLE_KEY, trackInfoTitle);
        bundle.putString(TRACKINFO_ALBUM_KEY, trackInfoAlbum);
        bundle.putString(TRACKINFO_ARTIST_KEY, trackInfoArtist);
        bundle.putString(TRACKINFO_YEAR_KEY, trackInfoYear);
        bundle.putString(TRACKINFO_SHOUTCAST_KEY, trackInfoShoutcast);
        bundle.putString(TRACKINFO_DESCRIPTION_KEY, trackInfoDescription);

        bundle.putBoolean(START_SPINNER_KEY, refreshSpinning);
        bundle.putBoolean(Radio7826.NEED_REFRESH_ACTION_KEY, needRefreshAction);
        bundle.putBoolean(Radio7826.PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        bundle.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes map to ringtone types, and only a first grant acts. The pending values are cleared
        // after every code, including those handed to the parent.
        switch (requestCode) {
            case EXTERNAL_STORAGE_WRITE_RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case EXTERNAL_STORAGE_WRITE_NOTIFICATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case EXTERNAL_STORAGE_WRITE_ALARM_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void setContentView() {
        // Content layout set when the parent asks for it.
        setContentView(R.layout.audio_main);
    }

    /**
     * START binds the service without playing, and the cache service is bound with it.
     * serviceStarting blocks a second bind until onServiceConnected. Each receiver is registered once and unregistered in onStop.
     */
    @Override
    protected void onStart() {
        // The START action binds without playing, and the cache service is bound in the same
        // branch; every receiver is created only when null. updatePlaybackUi does nothing until
        // the service connects.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent("com.mivorio.dev130378.app196718.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter iF = new IntentFilter("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED");
            iF.addAction("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iF.addAction("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED");
            iF.addAction("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED");
            iF.addAction("com.mivorio.dev130378.app196718.broadcast.ERROR");
            iF.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver !=null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, iF);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter iF = new IntentFilter("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET");
            iF.addAction("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR");
            iF.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver !=null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, iF);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter iF = new IntentFilter("com.mivorio.dev130378.app196718.AudioCache.broadcast.STATUS_CHANGE");
            iF.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, iF);
        }
        if (playlistReceiver == null) {
            IntentFilter iF = new IntentFilter("com.mivorio.dev130378.app196718.Radio7826.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iF.addAction("com.mivorio.dev130378.app196718.Radio7826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iF.addAction("com.mivorio.dev130378.app196718.Radio7826.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iF.addAction("com.mivorio.dev130378.app196718.Radio7826.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iF.addAction("com.mivorio.dev130378.app196718.Radio7826.PlaylistManager.broadcast.ERROR");
            iF.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver !=null) {
                localBroadcastManager.registerReceiver(playlistReceiver, iF);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Acts only while the service plays this playlist. The title is set only when trackTitleView
     * is null, which playTrack and onStop arrange; the time shows the position or "0:00", and the
     * updater is removed and reposted so exactly one copy is queued.
     */
    private void updatePlaybackUi() {
        if (audioService !=null && isCurrentPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int p = audioService.getPosition();
                String s;
                if (p != -1) {
                    s = TimeFormatter.format(p);
                } else {
                    s = "0:00";
                }
                setTimeText(s);
                if (audioService.isPlaying() && timeCurrentView !=null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                String s = "0:00";
                setTimeText(s);
            }
            final boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding. The cache task is
     * cancelled, the services unbound and the receivers dropped. View references are cleared so they are looked up
     * again after restart.
     */
    @Override
    protected void onStop() {
        // A save is skipped while the manager is already saving or expanding, since that work
        // writes the file itself.
        super.onStop();

        if (playlistExpandable && !Radio7826_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask !=null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Captured before the flags reset: the cache connection was bound in the same onStart
        // branch, so it is unbound when either bind was requested, even before connecting.
        boolean bindingRequested = serviceStarting;
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound || bindingRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver !=null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver !=null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (cacheReceiver !=null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (playlistReceiver !=null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (timeCurrentView !=null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so no result arrives after destruction, and the blinker is
        // stopped.
        if (trackInfoTask !=null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Passes a stream info result to showTrackInfo; on error codes -3 or -1 the uri is kept as
     * lastBadUrl so later requests skip the network and show the title only.
     */
    final class TrackInfoResultListener
    	implements TrackInfoListener
    {	
    	final Radio7826 activity;
    	final AudioItem item;

    	TrackInfoResultListener(Radio7826 radio, AudioItem item)
    	{
    		activity = radio;
    		this.item = item;
    	}

    	@Override
    	public final void onTrackInfo(TrackInfo2 info)
    	{
    		activity.showTrackInfo(item, info);
    	}

    	@Override
    	public final void onError(String s, int i)
    	{
    		if (i == -3 || i == -1)
    			activity.lastBadUrl = s;
    	}
    }

    /**
     * Result path for files and assets: title and description come from the item, artist, album
     * and year from the tag data, blank when it is null; the stream section stays empty.
     */
    final class TrackInfoLoadedCallback
    	implements TrackInfoCallback
    {	
    	final Radio7826 activity;
    	final AudioItem item;

    	TrackInfoLoadedCallback(Radio7826 radio, AudioItem item)
    	{
    		activity = radio;
    		this.item = item;
    	}

    	@Override
    	public final void onTrackInfo(TrackInfo trackinfo)
    	{
    		activity.removeDialog(TRACK_INFO_REQUEST);
    		activity.trackInfoTask = null;
    		activity.trackInfoTitle = item.title;
    		if (trackinfo != null)
    		{
    			activity.trackInfoArtist = trackinfo.artist;
    			activity.trackInfoAlbum = trackinfo.album;
    			activity.trackInfoYear = trackinfo.year;
    		} else
    		{
    			activity.trackInfoArtist = "";
    			activity.trackInfoAlbum = "";
    			activity.trackInfoYear = "";
    		}
    		activity.trackInfoShoutcast = "";
    		activity.trackInfoDescription = item.description;
    		activity.trackInfoScrollY = 0;
    		activity.showingTrackInfo = true;
    		activity.pendingItem = null;
    		activity.showDialog(DIALOG_SHOW_TRACK_INFO);
    	}
    }

    /**
     * Shows the title-only dialog when an asset could not be opened, clearing the task and pending
     * item first.
     */
    final class ShowTrackInfoRunnable
    	implements Runnable
    {	
    	final Radio7826 activity;
    	final AudioItem item;

    	ShowTrackInfoRunnable(Radio7826 radio, AudioItem item)
    	{
    		activity = radio;
    		this.item = item;
    	}

    	@Override
    	public final void run()
    	{
    		activity.removeDialog(TRACK_INFO_REQUEST);
    		activity.trackInfoTask = null;
    		activity.pendingItem = null;
    		activity.trackInfoTitle = item.title;
    		activity.trackInfoArtist = "";
    		activity.trackInfoAlbum = "";
    		activity.trackInfoYear = "";
    		activity.trackInfoShoutcast = "";
    		activity.trackInfoDescription = item.description;
    		activity.trackInfoScrollY = 0;
    		activity.showingTrackInfo = true;
    		activity.showDialog(DIALOG_SHOW_TRACK_INFO);
    	}
    }

    /**
     * Drops the progress dialog and reports that no track info could be obtained.
     */
    final class TrackInfoErrorRunnable
    	implements Runnable
    {
    	final Radio7826 activity;

    	TrackInfoErrorRunnable(Radio7826 radio)
    	{
    		activity = radio;
    	}

    	@Override
    	public final void run()
    	{
    		activity.removeDialog(TRACK_INFO_REQUEST);
    		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }
}
