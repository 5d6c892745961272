/*
 * Shows a list of radio tracks, plays them through a bound AudioService and keeps the list's cache
 * flags in step with an AudioCacheService. The playlist is either built straight from string-array
 * resources or obtained from Radio7820_PlaylistManager, which loads, expands and saves it and
 * reports back through local broadcasts. Those broadcasts replace the `playlist` field and hand it
 * to the playback service. Playback broadcasts then drive the title, the time text, the play/pause
 * buttons and the blinking shown while paused. The long-press menu leads to track info (fetched in
 * background tasks and shown in a dialog), sound setup after the settings and storage permission
 * steps, sharing, and cache actions. onStart binds the services and registers the receivers, and
 * onStop undoes both and saves the playlist.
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

public class Radio7820 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
          PlaylistAdapter.ContextMenuListener{

    /**
     * Dialog ids for the legacy showDialog/removeDialog API. onCreateDialog builds each dialog and
     * onPrepareDialog fills it or starts its work every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Bundle key for pendingItem. If it is present on restore, a track-info fetch was still in
     * progress when the activity was destroyed.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Bundle keys for refreshNeeded, playlistExpandable and progressPending, written in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String START_PROGRESS_WHEN_ACTION_READY
      = "StartProgressWhenActionReady";
    private static boolean sharedFlag = true;
    
    /**
     * Resource id of the app's label, resolved once in onCreate; -1 means not yet resolved. The
     * share actions use it for their fallback text.
     */
    int appNameResId = -1;
    /**
     * Static, so one checker serves every instance; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker
      = new MivorioActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and the Stopped and
     * now-playing handlers compare it with the no_track string before deciding to blank the title.
     */
    private String statusText;
    /**
     * True when the resource arrays describe a playlist that must go through the playlist manager.
     * It gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;

    /**
     * Views are looked up lazily with findViewById; a null field means "look it up again". onStop
     * nulls trackTitleView and seekBar so the next start refetches them.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * refreshItem is the options-menu refresh entry and is kept only when refreshNeeded.
     * progressPending records a request to show the refresh spinner that arrived before the menu
     * existed; onCreateOptionsMenu replays it.
     */
    private MenuItem refreshItem;
    private boolean progressPending, refreshNeeded;

    private static final String STATUS_TEXT = "StatusText";

    /**
     * Set from the binder in playerConnection and nulled in onDestroy. Most handlers check it for
     * null because it is null until the bind completes.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Background reconciliation of cache flags, started when the cache service connects and
     * cancelled in onStop.
     */
    private CacheSyncTask syncTask;
    /**
     * True while the track-info dialog should be on screen. The dialog's OK and cancel handlers
     * clear it, onPrepareDialog fills the dialog only when it is set, and onCreate uses it to
     * force a fresh playlist load.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Content of the track-info dialog. The fields are saved in onSaveInstanceState so a recreated
     * activity can refill the same dialog, including its scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
      trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched. The track-info menu action sets it, and the
     * DIALOG_GETTING_TRACK_INFO preparation reads it to choose and start the fetch.
     */
    AudioItem pendingItem;
    /**
     * Fetch currently running. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and the result handlers null it.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of a live stream whose info fetch gave an empty result; isNewTrackInfo skips fetching it
     * again. Being volatile, a write made on any thread is seen by later reads on other threads.
     */
    volatile String lastBadHtml;
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it, and
     * onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    private PlaylistLoader cacheHelper;
    /**
     * Carry a sound-setup request across the settings screen and permission dialog round trips; -1
     * means none. pendingSoundType holds the context-menu item id, which is the track index that
     * setAsSound takes as its first argument.
     */
    private int pendingRequestCode = -1, pendingSoundType = -1;
    /**
     * Request codes 1 to 3 double as the switch keys in requestSoundSetup and
     * onRequestPermissionsResult. 50 tags the system write-settings screen in onActivityResult.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_ALARM = 3;
    private static final int CHANGE_SETTINGS_REQUEST = 50;

    /**
     * Context-menu group ids. The group picks the action in onContextItemSelected, and each menu
     * item's id is the track index it refers to.
     */
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
    private static final int DOWNLOAD_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int PLAY_MENU_GROUP = 14;
    private static final int PLAY_ALT_MENU_GROUP = 15;
    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int RESET_POSITION_MENU_GROUP = 18;
    private static final int DELETE_CACHED_MENU_GROUP = 19;

    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the text of one still showing rather
     * than queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both colours are replaced by applyThemeColor, which onCreate calls.
     */
    private int themeColor = -536870913,
      themeHighlightColor = -536870913;

    /**
     * serviceStarting is set once a bind is requested and stays set until onStop. Together with
     * serviceBound it stops onStart from binding twice and tells onStop whether unbindService must
     * be called.
     */
    private boolean serviceBound = false, serviceStarting = false;

    /**
     * Feature switches for the context and options menus. With these values the ringtone,
     * notification and alarm entries are left out, while share is offered in both menus.
     */
    private boolean ringtoneEnabled = false, notificationEnabled = false,
      alarmEnabled = false, shareEnabled = true, shareMenuEnabled = true;
    /**
     * Visibility to apply on the blink timer's next tick; it flips on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed, so it posts to the main thread's looper. Results
     * that may arrive from background tasks are routed through it before touching dialogs.
     */
    private final android.os.Handler handler = new android.os.Handler();

    /**
     * Connection to the cache service. Bound in onStart alongside the player service and unbound
     * in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder){
            audioCacheService
              = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            // The cache file is set before the merge. The merge then brings in the entries from
            // the activity-specific cache file.
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio7820_cache.dat");
            isAudioCacheEnabled();
            // The list's cache states are brought in line with the files now that the cache is
            // known.
            syncTask = new CacheSyncTask();
            // The task reads the activity's fields from its background thread, so the reference
            // must be set before execute.
            syncTask.activity = Radio7820.this;
            syncTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName className){
            cacheBound = false;
            cacheHelper = null;
            isAudioCacheEnabled();
        }
    };

    /**
     * Toggles the time text between visible and invisible on each tick. It runs while playback is
     * paused and is stopped, with the text forced visible again, on Playing, Preparing or Stopped.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable(){
        @Override
        public void run(){
            if(currentTimeView != null){
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
                  : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the time display once and posts itself again 1000 ms later while the service is
     * playing, so it stops by itself once playback stops. A position of -1 means no position, and
     * 0:00 is shown instead.
     */
    private Runnable progressUpdater = new Runnable(){
        @Override
        public void run(){
            if(audioService == null){ return; }
            // seekBar is found only in the Stopped handler and is nulled in onStop, so this branch
            // runs only while the seek bar has been looked up. Otherwise only the time text is
            // updated.
            if(seekBar != null){
                int position = audioService.getPosition();
                if(position != -1){
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }else{
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                // Rescheduling on the view ties the 1 s updates to that view. onStop and
                // refreshPlaybackUi remove them through the same view.
                if(audioService.isPlaying()){
                    seekBar.postDelayed(Radio7820.this.progressUpdater, 1000L);
                }
                return;
            }
            hasTimeDisplay();
            int position = audioService.getPosition();
            if(position != -1){
                setTimeText(TimeFormatter.format(position));
            }else{
                setTimeText("0:00");
            }
            if(audioService.isPlaying()){
                currentTimeView.postDelayed(Radio7820.this.progressUpdater, 1000L);
            }
        }
    };

    // Fixed player capabilities
    private static boolean isSeekable(){
        return false;
    }

    private static boolean hasTimeDisplay(){
        return true;
    }

    private static boolean isAudioCacheEnabled(){
        return false;
    }

    private static boolean showsNowPlayingText(){
        return true;
    }

    /**
     * Second step of sound setup, reached once system settings are writable. If storage write
     * permission is missing, it asks for it (after a rationale dialog when the platform says one
     * is due) and returns; onRequestPermissionsResult then finishes the job. If permission is
     * already held, the request code is mapped to a RingtoneManager type; for example code 2 calls
     * setAsSound(track, TYPE_NOTIFICATION). The pending fields are cleared in both outcomes.
     */
    private void requestSoundSetup(int requestCode, int soundType){
        // Stored first because the permission answer arrives later in another callback that needs
        // both values.
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;
        if(ContextCompat.checkSelfPermission(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                String permissionRequest
                  = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener
                  = new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        switch(which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code is reused, so onRequestPermissionsResult
                                // can tell ringtone, notification and alarm apart.
                                ActivityCompat.requestPermissions(Radio7820.this,
                                  new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                  pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Negative or any other button abandons the request so a later
                                // settings result cannot replay it.
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener
                  = new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog){
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };
                showPermissionDialog(permissionRequest, buttonListener,
                  cancelListener);
            }else{
                ActivityCompat.requestPermissions(this, new String[]{ Manifest
                  .permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
            // Return without clearing the pending fields; the asynchronous answer still needs
            // them.
            return;
        }
        // Any request code other than 1 to 3 falls through without action.
        switch(requestCode){
            case PERMISSIONS_REQUEST_WRITE_RINGTONE:
                setAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSIONS_REQUEST_WRITE_NOTIFICATION:
                setAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSIONS_REQUEST_WRITE_ALARM:
                setAsSound(soundType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Asks the playlist manager to load the playlist from its JSON file. The max age is passed
     * through, so a file older than that may be refused; onCreate passes 0 while a track-info
     * dialog is involved. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long expirationTimeMillis){
        Intent intent = new Intent(
          "com.mivorio.dev130378.app196718.Radio7820.PlaylistManager.action.LOAD",
          null, this, Radio7820_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME",
          "Radio7820_playlist.json");
        intent.putExtra(
          "com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS",
          expirationTimeMillis);
        startService(intent);
    }

    /**
     * Builds share text as title plus the non-empty ones of album, artist and shoutcast in
     * brackets, joined by commas, then a space and the uri for remote items. For example, title
     * "Morning" with only artist "Host" set gives "Morning (Host)". With no title the uri alone is
     * used. The result is always wrapped in the listening_to format, even when it is empty.
     */
    private String buildListeningText(AudioItem item){
        String listeningTo = "";
        if(item != null && item.title != null && item.title.length() > 0){
            String album = item.album;
            String artist = item.artist;
            String shoutcast = item.shoutcast;

            boolean gotAlbum = album != null && album.length() > 0;
            boolean gotArtist = artist != null && artist.length() > 0;
            boolean gotShoutcast = shoutcast != null && shoutcast.length() > 0;

            listeningTo = item.title;
            // Brackets appear only if at least one of the three extra fields is non-empty, so
            // there is never an empty "()".
            if(gotAlbum || gotArtist || gotShoutcast){
                listeningTo += " (";
                if(gotAlbum){
                    listeningTo += album;
                    if(gotArtist){ listeningTo += ", " + artist; }
                    if(gotShoutcast){ listeningTo += ", " + shoutcast; }
                }else if(gotArtist){
                    listeningTo += artist;
                    if(gotShoutcast){ listeningTo += ", " + shoutcast; }
                }else if(gotShoutcast){
                    listeningTo += shoutcast;
                }
                listeningTo += ")";
            }
            if(item.isRemote()){
                if(listeningTo.length() > 0){ listeningTo += " "; }
                listeningTo += item.uri;
            }
        }else if(item != null && item.uri != null && item.uri.length() > 0){
            listeningTo = item.uri;
        }
        listeningTo = getString(R.string.listening_to, listeningTo);
        return listeningTo;
    }

    /**
     * Runs the dialog work on the handler because it may be called from a background task's
     * callback. pendingItem and metadataTask are cleared at once so a later cancel or save does
     * not act on a finished fetch.
     */
    private void showTrackInfo(final AudioItem item,
      final TrackInfo2 info){
        pendingItem = null;
        metadataTask = null;
        if(handler != null){
            Runnable runnable = new Runnable(){
                @Override
                public void run(){
                    Radio7820.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Compared by reference with TrackInfo2.empty(). Any other non-null result
                    // fills the title and the listener statistics block.
                    if(info != null && info != TrackInfo2.empty()){
                        String eol = System.getProperty("line.separator");
                        // When the stream reports a song title, the dialog title becomes the item
                        // title, a blank line, then the song title.
                        trackInfoTitle = (info.getSongTitle()
                          .length() > 0 ? item.title + eol + eol
                          + info.getSongTitle() : item.title);
                        // One line each for online status, current/unique listeners, peak, max and
                        // bitrate, separated by the platform line separator.
                        trackInfoShoutcast = getString(info.online != 0
                          ? R.string.metadata_status_online
                          : R.string.metadata_status_offline) + eol
                          + getString(R.string.metadata_current_listeners,
                          info.currentListeners, info.uniqueListeners) + eol
                          + getString(R.string.metadata_peak_listeners,
                          info.peakListeners)
                          + eol
                          + getString(R.string.metadata_max_listeners,
                          info.maxListeners)
                          + eol
                          + getString(R.string.metadata_bitrate, info.bitrate);
                    }else{
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // A live stream has no file tags, so artist, album and year are always blank
                    // here and onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio7820.this.showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * True when the uri is set and differs from the last stream whose fetch came back empty.
     * onPrepareDialog uses this to skip a second fetch for that stream and show empty info at
     * once.
     */
    private boolean isNewTrackInfo(String uri){
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * First step of sound setup on devices where system settings need explicit approval. It
     * explains the need, then opens the write-settings screen for this package. onActivityResult
     * picks up CHANGE_SETTINGS_REQUEST and moves on to requestSoundSetup if approval was given.
     */
    private void requestWriteSettings(int requestCode, int soundType){
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;
        String permissionRequest
          = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener
          = new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                switch(which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings
                          .ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse(
                          "package:com.mivorio.dev130378.app196718"));
                        startActivityForResult(intent,
                          CHANGE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener
          = new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog){
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        };
        showPermissionDialog(permissionRequest, buttonListener,
          cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by `which`. Dismissing with back or
     * by touching outside goes to the cancel listener, so every exit from the dialog reaches one
     * of the two.
     */
    private void showPermissionDialog(String message,
      DialogInterface.OnClickListener buttonListener,
      DialogInterface.OnCancelListener cancelListener){
        new AlertDialog.Builder(this).setMessage(message)
          .setPositiveButton(android.R.string.ok, buttonListener)
          .setNegativeButton(android.R.string.cancel, buttonListener)
          .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is reported and the
     * service is playing this activity's playlist; playing another list still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying){
        boolean isEnabled;
        if(isPlaying){
            isEnabled = isPlayingThisPlaylist();
        }else{ isEnabled = false; }

        if(playButton == null){ playButton
          = (ImageButton)findViewById(R.id.play); }
        if(playButton != null){
            if(isEnabled){
                playButton.setVisibility(View.GONE);
            }else{
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null){ pauseButton
          = (ImageButton)findViewById(R.id.pause); }
        if(pauseButton != null){
            if(isEnabled){
                pauseButton.setVisibility(View.VISIBLE);
            }else{
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, then stores its name
     * under PLAYLIST_MODE, where getShuffleMode reads it back. The options menu passes a null
     * message, so no toast appears there, while the indicator button passes one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message){
        if(playlist != null){
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if(audioService != null){
            servicePlaylist = audioService.getPlaylist();
        }else{
            servicePlaylist = null;
        }
        if(servicePlaylist != null){
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAppPrefs();
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode sees the new value at once.
                editor.commit();
            }
        }
        if(message != null && message.length() > 0){
            showToast(message);
        }
    }

    /**
     * Updates the service first, then the local playlist, and stores the mode name under
     * REPEAT_MODE. As with shuffle, the toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message){
        if(audioService != null){
            audioService.setRepeatMode(mode);
        }
        if(playlist != null){
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAppPrefs();
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0){
            showToast(message);
        }
    }

    // Whether the cache service holds a local file under the given name
    private boolean cachedFileExists(String filename){
        // False when the service is not bound or the name is null or empty. Otherwise the service
        // turns the name into a path and the file's presence decides.
        return audioCacheService != null && filename != null
          && filename.length() > 0
          && new File(audioCacheService.getPath(filename)).exists();
    }

    // Hands the new playlist to the service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist){
        // Callers assign `playlist` before calling, so the matches check compares the service's
        // list with the new one. If the two differ but are the same playlist, the current track is
        // carried over. The service's own index is used when it still points at the service's
        // current item. Otherwise the current item is found in the new list, first by equality and
        // then by uri. The index is applied only if valid in the new list. A service list from a
        // different playlist leaves the service untouched.
        if(audioService == null || newPlaylist == null){ return; }
        Playlist currentPlaylist = audioService.getPlaylist();
        if(currentPlaylist != null){
            Playlist.prepare();
            if(!currentPlaylist.matches(playlist)){
                if(!currentPlaylist.isSamePlaylist(newPlaylist)){
                    return;
                }
                int currentTrack = currentPlaylist.getCurrentIndex();
                if(currentTrack == -1 || !AudioItem.areSame(
                  currentPlaylist.getItem(currentTrack),
                  audioService.getCurrentItem())){
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null){
                        currentTrack = newPlaylist.indexOf(currentItem);
                        if(currentTrack == -1){
                            currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }else{
                        currentTrack = -1;
                    }
                }
                if(newPlaylist.isValidIndex(currentTrack)){
                    newPlaylist.setCurrentIndex(currentTrack);
                }
            }
            // Copies the playback state so the new list shows whether a track is playing or
            // paused.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Null-checked because it runs from service and broadcast callbacks.
     */
    private void startBlinking(){
        if(blinkController != null){
            blinkController.start();
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg){
        if(msg != null && msg.length() > 0){
            if(toast == null){ toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
            if(toast != null){
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means "take the toolbar theme's text colour". If the theme attribute is
     * missing, themeColor keeps its previous value. The highlight colour is the theme's tint for
     * themeColor when a theme exists, otherwise themeColor itself. The colour tints the play,
     * pause and stop icons with SRC_IN and colours the title and time texts.
     */
    private void applyThemeColor(int color){
        if(color == -1){
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(theme != 0){
                color = ThemeUtils.getTextColor(
                  ThemeUtils.getThemedContext(this, theme));
                themeColor = color;
            }
        }else{
            themeColor = color;
        }
        themeHighlightColor = themeColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(theme != 0){
            Context colorStyle = ThemeUtils.getThemedContext(this, theme);
            themeHighlightColor = ThemeUtils.getTintColor(colorStyle,
              themeColor);
        }
        ImageView playButton
          = (ImageView)findViewById(R.id.play);
        if(playButton != null){
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton
          = (ImageView)findViewById(R.id.pause);
        if(pauseButton != null){
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText
          = (TextView)findViewById(R.id.track_title);
        if(titleText != null){
            titleText.setTextColor(themeColor);
        }
        TextView timeText
          = (TextView)findViewById(R.id.time_current);
        if(timeText != null){
            timeText.setTextColor(themeColor);
        }
        ImageView stopButton
          = (ImageView)findViewById(R.id.stop);
        if(stopButton != null){
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Maps a RingtoneManager type to its display string and throws IllegalArgumentException for
     * any other value. setAsSound passes only the three types named here.
     */
    private String getSoundTypeName(int soundType){
        int resId;
        switch(soundType){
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid track index, not a
     * live stream, and for ringtones a phone-capable device. Each failure shows a long toast and
     * stops. On success SetRingtoneService receives the item, the playlist folder and the type,
     * and reports back through the RINGTONE_SET or ERROR broadcast.
     */
    private void setAsSound(int track, int soundType){
        if(!Environment.MEDIA_MOUNTED
          .equals(Environment.getExternalStorageState())){
            String msg = getString(R.string.unable_to_set_no_external_storage,
              getSoundTypeName(soundType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        if(playlist == null){
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
              .show();
            return;
        }
        AudioItem item = null;
        if(playlist.isValidIndex(track)){ item = playlist.getItem(track); }
        if(item == null){
            Toast.makeText(this, R.string
              .error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
            return;
        }
        // Live streams have no fixed file to install as a sound.
        if(item.type.isLiveStream()){
            String msg = getString(R.string.unable_to_set_live_stream,
              getSoundTypeName(soundType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        if(!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE){
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM",
          item);
        intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER",
          playlist.folder);
        intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE",
          soundType);
        startService(intent);
    }

    private void setTimeText(String currentTime){
        if(currentTimeView == null){
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null){
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Moves the local current index, then asks the service to play `track` with autoplay off.
     * trackTitleView must already be set, which onCreate does. The title view reference is dropped
     * so that refreshPlaybackUi rewrites the title from the service. When the service is not bound
     * yet, it binds with the same intent and onServiceConnected refreshes the UI.
     */
    private void playTrack(int track){
        // Done before the service check, so the list highlight moves even when nothing can play.
        if(playlist != null){ playlist.setCurrentIndex(track); }
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        // The item comes from the adapter, not the playlist, so a list that has not been drawn yet
        // plays nothing.
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(track) : null);
        if(item == null || audioService == null){ return; }
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this,
          audioService.getClass());
        intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", track);
        startService(intent);
        trackTitleView = null;
        if(!serviceBound){
            serviceStarting = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
            return;
        }
        refreshPlaybackUi();
    }

    private void setTrackTitle(String title){
        statusText = title;
        if(trackTitleView == null){ trackTitleView
          = (TextView)findViewById(R.id.track_title); }
        if(trackTitleView != null){ trackTitleView.setText(title); }
    }

    /**
     * Yields "radio_event": the class label lower-cased plus a suffix.
     */
    private static String getEventName(){
        String classname = "Radio";
        return classname.toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. An empty template with
     * storage key, shuffle mode from preferences, repeat OFF and owner class is staged on the
     * manager before the EXPAND intent goes out. The intent names the four arrays and the JSON
     * file and asks for a save afterwards. The refresh spinner shows until the PLAYLIST_EXPANDED
     * or ERROR broadcast hides it.
     */
    private void expandPlaylist(){
        Intent intent = new Intent(
          "com.mivorio.dev130378.app196718.Radio7820.PlaylistManager.action.EXPAND",
          null, getApplicationContext(),
          Radio7820_PlaylistManager.class);
        Playlist.PlaylistExpander builder
          = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Radio7820/radio_playlist_196718_130378_7820";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio7820_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID",
          R.array.Radio7820_track_files);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Radio7820_track_titles);
        intent.putExtra(
          "com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Radio7820_track_descriptions);
        intent.putExtra(
          "com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Radio7820_track_types);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME",
          "Radio7820_playlist.json");
        intent.putExtra(
          "com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
          true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It then
     * scrolls to the row stored by saveListState. Once both service and playlist exist, it handles
     * autoplay. A launch-requested track plays if the service is stopped, or paused on another
     * playlist. It is then reset to -1 so it plays only once.
     */
    private void refreshTrackList(){
        if(trackList == null){ return; }
        if(trackList.getAdapter() == null){
            trackList.setAdapter(new PlaylistAdapter(
              this, this, this, playlist, R.layout.audio_list_row_radio7820));
        }else{
            PlaylistAdapter adapter
              = (PlaylistAdapter)trackList.getAdapter();
            if(adapter != null){ adapter.setPlaylist(playlist); }
        }
        // Activity-private preferences, separate from the shared file used for shuffle and repeat.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null){
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if(layoutManager != null){
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay needs both, so it waits for whichever of the service connection and the
        // playlist broadcast arrives last.
        if(playlist == null || audioService == null){ return; }
        boolean gotPlaylist;
        if(autoPlayTrack >= 0){
            gotPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused()
              && !gotPlaylist)){
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }else if(autoPlayFirst){
            gotPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused()
              && !gotPlaylist)){
                playTrack(0);
            }
        }else{ return; }
        autoPlayFirst = false;
    }

    /**
     * Shared preferences file for shuffle and repeat modes. The list position goes through
     * getPreferences instead.
     */
    private SharedPreferences getAppPrefs(){
        return getSharedPreferences("com.mivorio.dev130378.app196718.AudioActivity",
          MODE_PRIVATE);
    }

    /**
     * Keys written by saveListState; LIST_INDEX is also read by refreshTrackList.
     */
    static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Track to start playing, read from the launch intent's AutoPlayTrack extra on a fresh start;
     * -1 means none. It is consumed by refreshTrackList or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Connection to the playback service, bound in onStart or by playTrack and unbound in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder){
            Radio7820.this.audioService
              = (AudioService)((ServiceBinder)binder).serviceReference.get();
            Radio7820.this.serviceBound = true;
            hasTimeDisplay();
            // Redraws right away so a track already playing when the activity returns is shown
            // with its title, time and pause button.
            refreshPlaybackUi();
            // Resumes blinking if the service is paused on this playlist.
            if(audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused){
                startBlinking();
            }
            if(playlist == null || audioService == null){ return; }
            Playlist currentList = audioService.getPlaylist();
            // If the service already holds the same playlist, its instance is adopted so the list
            // shows the service's current index and state. If it holds nothing, it is handed ours.
            if(currentList != null && currentList.size() != 0){
                // A non-empty list from a different playlist is left alone, so another screen's
                // playback is not replaced just by opening this one.
                if(playlist.isSamePlaylist(currentList)){
                    playlist = currentList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAudioCacheEnabled());
                    isAudioCacheEnabled();
                    PlaylistAdapter adapter
                      = (PlaylistAdapter)trackList.getAdapter();
                    if(adapter != null){ adapter.setPlaylist(currentList); }
                }
            }else{
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(isAudioCacheEnabled());
            }
            isAudioCacheEnabled();
            // Same autoplay rule as refreshTrackList, except the service state is not checked
            // here.
            if(autoPlayTrack >= 0){
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }else if(autoPlayFirst){
                playTrack(0);
            }else{ return; }
            autoPlayFirst = false;
        }
        @Override
        public void onServiceDisconnected(ComponentName className){
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Radio7820.this.serviceBound = false;
        }
    };

    /**
     * Stages the playlist on the manager and asks it to write the JSON file. onStop calls this
     * unless the manager is already saving or expanding, and the PLAYLIST_LOADED handler calls it
     * after adopting a loaded list.
     */
    private void savePlaylistToFile(){
        Intent intent = new Intent(
          "com.mivorio.dev130378.app196718.Radio7820.PlaylistManager.action.SAVE",
          null, this, Radio7820_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME",
          "Radio7820_playlist.json");
        Radio7820_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the service's
     * playback state, off the main thread. It returns a Boolean telling whether any record
     * changed. onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio7820 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so the cast and unboxing do not see null.
            Boolean changedResult = (Boolean)result;
            if(!isCancelled() && changedResult
              && activity.trackList != null){
                RecyclerView.Adapter adapter
                  = activity.trackList.getAdapter();
                if(adapter != null){ adapter.notifyDataSetChanged(); }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changedResult = false;
            // Fields are read into locals once, so later changes on the main thread do not switch
            // the list midway.
            Playlist tracks = activity.playlist;
            AudioService audioService = activity.audioService;
            if(tracks != null
              && activity.audioCacheService != null){
                // With caching disabled, the file checks below count every file as missing.
                boolean checkFileFlag = CachePrefs.isCachingEnabled();
                boolean clearQueued = CachePrefs.isAutoDownloadEnabled();
                if(audioService != null){
                    boolean isPlayingPlaylist
                      = tracks.isSamePlaylist(audioService
                      .getPlaylist());
                    // When the service is on another list, no item is treated as current.
                    // isCurrent is only consulted together with isPlayingPlaylist.
                    AudioItem currentItem = (isPlayingPlaylist
                      ? audioService.getCurrentItem()
                      : AudioItem.empty());
                    int trackCount = tracks.size();
                    for(int i = 0; i < trackCount && !isCancelled();
                      i++){
                        AudioItem item = tracks.getItem(i);
                        if(item == null){ continue; }
                        String uri = item.uri;
                        boolean isCurrent = item.matches(currentItem);
                        if(activity.audioCacheService.hasItem(uri)){
                            CacheItem cacheItem
                              = activity.audioCacheService.getItem(uri);
                            // A record marked cached whose file is gone is marked not downloaded.
                            // With checkFileFlag false, every cached record is unmarked this way.
                            if(cacheItem.cached){
                                if(!(checkFileFlag && activity
                                  .cachedFileExists(cacheItem.fileName))){
                                    activity.audioCacheService.setDownloaded(uri,
                                      false);
                                    changedResult = true;
                                }
                            }else if(cacheItem.state
                              == CacheItem.CacheState.DOWNLOADED){
                                if(checkFileFlag && activity
                                  .cachedFileExists(cacheItem.fileName)){
                                    activity.audioCacheService.setDownloaded(uri,
                                      true);
                                }else{
                                    activity.audioCacheService.setState(uri,
                                      CacheItem.CacheState.NONE);
                                }
                                changedResult = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued items that are cacheable and not live
                            // streams are sent to download again.
                            if(clearQueued
                              && state == CacheItem.CacheState.QUEUED){
                                if(item.isCacheable()
                                  && !item.type.isLiveStream()){
                                    activity.audioCacheService
                                      .download(item.uri);
                                }
                            }else if((state == CacheItem.CacheState.PLAYING
                              || state == CacheItem.CacheState.STREAMING)
                              && (!isPlayingPlaylist || !isCurrent)){
                                activity.audioCacheService
                                  .setState(uri, CacheItem.CacheState.STOPPED);
                                changedResult = true;
                            }
                        }
                        // Only the current item of the playing list takes its state from the
                        // service below.
                        if(!isPlayingPlaylist || !isCurrent){
                            continue;
                        }
                        CacheItem.CacheState state;
                        // Streaming, playing and paused map to their cache states. Any other
                        // service state leaves the record as it is.
                        if(audioService.isPlaying()){
                            state = (audioService.isStreaming()
                              ? CacheItem.CacheState.STREAMING
                              : CacheItem.CacheState.PLAYING);
                        }else if(audioService.isPaused()){
                            state = CacheItem.CacheState.PAUSED;
                        }else{ continue; }
                        activity.audioCacheService.setState(uri, state);
                        changedResult = true;
                    }
                }else{
                    // Without a playback service only the file checks run. There is no queue or
                    // playback handling here.
                    int trackCount = tracks.size();
                    for(int i = 0; i < trackCount && !isCancelled();
                      i++){
                        AudioItem item = tracks.getItem(i);
                        if(item == null){ continue; }
                        String uri = item.uri;
                        if(activity.audioCacheService.hasItem(uri)){
                            CacheItem cacheItem
                              = activity.audioCacheService.getItem(uri);
                            if(cacheItem.cached){
                                if(checkFileFlag && activity
                                  .cachedFileExists(cacheItem.fileName)){
                                    // A cached record whose file exists needs no change and is not
                                    // counted.
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(uri,
                                  false);
                            }else{
                                // Records neither cached nor DOWNLOADED are left alone.
                                if(cacheItem.state
                                  != CacheItem.CacheState.DOWNLOADED){
                                    continue;
                                }
                                if(checkFileFlag && activity
                                  .cachedFileExists(cacheItem.fileName)){
                                    activity.audioCacheService.setDownloaded(uri,
                                      true);
                                }else{
                                    activity.audioCacheService.setState(uri,
                                      CacheItem.CacheState.NONE);
                                }
                            }
                            changedResult = true;
                        }
                    }
                }
            }else if(activity.playlist != null){
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changedResult);
        }
    }

    /**
     * Does nothing unless the service plays this activity's playlist. The title is written only
     * when trackTitleView is null, that is after playTrack or onStop dropped it; setTrackTitle
     * then caches the view, so later calls keep the title that broadcasts set. The time text shows
     * the current position, and 0:00 for -1 or when there is no track.
     */
    private void refreshPlaybackUi(){
        if(audioService == null || !isPlayingThisPlaylist()){
            return;
        }
        if(audioService.hasTrack()){
            if(trackTitleView == null){
                setTrackTitle(audioService.getNowPlayingText());
            }
            int currentTime = audioService.getPosition();
            String timeText = (currentTime != -1
              ? TimeFormatter.format(currentTime) : "0:00");
            setTimeText(timeText);
            if(audioService.isPlaying() && currentTimeView != null){
                // Removing first keeps a single 1 s update chain, however often this runs.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }else{
            setTimeText("0:00");
        }
        // Runs on both branches, so the buttons always match the service.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to the SEQUENTIAL name. Enum valueOf throws
     * IllegalArgumentException for a stored name that matches no constant.
     */
    private Playlist.ShuffleMode getShuffleMode(){
        Playlist.ShuffleMode currentMode = Playlist.ShuffleMode.valueOf(getAppPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if(currentMode == null){
            if(playlist != null){
                currentMode = playlist.shuffleMode;
            }else if(audioService != null){
                currentMode = audioService.getShuffleMode();
            }else{ currentMode = Playlist.ShuffleMode.SEQUENTIAL; }
        }
        return currentMode;
    }

    /**
     * Always OFF; the playlist broadcasts apply it to every newly loaded or expanded list.
     */
    private static Playlist.RepeatMode getRepeatMode(){
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) together with the player
     * state and current index. Runs in onPause and before a manual refresh, so refreshTrackList
     * can scroll back to the same row.
     */
    private void saveListState(){
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        int firstVisible;
        if(layoutManager == null){ return; }
        firstVisible = layoutManager
          .findFirstCompletelyVisibleItemPosition();
        if(firstVisible == RecyclerView.NO_POSITION){ firstVisible = 0; }
        prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs == null){ return; }
        editor = prefs.edit();
        if(editor == null){ return; }
        editor.putInt(LIST_INDEX, firstVisible);
        if(playlist != null){
            editor.putString(PLAYER_STATE, playlist.playerState
              .name());
            editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * True only when both exist and the service's playlist is the same playlist as this
     * activity's.
     */
    private boolean isPlayingThisPlaylist(){
        return (audioService != null && playlist != null
          && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public void onItemClick(int index){
        // Negative indexes are ignored.
        if(index < 0){ return; }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex){
        if(playlist == null || !playlist.isValidIndex(trackIndex)){ return; }
        AudioItem item = playlist.getItem(trackIndex);
        String title;
        if(item != null){
            title = item.title;
            menu.setHeaderTitle(title);
            menu.add(TRACK_INFO_MENU_GROUP, trackIndex, 0,
              R.string.audio_context_menu_track_info);
        }else{ menu.setHeaderTitle(R.string.audio_context_menu_title); }
        if(ringtoneEnabled && hasTelephony()){
            menu.add(RINGTONE_MENU_GROUP, trackIndex, 0,
              R.string.audio_context_menu_ringtone);
        }
        if(notificationEnabled){ menu.add(NOTIFICATION_MENU_GROUP,
          trackIndex, 0, R.string.audio_context_menu_notification_sound); }
        if(alarmEnabled){ menu.add(ALARM_MENU_GROUP, trackIndex, 0,
          R.string.audio_context_menu_alarm_sound); }
        if(shareEnabled){ menu.add(SHARE_MENU_GROUP, trackIndex, 0,
          R.string.audio_context_menu_share); }
    }

    @Override
    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Radio7820_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics(){
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }

    /**
     * Class names listed in a resource array; the base activity consults them when handling its
     * parent.
     */
    @Override
    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity(){
        return false;
    }

    @Override
    protected boolean isParentReachable(){
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item){
        int itemId = item.getItemId();
        if(itemId == -1){
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if(groupId == TRACK_INFO_MENU_GROUP){
            if(playlist != null){
                AudioItem selectedItem = playlist.getItem(itemId);
                if(selectedItem != null){
                    selectedItem.type.isLiveStream();
                    // The fetch itself starts in onPrepareDialog when the progress dialog is
                    // shown.
                    pendingItem = selectedItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        Intent intent = null;
        switch(groupId){
            case RINGTONE_MENU_GROUP: {
                if(ringtoneEnabled){
                    if(canWriteSettings()){
                        requestSoundSetup(PERMISSIONS_REQUEST_WRITE_RINGTONE, itemId);
                    }else{ requestWriteSettings(PERMISSIONS_REQUEST_WRITE_RINGTONE,
                      itemId); }
                }
                break;
            }
            case NOTIFICATION_MENU_GROUP: {
                if(notificationEnabled){
                    if(canWriteSettings()){
                        requestSoundSetup(PERMISSIONS_REQUEST_WRITE_NOTIFICATION,
                          itemId);
                    }else{ requestWriteSettings(
                      PERMISSIONS_REQUEST_WRITE_NOTIFICATION, itemId); }
                }
                break;
            }
            case ALARM_MENU_GROUP: {
                if(alarmEnabled){
                    if(canWriteSettings()){
                        requestSoundSetup(PERMISSIONS_REQUEST_WRITE_ALARM, itemId);
                    }else{ requestWriteSettings(PERMISSIONS_REQUEST_WRITE_ALARM,
                      itemId); }
                }
                break;
            }
            case SHARE_MENU_GROUP: {
                if(shareEnabled){
                    if(playlist != null){
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if(selectedItem != null){
                            // Falls back to the app label if the built text comes out empty.
                            String listeningTo = buildListeningText
                              (selectedItem);
                            if(listeningTo.length() == 0){
                                listeningTo = getString(R.string.listening_to,
                                  AppIconResolver.getLabel(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }else{
                            Toast.makeText(this, R.string
                              .error_could_not_get_selected_item, Toast
                              .LENGTH_LONG).show();
                        }
                    }else{
                        Toast.makeText(this, R.string.error_no_playlist, Toast
                          .LENGTH_LONG).show();
                    }
                    if(intent != null){
                        startActivity(intent);
                    }
                }
                break;
            }
            // Wraps a PLAY intent for AudioService in a PendingIntent that the cache service fires
            // once the download completes. The intent carries the track index, playlist id,
            // manager action prefix, title and a pending intent that reloads the playlist file.
            // Live streams and non-cacheable items are skipped.
            case DOWNLOAD_AND_PLAY_MENU_GROUP: {
                if(playlist != null){
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if(selectedItem != null && selectedItem.isCacheable()
                      && !selectedItem.type.isLiveStream()){
                        // Fresh request codes from IdGenerator keep this PendingIntent and the
                        // load one from matching earlier ones, which would otherwise be reused.
                        int notificationId = IdGenerator.next();
                        Playlist targetPlaylist = playlist;
                        String targetFilename = selectedItem.title;
                        intent = new Intent(
                          "com.mivorio.dev130378.app196718.audio.action.PLAY",
                          null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX",
                          itemId);
                        intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE",
                          3);
                        if(targetPlaylist != null){
                            intent.putExtra(
                              "com.mivorio.dev130378.app196718.extra.PLAYLIST_ID",
                              targetPlaylist.id);
                        }
                        intent.putExtra(
                          "com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX",
                          Radio7820_PlaylistManager.getActionPrefix());
                        if(targetFilename != null && !targetFilename.isEmpty()){
                            intent.putExtra("com.mivorio.dev130378.app196718.extra.TITLE",
                              targetFilename);
                        }
                        Intent loadIntent = Radio7820_PlaylistManager
                          .createLoadIntent(this, "Radio7820_playlist.json");
                        intent.putExtra(
                          "com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT",
                          PendingIntent.getService(this, IdGenerator.next(),
                          loadIntent, 0));
                        PendingIntent pendingIntent
                          = PendingIntent.getService(this, notificationId,
                          intent, 0);
                        if(pendingIntent != null){
                            // With the cache service bound the download is requested directly.
                            // Otherwise a DOWNLOAD intent with AUTOPLAY true and the same pending
                            // intent starts the service.
                            if(audioCacheService != null){
                                audioCacheService.download(selectedItem.uri,
                                  false, true, pendingIntent);
                            }else{
                                Intent downloadIntent = new Intent(
                                  "com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD",
                                  null, getApplicationContext(),
                                  AudioCacheService.class);
                                downloadIntent.putExtra(
                                  "com.mivorio.dev130378.app196718.extra.FROM_URI",
                                  selectedItem.uri);
                                downloadIntent.putExtra(
                                  "com.mivorio.dev130378.app196718.extra.AUTOPLAY",
                                  true);
                                downloadIntent.putExtra(
                                  "com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT",
                                  pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }else{
                            Toast.makeText(this, R.string
                              .error_unable_to_start_audio_service, Toast
                              .LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case DOWNLOAD_MENU_GROUP: {
                if(playlist != null){
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if(selectedItem != null && selectedItem.isCacheable()
                      && !selectedItem.type.isLiveStream()){
                        // Same two routes as above, but with autoplay off and no follow-up intent.
                        if(audioCacheService != null){
                            audioCacheService.download(selectedItem.uri);
                        }else{
                            Intent downloadIntent = new Intent(
                              "com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(),
                              AudioCacheService.class);
                            downloadIntent.putExtra(
                              "com.mivorio.dev130378.app196718.extra.FROM_URI",
                              selectedItem.uri);
                            downloadIntent.putExtra(
                              "com.mivorio.dev130378.app196718.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case CANCEL_DOWNLOAD_MENU_GROUP: {
                // Cancelling needs a bound cache service; without one the action silently does
                // nothing.
                if(playlist != null && audioCacheService != null){
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if(selectedItem != null){
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            case PLAY_MENU_GROUP:
            case PLAY_ALT_MENU_GROUP: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the service is playing this playlist and the
            // long-pressed row is its current track.
            case PAUSE_MENU_GROUP: {
                if(audioService != null && playlist != null){
                    boolean playingThisPlaylist
                      = (playlist.isSamePlaylist(audioService.getPlaylist())
                      && playlist.isCurrentIndex(itemId));
                    if(playingThisPlaylist){
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                          this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case STOP_MENU_GROUP: {
                if(audioService != null && playlist != null){
                    boolean playingThisPlaylist
                      = (playlist.isSamePlaylist(audioService.getPlaylist())
                      && playlist.isCurrentIndex(itemId));
                    if(playingThisPlaylist){
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null,
                          this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // For the row the service is on, playback seeks to 0 and the stored cache position is
            // reset. For any other row, only the stored position is reset, which needs the cache
            // service. The list is redrawn when anything changed.
            case RESET_POSITION_MENU_GROUP: {
                if(audioService != null && playlist != null){
                    boolean changed = false;
                    if(playlist.isSamePlaylist(audioService.getPlaylist())
                      && playlist.isCurrentIndex(itemId)){
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null){
                            audioCacheService.setPosition(playlist.getUri(itemId),
                              0);
                        }
                        changed = true;
                    }else if(audioCacheService != null){
                        audioCacheService.setPosition(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if(changed){
                        RecyclerView.Adapter adapter
                          = trackList.getAdapter();
                        if(adapter != null){
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case DELETE_CACHED_MENU_GROUP: {
                if(playlist != null){
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if(selectedItem != null){
                        if(audioCacheService != null){
                            audioCacheService.delete(selectedItem.uri);
                        }else{
                            Intent deleteIntent = new Intent(
                              "com.mivorio.dev130378.app196718.AudioCache.action.DELETE",
                              null, getApplicationContext(),
                              AudioCacheService.class);
                            deleteIntent.putExtra(
                              "com.mivorio.dev130378.app196718.extra.FROM_URI",
                              selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onClick(View view){
        if(view == null){ return; }
        final int id = view.getId();
        if(id == R.id.play){
            if(audioService != null){
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                  this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX",
                  (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE",
                  3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }else{ return; }
        }else if(id == R.id.pause){
            if(audioService != null){
                Intent intent = new Intent(audioService.getPauseAction(), null,
                  this, audioService.getClass());
                startService(intent);
            }else{ return; }
        }else if(id == R.id.stop){
            if(audioService != null){
                Intent intent = new Intent(audioService.getStopAction(), null,
                  this, audioService.getClass());
                startService(intent);
            }else{ return; }
        }else if(id == R.id.prev){
            if(isPlayingThisPlaylist()){
                Intent intent = new Intent(audioService.getPrevAction(), null,
                  this, audioService.getClass());
                startService(intent);
            }
            else if(playlist != null){
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }else{
                Toast.makeText(this, R.string.error_no_playlist, Toast
                  .LENGTH_LONG).show();
            }
        }else if(id == R.id.next){
            if(isPlayingThisPlaylist()){
                Intent intent = new Intent(audioService.getNextAction(), null,
                  this, audioService.getClass());
                startService(intent);
            }else if(playlist != null){
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if(adapter != null){ adapter.notifyDataSetChanged(); }
            }else{
                Toast.makeText(this, R.string.error_no_playlist, Toast
                  .LENGTH_LONG).show();
            }
        }else if(id == R.id.indicator_shuffle){
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE.
            Playlist.ShuffleMode mode = getShuffleMode();
            if(mode == Playlist.ShuffleMode.SEQUENTIAL){
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string
                  .audio_shuffle_is_on));
            }else{ setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R
              .string.audio_shuffle_is_off)); }
        }else if(id == R.id.indicator_repeat){
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist the
            // start is OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : getRepeatMode();
            switch(mode){
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string
                      .repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string
                      .repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string
                      .repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        // Order matters: the controls stub is inflated before the buttons are looked up, and the
        // recycler gets its layout manager before any list refresh scrolls it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio7820_activity_title);
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(controlsStub != null){
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps the id given in its own layout file.
            controlsStub.setInflatedId(View.NO_ID);
            if(controlsStub.inflate() == null){
                controlsStub.setVisibility(View.GONE);
            }
        }
        if(playButton == null){ playButton
          = (ImageButton)findViewById(R.id.play); }
        if(playButton != null){ playButton.setOnClickListener(this); }
        if(pauseButton == null){ pauseButton
          = (ImageButton)findViewById(R.id.pause); }
        if(pauseButton != null){ pauseButton.setOnClickListener(this); }
        if(stopButton == null){ stopButton
          = (ImageButton)findViewById(R.id.stop); }
        if(stopButton != null){ stopButton.setOnClickListener(this); }
        trackList = (RecyclerView)findViewById(R.id.recycler);
        // The recycler's own size does not depend on the adapter's content, so item changes need
        // no relayout of the list view itself.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        if(appNameResId == -1){
            appNameResId = AppIconResolver.resolve(this);
        }
        // Set when the track info dialog is showing or being prepared
        boolean trackInfoPending;
        if(savedInstanceState != null){
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = (AudioItem)savedInstanceState
              .getParcelable(GETTING_TRACK_INFO);
            if(pendingItem != null){
                // A saved pendingItem means a fetch was interrupted, which counts as pending even
                // if the dialog was not showing.
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState
              .getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if(statusText != null){
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState
              .getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState
              .getBoolean(PLAYLIST_IS_EXPANDABLE);
        }else{
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation does not replay autoplay.
        if(intent != null && savedInstanceState == null){
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // If the manager is idle, an expandable playlist is requested from the JSON file;
        // otherwise the playlist is built directly from the four resource arrays and drawn at
        // once. If the manager is busy, its broadcast will deliver the list, and the spinner shows
        // while it expands.
        if(!Radio7820_PlaylistManager.isLoadingOrExpanding(this)){
            playlistExpandable = Playlist.isExpandable(this,
              R.array.Radio7820_track_types, R.array.Radio7820_track_files);
            if(playlistExpandable){
                refreshNeeded = true;
                // A one-day max age (86400000 ms, the same 24*60*60*1000 used in onRestart). It
                // drops to 0 while a track-info dialog is showing or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending
                  ? 86400000L : 0L);
            }else{
                Playlist.PlaylistExpander builder
                  = new Playlist.PlaylistExpander(this);
                builder.storageKey = "Radio7820/radio_playlist_196718_130378_7820";
                Playlist.PlaylistExpander trackBuilder = builder.withResources(this,
                  R.array.Radio7820_track_files, R.array.Radio7820_track_titles,
                  R.array.Radio7820_track_descriptions,
                  R.array.Radio7820_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshTrackList();
            }
        }else{
            if(savedInstanceState == null){
                // On a fresh start the flags are not restored, so they are recomputed from the
                // resource arrays.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                  R.array.Radio7820_track_types, R.array.Radio7820_track_files);
            }
            if(Radio7820_PlaylistManager.isExpanding(this)){
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
          (LinearLayout)findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager)getSystemService(
          Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(defaultDisplay != null){
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColor to derive the colour from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id){
        switch(id){
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                  null);
                return new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok,
                  new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        // Both exits clear the flag, so a later recreation will not reopen the
                        // dialog.
                        Radio7820.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog){
                        Radio7820.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog
                  = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string
                  .getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                  new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog){
                        // Cancelling the progress dialog stops the running fetch and removes the
                        // dialog, so the next request builds it anew and onPrepareDialog starts a
                        // fresh fetch.
                        if(metadataTask != null){
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if(shareMenuEnabled){
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null){
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null){
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }else{
            menu.removeItem(R.id.share);
        }
        if(refreshNeeded){
            refreshItem = menu.findItem(R.id.refresh);
            if(progressPending){
                showRefreshAction();
            }
        }else{
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad(){
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
          (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean handled;
        switch(item.getItemId()){
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                  .show();
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }else{ handled = false; }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null){
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }else{ handled = false; }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }else{ handled = false; }
                break;
            case R.id.share: {
                String listeningTo = "";
                // Prefers the service's now-playing text, unless it is the no_track placeholder,
                // and appends the uri for a remote item. Without a track it builds text from the
                // playlist's current item. If the text is still empty, the app label is used.
                if(audioService != null && audioService.hasTrack()){
                    String nowPlaying = audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0
                      && !nowPlaying.equals(getString(R.string.no_track))){
                        listeningTo = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()){
                        if(listeningTo.length() > 0){ listeningTo += " "; }
                        listeningTo += currentItem.uri;
                    }
                }else if(playlist != null && playlist.getCurrentIndex() != -1){
                    listeningTo = buildListeningText(playlist.getCurrentItem());
                }
                if(listeningTo.length() == 0){
                    listeningTo = getString(R.string.listening_to,
                      AppIconResolver.getLabel(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if(audioService != null){
                    startService(new Intent(audioService.getStopAction(), null,
                      this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if(!handled){
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause(){
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog){
        super.onPrepareDialog(id, dialog);
        switch(id){
            case DIALOG_TRACK_INFO: {
                // Nothing is filled unless the dialog is meant to be showing and its view was
                // inflated.
                if(!showingTrackInfo || trackInfoView == null){ return; }
                TextView titleText
                  = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null){
                    titleText.setText(trackInfoTitle != null
                      && trackInfoTitle.length() > 0
                      ? trackInfoTitle : getString(R.string
                      .track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist == null || trackInfoArtist.length() <= 0){
                    if(artistHeading != null){
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null){ artistLine.setVisibility(View.GONE); }
                    if(artistText != null){
                        artistText.setVisibility(View.GONE);
                    }
                }else{
                    if(artistHeading != null){
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null){
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null){
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum == null || trackInfoAlbum.length() <= 0){
                    if(albumHeading != null){
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null){ albumLine.setVisibility(View.GONE); }
                    if(albumText != null){
                        albumText.setVisibility(View.GONE);
                    }
                }else{
                    if(albumHeading != null){
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null){
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null){
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear == null || trackInfoYear.length() <= 0){
                    if(yearHeading != null){
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null){ yearLine.setVisibility(View.GONE); }
                    if(yearText != null){
                        yearText.setVisibility(View.GONE);
                    }
                }else{
                    if(yearHeading != null){
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null){
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null){
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0){
                    if(shoutcastHeading != null){
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null){
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null){
                        shoutcastText.setVisibility(View.GONE);
                    }
                }else{
                    if(shoutcastHeading != null){
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null){
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null){
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription == null || trackInfoDescription.length() <= 0){
                    if(descriptionHeading != null){
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null){
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null){
                        descriptionText.setVisibility(View.GONE);
                    }
                }else{
                    if(descriptionHeading != null){
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null){
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null){
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView
                          = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null){
                            // Posted so the saved scroll offset applies after the description has
                            // been laid out; scrolling earlier would be clamped to the old height.
                            scrollView.post(new Runnable(){
                                @Override
                                public void run(){
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if(item == null){
                    if(handler != null){
                        // No pending item: the error runnable removes the progress dialog and
                        // shows a toast after this preparation returns.
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                    break;
                }
                // Live streams are queried remotely unless their uri already failed once, in which
                // case empty info is shown at once.
                if(item.type.isLiveStream()){
                    if(isNewTrackInfo(item.uri)){
                        pendingItem = item;
                        TrackInfoListener streamCallback
                          = new TrackInfoListener(){
                            @Override
                            public void onTrackInfo(TrackInfo2 result){
                                TrackInfo2 info = (result instanceof TrackInfo2
                                  ? result : TrackInfo2.empty());
                                // An empty result records the uri so later requests for this
                                // stream skip the fetch.
                                if(info == TrackInfo2.empty()){
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        RemoteInfoTask infoTask
                          = new RemoteInfoTask(streamCallback);
                        metadataTask = infoTask;
                        infoTask.execute(new String[]{ item.uri });
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingItem = item;
                // For non-live items, the callback shows the item's title and description with the
                // file's artist, album and year.
                TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);
                // Asset items are read from the app's assets. The path joins the playlist folder
                // and the uri; for example folder "radio" and uri "a.mp3" give "radio/a.mp3", and
                // a null or empty folder gives the uri alone.
                if(item.isAsset()){
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    metadataTask = assetTask;
                    try{
                        String filename = item.uri;
                        String path = playlist != null ? playlist.folder : null;
                        String albumFileUri;
                        if(path == null || "".equals(path)){
                            albumFileUri = filename;
                        }else{
                            albumFileUri = path + "/" + filename;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{
                          getAssets().openFd(albumFileUri) });
                        return;
                    }catch(IOException e){
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if(handler != null){
                            handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any other item has its tags read from its uri.
                StreamInfoTask streamTask = new StreamInfoTask(callback);
                metadataTask = streamTask;
                streamTask.execute(new String[]{ item.uri });
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
      Intent intent){
        switch(requestCode){
            case CHANGE_SETTINGS_REQUEST: {
                if(Radio7820.this.canWriteSettings()){
                    if(pendingRequestCode != -1 && pendingSoundType != -1){
                        requestSoundSetup(pendingRequestCode, pendingSoundType);
                    }
                }else{
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults){
        switch(requestCode){
            case PERMISSIONS_REQUEST_WRITE_RINGTONE: {
                if(grantResults.length > 0 && grantResults[0]
                  == PackageManager.PERMISSION_GRANTED){
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_REQUEST_WRITE_NOTIFICATION: {
                if(grantResults.length > 0 && grantResults[0]
                  == PackageManager.PERMISSION_GRANTED){
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_REQUEST_WRITE_ALARM: {
                if(grantResults.length > 0 && grantResults[0]
                  == PackageManager.PERMISSION_GRANTED){
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:{ super.onRequestPermissionsResult(requestCode,
              permissions, grantResults); }
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        if(!playlistExpandable){ return; }
        AdManager.refresh();
        PlaylistStatus playlistStatus = Radio7820_PlaylistManager.readStatus(this);
        if(playlistStatus == PlaylistStatus.EXPANDED){
            expandPlaylist();
        }else if(playlistStatus == PlaylistStatus.SAVED){
            loadPlaylist(24*60*60*1000);
        }
    }

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
        if(pendingItem != null){
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
		outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null){
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null){
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
		outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onResume(){
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance(){
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	protected void onStart() {
        super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !serviceStarting){
            serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev130378.app196718.audio.action.START",
              null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
			// The cache bind follows the player bind, so onStop decides whether to unbind it from
			// the same request flag.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if(audioServiceReceiver == null){
			IntentFilter intentFilter = new IntentFilter(
              "com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED");
			intentFilter.addAction(
              "com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction(
              "com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED");
			intentFilter.addAction(
              "com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app196718.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null){
				broadcastManager.registerReceiver(audioServiceReceiver,
                  intentFilter);
            }
		}
		if(ringtoneReceiver == null){
			IntentFilter intentFilter = new IntentFilter(
              "com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction(
              "com.mivorio.dev130378.app196718.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null){
                broadcastManager.registerReceiver(ringtoneReceiver,
                  intentFilter);
            }
        }
        if(cacheReceiver == null){
            IntentFilter intentFilter = new IntentFilter(
              "com.mivorio.dev130378.app196718.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
        if(playlistReceiver == null){
            IntentFilter intentFilter = new IntentFilter(
              "com.mivorio.dev130378.app196718.Radio7820.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
              "com.mivorio.dev130378.app196718.Radio7820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
              "com.mivorio.dev130378.app196718.Radio7820.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
              "com.mivorio.dev130378.app196718.Radio7820.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
              "com.mivorio.dev130378.app196718.Radio7820.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null){
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
		refreshPlaybackUi();
	}

	@Override
	protected void onStop(){
        super.onStop();
        if(playlistExpandable){
            boolean skipSave = Radio7820_PlaylistManager.isSavingOrExpanding(this);
            if(!skipSave){ savePlaylistToFile(); }
        }
		if(syncTask != null){
			syncTask.cancel(true);
			syncTask = null;
        }
		// Read before the flags are reset, because the cache connection must be unbound whenever a
		// bind was requested, even if it never connected.
		boolean bindingRequested = serviceStarting;
		if(serviceBound || serviceStarting){
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if(cacheBound || bindingRequested){
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if(audioServiceReceiver != null){
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null){
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
        }
		if(cacheReceiver != null){
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if(playlistReceiver != null){
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
        }
		if(currentTimeView != null){
			currentTimeView.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;
        hideRefreshAction();
	}

	@Override
	protected void onDestroy(){
		if(metadataTask != null){
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		blinkController.stop();
		audioService = null;
        super.onDestroy();
    }

    private boolean canWriteSettings(){
        // Writing system settings needs explicit approval only from API 23; earlier versions
        // always allow it.
        if(Build.VERSION.SDK_INT >= 23){
            return Settings.System.canWrite(this);
        }else{ return true; }
    }

    private boolean hasTelephony(){
        // Treated as phone-capable when no TelephonyManager is available or when the phone type is
        // anything but NONE.
        TelephonyManager telephonyManager = (TelephonyManager)
          getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null
          || telephonyManager.getPhoneType() != TelephonyManager
          .PHONE_TYPE_NONE);
    }

	private void showRefreshAction(){
        // Without a menu item the request is remembered and onCreateOptionsMenu replays it.
        if(refreshItem == null){
            progressPending = true;
        }else{
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
    }

    private void hideRefreshAction(){
        if(refreshItem != null){
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    @Override
	protected void onToolbarSwatchReady(int primaryColor, int newThemeColor){
        if(primaryColor != -1){
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if(layout != null){ layout.setBackgroundColor(toolbarColor); }
		}
        applyThemeColor(newThemeColor);
    }

    @Override
    protected void onUserLeaveHint(){
    }

    @Override
    protected void setContentView(){
        setContentView(R.layout.audio_main);
    }

    /**
     * Ignores every playback broadcast unless the service plays this activity's playlist.
     * STATE_CHANGED carries the state name, which PlaybackState.valueOf turns into the enum;
     * valueOf throws on a null or unknown name. Each state sets the buttons, blink and time text,
     * and the list is then redrawn so row highlights match.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            final String action = intent.getAction();
            boolean onPlaylist = isPlayingThisPlaylist();
            if(!onPlaylist){ return; }
            if("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action)){
                String stateName = intent.getStringExtra(
                  "com.mivorio.dev130378.app196718.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state
                  = AudioService.PlaybackState.valueOf(stateName);
                switch(state){
                    // Playing restarts the time updates through refreshPlaybackUi and makes sure
                    // the blinking time text is visible again.
                    case Playing: {
                        isSeekable();
                        hasTimeDisplay();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if(blinkController != null && currentTimeView != null){
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Preparing shows the new title and the pause button at once, and resets the
                    // time to 0:00 before a position exists.
                    case Preparing: {
                        if(audioService != null){
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if(blinkController != null && currentTimeView != null){
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null){ seekBar.setProgress(0); }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if(seekBar == null){ seekBar
                          = (SeekBar)findViewById(R.id.seekbar); }
                        if(seekBar != null){ seekBar.setProgress(0); }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if(blinkController != null && currentTimeView != null){
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Stopped blanks the title unless it already shows the no_track text.
                        if(statusText != null && !statusText.equals(
                          getString(R.string.no_track))){ setTrackTitle(""); }
                        break;
                    }
                    // Paused shows play and starts the blinking time text.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if(blinkController != null){ blinkController.start(); }
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter
                  = trackList.getAdapter();
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }else if("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED"
              .equals(action)){
                if(seekBar != null){
                    // A missing SEEK_POSITION extra counts as 0 and shows 0:00.
                    int seekPosition = intent.getIntExtra(
                      "com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }else{
                    hasTimeDisplay();
                    int seekPosition = intent.getIntExtra(
                      "com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }else if("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED"
              .equals(action)){
                showsNowPlayingText();
                String nowPlayingText = intent.getStringExtra(
                  "com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");
                String textToSet;
                // A non-empty text is shown, except that it is blanked while the service is
                // stopped and the title is not the no_track text. An empty or missing text shows
                // no_track.
                if(nowPlayingText != null && nowPlayingText.length() != 0){
                    textToSet = nowPlayingText;
                    if(audioService != null && audioService.getState()
                      == AudioService.PlaybackState.Stopped && statusText != null
                      && !statusText.equals(getString(R.string.no_track))){
                        textToSet = "";
                    }
                }else{ textToSet = getString(R.string.no_track); }
                setTrackTitle(textToSet);
            }else if(!"com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED"
              .equals(action)
              && "com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action)){
                // A player error replaces the title when the broadcast carries a message.
                String playerError = intent.getStringExtra(
                  "com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");
                if(playerError != null){ setTrackTitle(playerError); }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent){
            final String action = intent.getAction();
            if(!"com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET"
              .equals(action)){
                "com.mivorio.dev130378.app196718.SetRingtoneService.ERROR"
                  .equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent){
            isAudioCacheEnabled();
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean stayInSync;
            String action = intent.getAction();
            if("com.mivorio.dev130378.app196718.Radio7820.PlaylistManager.broadcast.PLAYLIST_LOADED"
              .equals(action)){
                // Computed before `playlist` is replaced, so it compares the service's list with
                // the previous playlist. If the service had no list or that one, it is handed the
                // new list.
                stayInSync = (audioService != null
                  && (audioService.getPlaylist() == null || audioService
                  .getPlaylist().isSamePlaylist(playlist)));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist newPlaylist = Radio7820_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null){
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    // The loaded list is written back so the file carries the modes just applied.
                    savePlaylistToFile();
                    if(stayInSync){
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekable();
                    hasTimeDisplay();
                    refreshPlaybackUi();
                    if(audioService != null && isPlayingThisPlaylist()
                      && audioService.getState() == AudioService.PlaybackState.Paused){
                        startBlinking();
                    }
                    isAudioCacheEnabled();
                }
            }else if("com.mivorio.dev130378.app196718.Radio7820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
              .equals(action)){
                expandPlaylist();
            }else if("com.mivorio.dev130378.app196718.Radio7820.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
              .equals(action)){
                stayInSync = (audioService != null
                  && (audioService.getPlaylist() == null || audioService
                  .getPlaylist().isSamePlaylist(playlist)));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist newPlaylist = Radio7820_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null){
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if(stayInSync){
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAudioCacheEnabled();
                }
                // Hidden whether or not a list arrived, so the spinner cannot stay up after
                // expansion ends.
                hideRefreshAction();
            }else if(!"com.mivorio.dev130378.app196718.Radio7820.PlaylistManager.broadcast.PLAYLIST_SAVED"
              .equals(action)
              && "com.mivorio.dev130378.app196718.Radio7820.PlaylistManager.broadcast.ERROR"
              .equals(action)){
                String statusString = intent.getStringExtra(
                  "com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");
                if(statusString != null){
                    // valueOf throws IllegalArgumentException for a status string that matches no
                    // PlaylistStatus.
                    PlaylistStatus playlistStatus
                      = PlaylistStatus.valueOf(statusString);
                    switch(playlistStatus){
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
     * Forwards a remote info result to showTrackInfo for its item. onError stores the returned
     * html as lastBadHtml only for codes -3 and -1 and ignores every other code.
     */
    final class TrackInfoResultListener
        implements TrackInfoListener
    {
        TrackInfoResultListener(Radio7820 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo( TrackInfo2 trackInfo )
        {
            radio.showTrackInfo( item, trackInfo );
        }

        @Override
        public final void onError( String html, int code )
        {
            if ( code != -3 && code != -1 )
            {
                return;
            } else
            {
                radio.lastBadHtml = html;
                return;
            }
        }

        final Radio7820 radio;
        final AudioItem item;
    }

    /**
     * Applies a file-tag result to the track-info fields and opens the dialog. The progress dialog
     * is removed first, and the fetch and pending item are cleared so neither is reused.
     */
    final class TrackInfoLoadedCallback
        implements TrackInfoCallback
    {

        TrackInfoLoadedCallback(Radio7820 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        /**
         * A null result blanks artist, album and year, while title and description always come from
         * item.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            radio.metadataTask = null;
            radio.trackInfoTitle = item.title;
            if(trackInfo != null)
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
            radio.pendingItem = null;
            radio.showDialog(DIALOG_TRACK_INFO);
        }

        final Radio7820 radio;
        final AudioItem item;
    }

    /**
     * Used when an asset cannot be opened. It clears the fetch state and shows the dialog with
     * only the item's title and description.
     */
    final class ShowTrackInfoRunnable
        implements Runnable
    {

        ShowTrackInfoRunnable(Radio7820 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            radio.metadataTask = null;
            radio.pendingItem = null;
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(DIALOG_TRACK_INFO);
        }

        final Radio7820 radio;
        final AudioItem item;
    }

    /**
     * Posted when the progress dialog opens with no pending item. It removes that dialog and tells
     * the user the info could not be fetched.
     */
    final class TrackInfoErrorRunnable
        implements Runnable
    {

        TrackInfoErrorRunnable(Radio7820 radio)
        {
            this.radio = radio;
        }

        @Override
        public final void run()
        {
            radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(radio, com.mivorio.dev130378.app196718.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Radio7820 radio;
    }
}
