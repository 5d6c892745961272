/*
 * Presents a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with downloads and cached files handled by a bound AudioCacheService. onCreate either builds the
 * playlist straight from resource arrays or, for expandable playlists, asks the
 * Radio7821_PlaylistManager service to load or expand it; that service answers with local
 * broadcasts that PlaylistManagerReceiver turns into a new playlist, merged with the service's
 * playback position and pushed into the adapter. Buttons, list taps and context-menu choices send
 * action intents to the services, which report state, position, title and errors back through
 * AudioServiceReceiver. onStart binds both services and registers four receivers, onStop saves the
 * playlist and undoes that work, and track details are fetched asynchronously behind progress
 * dialog 3 and shown in dialog 2.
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

import java.io.File;
import java.io.IOException;

public class Radio7821 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Vertical scroll offset of the track-info dialog's ScrollView. onSaveInstanceState captures
     * it while dialog 2 is showing, onCreate restores it, and onPrepareDialog reapplies it after
     * layout; every path that fills in fresh track info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Resource id used by AppIconResolver for the app label in fallback share text. The value -1
     * means not yet resolved, so onCreate resolves it only once per instance.
     */
    int appLabelId;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while dialog 2 should be on screen. The dialog's OK and cancel handlers clear it, and
     * it is saved and restored so a recreated activity knows the dialog was open. In onCreate a
     * true value also makes the cached playlist load with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched for progress dialog 3. It is parcelled into the saved
     * state, so a non-null value after recreation marks a fetch that was still pending; it is
     * cleared once the result or fallback is shown.
     */
    AudioItem trackInfoItem;
    /**
     * The running detail-fetch task. It is kept so that cancelling dialog 3 or destroying the
     * activity can cancel it; it is reset to null once a result or fallback is handled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose remote lookup produced no usable info. isNewBadUrl
     * compares against it so the same stream is not fetched again, and it is written from listener
     * callbacks, hence volatile.
     */
    volatile String lastBadUrl;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Set when showRefreshMenuItem runs before the options menu exists; onCreateOptionsMenu then
     * expands the refresh action view so the progress indicator still appears.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. Only expandable playlists set it, since
     * only they can be re-expanded through the playlist manager.
     */
    private boolean needRefresh;
    /**
     * True when Playlist.isExpandable reports that the resource tracks must be expanded. It
     * decides whether the playlist goes through the manager service in onCreate, onRestart and
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both the service and the playlist are available. onCreate
     * sets it to false, and refreshList and onServiceConnected clear it after use.
     */
    private boolean autoPlayFirst;
    /**
     * These permission flags are fixed by the constructor and gate both which entries
     * onCreateItemContextMenu adds and whether onContextItemSelected acts on groups 1 to 4.
     */
    private boolean shareAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    /**
     * Controls whether the toolbar share action is shown; when false, onCreateOptionsMenu removes
     * it from the menu.
     */
    private boolean shareMenuVisible;
    private boolean ringtoneAllowed;
    /**
     * All four receivers are registered and unregistered through this manager, so they only see
     * broadcasts sent inside this process.
     */
    private LocalBroadcastManager localBroadcasts;
    /**
     * Seek bar shown when playback has a known length. onStop sets it to null and the Stopped
     * state handler looks it up again, so no stale view is kept across stops.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    /**
     * Refresh item captured in onCreateOptionsMenu. It stays null when the menu has not been built
     * or the item was removed, and the show and hide helpers check for that.
     */
    private MenuItem refreshMenuItem;
    private int toolbarColor;

    /**
     * Visibility to apply on the next blink tick; progressBlinker flips it after each tick, so the
     * time label alternates between shown and hidden while paused.
     */
    private boolean blinkVisible;

    private static boolean enabled = true;


    /**
     * Sets the per-instance defaults before onCreate runs: the label id starts unresolved at -1,
     * sharing is the only context action allowed, and the time label's first blink tick makes it
     * visible.
     */
    public Radio7821() {
        appLabelId = -1;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareMenuVisible = true;
        blinkVisible = false;
    }

    /**
     * Supplies the class names from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material"; the checker is a static
        // field, so it exists before any instance calls this.
        return Radio7821.parentChecker.isReachable(this, "material");
    }

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Context-menu items carry the playlist position as their item id and the action as their
     * group id. Groups 1 to 4 run only when their flag is set, and a disabled group still falls to
     * the final return true. Groups 6 and 11 to 19 are always consumed, even when nothing could be
     * done. Only an item id of -1 or an unknown group reaches the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int aid = item.getItemId();
        // An id of -1 carries no playlist position, so the item belongs to the superclass.
        if(aid == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent = null;
        boolean isPlaying = false;

        switch(groupId) {
        case 1:
            // Setting a sound needs the system write-settings right first; without it the request
            // is parked in the pending fields and the settings screen is offered, and
            // onActivityResult resumes the save.
            if(ringtoneAllowed){
                if(canWriteSettings()) {
                    saveAsSoundWithPermission(1, aid);
                } else {
                    requestWriteSettingsPermission(1, aid);
                }
                return true;
            }
            break;

        case 2:
            if(notificationAllowed) {
                if(canWriteSettings()) {
                    saveAsSoundWithPermission(2, aid);
                } else {
                    requestWriteSettingsPermission(2, aid);
                }
                return true;
            }
            break;

        case 3:
            if(alarmAllowed) {
                if(canWriteSettings()) {
                    saveAsSoundWithPermission(3, aid);
                } else {
                    requestWriteSettingsPermission(3, aid);
                }
                return true;
            }
            break;

        case 4:
            if(shareAllowed) {
                // The share text is built from the selected item, and the generic app-label text
                // is used only when that produces an empty string.
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(aid);
                    if(audioItem != null) {
                        String listening = describeNowPlaying(audioItem);
                        if(listening.length() == 0) {
                            listening = getString(R.string.listening_to, AppIconResolver.getLabel(this, appLabelId));
                        }

                        // A plain ACTION_SEND with text/plain lets the user pick any app that
                        // accepts shared text.
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", listening);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                // The intent stays null when the playlist or item was missing; a toast has already
                // explained that, and the item still counts as handled.
                if(intent != null) {
                    startActivity(intent);
                }
                return true;
            }
            break;

        case 6:
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(aid);
                if(audioItem != null) {
                    audioItem.type.isLiveStream();
                    // The item is stored before showDialog(3) because onPrepareDialog for that
                    // dialog reads trackInfoItem to start the fetch.
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;

        case 5:
        case 7:
        case 8:
        case 9:
        case 10:
        default:
            // Groups 5 and 7 to 10, as well as every unlisted group, land here and are dispatched
            // by this chain of group-id checks.
            if(groupId == 11) {
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(aid);
                    // Downloading is offered only for cacheable items that are not live streams,
                    // since a live stream has no end to download.
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code per PendingIntent matters because the platform
                        // matches PendingIntents by request code and intent, not by extras;
                        // reusing a code with flags 0 would return the earlier intent with its old
                        // track index.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = audioItem.title;

                        // This PLAY intent is not sent now; it is wrapped in a PendingIntent that
                        // the cache service fires after the download, so playback starts at this
                        // track with player type 3.
                        Intent playIntent = new Intent("com.mivorio.dev130378.app196718.audio.action.PLAY",
                                null, this, AudioService.class);

                        playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", aid);
                        playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);

                        if(currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        String prefix = Radio7821_PlaylistManager.getActionPrefix();
                        playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX", prefix);

                        if((itemTitle != null) && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TITLE", itemTitle);
                        }
                        // The load intent lets the receiving service reload the saved playlist
                        // JSON before playing, in case the playlist is not in memory when the
                        // download finishes.
                        intent = Radio7821_PlaylistManager.createLoadIntent(this, "Radio7821_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), intent, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if(pendingPlayIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY set carries the same pending play intent to a
                            // newly started service.
                            if(audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(serviceIntent);
                            }
                            Radio7821.getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            } else if(groupId == 12) {
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(aid);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if(audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                            return true;
                        }
                    }
                }
                return true;
            } else if(groupId == 13) {
                // Cancelling needs the bound service, because no cancel action is sent by intent;
                // without a binding the request is silently consumed.
                if(this.playlist != null && audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(aid);
                    if(audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            } else if((groupId == 14) || (groupId == 15)) {
                // Both groups 14 and 15 start playback of the chosen position.
                this.playTrack(aid);

                Radio7821.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            } else if(groupId == 16) {
                // Pause is sent only when the service is playing this activity's playlist and the
                // chosen row is its current track; any other row is ignored.
                if(audioService != null && this.playlist != null) {
                    if(((this.playlist.isSamePlaylist(audioService.getPlaylist())) && (this.playlist.isCurrentIndex(aid)))) {
                        isPlaying = true;
                    }
                    if(isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                return true;
            } else if(groupId == 17) {
                // Stop follows the same rule as pause: only the current track of the playlist the
                // service is playing can be stopped from here.
                if(audioService != null && this.playlist != null) {
                    if(((this.playlist.isSamePlaylist(audioService.getPlaylist())) && (this.playlist.isCurrentIndex(aid)))) {
                        isPlaying = true;
                    }
                    if(isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                return true;
            } else if(groupId == 18) {
                // Rewinding the current track seeks the player to 0 and also clears its saved
                // position in the cache; for any other row only the cached resume position is
                // reset. The adapter is refreshed in both cases so the rows show the new position.
                if(audioService != null && playlist != null) {
                    if((playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(aid)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if(audioCacheService != null) {
                            String potentialMatch = playlist.getUri(aid);
                            audioCacheService.setPosition(potentialMatch, 0);
                        }
                        isPlaying = true;
                    } else if(audioCacheService != null) {
                        String potentialMatch = playlist.getUri(aid);
                        audioCacheService.setPosition(potentialMatch, 0);
                        isPlaying = true;
                    }
                    if(isPlaying) {
                        RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                        if(playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            } else if(groupId == 19) {
                // Deleting a cached file goes to the bound cache service when there is one,
                // otherwise through a DELETE intent to a newly started service.
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(aid);
                    if(audioItem != null) {
                        if(audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                            return true;
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                            return true;
                        }
                    }
                    return true;
                } else {
                    return true;
                }
            } else {
                return super.onContextItemSelected(item);
            }
        }
        // Reached when a group from 1 to 4 is disabled; the item is still reported as handled.
        return true;
    }

    /**
     * Builds share text as the title followed by album, artist and year in parentheses, skipping
     * empty parts, then appends the URI for remote items. For example, title "Jazz Hour", empty
     * album, artist "Ann" and empty year give "Jazz Hour (Ann)". With no title only the URI is
     * used, and a null track yields an empty string; the result is always passed through the
     * listening_to format string.
     */
    private String describeNowPlaying(AudioItem track) {
        String listening = "";
        boolean showArtist = false;
        boolean showAlbum = false;
        boolean showYear = false;

        if(track != null) {
            String title = track.title;

            if(title != null && title.length() > 0) {
                String album = track.album;
                String s = track.artist;
                String year = track.year;

                if(album != null && album.length() > 0) {
                    showAlbum = true;
                }

                if(s != null && s.length() > 0) {
                    showArtist = true;
                }

                if(year != null && year.length() > 0) {
                    showYear = true;
                }

                listening = title;

                // Parentheses are added only when at least one of album, artist or year is
                // present, so a bare title gets none.
                if(showAlbum || showArtist || showYear) {
                    listening += " (";

                    // Album comes first when present, then artist and year each preceded by a
                    // comma; without an album, artist or year starts the list.
                    if(showAlbum) {
                        listening += album;

                        if(showArtist) {
                            listening += ", " + s;
                        }

                        if(showYear) {
                            listening += ", " + year;
                        }
                    } else if(showArtist) {
                        listening += s;

                        if(showYear) {
                            listening += ", " + year;
                        }
                    } else if(showYear) {
                        listening += year;
                    }

                    listening += ")";
                }

                // Remote items also carry their URI, separated from the text by a space when there
                // is any text.
                if(track.isRemote()) {
                    if(listening.length() > 0) {
                        listening += " ";
                    }

                    listening += track.uri;
                }
            } else {
                String itemUrl = track.uri;

                if(itemUrl != null && itemUrl.length() > 0) {
                    listening = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, listening);
    }


    /**
     * Polls the service position once a second while it plays. It reschedules itself only while
     * isPlaying() is true, so polling ends by itself after a pause or stop, and it posts on the
     * seek bar when one exists, otherwise on the time label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int cp = audioService.getPosition();
                    // A position of -1 means the service has no position, so the label shows 0:00
                    // instead of a formatted time.
                    if(cp != -1) {
                        seekBar.setProgress(cp);
                        String newTime = TimeFormatter.format(cp);
                        setCurrentTime(newTime);
                    } else {
                        seekBar.setProgress(cp);
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    int cp = audioService.getPosition();

                    if(cp != -1) {
                        String newTime = TimeFormatter.format(cp);
                        setCurrentTime(newTime);
                    } else {
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Sets up views before state: the control stub is inflated and buttons wired, the list gets
     * its layout manager, saved fields are restored, and only then is the playlist built or
     * requested, so the track-info flags can influence how the playlist is loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;

        super.onCreate(savedInstanceState);
        localBroadcasts = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio7821_activity_title);

        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);

        // The stub is replaced by the radio_controls layout; an inflated id of -1 leaves the
        // inflated layout's own root id in place, and an empty inflation hides the stub.
        if(vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(-1);
            View stubbedView = vs.inflate();
            if(stubbedView == null) {
                vs.setVisibility(View.GONE);
            }
        }

        boolean trackInfoPending = false;
        // Buttons are looked up only when not already held, so a second pass keeps the same view
        // references and listeners.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label id is resolved only while it still holds the -1 sentinel from the constructor.
        if(appLabelId == -1) {
            appLabelId = AppIconResolver.resolve(this);
        }
        // The keys read here mirror those written in onSaveInstanceState; a restored trackInfoItem
        // or open dialog marks track info as pending, which later forces a fresh playlist load.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null) {
                trackInfoPending = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Re-applying the saved status text restores the title line before any service
            // broadcast arrives.
            if(statusText!= null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        intent = this.getIntent();
        // The AutoPlayTrack extra is read only on a first launch, so recreation after rotation
        // does not start the same track again; -1 means no track was requested.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is idle, an expandable playlist is loaded from its cached JSON file,
        // while a fixed one is built directly from the resource arrays. When the manager is
        // already loading or expanding, its result will arrive as a broadcast after onStart
        // registers the receiver.
        if(!Radio7821_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio7821_track_types, R.array.Radio7821_track_files);
            if(playlistExpandable) {
                needRefresh = true;
                // A cached playlist is accepted for 86400000 ms, which is 24 × 60 × 60 × 1000, one
                // day. If track info was showing or pending the maximum age becomes 0, so no
                // cached copy counts as fresh.
                boolean playlistInvalid = showingTrackInfo || trackInfoPending;
                long maxAgeMillis = 86400000; // default to 24-hour lifetime
                if(playlistInvalid) {
                    maxAgeMillis = 0;
                }
                loadPlaylistCached(maxAgeMillis);
            } else {
                // The directly built playlist uses the same storage key and settings as
                // expandPlaylist: automatic expansion, shuffle mode from preferences and repeat
                // off.
                Playlist.ExpandMode expandMode = Playlist.ExpandMode.AUTOMATIC;
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.storageKey = "Radio7821/radio_playlist_196718_130378_7821";
                builder = builder.withResources(this, R.array.Radio7821_track_files,
                        R.array.Radio7821_track_titles,
                        R.array.Radio7821_track_descriptions,
                        R.array.Radio7821_track_types);
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                builder.expandMode = expandMode;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = repeatMode;
                builder.ownerClassName = this.getClass().getName();
                // The playlist must exist before refreshList, which hands it to the adapter and
                // may start autoplay.
                this.playlist = builder.build();
                this.refreshList();
            }
        } else {
            // On a fresh start the flags are recomputed so the refresh item appears; after
            // recreation they were already restored from the bundle.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio7821_track_types,
                        R.array.Radio7821_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion in progress shows the refresh progress now, or marks it pending until
            // the menu exists.
            if(Radio7821_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //
        // AD LOADING...
        //
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            // The display rotation is recorded once here and only when the display is available.
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors derive the colour from the toolbar theme, since no
        // swatch colour exists yet.
        applyThemeColors(-1);
    }

    /**
     * A swatch colour of -1 means none was found, so the control bar background keeps its colour;
     * the app theme colour is passed on either way and may itself be -1, which triggers the theme
     * lookup.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int appThemeColor) {
        if(toolbarSwatchColor != -1) {
            this.toolbarColor = toolbarSwatchColor;
            LinearLayout musicContainer = (LinearLayout) this.findViewById(R.id.music_controls);
            if(musicContainer != null) {
                musicContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(appThemeColor);
    }

    /*
     * MivorioActivity override to reload ad on a delay
     */
    @Override
    public void onDelayedAdLoad() {
        // The superclass call runs first, then the content ad is loaded again into the same layout
        // used in onCreate.
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Always returns "radio_event", the lower-cased activity type plus a fixed suffix.
     */
    private static String getEventName() {
        String activityType = "Radio".toLowerCase();
        String eventName = activityType + "_event";
        return eventName;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = getString(R.string.Radio7821_activity_title);
        return activityTitle;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist index saved while a permission
     * dialog or the settings screen is open; -1 means nothing pending, and both are reset after
     * every outcome.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionSound = -1;
    /**
     * The request code is the sound type given to requestPermissions. It maps to RingtoneManager
     * types as 1 to TYPE_RINGTONE (1), 2 to TYPE_NOTIFICATION (2) and 3 to TYPE_ALARM (4). Only
     * the first grant result is checked, since a single permission was requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case 1://  Ringtone
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionSound, 1);
            }
            break;

        case 2:// Notification
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionSound, 2);
            }
            break;

        case 3:// Alarm
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionSound, 4);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared whatever the answer, so a later unrelated result cannot
        // replay it.
        pendingPermissionRequest = -1;
        pendingPermissionSound = -1;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Request code 50 comes from the write-settings screen. Its result code is not consulted:
     * canWriteSettings is checked again, and only a granted right resumes the parked request,
     * which then goes through the storage-permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if((pendingPermissionRequest != -1) && (pendingPermissionSound != -1)) {
                    saveAsSoundWithPermission(pendingPermissionRequest, pendingPermissionSound);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionSound = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * The second gate after the write-settings right: storage permission. The request is parked
     * first so that any dialog path can resume or clear it. Without the permission, a rationale
     * dialog or the system prompt is shown and the sound is set later in
     * onRequestPermissionsResult; with it, the sound type becomes a RingtoneManager constant and
     * the sound is set at once.
     */
    private void saveAsSoundWithPermission(int soundType, int index) {
        pendingPermissionRequest = soundType;
        pendingPermissionSound = index;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        // -1 is DialogInterface.BUTTON_POSITIVE; the parked sound type is reused
                        // as the request code so onRequestPermissionsResult can tell which sound
                        // was wanted.
                        case -1:
                            ActivityCompat.requestPermissions(Radio7821.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                            break;

                        // Any other button, including BUTTON_NEGATIVE (-2), drops the parked
                        // request.
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionSound = -1;
                            return;

                        case -2:
                            pendingPermissionRequest = -1;
                            pendingPermissionSound = -1;
                            return;

                        }
                    }

                };
                DialogInterface.OnCancelListener whenCanceled = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionSound = -1;
                    }

                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, whenCanceled);
            } else {
                // With no rationale to show, the system prompt is requested directly using the
                // sound type as request code.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
            }
            // Returning here leaves the pending fields set, because the permission answer arrives
            // later and still needs them.
            return;
        }
        // Sound types 1, 2 and 3 become the RingtoneManager ringtone, notification and alarm
        // constants; any other value sets nothing.
        switch(soundType) {
        case 1:
            setAsSound(index, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setAsSound(index, RingtoneManager.TYPE_ALARM);
            break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionSound = -1;
    }

    /**
     * Asks the playlist manager service to read the playlist JSON file if it is younger than
     * maxAgeMillis. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter triggers expansion.
     */
    private void loadPlaylistCached(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev130378.app196718.Radio7821.PlaylistManager.action.LOAD", null, this, Radio7821_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7821_playlist.json");
        loadIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Dialog 2 shows track details and is filled in onPrepareDialog, so the inflated view is kept
     * in trackInfoView. Dialog 3 is the indeterminate progress shown while those details are
     * fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater li;
        AlertDialog.Builder builder;
        Dialog dlg;

        switch(id) {
        case 2:
            /*
             * Track info dialog..
             */
            li = LayoutInflater.from(this);
            trackInfoView = li.inflate(R.layout.audio_track_info, null);
            builder = new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            dlg = builder.create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and removes dialog 3, so the next
            // showDialog(3) creates it again and onPrepareDialog starts a new fetch. Nothing is
            // reset when no task is running.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if(trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;

        default:
            dlg = super.onCreateDialog(id);
        }
        return dlg;
    }


    /**
     * The fetch task is cancelled and the blinker stopped so no callback or tick touches this
     * activity after it is destroyed; the service reference is dropped as well.
     */
    @Override
    protected void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        progressBlinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * The share action is forced onto the toolbar or removed entirely. The refresh item is kept
     * only for expandable playlists, and if a refresh began before the menu existed its progress
     * view is expanded now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }


        if(needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressWhenReady) {
                showRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Refresh saves the scroll position and playback state, then asks the manager to rebuild the
     * playlist. Share prefers the service's now-playing text, falls back to the local current item
     * and finally to the app label. Repeat choices need a playlist; the shuffle choices leave
     * itemHandled false, so those items are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean itemHandled = false;
        switch(item.getItemId()) {
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            Radio7821.getEventName();
            getActivityTitleForAnalytics();
            itemHandled = true;
            break;

        case R.id.share:
            String listening = "";

            if((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                // The service's text is ignored when it equals the no_track placeholder, so an
                // idle player does not share that placeholder.
                if((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                    listening = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                // For remote items the stream URI is appended after a space so the recipient can
                // open the same stream.
                if(audioItem != null && audioItem.isRemote()) {
                    if(listening.length() > 0) {
                        listening += " ";
                    }
                    listening += audioItem.uri;
                }
            } else {
                // Without an active service track, the share text comes from the playlist's
                // current item, if the playlist has one.
                if(playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    listening = describeNowPlaying(audioItem);
                }
            }

            if(listening.length() == 0) {
                listening = getString(R.string.listening_to, AppIconResolver.getLabel(this, appLabelId));
            }

            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", listening);
            startActivity(intent);
            itemHandled = true;
            break;

        case R.id.stop:
            // Stop reaches the service only when it is bound; the menu item counts as handled
            // either way.
            if(audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
            itemHandled = true;
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            itemHandled = true;
            break;

        case R.id.repeat_mode_all:
            if(this.playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                itemHandled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if(this.playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                itemHandled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if(this.playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                itemHandled = true;
            }
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        default:
            itemHandled = false;
        }
        if(!itemHandled) {
            itemHandled = super.onOptionsItemSelected(item);
        }

        return itemHandled;
    }

    /**
     * Saves the list scroll position and playback state each time the screen leaves the
     * foreground, and clears the retained flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retained = false;
    }

    /**
     * Dialog 2 gets its five sections filled from the track fields, and each empty section hides
     * its heading, divider and text. Dialog 3 starts the matching fetch: a remote lookup for live
     * streams, an asset read for bundled files, or a stream read for everything else. Each fetch
     * path records its task so it can be cancelled.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView tv;

        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(showingTrackInfo && (trackInfoView != null)) {
                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(tv != null) {
                    String ttl = trackTitle;
                    // A missing or empty title is replaced by the track_has_no_title text, so the
                    // heading is never blank.
                    if((ttl == null) || 0 == ttl.length()) {
                        ttl = getString(R.string.track_has_no_title);
                    }
                    tv.setText(ttl);
                }

                View hdr = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if((trackArtist != null) && (0 < trackArtist.length())) {
                    if(hdr != null) {
                        hdr.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(tv != null) {
                        tv.setText(trackArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(hdr != null) {
                        hdr.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                hdr = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if((trackAlbum != null) && (0 < trackAlbum.length())) {
                    if(hdr != null) {
                        hdr.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(tv != null) {
                        tv.setText(trackAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(hdr != null) {
                        hdr.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                hdr = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if((trackYear != null) && (0 < trackYear.length())) {
                    if(hdr != null) {
                        hdr.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(tv != null) {
                        tv.setText(trackYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(hdr != null) {
                        hdr.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                hdr = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if((trackShoutcast != null) && (0 < trackShoutcast.length())) {
                    if(hdr != null) {
                        hdr.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(tv != null) {
                        tv.setText(trackShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(hdr != null) {
                        hdr.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                hdr = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if((trackDescription != null) && (0 < trackDescription.length())) {
                    if(hdr != null) {
                        hdr.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(tv != null) {
                        tv.setText(trackDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable because the ScrollView has
                        // no content height until the new text has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(hdr != null) {
                        hdr.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // The item is captured in a final local variable so the listener refers to this item
            // even if trackInfoItem changes before the result arrives.
            final AudioItem ai = trackInfoItem;
            if(ai != null) {
                if(ai.type.isLiveStream()) {
                    // A live stream is looked up remotely only if it is not the URL that most
                    // recently failed; a repeat failure skips the network and shows the dialog
                    // with empty info.
                    if(isNewBadUrl(ai.uri)) {
                        trackInfoItem = ai;
                        TrackInfoListener notifyDone = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(TrackInfo2 trackInfo) {
                                // A null result marks this URL as bad, so the next request for it
                                // goes straight to the empty dialog.
                                if(trackInfo == null) {
                                    lastBadUrl = ai.uri;
                                }
                                showTrackInfoDialog(ai, trackInfo);
                            }
                        };
                        RemoteInfoTask task = new RemoteInfoTask(notifyDone);
                        this.trackInfoTask = task;
                        task.execute(new String[] { ai.uri });
                        // Returning keeps the live-stream path from falling through to the asset
                        // and stream fetches below.
                        return;
                    }
                    showTrackInfoDialog(ai, TrackInfo2.empty());
                    return;
                }
                trackInfoItem = ai;
                TrackInfoCallback notifyDone = new TrackInfoCallbackListener(this, ai);
                // Asset items are read through an AssetFileDescriptor, with the playlist folder as
                // a prefix; for example folder "radio" and uri "a.mp3" open "radio/a.mp3".
                if(ai.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(notifyDone);
                    trackInfoTask = task;
                    try {
                        String fromUri = ai.uri;
                        String dirName = (playlist != null) ? playlist.folder : null;
                        if((dirName != null) && (!"".equals(dirName))) {
                            fromUri = dirName + "/" + fromUri;
                        }
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(fromUri)});
                        return;
                    } catch(IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if(handler != null) {
                            handler.post(new TrackInfoFallbackRunnable(this, ai));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets have their details read from the
                // URI by a StreamInfoTask.
                StreamInfoTask task = new StreamInfoTask(notifyDone);
                trackInfoTask = task;
                task.execute(new String[] { ai.uri });
            } else {
                // With no pending item there is nothing to look up, so the error runnable closes
                // the progress dialog and shows a toast.
                if(handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are re-synchronised on return. Status EXPANDED starts a new
        // expansion, and SAVED reloads the cached file with the same 24-hour limit as onCreate;
        // other statuses leave the list as it is.
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio7821_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000;
                loadPlaylistCached(maxAgeMillis);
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
     * Set when the activity hands over a non-configuration instance for recreation, and cleared
     * again in onPause.
     */
    private boolean retained;
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here mirror the reads in onCreate. The dialog's scroll offset is only captured while it
     * is showing, so a closed dialog leaves the previous offset in place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * serviceBinding marks a bindService call waiting for its connection, and serviceBound marks
     * an open connection. onStart checks both to avoid a second bind, and onStop unbinds when
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * On connection the service reference is taken from the binder and the controls are refreshed.
     * If the service has no playlist it receives this one; if it is already playing the same
     * playlist, the activity and adapter switch to the service's copy so its current index and
     * state are shown. A different playlist in the service is left untouched, and any pending
     * autoplay request runs last.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();
            // Paused playback of this playlist starts the blinking time label, the same cue the
            // Paused broadcast gives.
            if((audioService != null) && isPlayingPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if(progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            if((playlist != null) && (audioService != null)) {
                Playlist targetList = audioService.getPlaylist();
                if((targetList == null) || 0 == targetList.size()) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3; //  Switches player type...
                    audioService.setAutoPlay(false);
                } else {
                    boolean sameList = playlist.isSamePlaylist(targetList);

                    if(sameList) {
                        playlist = targetList;
                        audioService.playerType = 3; //  Switches player type...
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio7821.this.recyclerView.getAdapter();
                        if(playlistAdapter != null) {
                            playlistAdapter.setPlaylist(targetList);
                        }
                    }
                }
                // A requested track takes priority over autoplay of the first track; both requests
                // are cleared once used, so a reconnect does not repeat them.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if(autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the flag is cleared; the stale service reference stays until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Reads the player type, binds the audio and cache services once per start, and registers each
     * receiver only when its field is null. onStop sets those fields back to null, so each start
     * registers exactly one of each.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app196718.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);

            // Both bindings happen under the same guard, which is why onStop also unbinds the
            // cache service when an audio bind was still pending.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioReceiver == null) {
            IntentFilter filters = new IntentFilter("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED");

            filters.addAction("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filters.addAction("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED");
            filters.addAction("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED");
            filters.addAction("com.mivorio.dev130378.app196718.broadcast.ERROR");
            filters.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                localBroadcasts.registerReceiver(audioReceiver, filters);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter filters = new IntentFilter("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET");
            filters.addAction("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR");
            filters.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcasts.registerReceiver(setRingtoneReceiver, filters);
            }
        }

        if(cacheReceiver == null) {
            IntentFilter filters = new IntentFilter("com.mivorio.dev130378.app196718.AudioCache.broadcast.STATUS_CHANGE");
            filters.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcasts.registerReceiver(cacheReceiver, filters);
        }

        if(playlistManagerReceiver == null) {
            IntentFilter filters = new IntentFilter("com.mivorio.dev130378.app196718.Radio7821.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filters.addAction("com.mivorio.dev130378.app196718.Radio7821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filters.addAction("com.mivorio.dev130378.app196718.Radio7821.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filters.addAction("com.mivorio.dev130378.app196718.Radio7821.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filters.addAction("com.mivorio.dev130378.app196718.Radio7821.PlaylistManager.broadcast.ERROR");
            filters.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcasts.registerReceiver(playlistManagerReceiver, filters);
            }
        }
        // Refreshes the controls from the service reference currently held; nothing changes until
        // a service is known and playing this playlist.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync task, unbinds both services, unregisters all receivers, stops position
     * polling, and drops cached views so they are looked up again next time.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(playlistExpandable && (!Radio7821_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The pending-bind flag is captured before it is cleared, because the cache connection was
        // requested together with the audio bind and must be released even if it never connected.
        boolean bindingRequested = serviceBinding;
        if(serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(cacheBound || bindingRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(audioReceiver != null) {
            localBroadcasts.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            localBroadcasts.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(cacheReceiver != null) {
            localBroadcasts.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            localBroadcasts.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if(currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenuItem();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Play gives the service this playlist and starts at the playlist's current index, or 0
     * without a playlist. Previous and next go to the service when it is playing this playlist;
     * otherwise they only move the local selection and redraw the rows. The shuffle and repeat
     * indicators toggle their modes and announce the new mode in a toast.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        int itemId;
        int index;

        if(v == null) {
            return;
        }
        itemId = v.getId();
        if(itemId == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3; //  Switches player type...
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
                startService(intent);
                Radio7821.getEventName();
                getActivityTitleForAnalytics();
            }
        } else if(itemId == R.id.pause) {
            if(audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if(itemId == R.id.stop) {
            if(audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if(itemId == R.id.prev) {
            if(isPlayingPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if(playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(itemId == R.id.next) {
            if(isPlayingPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if(playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if(playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(itemId == R.id.indicator_shuffle) {
            if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(itemId == R.id.indicator_repeat) {
            // The repeat mode cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no
            // playlist it starts from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatMode) {
            case ALL_TRACKS:
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                break;

            case OFF:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                break;
            }
        }
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if(position < 0) {
            return;
        }

        playTrack(position);
        Radio7821.getEventName();
        getActivityTitleForAnalytics();
    }
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The item id of each entry is the row position, which onContextItemSelected uses to look up
     * the item. The track-info entry (group 6) appears only when the item exists, and the ringtone
     * entry (group 1) also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem;

        if((playlist != null) && playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                //  Track info...
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Texts for the sections of dialog 2. They are filled by setTrackInfo, the callback listener
     * or the fallback runnable, and saved in the bundle so a reopened dialog shows the same
     * details.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Cached title view. playTrack and onStop set it to null, and updatePlaybackUi sets the title
     * only while it is null, which forces a fresh title after a track change.
     */
    private TextView trackTitleView;
    /**
     * Tint for the play, pause and stop icons and the title and time texts; applyThemeColors
     * replaces this starting value before the controls are tinted.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Each tick shows or hides the time label according to blinkVisible and then flips it. It is
     * started when playback of this playlist pauses and stopped on play, stop, preparing and
     * destroy, and each stop also forces the label visible so it is not left hidden.
     */
    private BlinkTimer progressBlinker =
            new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Track index requested by the launching intent; -1 means none. refreshList or
     * onServiceConnected consumes it, whichever finds both playlist and service first.
     */
    private int autoPlayTrack = -1;
    private View trackInfoView;
    private Toast toast = null;
    /**
     * Created with the activity, so posted runnables run on the thread that constructed it, the UI
     * thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * On connection the cache service is pointed at the shared cache file and this screen's own
     * cache is merged into it. A CacheSyncTask then reconciles every list item's cache state with
     * the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio7821_cache.dat");
            // The list's cache states are brought in line with the files now that the cache is
            // known.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Radio7821.this;
            cacheTask.execute();
        }

        // Disconnection clears the bound flag and the playlist loader but keeps the cache service
        // reference.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    private CacheSyncTask cacheTask;
    private PlaylistLoader playlistLoader;

    /**
     * Acts only when the service is playing this playlist. It updates the title if the view is not
     * yet cached, shows the current time or 0:00, and restarts position polling. removeCallbacks
     * before postDelayed ensures only one poll is pending at a time.
     */
    private void updatePlaybackUi() {
        if((audioService != null) && isPlayingPlaylist()) {
            if(audioService.hasTrack()) {
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int newPosition = audioService.getPosition();
                String newTime;
                if(newPosition != -1) {
                    newTime = TimeFormatter.format(newPosition);
                } else {
                    newTime = "0:00";
                }
                setCurrentTime(newTime);
                if(audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playing flag counts only when the service is playing this playlist, so another screen's
     * playback shows a play button here. Play and pause buttons take opposite visibility.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if(isPlaying && isPlayingPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A colour of -1 means the colour is read from the text colour of the toolbar theme; if that
     * theme attribute is missing, primaryColor keeps its current value. SRC_IN replaces the icons'
     * colour while keeping their shape, and the same colour goes to the title and time texts.
     */
    private void applyThemeColors(int appThemeColor) {
        if(appThemeColor == -1) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(attr != 0) {
                Context themed = ThemeUtils.getThemedContext(this, attr);
                primaryColor = ThemeUtils.getTextColor(themed);
                appThemeColor = primaryColor;
            }
        } else {
            primaryColor = appThemeColor;
        }

        secondaryColor = primaryColor;
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(attr != 0) {
            Context toolbarColor = ThemeUtils.getThemedContext(this, attr);
            secondaryColor = ThemeUtils.getTintColor(toolbarColor, primaryColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if(image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if(image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }

        image = (ImageView) findViewById(R.id.stop);
        if(image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a reported PHONE_TYPE_NONE,
     * as on devices without a phone radio, blocks ringtone setting.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * From API 23 the system write-settings right must be granted by the user through Settings; on
     * earlier versions it is granted at install, so this returns true.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Parks the request, then asks for confirmation. OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult continues from there. Cancel, back
     * or any other button clears the parked request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingPermissionSound = index;

        DialogInterface.OnClickListener dialogClick =
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                default:
                    pendingPermissionRequest = -1;
                    pendingPermissionSound = -1;
                    return;

                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionRequest = -1;
                    pendingPermissionSound = -1;
                    return;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev130378.app196718"));
                    startActivityForResult(intent, 50);
                    return;
                }
            }
        };

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionSound = -1;
            }
        };
        String permissionMessage = getString(R.string.write_settings_permission_request);
        showConfirmDialog(permissionMessage, dialogClick, onCancel);
    }

    /**
     * A single Toast is reused and its text replaced, so quick successive messages replace each
     * other instead of queueing. Null or empty messages are ignored.
     */
    private void showToast(String toastMessage) {
        if(toastMessage != null && 0 < toastMessage.length()) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Returns true for any non-null URL that differs from lastBadUrl; null always gives false.
     */
    private boolean isNewBadUrl(String httpURL) {
        if((httpURL != null && !httpURL.equals(lastBadUrl))) {
            return true;
        }
        return false;
    }

    /**
     * Reconciles each playlist item's cache entry with the file system and with what the service
     * is playing, then redraws the list if any entry changed. It reads the activity's fields
     * through owner, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio7821 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist list = owner.playlist;
            AudioService audioService = owner.audioService;
            if((list != null) && (owner.audioCacheService != null)) {
                boolean isPlaying;
                // The preference names and the variable names differ: makePermanent holds
                // isCachingEnabled, and cachingEnabled holds isAutoDownloadEnabled.
                boolean makePermanent = CachePrefs.isCachingEnabled();
                boolean cachingEnabled = CachePrefs.isAutoDownloadEnabled();
                if(audioService != null) {
                    isPlaying = list.isSamePlaylist(audioService.getPlaylist());
                    AudioItem nowPlaying = isPlaying ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    AudioItem item;

                    // The loop checks isCancelled each time, so onStop's cancel ends the scan
                    // early.
                    for(int i = 0, count = list.size(); (i < count) && !isCancelled(); i++) {
                        item = list.getItem(i);
                        if(item != null) {
                            String key = item.uri;
                            // nowPlaying is an empty item when another playlist is active, so no
                            // row in this list matches it.
                            boolean isCurrentTrack = item.matches(nowPlaying);
                            if(owner.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(key);
                                boolean exists;
                                // A file counts as present only if caching is enabled and the
                                // named file exists. Otherwise a cached entry is marked not
                                // downloaded, and a DOWNLOADED entry drops to NONE instead of
                                // being marked downloaded again.
                                if(cacheItem.cached) {
                                    exists = false;
                                    if(makePermanent) {
                                        if((owner.audioCacheService != null) && (cacheItem.fileName != null) &&
                                                cacheItem.fileName.length() > 0) {
                                            exists = new File(owner.audioCacheService.getPath(cacheItem.fileName)).exists();
                                        }
                                    }
                                    if(!exists) {
                                        owner.audioCacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    exists = false;
                                    if(makePermanent) {
                                        if((owner.audioCacheService != null) && (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0)) {
                                            exists = new File(owner.audioCacheService.getPath(cacheItem.fileName)).exists();
                                        }
                                    }
                                    if(exists) {
                                        owner.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        owner.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded again when auto-download is on and
                                // the item is cacheable and not live. An entry still marked
                                // PLAYING or STREAMING that is not the track the service is
                                // playing is set to STOPPED.
                                if(cachingEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if(((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                        (!isPlaying || !isCurrentTrack)) {
                                    owner.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // entry as it is.
                            if(isPlaying && isCurrentTrack) {
                                AudioCacheService service = owner.audioCacheService;
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        service.setState(key, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        service.setState(key, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if(audioService.isPaused()) {
                                    service.setState(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service the scan only reconciles files with their entries;
                    // playback states are left alone.
                    for(int i = 0, count = list.size(); (i < count) && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if(item != null) {
                            String key = item.uri;
                            if(owner.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(key);
                                boolean exists;
                                if(cacheItem.cached) {
                                    exists = false;
                                    if(makePermanent) {
                                        if((owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            exists = new File(owner.audioCacheService.getPath(cacheItem.fileName)).exists();
                                        }
                                    }
                                    if(!exists) {
                                        owner.audioCacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    exists = false;
                                    if(makePermanent) {
                                        if((owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            exists = new File(owner.audioCacheService.getPath(cacheItem.fileName)).exists();
                                        }
                                    }
                                    if(exists) {
                                        owner.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        owner.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if(owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            // The result is boxed so onPostExecute receives whether any entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread, so the adapter can be refreshed here. A cancelled task or
         * unchanged entries leave the list as it is.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();
            if(!isCancelled() && changed) {
                if((owner.recyclerView != null)) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Keys are the RingtoneManager type values 1, 2 and 4, the only values setAsSound receives;
     * anything else throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String resId;
        switch(soundType) {
        case 1:
            resId = getString(R.string.ringtone);
            break;

        case 2:
            resId = getString(R.string.notification_sound);
            break;

        case 4:
            resId = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return resId;
    }

    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * Clears the fetch state at once, then on the handler's thread closes the progress dialog,
     * fills the fields, resets the scroll offset and opens dialog 2. Posting lets task callbacks
     * call this from any thread.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * TrackInfo2.empty() is compared by identity and treated like null: the title stays plain and
     * the stream section empty. Real info puts the song title below the item title after a blank
     * line, and the stream section lists status, current and unique listeners, peak, maximum and
     * bitrate, one per line. Artist, album and year are always cleared here.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcast;
        if((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
            String lineSep = System.getProperty("line.separator");
            if(0 < trackInfo.getSongTitle().length()) {
                trackTitle = item.title + lineSep +
                        lineSep + trackInfo.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            String status = getString(trackInfo.online != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast = status + lineSep;
            shoutcast += getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + lineSep;
            shoutcast += getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(trackInfo.peakListeners)) + lineSep;
            shoutcast += getString(R.string.metadata_max_listeners,
                    Integer.valueOf(trackInfo.maxListeners)) + lineSep;
            shoutcast += getString(R.string.metadata_bitrate,
                    Integer.valueOf(trackInfo.bitrate));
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

    /**
     * statusText is recorded even when the view cannot be found, so it can still be saved and
     * restored later.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    private void setCurrentTime(String newValue) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(newValue);
        }
    }

    /**
     * Moves the playlist selection, then plays only if the adapter has an item at that position
     * and the service is known. The service gets this playlist, player type 3 and a PLAY intent
     * with the index. The cached title view is dropped so the next refresh rereads the title;
     * without a binding, the same intent is used to bind again.
     */
    private void playTrack(int position) {
        Playlist targetList = playlist;
        if(targetList != null) {
            targetList.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if(item != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3; //  Switches player type...
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", position);

                startService(intent);
                trackTitleView = null;
                if(!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Registers a playlist built with this screen's storage key and modes as the manager's current
     * playlist, then sends EXPAND with the resource-array ids and file name. With
     * SAVE_AFTER_EXPANDING set, the manager also writes the file; the result arrives as
     * PLAYLIST_EXPANDED and the refresh progress shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio7821.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio7821_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Radio7821/radio_playlist_196718_130378_7821";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio7821_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", R.array.Radio7821_track_files);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio7821_track_titles);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio7821_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio7821_track_types);

        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7821_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        showRefreshMenuItem();
    }

    /**
     * Creates the adapter on first use and swaps the playlist in afterwards, then scrolls to the
     * row stored by savePlaybackState under "listIndex", row 0 by default. Autoplay runs only when
     * the service is stopped, or paused on a different playlist, so active playback is never
     * interrupted.
     */
    private void refreshList() {
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio7821);

            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = this.getPreferences(0);
        if(settings != null) {
            int savedListItem = settings.getInt("listIndex", 0);

            if(layoutManager != null) {
                layoutManager.scrollToPosition(savedListItem);
            }
        }

        if((playlist != null) && (audioService != null)) {
            boolean sameList;

            if(autoPlayTrack >= 0) {
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() ||
                        ((audioService.isPaused() && (!sameList)))) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when playback was not started, so it is
                // tried only once.
                autoPlayTrack = -1;
            } else if(autoPlayFirst) {
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() ||
                        ((audioService.isPaused() && (!sameList)))) {
                    playTrack(0);
                }
            } else {
                // Without a pending request the method returns before clearing autoPlayFirst,
                // which is already false in that case.
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Refuses when external storage is not mounted, when the index gives no item, for live
     * streams, and for ringtones on devices without telephony. Otherwise it hands the item,
     * playlist folder and RingtoneManager type to SetRingtoneService, which reports back through
     * SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type) {
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if(playlist != null) {
            if(this.playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if(item != null) {
                if(item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the stored shuffle mode by enum name, falling back to SEQUENTIAL when nothing is
     * stored.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if(playlistMode == null) {
            if(playlist != null) {
                return playlist.shuffleMode;
            }
            if(audioService != null) {
                return audioService.getShuffleMode();
            }
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * The mode is applied to both the activity's and the service's playlist objects, since they
     * may be separate instances, then stored with commit, which writes synchronously before the
     * toast appears.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told first, then the local playlist, then the mode is stored under
     * REPEAT_MODE; repeat modes given in the constructors are OFF and do not read this value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE; the same named file stores the shuffle and repeat preferences.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app196718.AudioActivity", 0);
    }

    // Carries the playback position over from the service's copy of the playlist into a freshly loaded one.
    private void mergePlaylist(Playlist newPlaylist) {
        // Callers set the playlist field to newPlaylist first, so the matches check compares the
        // service's list with the new one. If they differ but are the same playlist, the index
        // comes from the service's current index when it still points at the service's current
        // item, or else from searching the new list by item and then by URI. A different playlist
        // returns early without handing anything to the service.
        if(audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if(current != null) {
                Playlist.prepare();
                if(!current.matches(playlist)) {
                    if(!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null) {
                            index = newPlaylist.indexOf(item);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied over so the rows show paused or playing
                // correctly on the new instance.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The playlist is handed to the manager through its static holder before SAVE is sent, because
     * the intent only carries the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev130378.app196718.Radio7821.PlaylistManager.action.SAVE", null, this, Radio7821_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7821_playlist.json");
        Radio7821_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(saveIntent);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) for refreshList to scroll
     * back to, plus the playlist's player state name and current index. The local playlist
     * variable mirrors the field.
     */
    private void savePlaybackState() {
        SharedPreferences settings;
        Playlist playlist;

        if(layoutManager != null) {
            int newIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(-1 == newIndex) {
                newIndex = 0;
            }
            settings = getPreferences(Context.MODE_PRIVATE);
            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null) {
                    editor.putInt("listIndex", newIndex);
                    playlist = this.playlist;
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int current = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", current);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Both result actions of SetRingtoneService are recognised but cause no change on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED install the manager's current playlist with repeat off and the stored
     * shuffle mode, merge the service position and refresh the rows. LOADED also saves the list
     * and updates controls; EXPANDED hides the refresh progress. NOT_LOADED starts an expansion,
     * and an ERROR with ERROR_EXPANDING status hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev130378.app196718.Radio7821.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean switchService = false;
            if(loaded) {
                // Whether the service should follow the new list is decided before the playlist
                // field is replaced, because it compares the service's list with the one being
                // replaced.
                if(audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    switchService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio7821_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if(switchService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // As in onServiceConnected, paused playback of this playlist starts the
                    // blinking time label.
                    if(audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
                return;
            }
            // A missing or stale cached file leads here, so the playlist is rebuilt from resources
            // instead.
            if("com.mivorio.dev130378.app196718.Radio7821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if("com.mivorio.dev130378.app196718.Radio7821.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    switchService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio7821_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    if(switchService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshMenuItem();
                return;
            }
            // Only ERROR broadcasts reach the status switch; ERROR_SAVING and ERROR_LOADING leave
            // the screen unchanged.
            if(!"com.mivorio.dev130378.app196718.Radio7821.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app196718.Radio7821.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");
                if(status != null) {
                    switch(PlaylistStatus.valueOf(status)) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshMenuItem();
                        return;
                    default:
                        return;
                    }
                }
            }
        }
    }

    /**
     * Registered for the cache service's STATUS_CHANGE broadcast; it takes no action on it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * All broadcasts are ignored unless the service is playing this playlist, so playback started
     * from another screen does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isPlayingPlaylist()) {
                return;
            }
            if("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);
                String title;

                // Playing refreshes the controls and stops blinking. Stopped resets the seek bar,
                // time and buttons and blanks any real title. Paused starts the blink, and
                // Preparing shows the new title and resets the time. Every state change redraws
                // the rows so their play indicators follow.
                switch(AudioService.PlaybackState.valueOf(state)) {
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    if((progressBlinker != null) && (currentTimeView != null)) {
                        progressBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                case Stopped:
                    if(seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if(seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    if((progressBlinker != null) && (currentTimeView != null)) {
                        progressBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // The no_track placeholder is left in place, and any other title is cleared
                    // when playback stops.
                    if((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                        setTrackTitle(title);
                    }
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    if(progressBlinker != null) {
                        progressBlinker.start();
                    }
                    break;

                case Preparing:
                    if(audioService != null) {
                        title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    updatePlayPauseButtons(true);
                    if((progressBlinker != null) && (currentTimeView != null)) {
                        progressBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if(seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                default:
                    break;
                }
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if(playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED".equals(action)) {
                int position;

                if(seekBar != null) {
                    // The seek position extra defaults to 0 when missing, showing the start of the
                    // track.
                    position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);

                    String newTime;
                    seekBar.setProgress(position);
                    newTime = TimeFormatter.format(position);
                    setCurrentTime(newTime);
                } else {
                    position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);

                    String newTime = TimeFormatter.format(position);
                    setCurrentTime(newTime);
                }
            } else if("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");

                // An empty title becomes the no_track placeholder. When the service is stopped and
                // the screen already shows something other than that placeholder, the incoming
                // title is blanked instead.
                if((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if(audioService != null) {
                    if((audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");

                // Error messages replace the title line so the user sees why playback failed; a
                // broadcast without a message leaves the title as it is.
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * True only when the service is known, this screen has a playlist, and the service's playlist
     * is the same one; most playback UI updates depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * One listener serves both buttons and tells them apart by its which value (BUTTON_POSITIVE
     * -1, BUTTON_NEGATIVE -2); dismissing with back or outside the dialog goes to the cancel
     * listener.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener whatToDo, DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, whatToDo).
                setNegativeButton(android.R.string.cancel, whatToDo).
                setOnCancelListener(onCancel);
        AlertDialog dlg = builder.create();
        dlg.show();
    }
    /**
     * Expanding the refresh item's action view shows the progress indicator. Without a menu item
     * the request is recorded in progressWhenReady and onCreateOptionsMenu applies it later.
     */
    private void showRefreshMenuItem() {
        boolean pending = true;

        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        progressWhenReady = pending;
    }

    /**
     * Collapsing ends the progress display, and the pending flag is cleared so a menu built later
     * does not show it again.
     */
    private void hideRefreshMenuItem() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Listener for remote stream lookups: a result opens the track dialog, while errors only
     * record the URL when the code is one of the two listed.
     */
    final class TrackInfoDownloadListener implements TrackInfoListener
    {
    	final Radio7821 radio;
    	final AudioItem item;

    	TrackInfoDownloadListener(Radio7821 radio, AudioItem item) {
    		this.radio = radio;
    		this.item = item;
    	}

    	@Override
    	public final void onTrackInfo(TrackInfo2 trackInfo)
    	{
    		radio.showTrackInfoDialog(item, trackInfo);
    	}

    	@Override
    	public final void onError(String url, int errorCode)
    	{
    		switch (errorCode) {
    		// Remember the URL as bad for these error codes.
    		case -3:
    		case -1:
    			radio.lastBadUrl = url;
    			break;

    		default:
    			break;
    		}
    	}
    }

    /**
     * Used for asset and stream fetches. It closes the progress dialog, fills the dialog fields
     * and opens dialog 2. Artist, album and year become empty strings only when the whole info
     * object is null; otherwise they are copied as given.
     */
    final class TrackInfoCallbackListener implements TrackInfoCallback
    {
    	final Radio7821 radio;
    	final AudioItem item;

    	TrackInfoCallbackListener(Radio7821 radio, AudioItem item) {
    		this.radio = radio;
    		this.item = item;
    	}

    	@Override
    	@SuppressWarnings("deprecation")
    	public final void onTrackInfo(TrackInfo trackInfo)
    	{
    		radio.removeDialog(3);
    		radio.trackInfoTask = null;

    		// Put info into dialog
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
    		radio.trackInfoItem = null;
    		radio.showDialog(2);
    	}
    }

    /**
     * Shows dialog 2 with only the item's title and description. Unlike the callback, this clears
     * the pending item before filling the fields.
     */
    final class TrackInfoFallbackRunnable implements Runnable {
    	final Radio7821 radio;
    	final AudioItem item;

    	TrackInfoFallbackRunnable(Radio7821 radio, AudioItem item) {
    		this.radio = radio;
    		this.item = item;
    	}

    	@Override
    	public final void run() {
    		// The progress dialog is removed first so it is not left on screen behind the details
    		// dialog.
    		radio.removeDialog(3);
    		radio.trackInfoTask = null;
    		radio.trackInfoItem = null;

    		// Put default info into dialog
    		radio.trackTitle = item.title;
    		radio.trackArtist = "";
    		radio.trackAlbum = "";
    		radio.trackYear = "";
    		radio.trackShoutcast = "";
    		radio.trackDescription = item.description;
    		radio.trackInfoScrollY = 0;
    		radio.showingTrackInfo = true;
    		radio.showDialog(2);
    	}
    }

    /**
     * Posted when dialog 3 opens with no item to look up; it closes that dialog and reports the
     * failure in a toast.
     */
    final class TrackInfoErrorRunnable implements Runnable {
    	final Radio7821 radio;

    	TrackInfoErrorRunnable(Radio7821 radio) {
    		this.radio = radio;
    	}

    	@Override
    	public final void run() {
    		radio.removeDialog(3);
    		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }
}
