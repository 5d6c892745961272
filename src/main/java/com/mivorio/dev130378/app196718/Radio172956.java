/*
 * Drives a radio playlist screen: it shows the stations in a RecyclerView and binds to
 * AudioService for playback and to AudioCacheService for downloaded copies. It follows both
 * services, and the playlist manager service, through local broadcasts. onCreate builds the
 * playlist from resource arrays or asks the manager to load or expand it. onStart binds the
 * services and registers the receivers, and the service connection then hands the playlist to the
 * player or adopts the player's copy. The receivers keep the title, time, seek bar, play/pause
 * buttons and list rows in step, and onStop saves the playlist, unbinds and unregisters. Track
 * info is fetched by a background task behind a progress dialog and then shown in a dialog built
 * from the shared trackInfo fields; the pendingMode/pendingIndex pair carries a ringtone request
 * through the write-settings and storage-permission prompts.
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
 * Acts as the listener for its own play, pause and stop buttons and for the playlist adapter's row
 * clicks and context menus; refreshList passes this activity to the adapter for all three roles.
 */
public class Radio172956 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * True while the track info dialog should be open. showTrackInfo and the info callbacks set
     * it, and the dialog's OK and cancel handlers clear it. It is saved across recreation, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * These strings are what the track info dialog displays. onPrepareDialog hides the heading,
     * divider and text of any row whose value is null or empty, so a blank string is how a
     * producer leaves a row out.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Vertical scroll of the dialog's description area. onSaveInstanceState captures it and
     * onPrepareDialog scrolls back to it; each newly fetched track info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Inflated only when onCreateDialog builds the track info dialog, and null before that, in
     * which case onPrepareDialog skips filling the dialog.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched while the progress dialog is up. It is saved and restored
     * as a Parcelable, and a restored non-null value counts as an open info dialog when onCreate
     * picks the playlist cache age.
     */
    AudioItem pendingItem;
    /**
     * Background fetch behind the progress dialog. It is cancelled when the dialog is cancelled
     * and in onDestroy, and set back to null by each result path.
     */
    TrackInfoTask infoTask;
    /**
     * Live-stream info is fetched only when the item's URL differs from this value (see
     * isNewBadUrl). Being volatile, a write made on one thread is seen by reads on another.
     */
    volatile String lastBadUrl;
    /**
     * -1 means not yet resolved. onCreate resolves it once through AppIconResolver, and the share
     * paths use its label as the fallback text.
     */
    int defaultIconRes = -1;

    /**
     * serviceBound turns true only in onServiceConnected. bindRequested is set before bindService
     * so that a second onStart does not bind again while the first connection is still pending.
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Remembers which tone request code and track index are waiting on the write-settings screen
     * or the storage permission prompt. -1 in either means nothing is pending, and every outcome
     * resets both.
     */
    private int pendingMode = -1;
    private int pendingIndex = -1;

    /**
     * Decides whether the options menu keeps its refresh item; it becomes true only when the
     * playlist can be expanded.
     */
    private boolean needRefresh;
    protected RecyclerView recyclerView;

    private Playlist playlist;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Gate the context menu entries and their handlers. Ringtone, notification and alarm start
     * false, so those entries are not added; share starts true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    // Support for RequestPermissions
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    /**
     * Codes 1 to 3 serve both as pendingMode values and as permission request codes, so
     * onRequestPermissionsResult and requestSetTone switch on the same numbers. Code 50 marks the
     * return from the write-settings screen in onActivityResult.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids handed to showDialog and resolved in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    // Ringtone types handed to SetRingtoneService
    private static final int TONE_RINGTONE = 1;
    /**
     * requestSetTone maps request code 1 to 1, 2 to 2 and 3 to 4, and ringtoneTypeName names only
     * these three values.
     */
    private static final int TONE_NOTIFICATION = 2;
    private static final int TONE_ALARM = 4;

    private static boolean tintEnabled = true;


    /**
     * One listener serves both buttons, so it has to switch on the button id it receives. Back or
     * an outside touch calls cancelListener rather than the click listener, so both must undo any
     * pending state.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Builds the share text for one item. Title plus non-empty details go in parentheses; a remote
     * item then gets a space and its URI; an item with no title falls back to its URI alone. The
     * result is then placed in the listening_to string. A null item, or one with no title and no
     * URI, gives that string an empty argument.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String shoutcast = item.shoutcast;
                boolean showAlbum = ((album != null) && (album.length() > 0));
                boolean showArtist = ((artist != null) && (artist.length() > 0));
                boolean showShoutcast = ((shoutcast != null) && (shoutcast.length() > 0));

                // Details follow a fixed order: album, artist, then the shoutcast field, joined by
                // comma and space. Example: title "Morning", album empty, artist "Ann", shoutcast
                // "Live" gives "Morning (Ann, Live)"; with all three empty the title stays bare.
                if (showAlbum || showArtist || showShoutcast) {
                    String details = title + " (";
                    if (showAlbum) {
                        details += album;
                        if (showArtist) {
                            details += ", " + artist;
                        }
                        if (showShoutcast) {
                            details += ", " + shoutcast;
                        }
                    } else if (showArtist) {
                        details += artist;
                        if (showShoutcast) {
                            details += ", " + shoutcast;
                        }
                    } else if (showShoutcast) {
                        details += shoutcast;
                    }
                    title = details + ")";
                }

                trackDescription = title;
                // For a remote item the link is appended to the built title, for example "Morning
                // (Ann) " followed by the item's URI.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        trackDescription = title + " ";
                    }
                    trackDescription += item.uri;
                }
            } else {
                // With no title, only a non-empty URI is used, so an item lacking both yields an
                // empty description.
                String mediaRef = item.uri;
                if ((mediaRef != null) && (mediaRef.length() > 0)) {
                    trackDescription = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Starting values are replaced by applyTheme once a toolbar theme or swatch color is known.
     */
    private int themeColor = -536870913;
    private int themeAccent = -536870913;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio172956_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Lower-cases the type name and appends a suffix, yielding "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Static, so all instances of this activity share one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart runs, because onStart registers every receiver through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio172956_activity_title);

        // The stub is replaced by the radio controls layout. An inflated id of NO_ID lets the
        // inflated view keep its own id from that layout. The stub is hidden if inflation yields
        // nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already held, and wiring is skipped when the layout
        // has no such view.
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

        // The layout manager is kept in a field because savePosition reads the first visible row
        // from it and refreshList scrolls it back.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultIconRes == -1) {
            defaultIconRes = AppIconResolver.resolve(this);
        }

        // Restore state, if present
        boolean wasShowingTrackInfo = false;
        // wasShowingTrackInfo becomes true when the dialog was open or an info fetch was pending.
        // Either case later switches loadPlaylist from the long cache age to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Status text is restored and pushed to the title view, so the last message survives
            // rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start; on recreation the bundle rules, so a rotation
        // does not replay the auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While the manager service is already loading or expanding, no new request is made; the
        // PlaylistManagerReceiver registered in onStart picks up the result. During an expansion
        // the refresh progress is shown.
        if (Radio172956_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio172956_track_types, R.array.Radio172956_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio172956_PlaylistManager.isExpanding(this)) {
                updateRefreshState();
            }
        } else {
            // An expandable playlist is loaded from the saved file. The maximum age is 1000 x 60 x
            // 60 x 24 = 86,400,000 ms on an initial start, and 0 when a track info dialog or fetch
            // was restored. A fixed playlist is built synchronously from the four resource arrays
            // and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio172956_track_types, R.array.Radio172956_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                boolean isInitialStart = !showingTrackInfo;
                if (isInitialStart) {
                    isInitialStart = !wasShowingTrackInfo;
                }
                loadPlaylist(isInitialStart ? (1000L * 60L * 60L * 24L) : 0L);
            } else {
                // The expander gets the storage key, automatic expansion, the stored shuffle mode,
                // repeat off and this class's name, and build produces the playlist the adapter
                // shows.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Radio172956/radio_playlist_196718_130378_172956";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio172956_track_files,
                    R.array.Radio172956_track_titles, R.array.Radio172956_track_descriptions,
                    R.array.Radio172956_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                refreshList();
            }
        }

        // Set the volume buttons to control music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Records the current screen rotation in lastRotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyTheme to derive the text color from the toolbar theme instead of taking a
        // given color.
        applyTheme(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start, so a preference change made elsewhere takes effect when the
        // screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound together under the single bindRequested flag; the play intent
        // carries the START action and player type 3.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.mivorio.dev130378.app196718.audio.action.START", null, this,
                    AudioService.class);
                intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so every onStart/onStop pair registers and removes it exactly once.
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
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
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev130378.app196718.Radio172956.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio172956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio172956.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio172956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app196718.Radio172956.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls from a service that is still connected; right after the first
        // bind audioService is null and this does nothing.
        syncPlayerUi();
    }

    /**
     * Holds the shuffle and repeat modes. The list position and current track go to getPreferences
     * instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app196718.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode name and defaults to SEQUENTIAL when none is stored.
     * Enum.valueOf throws on a name that matches no constant, so the stored value must be one
     * written by setShuffleMode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void setTitleText(String text) {
        // statusText is updated even when no title view exists, so onSaveInstanceState still
        // records the latest text.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row, where -1 (no row fully visible) becomes 0, together with
     * the playlist's player state and current index. commit writes synchronously before the
     * activity pauses.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePosition();
        configChanging = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back only when the manager is not already saving or
        // expanding, so two writes to the same file do not overlap.
        if (playlistExpandable) {
            if (!Radio172956_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling with interruption stops the cache reconciliation loop at its next isCancelled
        // check, and onPostExecute then skips the redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The original bindRequested value is captured before the flags are cleared, because
        // whether to unbind the cache connection depends on it. Example: bind requested but not
        // yet connected means serviceBound is false and bindRequested true, so both connections
        // are unbound.
        boolean bindPending = bindRequested;
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || bindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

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

        // Stops the once-per-second progress loop started in syncPlayerUi.
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }

        // Dropping these references forces fresh lookups; syncPlayerUi sets the title only while
        // titleView is null, so this also makes the next sync rewrite the title.
        titleView = null;
        seekBar = null;

        hideRefresh();
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; the info flows remove
     * the progress dialog so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TRACK_INFO:
            {
                // Keeps the inflated content in trackInfoView because onPrepareDialog and
                // onSaveInstanceState look up its rows and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                          @Override
                          public void onCancel(DialogInterface dialogInterface) {
                              showingTrackInfo = false;
                          }
                      }).create();

                return dialog;
            }

        case DIALOG_PROGRESS:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the pending item, so
                // no late result opens the info dialog. The dialog is removed so the next request
                // starts a fresh fetch.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog. For track info it rewrites every row from the fields, and for the
     * progress dialog it is where the fetch starts, so each showDialog of the progress dialog
     * launches one task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            if (!showingTrackInfo) {
                break;
            }
            if (trackInfoView == null) {
                break;
            }
            
            TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                // An empty or null title falls back to the track_has_no_title string, so the title
                // row is never hidden.
                title.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistDividerView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, shoutcast and description each follow the same rule: a
            // non-empty value shows its heading, divider and text, and anything else hides all
            // three.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistDividerView != null) {
                    artistDividerView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistDividerView != null) {
                    artistDividerView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumDividerView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumDividerView != null) {
                    albumDividerView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumDividerView != null) {
                    albumDividerView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearDividerView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearDividerView != null) {
                    yearDividerView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearDividerView != null) {
                    yearDividerView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastDividerView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastDividerView != null) {
                    shoutcastDividerView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastDividerView != null) {
                    shoutcastDividerView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionDividerView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionDividerView != null) {
                    descriptionDividerView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the dialog has laid out its content;
                        // ScrollView clamps scrollTo to its content size, which is zero before
                        // layout.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionDividerView != null) {
                    descriptionDividerView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }

            break;

        case DIALOG_PROGRESS:
            {
                // Live streams are queried remotely only for a URL other than lastBadUrl;
                // otherwise empty info opens the dialog at once. Other items go to an asset task
                // or a stream task.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadUrl(item.uri)) {
                            this.pendingItem = item;
                            TrackInfoListener listener = new TrackInfoResultListener(this, item);
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        this.pendingItem = item;
                        TrackInfoCallback listener = new TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String filename = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed to the asset name.
                                // Example: folder "radio" and URI "a.mp3" open "radio/a.mp3"; a
                                // null or empty folder opens "a.mp3".
                                if ((folder != null) && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                infoTask = null;
                                pendingItem = null;

                                // When the asset cannot be opened, the item's own title and
                                // description are still shown, posted to the handler so the dialog
                                // change happens after onPrepareDialog returns.
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so an error toast is posted
                    // instead.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
            }

            break;
        }
    }

    /**
     * True only for a non-null URL that differs from the last recorded bad one; a null URL gives
     * false, which routes a live item straight to the empty-info dialog.
     */
    private boolean isNewBadUrl(String url) {
        return (url != null) && !url.equals(lastBadUrl);
    }

    /**
     * Clears the fetch state at once, then does the dialog work through the handler so it runs on
     * the thread that owns the handler. Empty info, compared by reference with TrackInfo2.empty(),
     * or null info leaves only the item title and a blank status.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    String title = "";
                    String shoutcast = "";

                    if ((info != null) && (info != TrackInfo2.empty())) {
                        String line = System.getProperty("line.separator");
                        title = item.title;
                        // The song title goes two line separators below the station title.
                        // Example: "Jazz FM" plus song "Blue" gives "Jazz FM", a blank line, then
                        // "Blue".
                        if (info.getSongTitle().length() > 0) {
                            title += line + line + info.getSongTitle();
                        }

                        // The status block has one line each for online/offline, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, joined
                        // by the system line separator.
                        shoutcast = getString(
                            (info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += line + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += line + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += line + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += line + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        title = item.title;
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows for
                    // stream info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any fetch still running so its result does not reach a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        blinker.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen resumes the stored tone request if the
        // permission is now granted; otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingMode != -1) && (pendingIndex != -1)) {
                    requestSetTone(pendingMode, pendingIndex);
                }
            } else {
                pendingMode = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_RINGTONE_PERMISSION:
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Uses pendingIndex stored by requestSetTone, since the permission callback
                // carries no track index.
                setAsRingtone(pendingIndex, TONE_RINGTONE);
            }
            break;

        case REQUEST_NOTIFICATION_PERMISSION:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingIndex, TONE_NOTIFICATION);
            }
            break;

        case REQUEST_ALARM_PERMISSION:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingIndex, TONE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Cleared after every result, granted or not, and after unknown codes too, so a stale
        // request never runs later.
        pendingMode = -1;
        pendingIndex = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is either pinned to the toolbar with its icon or removed.
        boolean showShare = shareMenuVisible;
        if (showShare) {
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

        // The refresh item survives only for expandable playlists. If a refresh began before the
        // menu existed, refreshProgress is set and the item's progress state is applied now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                updateRefreshState();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        String message;
        Playlist.RepeatMode rptMode;
        Playlist.ShuffleMode shfMode;
        boolean consumed = true;

        switch (menuItem.getItemId()) {
        // Repeat items count as handled only when a playlist exists. The shuffle items apply their
        // mode and then still fall through to the superclass.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                rptMode = Playlist.RepeatMode.OFF;
                setRepeatMode(rptMode, null);
            } else {
                consumed = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                rptMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(rptMode, null);
            } else {
                consumed = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                rptMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(rptMode, null);
            } else {
                consumed = false;
            }
            break;

        case R.id.shuffle_mode_off:
            shfMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shfMode, null);
            consumed = false;
            break;

        case R.id.shuffle_mode_on:
            shfMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shfMode, null);
            consumed = false;
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.refresh:
            // The list position is saved before expanding, so refreshList can scroll back to it
            // once the expanded playlist arrives.
            savePosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.share:
            {
                message = "";

                // The text comes from the service's now-playing text unless it equals the no_track
                // placeholder, plus the URI for a remote item. Without a loaded service track it
                // comes from the playlist's current item. An empty result falls back to the app
                // label.
                if ((audioService != null) && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if ((track != null) && (track.length() > 0) && !track.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, track);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if ((item != null) && item.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        message = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppIconResolver.getLabel(this, defaultIconRes));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
            }
            break;

        default:
            consumed = false;
        }

        // Unhandled items go to the superclass, and its answer wins only when it handled them.
        if (!consumed) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
        }

        return consumed;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        Intent intent;
        int track;

        // The playlist is handed to the service before the play intent, so the index refers to
        // this list. With no playlist the index sent is 0.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                track = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", track);
                intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service holds this playlist, previous and next are sent to it. Otherwise
            // only the local cursor moves and the rows redraw, with nothing played.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes based on the stored mode, not on the
            // playlist's field.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist it counts
            // as OFF, so the first tap selects ONE_TRACK.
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

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the -1 a RecyclerView reports for a row that is gone, are
        // ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id the track index; onContextItemSelected
     * decodes both. The ringtone entry is offered only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index the context menu stored; -1 means no track and goes to
        // the superclass.
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            Intent intent;
            AudioItem item;
            String message;

            switch (menuItem.getGroupId()) {
            case 1: // ringtone
                // Each tone choice first needs write-settings access, then the storage permission.
                // Without write access the request is parked and the system settings screen opens.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetTone(REQUEST_RINGTONE_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettings(REQUEST_RINGTONE_PERMISSION, trackIndex);
                    }
                }
                break;

            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetTone(REQUEST_NOTIFICATION_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettings(REQUEST_NOTIFICATION_PERMISSION, trackIndex);
                    }
                }
                break;

            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetTone(REQUEST_ALARM_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettings(REQUEST_ALARM_PERMISSION, trackIndex);
                    }
                }
                break;

            case 4: // share
                if (shareEnabled) {
                    // Share opens the chooser only when an item was found; otherwise a toast
                    // explains and no intent starts.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                        if (item != null) {
                            message = describeTrack(item);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppIconResolver.getLabel(this, defaultIconRes));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 6: // track info
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // The progress dialog's onPrepareDialog reads pendingItem, so it must be
                        // set before showDialog.
                        item.type.isLiveStream();

                        pendingItem = item;

                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            case 11: // download, then play
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one. Without it a second download would reuse the first intent with its
                        // old track extras, because PendingIntent equality ignores extras.
                        int requestCode = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app196718.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio172956_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TITLE", title);
                        }
                        // A second PendingIntent lets the service reload the saved playlist file
                        // before it plays.
                        Intent loadIntent = Radio172956_PlaylistManager.createLoadIntent(this,
                            "Radio172956_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();
                            break;
                        }
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // carries the URI and the auto-play intent.
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true, autoplayIntent);
                        } else {
                            Intent dlServiceIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            dlServiceIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", item.uri);
                            dlServiceIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", true);
                            dlServiceIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT",
                                autoplayIntent);
                            startService(dlServiceIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12: // download
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri);
                        } else {
                            Intent dlServiceIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            dlServiceIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", item.uri);
                            dlServiceIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false);
                            startService(dlServiceIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling a download needs the bound service; without it the choice does
                // nothing.
                if ((playlist != null) && (cacheService != null)) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 14:
            case 15: // play
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // pause
                if ((audioService != null) && (playlist != null)) {
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track; auto-play is turned off first.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17: // stop
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18: // rewind to start
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    // For the current track the player seeks to 0 and the cached position is
                    // reset. For any other track only the cached position is reset, which needs
                    // the cache service. The rows redraw only when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // delete from cache
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.delete(item.uri);
                        } else {
                            Intent dlServiceIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            dlServiceIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", item.uri);
                            startService(dlServiceIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
            }
            
            // Every handled group returns true, including choices whose conditions failed and did
            // nothing.
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Matches both actions the filter in onStart registers and takes no action on either.
            if ("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // NOP
            } else if ("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR".equals(action)) {
                // NOP
            }
        }
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs a runtime grant checked with
        // Settings.System.canWrite; on earlier versions it is granted at install, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device
        // without telephony.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void requestWriteSettings(int mode, int index) {
        // The request is parked before the prompt so onActivityResult can resume it; Cancel, back
        // or an outside touch clear it.
        pendingMode = mode;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent;

                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Talk to system settings
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings page for this package; the result returns with
                        // request code 50.
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app196718"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Canceled, no op
                        pendingMode = -1;
                        pendingIndex = -1;
                        break;
                    }
                }
            },

            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingMode = -1;
                    pendingIndex = -1;
                }
            }
        );
    }

    private void requestSetTone(final int mode, final int index) {
        // Stored first because the permission path finishes in onRequestPermissionsResult, which
        // reads pendingIndex.
        pendingMode = mode;
        pendingIndex = index;

        // With storage permission already granted the tone is set at once and the pending pair is
        // cleared. Otherwise the request code doubles as the permission request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            switch (mode) {
            case REQUEST_RINGTONE_PERMISSION:
                setAsRingtone(index, TONE_RINGTONE);
                break;

            case REQUEST_NOTIFICATION_PERMISSION:
                setAsRingtone(index, TONE_NOTIFICATION);
                break;

            case REQUEST_ALARM_PERMISSION:
                setAsRingtone(index, TONE_ALARM);
                break;

            default:
                break;
            }

            pendingMode = -1;
            pendingIndex = -1;
         } else {
            // When Android wants a rationale, a confirm dialog explains first, and only OK asks
            // for the permission, using pendingMode as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio172956.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingMode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Canceled, no op
                                pendingMode = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }, 

                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingMode = -1;
                            pendingIndex = -1;
                        }
                    }
                );
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    mode);
            }
        }
     }

    /**
     * Ignores every broadcast unless the service holds this activity's playlist, so updates about
     * another playlist never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int position;
            String title;
            String error;

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState constant name. Preparing and Playing
                // show the pause button, Stopped and Paused show play, and only Paused makes the
                // time text blink.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                case Preparing:
                    if (audioService != null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    setPlaybackControls(true);
                    stopTimeBlinker();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;

                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    setPlaybackControls(false);
                    stopTimeBlinker();
                    // On stop the title is cleared unless it already shows the no_track
                    // placeholder.
                    if ((statusText != null) && !(statusText.equals(getString(R.string.no_track)))) {
                        setTitleText("");
                    }
                    break;

                case Playing:
                    syncPlayerUi();
                    setPlaybackControls(true);
                    stopTimeBlinker();
                    break;

                case Paused:
                    setPlaybackControls(false);
                    startTimeBlinker();
                    break;

                default:
                    break;
                }

                // Rows redraw after every state change so each row's play/pause state matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0. The time text is updated even when no seek
                    // bar exists.
                    position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                title = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. While stopped, other text is blanked
                // unless the title currently shows that placeholder.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !(statusText.equals(
                        getString(R.string.no_track)))) {
                        title = "";
                    }
                }
                setTitleText(title);
            } else if ("com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action)) {
                error = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Filled from the display rotation in onCreate.
     */
    private int lastRotation = -1;

    /**
     * -1 means no auto-play. The request is consumed by onServiceConnected or refreshList,
     * whichever runs when both the playlist and the service exist.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 plays at the next point where both the playlist and the service exist.
     */
    private boolean autoPlayPending;

    private boolean playlistExpandable;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The playlist template goes to the manager through its static setter before the service
     * starts, so the manager can read it. The resource ids and file name tell it what to expand
     * and where to save, and the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio172956.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio172956_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.storageKey = "Radio172956/radio_playlist_196718_130378_172956";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = getClass().getName();
        Radio172956_PlaylistManager.setCurrentPlaylist(pe.build());

        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio172956_track_files);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio172956_track_titles);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio172956_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio172956_track_types);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio172956_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        updateRefreshState();
    }

    /**
     * Applies the mode to this activity's playlist and to the service's playlist, which may be a
     * different object, and stores it for getPlaylistMode. A null hint, as the menu passes, shows
     * no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String rptHintText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist pl = (audioService != null) ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((rptHintText != null) && rptHintText.length() > 0) {
            showToast(rptHintText);
        }
    }

    /**
     * The service takes the mode through its own setter. The playlist broadcasts later reset
     * repeat to OFF whenever a loaded or expanded playlist replaces this one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String rptHintText) {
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((rptHintText != null) && rptHintText.length() > 0) {
            showToast(rptHintText);
        }
    }

    /**
     * One Toast is reused so quick repeated taps replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setPlaybackControls(boolean playing) {
        // The pause button is shown only when the service holds this playlist; otherwise play is
        // shown, whatever the caller passed. The stop button is untouched.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyTheme(int toolbarTextColor) {
        // -1 derives the text color from the toolbar theme; a theme id of 0 keeps the previous
        // color. The color then tints the play, pause and stop icons and both text views.
        if (toolbarTextColor == -1) { // derive from the toolbar theme
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            themeColor = toolbarTextColor;
        }

        themeAccent = themeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeAccent = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        ImageView buttonView = null;

        buttonView = (ImageView)findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView)findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = null;

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        buttonView = (ImageView)findViewById(R.id.stop);
        if (buttonView != null) {
            buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds this playlist, whatever its playback state.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void syncPlayerUi() {
        // Time shows the service position, or "0:00" when the position is -1 or there is no track.
        // While playing, the progress loop is restarted one second later, and earlier posts are
        // removed first so only one loop runs.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && (timeView != null)) {
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            setPlaybackControls(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The playlist goes to the manager through its static setter before the SAVE request; the
        // PLAYLIST_SAVED reply is ignored.
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio172956.PlaylistManager.action.SAVE", null,
            this, Radio172956_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio172956_playlist.json");

        Radio172956_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio172956.PlaylistManager.action.LOAD", null,
            this, Radio172956_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio172956_playlist.json");
        // The maximum age is passed through unchanged; the manager decides what a saved file of
        // that age means.
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track position.
    private void syncServicePlaylist(Playlist pl) {
        if ((audioService != null) && (pl != null)) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's playlist already matches this activity's, the service's index
                // is left alone. Otherwise only a playlist with the same identity is synced, and
                // its index is taken from the service.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(pl)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // If the service's index is -1 or points at an item other than the one
                    // playing, the playing item is searched in the new list by item and then by
                    // URI. If it is still not found the index stays -1, and the list's own index
                    // is left unchanged.
                    if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = pl.indexOf(item);
                            if (index == -1) {
                                index = pl.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (pl.isValidIndex(index)) {
                        pl.setCurrentIndex(index);
                    }
                }
                pl.playerState = audioService.getState();
            }

            // Reached also when the service held no playlist, so the new list is always installed.
            audioService.setPlaylist(pl);
            audioService.playerType = 3;
        }
    }

    private boolean cacheFileExists(String fileName) {
        // A name needs a bound service and must be non-empty; the service turns it into a path and
        // the disk is checked. CacheSyncTask calls this from its background thread.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(cacheService.getPath(fileName)).exists();
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int textColor) {
        // -1 means the swatch gave no main color, so the controls keep their background.
        if (mainColor != -1) {
            toolbarColor = mainColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textColor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; the other
        // keys mirror those onCreate reads and must match them exactly.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Marks the connection, refreshes the controls, and restarts the blink if the service
            // is paused on this playlist.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            syncPlayerUi();

            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTimeBlinker();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    // A non-empty service playlist with the same identity replaces this one, so
                    // activity, adapter and service share one object. An empty or missing one is
                    // replaced by this activity's list. A non-empty list from another playlist is
                    // left as it is.
                    if ((pl != null) && (pl.size() != 0)) {
                        if (playlist.isSamePlaylist(pl)) {
                            playlist = pl;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter plAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (plAdapter != null) {
                                plAdapter.setPlaylist(pl);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // A requested track wins over the pending play of track 0, and both requests
                    // are consumed here.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is set before the adapter lookup. If no adapter or item exists, the method
            // returns without playing.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulling titleView makes syncPlayerUi rewrite the title. When not yet bound, the same
            // play intent is used to bind, and onServiceConnected completes the sync.
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                syncPlayerUi();
            }
        }
    }

    private MenuItem refreshItem;

    /**
     * Created with the activity, so posted work runs on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * True when a refresh began before the menu item existed; onCreateOptionsMenu applies it
     * later.
     */
    private boolean refreshProgress;

    private boolean shareMenuVisible = true;

    private int toolbarColor;
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    private TextView titleView;
    private TextView timeView;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private PlaylistLoader loader;
    private CacheSyncTask cacheTask;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            // The cache file is set before merging this screen's cache into it. The reconciliation
            // task then starts, and it requires the service to be bound.
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.mergeCache("Radio172956_cache.dat");

            // The list's cache states are brought in line with the files now that the cache is known.
            cacheTask = new CacheSyncTask();
            cacheTask.host = Radio172956.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            loader = null;
        }
    };

    /**
     * The host field must be set before execute. For every item the service knows, a cached flag
     * without its file is cleared, and a DOWNLOADED state is confirmed or reset to NONE. Queued
     * items start downloading when auto-download is on. A PLAYING or STREAMING mark left on a
     * track other than the current one becomes STOPPED, and the current track gets the service's
     * live state. The loop stops early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio172956 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean configChanged = false;

            Playlist playlist = host.playlist;
            AudioService audioService = host.audioService;
            if ((playlist != null) && (host.cacheService != null)) {
                boolean allowCaching = CachePrefs.isCachingEnabled();
                boolean allowDownloading = CachePrefs.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // AudioItem.empty() stands for "no current item" when the service plays
                    // another playlist, so no row matches it.
                    AudioItem currentItem = currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int items = playlist.size();
                    for (int i = 0; i < items; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem visitingItem = playlist.getItem(i);
                        if (visitingItem != null) {
                            String mediaRef = visitingItem.uri;
                            boolean isCurrentItem = visitingItem.matches(currentItem);
                            if (host.cacheService.hasItem(mediaRef)) {
                                CacheItem item = host.cacheService.getItem(mediaRef);
                                if (item.cached) {
                                    // With caching disabled every cached entry counts as missing.
                                    // Example: caching off and a cached file on disk still gets
                                    // setDownloaded false.
                                    boolean fileExists = allowCaching && host.cacheFileExists(item.fileName);
                                    if (!fileExists) {
                                        host.cacheService.setDownloaded(mediaRef, false);
                                        configChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = allowCaching && host.cacheFileExists(item.fileName);
                                    if (fileExists) {
                                        host.cacheService.setDownloaded(mediaRef, true);
                                    } else {
                                        host.cacheService.setState(mediaRef, CacheItem.CacheState.NONE);
                                    }
                                    configChanged = true;
                                }
                                CacheItem.CacheState state = item.state;
                                if (allowDownloading && (state == CacheItem.CacheState.QUEUED)) {
                                    if (visitingItem.isCacheable() && !visitingItem.type.isLiveStream()) {
                                        host.cacheService.download(visitingItem.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) && (!currentPlaylist || !isCurrentItem)) {
                                    host.cacheService.setState(mediaRef, CacheItem.CacheState.STOPPED);
                                    configChanged = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while playing, or
                            // PAUSED while paused; a stopped service leaves its state alone.
                            if (currentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState state = audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    host.cacheService.setState(mediaRef, state);
                                    configChanged = true;
                                } else if (audioService.isPaused()) {
                                    host.cacheService.setState(mediaRef, CacheItem.CacheState.PAUSED);
                                    configChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; no download starts and no
                    // playback state is touched.
                    int items = playlist.size();
                    for (int i = 0; i < items; i++) {
                        if (isCancelled()){
                            break;
                        }

                        AudioItem visitingItem = playlist.getItem(i);
                        if (visitingItem != null) {
                            String mediaRef = visitingItem.uri;
                            if (host.cacheService.hasItem(mediaRef)) {
                                CacheItem item = host.cacheService.getItem(mediaRef);
                                if (item.cached) {
                                    boolean fileExists = allowCaching && host.cacheFileExists(item.fileName);
                                    if (!fileExists) {
                                        host.cacheService.setDownloaded(mediaRef, false);
                                        configChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = allowCaching && host.cacheFileExists(item.fileName);
                                    if (fileExists) {
                                        host.cacheService.setDownloaded(mediaRef, true);
                                    } else {
                                        host.cacheService.setState(mediaRef, CacheItem.CacheState.NONE);
                                    }
                                    configChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService service = host.cacheService;
            }

            return new Boolean(configChanged);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The list redraws only when a state changed and the task was not cancelled.
            if (!isCancelled() && changed && (host.recyclerView != null)) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick flips the time text's visibility. Since blinkVisible starts false, the first tick
     * hides the text and the next shows it again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    private boolean configChanging;

    private void updateRefreshState() {
        // If the menu item exists its action view is expanded now. Otherwise refreshProgress stays
        // true so onCreateOptionsMenu can expand it later.
        boolean progress = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progress = false;
        }

        refreshProgress = progress;
    }

    protected LinearLayoutManager layoutManager;

    private void refreshList() {
        if(recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as all its listeners; later calls only
        // swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio172956));
        } else {
            PlaylistAdapter plAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (plAdapter != null) {
                plAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row savePosition stored, 0 when nothing was saved.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so a track already playing from this list is not restarted. The
                // request is consumed even when skipped.
                if (autoPlayTrack >= 0) {
                    boolean plMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !plMatches)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean plMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !plMatches)) {
                        playTrack(0);
                    }
                }

                autoPlayPending = false;
            }
        }
    }

    private void hideRefresh() {
        // Collapses the refresh action view and clears the pending flag so a later menu rebuild
        // does not show it again.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshProgress = false;
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app196718.Radio172956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the playlist field is replaced, so it compares the service's
                // playlist with the previous list. The loaded list gets repeat OFF and the stored
                // shuffle mode, is synced to the service and saved again.
                boolean syncNeeded = (audioService != null) 
                    && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist pl = Radio172956_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    if (syncNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlayerUi();
                    if ((audioService != null) && isPlayingThisPlaylist()
                        && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startTimeBlinker();
                    }
                }
            } else if ("com.mivorio.dev130378.app196718.Radio172956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist can be loaded, the list is expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app196718.Radio172956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, except nothing is saved here, since the expand request asked the
                // manager to save after expanding, and the refresh progress is collapsed.
                boolean syncNeeded = (audioService != null) 
                    && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist pl = Radio172956_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    if (syncNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefresh();
            } else if ("com.mivorio.dev130378.app196718.Radio172956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // NOP
            } else if ("com.mivorio.dev130378.app196718.Radio172956.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // The status extra must name a PlaylistStatus constant; only an expansion
                    // error needs handling, to collapse the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefresh();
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

    private void setAsRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        // Needs mounted external storage and a valid index. Live streams are refused. The ringtone
        // type is refused on devices without telephony while notification and alarm are allowed.
        // The item, folder and type go to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (isPhoneDevice() || (type != TONE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG)
                .show();
        }
    }

    private String ringtoneTypeName(int type) {
        // Only the three TONE values are named; any other value throws IllegalArgumentException.
        switch (type) {
        case TONE_RINGTONE:
            return getString(R.string.ringtone);

        case TONE_NOTIFICATION:
            return getString(R.string.notification_sound);

        case TONE_ALARM:
            return getString(R.string.alarm_sound);

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    void stopTimeBlinker() {
        // Forces the time visible after stopping, so a blink stopped during its hidden phase does
        // not leave the time hidden.
        if ((blinker != null) && (timeView != null)) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    void startTimeBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Refreshes the time and seek bar, then reposts itself one second later while the
            // service is playing; once playback stops the loop ends. A position of -1 shows
            // "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only for expandable playlists: an EXPANDED status expands again, a SAVED status reloads
        // with a 24-hour limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio172956_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60L * 60L * 24L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives remote live-stream results. A result opens the dialog through showTrackInfo, and
     * error codes -3 and -1 store the message in lastBadUrl while other codes leave it.
     */
    final class TrackInfoResultListener implements TrackInfoListener {
        
        final Radio172956 radio;
        final AudioItem item;
        
        TrackInfoResultListener(Radio172956 radio, AudioItem audioItem) {
            this.radio = radio;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo2 info) {
            radio.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String message, int errorCode) {
            if ((errorCode == -3) || (errorCode == -1)) {
                radio.lastBadUrl = message;
            }
        }
    }

    /**
     * Fills the dialog fields for assets and non-live streams from the artist, album and year of
     * the result, blanking them when the result is null. The shoutcast field is always blank here.
     */
    final class TrackInfoLoadedCallback implements TrackInfoCallback {
        
        final Radio172956 radio;
        final AudioItem item;
        
        TrackInfoLoadedCallback(Radio172956 radio, AudioItem audioItem) {
            this.radio = radio;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            radio.removeDialog(DIALOG_PROGRESS);
            radio.infoTask = null;
            radio.trackInfoTitle = item.title;
            
            if (null != trackInfo) {
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum = trackInfo.album;
                radio.trackInfoYear = trackInfo.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            // The scroll offset is reset only after every track info field is set.
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            // The pending item is cleared after showingTrackInfo is set, so saved state always records
            // the open popup.
            radio.pendingItem = null;
            radio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted when an asset cannot be opened; the dialog shows only the item's title and
     * description.
     */
    final class ShowTrackInfoRunnable implements Runnable {
        
        final Radio172956 radio;
        final AudioItem item;
        
        ShowTrackInfoRunnable(Radio172956 radio, AudioItem audioItem) {
            this.radio = radio;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            radio.removeDialog(DIALOG_PROGRESS);
            radio.infoTask = null;
            // The pending item is cleared here, before showingTrackInfo is set to true.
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
    }

    /**
     * Posted when the progress dialog is prepared with no pending item; it removes the dialog and
     * reports the failure in a toast.
     */
    final class TrackInfoErrorRunnable implements Runnable {
        
        final Radio172956 radio;

        TrackInfoErrorRunnable(Radio172956 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            radio.removeDialog(DIALOG_PROGRESS);
            Toast.makeText(radio, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
