/*
 * Drives a playlist screen for streamed and cached audio. The track list comes either from
 * Radio40677_PlaylistManager, which loads or expands it in a service and reports back by local
 * broadcast, or is built straight from resource arrays, and is shown in a RecyclerView. Playback
 * runs in a bound AudioService and cache bookkeeping in a bound AudioCacheService; onStart binds
 * both and registers the receivers, and onStop saves, unbinds and unregisters them, so playlist,
 * audioService and audioCacheService may be null between those calls. Controls and menus send
 * action intents to the services, while receivers and a one-second runnable feed playback state
 * back into the title, time and play/pause views. Setting a sound walks a chain of settings and
 * storage permission steps, and track info moves from a progress dialog (id 3) to a details dialog
 * (id 2).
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
 * Acts as its own click listener for the player buttons and as the adapter's item-click and
 * context-menu listener, so PlaylistAdapter instances are created with this activity passed in for
 * those roles.
 */
public class Radio40677 extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Set in playerConnection.onServiceConnected; together with serviceBinding it keeps onStart
	 * and playTrack from binding a second time, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called and before the connection callback arrives; onStop
	 * treats it like serviceBound when deciding whether to unbind both connections.
	 */
	private boolean serviceBinding = false;
	/**
	 * Set to true when the framework asks for a retained instance across a configuration change
	 * and reset to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Menu item whose action view is expanded and collapsed as the refresh animation; null until
	 * onCreateOptionsMenu finds it, or when the menu drops the refresh entry.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that a refresh started before the options menu existed, so onCreateOptionsMenu can
	 * start the animation once the item is found; it is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * True when the playlist is built from expandable resources, which keeps the refresh entry in
	 * the options menu; false makes onCreateOptionsMenu remove it.
	 */
	private boolean refreshNeeded;
	/**
	 * Whether the resource playlist needs expansion by the manager service; it decides whether
	 * onStop saves the list and onRestart checks the expansion status.
	 */
	private boolean playlistExpandable;
	private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * The running cache reconciliation task; created when the cache service connects and cancelled
     * in onStop so it does not touch the list after the screen stops.
     */
    private CacheUpdateTask infoTask;
    private Playlist playlist;
    private AudioService audioService;
	/**
	 * -1 means not resolved yet; onCreate fills it from AppIconResolver, and it is passed back
	 * when building the fallback share text.
	 */
	int themeId = -1;
	/**
	 * Display rotation read once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * These three flags gate both the context menu entries and the handlers for groups 1, 2 and 3;
	 * with a flag false, that sound type is neither offered nor acted on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Sound request in flight across the permission round trip: 1 is ringtone, 2 notification and
	 * 3 alarm, matching both the context menu group and the permission request code. -1 means
	 * nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist position of the track to set as a sound; kept with pendingRequestCode so the result
	 * callbacks know which item to use after the user returns.
	 */
	private int pendingRequestValue = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
     * once, either when the list is shown with a bound service or when the player connects.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to start when no explicit track is given; onCreate resets it to false and
     * both consumers clear it after use.
     */
    private boolean pendingAutoPlay;
	private int toolbarColor;

	private static boolean enabledFlag = true;
	/**
	 * Shared helper that answers isParentReachable for every instance of this screen.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Builds the event name by lowercasing the prefix, giving "radio_event".
     */
    private static String getEventName() { return "Radio".toLowerCase() + "_event"; }

	// Track Info
	boolean showingTrackInfo;
	/**
	 * Text shown in the track info dialog (id 2); these fields are filled by showTrackInfo or the
	 * track info callbacks, read in onPrepareDialog, and saved and restored with the instance
	 * state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Content view of the track info dialog, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's scroll view; saved while the dialog shows and
	 * re-applied in onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Item whose info is being fetched; while it is non-null the progress dialog is considered
	 * open, and onCreate treats a restored value as a sign the info dialog was in use.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task, so the progress dialog's cancel listener and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTaskRef;
	/**
	 * Uri of the last live stream whose info request failed with code -1 or -3; isNewHtml compares
	 * against it so the same stream is not fetched again. Volatile so a write made on another
	 * thread is seen.
	 */
	volatile String lastBadHtml;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio40677_activity_title);
	}

	/**
	 * Raw AsyncTask whose background step returns a Boolean saying whether any cache state
	 * changed; the activity field must be set before execute because doInBackground reads it
	 * immediately.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		/**
		 * Owning screen, assigned by cacheConnection before execute; the task reads its playlist,
		 * services and recycler view.
		 */
		Radio40677 activity;

		// Use the cache service to verify that all 'cached' items still exist or
		// that 'non-cached' items have been cached. Mark files as 'online' or 'cached'
		// as appropriate and return true if anything's changed
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Returns false at once when there is no playlist or the cache service is not bound
			// yet, so the list is not redrawn.
			boolean didChange = false;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			if (playlist == null || activity.audioCacheService == null) {
				return new Boolean(didChange);
			}

	    	// Both preferences are read once per run; turning caching off makes every cached entry
	    	// below lose its downloaded mark.
	    	boolean keepCached = CachePrefs.isCachingEnabled();
	    	boolean downloadQueued = CachePrefs.isAutoDownloadEnabled();

			// With a bound player the loop also derives playback states for the entries; without
			// one, the else branch only reconciles files.
			if (audioService != null) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				AudioItem currentItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();
				String currentUri;
				// Stops early on cancellation, which onStop requests, so a long list is not walked
				// after the screen goes away.
				for (int i = 0, trackCount = playlist.size(); i < trackCount && !isCancelled(); i++) {
					AudioItem item = playlist.getItem(i);
					if (item != null) {
						currentUri = item.uri;
						boolean sameTrack = item.matches(currentItem);
						if (activity.audioCacheService.hasItem(currentUri)) {
							CacheItem ci = activity.audioCacheService.getItem(currentUri);
							// An entry marked cached loses the mark when caching is off or its
							// file has vanished, e.g. a deleted file with caching on still gives
							// setDownloaded(uri, false).
							if (ci.cached) {
								if (!keepCached || !activity.cachedFileExists(ci.fileName)) {
									activity.audioCacheService.setDownloaded(currentUri, false);
									didChange = true;
								}
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								if (keepCached && activity.cachedFileExists(ci.fileName)) {
									activity.audioCacheService.setDownloaded(currentUri, true);
								} else {
									activity.audioCacheService.setState(currentUri, CacheItem.CacheState.NONE);
								}
								didChange = true;
							}
							CacheItem.CacheState state = ci.state;
							// Queued entries are only started when auto download is on, and never
							// for live streams or items that are not cacheable.
							if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								if (!sameList || !sameTrack) {
									activity.audioCacheService.setState(currentUri, CacheItem.CacheState.STOPPED);
									didChange = true;
								}
							}
						}

						// The service's current track gets its live state: STREAMING or PLAYING
						// while playing, PAUSED while paused; a stopped player leaves its entry
						// alone.
						if (sameList && sameTrack) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									activity.audioCacheService.setState(currentUri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setState(currentUri, CacheItem.CacheState.PLAYING);
								}
								didChange = true;
							} else if (audioService.isPaused()) {
								activity.audioCacheService.setState(currentUri, CacheItem.CacheState.PAUSED);
								didChange = true;
							}
						}
					}
				}
			} else {
				// No player bound: only the cached flag and DOWNLOADED state are reconciled with
				// the files on disk.
				String currentUri;
				for (int i = 0, trackCount = playlist.size(); i < trackCount && !isCancelled(); i++) {
					AudioItem item = playlist.getItem(i);
					if (item != null) {
						currentUri = item.uri;
						if (activity.audioCacheService.hasItem(currentUri)) {
							CacheItem ci = activity.audioCacheService.getItem(currentUri);
							if (ci.cached) {
								if (!keepCached || !activity.cachedFileExists(ci.fileName)) {
									activity.audioCacheService.setDownloaded(currentUri, false);
									didChange = true;
								}
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								if (keepCached && activity.cachedFileExists(ci.fileName)) {
									activity.audioCacheService.setDownloaded(currentUri, true);
								} else {
									activity.audioCacheService.setState(currentUri, CacheItem.CacheState.NONE);
								}
								didChange = true;
							}
						}
					}
				}
			}

			return new Boolean(didChange);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Runs on the main thread; the whole list is redrawn only when not cancelled and the
			// background step reported a change.
			if (!isCancelled() && ((Boolean)result).booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

    /**
     * Mirrors AudioService playback broadcasts into the control bar; every action is ignored
     * unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;

			else if ("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState name; Enum.valueOf throws on null or
				// an unknown name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// A new track is starting: show its title, show the pause button, stop
					// blinking and zero the seek bar and time.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						exitToRemote();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// Stopped: the title is cleared unless it already shows the no-track text.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						exitToRemote();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						exitToRemote();
						break;
					// Paused: the time view starts blinking through the BlinkTimer until
					// exitToRemote stops it.
					case Paused:
						updatePlayPauseButtons(false);
						pauseSeekBar();
						break;
					default:
						break;
				}

				// Update currently playing indicator
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string; otherwise, when the player is stopped
				// and the title is not that string, the text is blanked.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action)) {
				// Errors are shown in place of the title, and only when a message is present.
				String message = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");
				if (message != null) setTrackTitle(message);
			}
	    }
    }

    /**
     * Registered in onStart for cache status-change broadcasts and unregistered in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
	    }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR".equals(action)) {
			}
	    }
    }

    /**
     * Handles Radio40677_PlaylistManager results: a loaded or expanded list replaces the screen's
     * playlist, a missing saved list starts an expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app196718.Radio40677.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced: true when the service has no
				// list yet or is on the old version of this one, so only then is the new list
				// pushed to it.
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The loaded list always gets repeat OFF and the shuffle mode stored in
				// preferences, whatever it was saved with.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// The manager hands the list over through its static current-playlist slot, not
				// through the broadcast intent.
				Playlist newPlaylist = Radio40677_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Check if current track is set OK
					syncPlaylistWithService(playlist);

					// Update the UI
					refreshPlaylistView();

					// Save the new state
					savePlaylist();

					// The second setPlaylist and player type also cover the case where
					// syncPlaylistWithService returned early.
					if (samePlaylist) {
						// Update the player
						audioService.setPlaylist(playlist);
						// Player type 3 is the value every call in this class gives the service.
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					// If the service is paused on this list, restart the time blink that the UI
					// refresh does not start.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							pauseSeekBar();
						}
					}
				}
			}
			else if ("com.mivorio.dev130378.app196718.Radio40677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Load the resources
				expandPlaylist();
			}
			else if ("com.mivorio.dev130378.app196718.Radio40677.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as the loaded case but without saving here, since expandPlaylist asks the
				// manager to save after expanding; the refresh animation stops even when no list
				// came back.
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio40677_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Check if current track is set OK
					syncPlaylistWithService(playlist);

					// Update the UI
					refreshPlaylistView();

					if (samePlaylist) {
						// Update the player
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev130378.app196718.Radio40677.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev130378.app196718.Radio40677.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING has an effect; a status name that is not a PlaylistStatus
				// makes valueOf throw.
				String statusName = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}

	    }
    }

	// Keep the current track of the player when it gets the new playlist
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		// Hands newPlaylist to the service while keeping its current track. If the service is on a
		// different list it keeps that list. If its list is not the screen's and is the same as
		// newPlaylist, the index is re-derived, e.g. a service on the item now at position 2 of
		// the new list gets setCurrentIndex(2).
		if (audioService != null && newPlaylist != null) {
			Playlist listening = audioService.getPlaylist();
			if (listening != null) {
				Playlist.prepare();

				// When the service's list matches the screen's list, no index repair is needed and
				// only the state copy and hand-over follow.
				if (!listening.matches((Object)playlist)) {
					if (!listening.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = listening.getCurrentIndex();
					// The index needs repair when the service's list has none or the item at it
					// differs from what the service reports as current.
					boolean fixCurrent = currentIndex == -1 || !AudioItem.areSame(listening.getItem(currentIndex), audioService.getCurrentItem());
					if (fixCurrent) {
						currentIndex = -1;
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Looks the item up by identity first and falls back to its uri; an
							// index that stays -1 fails isValidIndex and leaves newPlaylist's own
							// index.
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
					}

					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Copies the player state so the new list carries it, e.g. into savePlaybackState.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

    /**
     * With no menu item yet, only the flag is set and onCreateOptionsMenu starts the animation
     * later.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        progressWhenReady = refreshMenuItem == null;
    }

    /**
     * Clears progressWhenReady too, so a recreated menu does not restart the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

	/**
	 * Registers a freshly built expander as the manager's current playlist, then asks the manager
	 * service to fill it from the four resource arrays and save the result to the JSON file; the
	 * answer arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist()
	{
        final Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio40677.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio40677_PlaylistManager.class);
        // Repeat is forced OFF and shuffle comes from preferences, matching what the receiver
        // applies to loaded lists.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.storageKey = "Radio40677/radio_playlist_196718_130378_40677";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();

        Radio40677_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", R.array.Radio40677_track_files);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio40677_track_titles);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio40677_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio40677_track_types);

        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio40677_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
	}

	/**
	 * Asks the manager to read the saved JSON list, passing an age limit in milliseconds; callers
	 * pass 86400000, which is 24 × 60 × 60 × 1000, one day, or 0.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio40677.PlaylistManager.action.LOAD", null, this, Radio40677_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio40677_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Publishes the current list through the manager's static slot before starting the SAVE
	 * action, so the manager saves this list.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio40677.PlaylistManager.action.SAVE", null, Radio40677.this, Radio40677_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio40677_playlist.json");
		Radio40677_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this returns
	 * true there.
	 */
	private boolean canWriteSettings()
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return android.provider.Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Devices reporting PHONE_TYPE_NONE cannot take a ringtone; a missing TelephonyManager is
	 * treated as having phone service.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager m = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return m == null || m.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Both buttons share one listener, so each caller tells them apart by the whichButton
	 * argument; a back-press cancel goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * First step of the chain: remembers the request, then on OK opens the system write-settings
	 * screen for this package with request code 50, whose result onActivityResult handles. Cancel
	 * or the negative button clears the pending request.
	 */
	private void requestWriteSettingsPermission(int code, final int parameter)
	{
		pendingRequestCode = code;
		pendingRequestValue = parameter;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					switch (whichButton) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev130378.app196718"));
							startActivityForResult(intent, 50);
							break;

						default:
							pendingRequestCode = -1;
							pendingRequestValue = -1;
							break;
					}
				}
			},  new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRequestValue = -1;
				}
			});
	}

	/**
	 * Second step: remembers the request and either asks for storage permission, with the sound
	 * code as the request code so onRequestPermissionsResult can map it back, or, when already
	 * granted, sets the sound at once and clears the pending request.
	 */
	private void requestStoragePermissionAndSet(int code, final int parameter)
	{
		pendingRequestCode = code;
		pendingRequestValue = parameter;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode equals code here, as it was set at
										// the top of this method.
										ActivityCompat.requestPermissions(Radio40677.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									default:
										pendingRequestCode = -1;
										pendingRequestValue = -1;
										break;
								}
							}
						},  new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestValue = -1;
							}
						});

			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						code);

			}
		} else {
			// Permission has already been granted
			switch (code) {
				// Code 1 maps to a ringtone, 2 to a notification sound and 3 to an alarm; any
				// other code sets nothing.
				case 1:
					setItemAsSound(parameter, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setItemAsSound(parameter, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setItemAsSound(parameter, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestValue = -1;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: with permission still missing the request is
		// dropped, otherwise the chain continues with the storage step for the remembered sound
		// and position.
		if (requestCode == 50)
		{
			if (!canWriteSettings()) {
				pendingRequestCode = -1;
				pendingRequestValue = -1;
			} else if (pendingRequestCode != -1 && pendingRequestValue != -1) {
				requestStoragePermissionAndSet(pendingRequestCode, pendingRequestValue);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// The request code is the sound code from requestStoragePermissionAndSet; the position
		// comes from pendingRequestValue. The pending request is cleared after the switch for
		// every code, including unrelated ones passed to super.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// A denial or cancelled request leaves the sound unset with no message.
					setItemAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingRequestValue = -1;
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		int id = 0;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(id);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the track is not a live stream and, for ringtones, that the device has phone service; it
	 * then passes the item, playlist folder and sound type to SetRingtoneService.
	 */
	private void setItemAsSound(int position, int soundType)
	{
		String status = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(status)) {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (item != null) {
			if (item.type.isLiveStream()) {
		    	Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			} else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
		    	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		    } else {
		    	Intent intent = new Intent(this, SetRingtoneService.class);
		    	intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", item);
		    	intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		    	intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", soundType);
		    	startService(intent);
		    }
		} else {
        	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Negative positions are ignored; otherwise the tapped row starts playing.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action and item ids the playlist position: 6 is track info, 1 ringtone,
     * 2 notification, 3 alarm and 4 share; onContextItemSelected decodes them. Invalid positions
     * get no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    	if (playlist != null && playlist.isValidIndex(position)) {
    		AudioItem item = playlist.getItem(position);
    		if (item != null) {
    			menu.setHeaderTitle(item.title);
    			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    		} else {
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
    		if (ringtoneAllowed && hasPhoneService()) {
    			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    		}
    		if (notificationAllowed) {
    			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    		}
    		if (alarmAllowed) {
    			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    		}
    		if (shareMenuEnabled) {
    			menu.add(4, position, 0, R.string.audio_context_menu_share);
    		}
    	}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// The item id holds the playlist position; -1 is left to the base class.
    	int itemId = item.getItemId();
    	if (itemId == -1) {
    		return super.onContextItemSelected(item);
    	}
    	int groupId = item.getGroupId();
    	// Track info: the item is remembered and the progress dialog shown; onPrepareDialog for id
    	// 3 starts the fetch.
    	if (groupId == 6) {
    		if (playlist != null) {
    			AudioItem selected = playlist.getItem(itemId);
    			if (selected != null) {
    				selected.type.isLiveStream();
    				pendingTrackItem = selected;
    				showDialog(3);
    			}
    		}
    		return true;
    	}

    	switch (groupId) {
    		case 1:
    			// Each sound group first needs write-settings permission and then storage
    			// permission; without the first, the settings dialog is shown and the chain
    			// resumes from onActivityResult.
    			if (ringtoneAllowed) {
    				if (canWriteSettings()) {
    					requestStoragePermissionAndSet(1, itemId);
    				} else {
    					requestWriteSettingsPermission(1, itemId);
    				}
    			}
    			return true;
    		case 2:
    			if (notificationAllowed) {
    				if (canWriteSettings()) {
    					requestStoragePermissionAndSet(2, itemId);
    				} else {
    					requestWriteSettingsPermission(2, itemId);
    				}
    			}
    			return true;
    		case 3:
    			if (alarmAllowed) {
    				if (canWriteSettings()) {
    					requestStoragePermissionAndSet(3, itemId);
    				} else {
    					requestWriteSettingsPermission(3, itemId);
    				}
    			}
    			return true;
    		case 4:
    			if (shareMenuEnabled) {
    				Intent intent = null;
    				if (playlist != null) {
    					AudioItem selected = playlist.getItem(itemId);
    					if (selected != null) {
    						// Falls back to the app label when the item description comes back
    						// empty.
    						String contentText = describeItem(selected);
    						if (contentText.length() == 0) {
    							contentText = getString(R.string.listening_to, AppIconResolver.getLabel(this, themeId));
    						}
    						intent = new Intent(Intent.ACTION_SEND);
    						intent.setType("text/plain");
    						intent.putExtra(Intent.EXTRA_TEXT, contentText);
    					} else {
    						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    					}
    				} else {
    					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    				}
    				if (intent != null) {
    					startActivity(intent);
    				}
    			}
    			return true;
    		// Download then play: a PLAY PendingIntent for this track is handed to the cache
    		// service, or to a DOWNLOAD intent when the service is not bound, so playback starts
    		// once the file is downloaded. Live streams and non-cacheable items are skipped.
    		case 11:
    			if (playlist != null) {
    				AudioItem selected = playlist.getItem(itemId);
    				if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
    					// Fresh request codes from IdGenerator keep the two PendingIntents
    					// distinct, since extras do not count when PendingIntents are matched.
    					int requestCode = IdGenerator.next();
    					Playlist currentPlaylist = playlist;
    					String title = selected.title;
    					Intent playIntent = new Intent("com.mivorio.dev130378.app196718.audio.action.PLAY", null, this, AudioService.class);
    					playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", itemId);
    					playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
    					if (currentPlaylist != null) {
    						playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID", currentPlaylist.id);
    					}
    					playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX", Radio40677_PlaylistManager.getActionPrefix());
    					if (title != null && !title.isEmpty()) {
    						playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TITLE", title);
    					}
    					// The playlist load intent travels with the play intent, so the service
    					// can reload the JSON list by itself.
    					Intent loadIntent = Radio40677_PlaylistManager.createLoadIntent(this, "Radio40677_playlist.json");
    					playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT",
    							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
    					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
    					if (playPendingIntent == null) {
    						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
    						return true;
    					}
    					if (audioCacheService != null) {
    						audioCacheService.download(selected.uri, false, true, playPendingIntent);
    					} else {
    						Intent downloadIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    						downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", selected.uri);
    						downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", true);
    						downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT", playPendingIntent);
    						startService(downloadIntent);
    					}
    					getEventName();
    					getActivityTitleForAnalytics();
    					return true;
    				}
    			}
    			return true;
    		// Download only, without autoplay; the bound service is used directly when available.
    		case 12:
    			if (playlist != null) {
    				AudioItem selected = playlist.getItem(itemId);
    				if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
    					if (audioCacheService != null) {
    						audioCacheService.download(selected.uri);
    						return true;
    					}
    					Intent downloadIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    					downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", selected.uri);
    					downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false);
    					startService(downloadIntent);
    				}
    			}
    			return true;
    		// Cancelling needs the bound cache service; without it nothing happens.
    		case 13:
    			if (playlist != null && audioCacheService != null) {
    				AudioItem selected = playlist.getItem(itemId);
    				if (selected != null) {
    					audioCacheService.cancelDownload(selected.uri);
    				}
    			}
    			return true;
    		case 14:
    		case 15:
    			playTrack(itemId);
    			getEventName();
    			getActivityTitleForAnalytics();
    			return true;
    		// Pause and stop apply only when the service is playing this list and the chosen row
    		// is its current track.
    		case 16:
    			if (audioService != null && playlist != null
    					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
    				audioService.playerType = 3;
    				audioService.setAutoPlay(false);
    				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    			}
    			return true;
    		case 17:
    			if (audioService != null && playlist != null
    					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
    				audioService.playerType = 3;
    				audioService.setAutoPlay(false);
    				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    			}
    			return true;
    		// Rewind: the current track of this list is sought to 0 and its stored cache position
    		// cleared; for any other track only the stored position is cleared, when the cache
    		// service is bound.
    		case 18:
    			if (audioService != null && playlist != null) {
    				boolean changed = false;
    				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
    					audioService.playerType = 3;
    					audioService.setAutoPlay(false);
    					audioService.seekTo(0);
    					if (audioCacheService != null) {
    						audioCacheService.setPosition(playlist.getUri(itemId), 0);
    					}
    					changed = true;
    				} else if (audioCacheService != null) {
    					audioCacheService.setPosition(playlist.getUri(itemId), 0);
    					changed = true;
    				}
    				if (changed) {
    					RecyclerView.Adapter adapter = recyclerView.getAdapter();
    					if (adapter != null) {
    						adapter.notifyDataSetChanged();
    					}
    				}
    			}
    			return true;
    		// Deletes the cached file, through the bound service when present or otherwise through
    		// a DELETE intent.
    		case 19:
    			if (playlist != null) {
    				AudioItem selected = playlist.getItem(itemId);
    				if (selected != null) {
    					if (audioCacheService != null) {
    						audioCacheService.delete(selected.uri);
    						return true;
    					}
    					Intent deleteIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
    					deleteIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", selected.uri);
    					startService(deleteIntent);
    				}
    			}
    			return true;
    		default:
    			return super.onContextItemSelected(item);
    	}
    }

	/**
	 * Moves the list's current index, then, if the adapter has an item at that position and the
	 * service is bound, gives the service this list and starts PLAY at that index. Without a bound
	 * service only the index changes.
	 */
	private void playTrack(int position)
	{
    	if (playlist != null) {
    		playlist.setCurrentIndex(position);
    	}
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	AudioItem item = adapter != null ? adapter.getItem(position) : null;
    	if (item != null) {
    		if (audioService != null) {
    			audioService.setPlaylist(playlist);
    			audioService.playerType = 3;
    			audioService.setAutoPlay(false);

    			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    			intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", position);
    			startService(intent);
	    		// Dropping the cached title view makes updatePlaybackUi write the service's
	    		// now-playing text again, and setTrackTitle re-finds the view.
	    		trackTitleView = null;

	    		// Binding with the play intent is reached only when serviceBinding was set
	    		// elsewhere, e.g. after onStop cleared the flags.
	    		if (!serviceBound) {
	    			serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	    		} else {
	    			updatePlaybackUi();
	    		}
    		}
    	}
	}

	/**
	 * Creates the adapter on first use or points the existing one at the current list, restores
	 * the scroll position saved by savePlaybackState, and starts a pending autoplay.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio40677));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore list position
    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    	// "listIndex" is the first fully visible row written by savePlaybackState; 0 when never
    	// saved.
    	if (prefs != null) {
    		final int listIndex = prefs.getInt("listIndex", 0);
	    	if (layoutManager != null) {
	    		layoutManager.scrollToPosition(listIndex);
	    	}
    	}

		// Play the selected track if possible
		if (playlist != null && audioService != null) {
			// An explicit track wins over pendingAutoPlay; it plays only when the service is
			// active or paused on another list, and the request is dropped either way so it runs
			// at most once.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			} else if (pendingAutoPlay) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

    /**
     * Once the cache service connects, it is pointed at the shared cache file, this screen's cache
     * file is merged in, and a CacheUpdateTask reconciles the list's states with the files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the cache service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through serviceReference; the cast assumes this
            // connection is only used with AudioCacheService.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

			// Initialize the cache service
			audioCacheService.setCacheFile("audio_cache.dat");
			// Merged after setCacheFile, so this screen's entries are added to the shared cache.
			audioCacheService.mergeCache("Radio40677_cache.dat");

			// The list's cache states are brought in line with the files now that the cache is known.
			infoTask = new CacheUpdateTask();
			infoTask.activity = Radio40677.this;
			infoTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag and cacheHelper are reset; the service field stays as it was.
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

	private boolean isPlayingThisPlaylist()
	{
		// True only when both are present and the service's list is the same playlist as the
		// screen's; most UI updates and receiver actions depend on it.
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean cachedFileExists(String fileName)
	{
		// Null or empty file names count as missing; the full path is resolved by the cache
		// service.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * Refreshes title, time and buttons from the service when it is on this list; otherwise the
	 * controls are left untouched.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist()) {
			if (!audioService.hasTrack()) {
				setTimeText("0:00");
			} else {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				// A position of -1 means the service has none, shown as 0:00.
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Removing pending callbacks first keeps a single progress loop running
					// however often this is called.
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

    /**
     * Ticks once a second while the service is playing, updating the seek bar if one is attached
     * and the time text; it stops rescheduling itself as soon as playback is not playing.
     */
    private Runnable progressRunnable = new Runnable() {
    	@Override
    	public void run() {
            if (audioService == null)
            	return;

            if (seekBar != null) {
		        // With no position (-1) the bar is set to -1 and the time shows 0:00.
		        int position = audioService.getPosition();
		        if (position != -1) {
			        seekBar.setProgress(position);
		            setTimeText(TimeFormatter.format(position));
		        } else {
			        seekBar.setProgress(position);
		            setTimeText("0:00");
		        }

		        if (audioService.isPlaying()) {
		            seekBar.postDelayed(progressRunnable, 1000);
		        }
            } else {
		        int position = audioService.getPosition();
		        if (position != -1) {
		            setTimeText(TimeFormatter.format(position));
		        } else {
		            setTimeText("0:00");
		        }

		        if (audioService.isPlaying()) {
		            timeCurrentView.postDelayed(progressRunnable, 1000);
		        }
            }
    	}
    };

    /**
     * On connect the UI is synced, a paused list starts blinking, and the playlist is reconciled:
     * an empty service gets this list, while a service already on the same list has its copy
     * adopted by the screen and adapter. Any pending autoplay then starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the audio service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

    		// Get playback state
        	updatePlaybackUi();

    		// Blink the time while our playlist is paused
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
    			pauseSeekBar();
            }

    		// Ensure the player has the correct playlist
	        if (playlist != null && audioService != null) {
	        	// A null or empty list in the service counts as no list.
	        	Playlist listening = audioService.getPlaylist();
	        	if (listening == null || listening.size() == 0) {
	        		audioService.setPlaylist(playlist);
	        		audioService.playerType = 3;
	        		audioService.setAutoPlay(false);
	        	} else {
	        		if (playlist.isSamePlaylist(listening)) {
	    	        	// Taking the service's instance keeps its current index and player state
	    	        	// in the screen.
	    	        	playlist = listening;

	        			// Be sure to maintain player type
	        			audioService.playerType = 3;
	    	        	audioService.setAutoPlay(false);

		            	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		            	if (adapter != null) adapter.setPlaylist(listening);
	        		}
	        	}

				// Autoplay requested at launch runs here when the service connects, since
				// playTrack needs a bound service.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
	        }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService stays set until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Stores the first fully visible row, or 0 when there is none, plus the list's player state
     * and current track, in this activity's private preferences; commit writes synchronously
     * before returning.
     */
    private void savePlaybackState()
    {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) position = 0;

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

	/**
	 * Named preferences file holding the shuffle and repeat settings, separate from the
	 * per-activity preferences that getPreferences returns.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev130378.app196718.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// Stored names must be ShuffleMode constants; valueOf throws IllegalArgumentException
		// otherwise. SEQUENTIAL is the default when nothing is stored.
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only while playing this screen's list; in every other case play is shown.
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * Each tick flips the time view between visible and invisible, giving the paused blink;
	 * exitToRemote and onStop stop it and force the view visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	private void pauseSeekBar()
	{
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Looks up the seek bar only if none is held, then zeroes it and the time text.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Stops the paused blink and forces the time visible, so it never stays hidden after a blink
	 * tick.
	 */
	private void exitToRemote()
	{
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The view is looked up once and kept until onStop clears the seek bar and title references.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText is updated even when the view is missing, and it is what the saved state
		// restores.
		statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Play starts the list's current index, or 0 with no list. Prev and next go through the
	 * service when it is on this list; otherwise they only move the list's own index and redraw.
	 * Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
	 */
	@Override
	public void onClick(View v)
	{
    	Intent intent;

    	if (v != null) switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					// The list is handed over before PLAY so the index refers to this list.
					audioService.setPlaylist(playlist);
		    		audioService.playerType = 3;

		    		intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		    		int index = playlist != null ? playlist.getCurrentIndex() : 0;
		    		intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", index);
		    		intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
					startService(intent);

			        getEventName();
			        getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
		    		intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
		    		intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
	    		boolean sameList = isPlayingThisPlaylist();
	    		if (sameList) {
					intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
	    		} else if (playlist != null) {
	    			playlist.previous();
		    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    		if (adapter != null) adapter.notifyDataSetChanged();
	    		} else {
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    		if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
	    			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	    		} else {
	    			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    		}
				break;
			case R.id.indicator_repeat:
				// With no playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
				break;
    	}
	}

	/**
	 * Applies the mode to the service, the screen's list and the REPEAT_MODE preference; a null or
	 * empty toast text shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast)
	{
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
		if (toast != null && toast.length() > 0) showToast(toast);
	}

	/**
	 * Sets the mode on the screen's list and on the service's list object, then stores it as
	 * PLAYLIST_MODE, which getPlaylistMode reads back.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toast)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist listening = audioService != null ? audioService.getPlaylist() : null;
		if (listening != null) {
			listening.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) showToast(toast);
	}

	/**
	 * ARGB default of white with alpha 0xDF, 223 of 255.
	 */
	private int toolbarColorRaw = 0xDFFFFFFF;
	private int toolbarColorAdjusted = 0xDFFFFFFF;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A colorAdjusted of -1 means take the text color of the toolbar theme. The tint computed into
	 * toolbarColorAdjusted is kept, while the control icons and texts are painted with
	 * toolbarColorRaw.
	 */
	private void applyToolbarTheme(int colorAdjusted)
	{
		if (colorAdjusted == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				toolbarColorRaw = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			toolbarColorRaw = colorAdjusted;
		}
		toolbarColorAdjusted = toolbarColorRaw;
		int resolvedTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resolvedTheme != 0) {
			toolbarColorAdjusted = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resolvedTheme), toolbarColorRaw);
		}

		ImageView iv;
		iv = (ImageView)findViewById(R.id.play);
		if (iv != null) iv.setColorFilter(toolbarColorRaw, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null) iv.setColorFilter(toolbarColorRaw, PorterDuff.Mode.SRC_IN);
		TextView tv;
		tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) tv.setTextColor(toolbarColorRaw);
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) tv.setTextColor(toolbarColorRaw);
		iv = (ImageView)findViewById(R.id.stop);
		if (iv != null) iv.setColorFilter(toolbarColorRaw, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int colorAdjusted) {
		// -1 means no swatch color; the controls background keeps its color and only the tint is
		// reapplied.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout thisLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (thisLayout != null) thisLayout.setBackgroundColor(toolbarColor);
		}

		applyToolbarTheme(colorAdjusted);
	}

	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private String statusText;
	private TextView timeCurrentView;
	private boolean titleVisible = false;

	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private PlaylistLoader cacheHelper;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the control bar, wires the buttons and list, restores saved state, then gets the
	 * playlist: from the manager when the resources are expandable, or built directly when they
	 * are not. While the manager is already busy, only the flags and the animation are restored.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		boolean savedShowingTrackInfo = false;

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio40677_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			stub.setInflatedId(android.view.ViewGroup.NO_ID);
			// Inflate the stub
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

	    recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once; later calls keep the value.
		if (themeId == -1) themeId = AppIconResolver.resolve(this);
		if (icicle != null) {
        	// savedShowingTrackInfo also becomes true when an info fetch was in progress, which
        	// later makes loadPlaylist ask with an age of 0.
        	showingTrackInfo = savedShowingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
        	// Key must match the one used in onSaveInstanceState.
        	lastBadHtml = icicle.getString("LastBad7Html");
	        pendingTrackItem = icicle.getParcelable("GettingTrackInfo");
	        if (pendingTrackItem != null) savedShowingTrackInfo = true;
	        trackInfoTitle = icicle.getString("TrackInfoTitle");
	        trackInfoAlbum = icicle.getString("TrackInfoAlbum");
	        trackInfoArtist = icicle.getString("TrackInfoArtist");
	        trackInfoYear = icicle.getString("TrackInfoYear");
	        trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
	        trackInfoDescription = icicle.getString("TrackInfoDescription");
	        trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
	        statusText = icicle.getString("StatusText");
	        if (statusText != null) setTrackTitle(statusText);
        	progressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
        	refreshNeeded = icicle.getBoolean("NeedRefreshAction");
        	playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
    	// Only a fresh launch reads the autoplay extra, so recreation after rotation does not
    	// restart the track.
    	if (intent != null && icicle == null) {
    		autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    		intent.getBooleanExtra("fromNotification", false);
    	}

    	pendingAutoPlay = false;
        // A list still loading or expanding in the manager will arrive by broadcast, so no new
        // request is made.
        if (!Radio40677_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Radio40677_track_types, R.array.Radio40677_track_files);

        	if (playlistExpandable) {
        		refreshNeeded = true;
        		loadPlaylist(showingTrackInfo || savedShowingTrackInfo ? 0L : 86400000L);
        	} else {
            	// A list that needs no expansion is built synchronously from the resource arrays
            	// with repeat OFF and the stored shuffle mode, then shown.
            	Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.storageKey = "Radio40677/radio_playlist_196718_130378_40677";
                Playlist.PlaylistExpander withResources = playlistExpander.withResources(this,
                		R.array.Radio40677_track_files,
                		R.array.Radio40677_track_titles,
                		R.array.Radio40677_track_descriptions,
                		R.array.Radio40677_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = getPlaylistMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.ownerClassName = getClass().getName();
                playlist = withResources.build();
            	refreshPlaylistView();
        	}
        } else {
        	// Saved state already carries these flags; a fresh launch has to compute them.
        	if (icicle == null) {
        		refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio40677_track_types, R.array.Radio40677_track_files);
        	}
        	if (Radio40677_PlaylistManager.isExpanding(this)) {
        		startRefreshAnimation();
        	}
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Attach to ad control
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    	// Remember the rotation
    	Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	// getDefaultDisplay can give null, hence the check.
    	if (display != null) {
    		displayRotation = display.getRotation();
    	}

		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Binds both services once per start and registers the four receivers with the local broadcast
	 * manager; onStop undoes each, so the null checks keep re-registration to one per start.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Player type preference is read on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent intent = new Intent("com.mivorio.dev130378.app196718.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			// The cache binding shares the guard with the player binding, which is why onStop
			// unbinds it when a player bind was requested.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filterA = new IntentFilter("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED");
			filterA.addAction("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filterA.addAction("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED");
			filterA.addAction("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED");
			filterA.addAction("com.mivorio.dev130378.app196718.broadcast.ERROR");
			filterA.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filterA);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filterB = new IntentFilter("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET");
			filterB.addAction("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR");
			filterB.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filterB);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filterC = new IntentFilter("com.mivorio.dev130378.app196718.Radio40677.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filterC.addAction("com.mivorio.dev130378.app196718.Radio40677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filterC.addAction("com.mivorio.dev130378.app196718.Radio40677.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filterC.addAction("com.mivorio.dev130378.app196718.Radio40677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filterC.addAction("com.mivorio.dev130378.app196718.Radio40677.PlaylistManager.broadcast.ERROR");
			filterC.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filterC);
		}

		if (cacheServiceReceiver == null) {
			IntentFilter filterD = new IntentFilter("com.mivorio.dev130378.app196718.AudioCache.broadcast.STATUS_CHANGE");
			filterD.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheServiceReceiver, filterD);
		}

		// Get playback state
    	updatePlaybackUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saved on every pause so the list position survives the screen leaving.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// After a restart the manager's status decides the next step: an EXPANDED list is expanded
		// again and a SAVED list is reloaded with a one-day age limit.
		if (playlistExpandable) {
			AdManager.refresh();

	    	// Check expansion status
	    	PlaylistStatus status = Radio40677_PlaylistManager.readStatus(this);
	    	if (status == PlaylistStatus.EXPANDED)
	    	{
	    		// Start fully expanding the playlist
	    		expandPlaylist();
	    	}
	    	else if (status == PlaylistStatus.SAVED)
	    	{
	    		// Start reading the playlist from disk
	    		loadPlaylist(86400000L);
	    	}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Keys written here match the ones read in onCreate; the scroll offset is captured only while
	 * the info dialog is open.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	    if (pendingTrackItem != null) {
	    	outState.putParcelable("GettingTrackInfo", pendingTrackItem);
	    }

	    outState.putString("LastBad7Html", lastBadHtml);

	    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    if (showingTrackInfo && trackInfoView != null) {
	        View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

	    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
	    outState.putBoolean("NeedRefreshAction", refreshNeeded);
	    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

	    outState.putString("StatusText", statusText);
	}

	/**
	 * Saves an expandable list unless the manager is busy, cancels the cache task, unbinds both
	 * services, unregisters every receiver, stops the blink and progress loop and drops view
	 * references so they are found again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

        if (playlistExpandable) {
        	if (!Radio40677_PlaylistManager.isSavingOrExpanding(this)) {
        		savePlaylist();
        	}
        }

    	if (infoTask != null) {
    		infoTask.cancel(true);
    		infoTask = null;
    	}

		// Captured before the flags are cleared so the cache connection, bound in the same onStart
		// block, is still unbound.
		boolean bindingRequested = serviceBinding;
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound || bindingRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		if (blinker != null) blinker.stop();
		if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);
		// Ends the progress loop posted on the time view.
		if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressRunnable);

		trackTitleView = null;
		seekBar = null;

        stopRefreshAnimation();
	}

    @Override
    protected void onDestroy() {
    	// Cancel any pending track info request
    	if (trackInfoTaskRef != null) {
    		// Cancels an info fetch so its result does not open a dialog on a destroyed screen.
    		trackInfoTaskRef.cancel(true);
    		trackInfoTaskRef = null;
    	}

    	pendingTrackItem = null;
    	audioService = null;

		super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.radio_list_options_menu, menu);
    	// The share entry is forced into the action bar with its own icon, or removed when the
    	// action is disabled.
    	if (showShareAction) {
    		MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null) {
        		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		if (shareItem != null) {
        			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        			shareItem.setIcon(R.drawable.ic_share_black_24dp);
        		}
        	}
    	} else {
    		menu.removeItem(R.id.share);
    	}

    	// The refresh entry is kept only for expandable lists, and a refresh that started before
    	// the menu existed gets its animation now.
    	if (refreshNeeded) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if (progressWhenReady) startRefreshAnimation();
    	} else {
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
    	return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// Cases that set processed false are also passed to the base class.
    	boolean processed = true;

        switch (item.getItemId())
        {
        case R.id.goto_current_track:{
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
    	}
    	case R.id.refresh:{
    		// Save the list position and update the playlist
			savePlaybackState();
        	// The list position is saved first, then the manager re-expands the list from the
        	// resources.
        	expandPlaylist();
	        getEventName();
	        getActivityTitleForAnalytics();
			break;
    	}
    	case R.id.repeat_mode_all:{
    		if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
    		else processed = false;
			break;
    	}
    	case R.id.repeat_mode_off:{
    		if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
    		else processed = false;
			break;
    	}
    	case R.id.repeat_mode_single:{
    		if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
    		else processed = false;
			break;
    	}
    	case R.id.share: {
    		String contentText = "";
			// The share text is built from the now-playing title and, for remote items, their uri;
			// without a track it describes the list's current item, and an empty result falls back
			// to the app label.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					contentText = getString(R.string.listening_to, title);
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.isRemote()) {
					if (contentText.length() > 0) contentText += " ";
					contentText += current.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				contentText = describeItem(playlist.getCurrentItem());
        	}
        	if (contentText.length() == 0) {
    			contentText = getString(R.string.listening_to, AppIconResolver.getLabel(this, themeId));
        	}

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, contentText);
            startActivity(intent);
            break;
    	}
    	// Shuffle entries apply the mode silently and still pass the item on to the base class.
    	case R.id.shuffle_mode_off:{
    		setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    		processed = false;
			break;
    	}
    	case R.id.shuffle_mode_on:{
    		setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
    		processed = false;
			break;
    	}
    	case R.id.stop: {
    		if (audioService != null) {
	    		startService(new Intent(audioService.getStopAction(), null, Radio40677.this, audioService.getClass()));
    		}
    		break;
    	}
        default:
        	processed = false;
            break;
        }

        if (!processed) {
        	return super.onOptionsItemSelected(item);
        }

        return true;
    }

	/**
	 * Builds a share line from an item: title "Song", album "A" and year "1999" give "Song (A,
	 * 1999)", a remote item also gets its uri, and an item without a title uses its uri. The
	 * result is wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
        String contentText = "";

        if (item != null) {
	    	String title = item.title;
	    	if (title != null && title.length() > 0) {
	    		String album = item.album;
	    		String artist = item.artist;
	    		String year = item.year;
	    		boolean haveAlbum = album != null && album.length() > 0;
	    		boolean haveArtist = artist != null && artist.length() > 0;
	    		boolean haveYear = year != null && year.length() > 0;

	    		if (haveAlbum || haveArtist || haveYear) {
		    		title += " (";
	    			if (haveAlbum) {
	    				title += album;
	    				if (haveArtist) title += ", " + artist;
	        			if (haveYear) title += ", " + year;
	    			} else if (haveArtist) {
	    				title += artist;
	        			if (haveYear) title += ", " + year;
	    			} else {
	        			if (haveYear) title += year;
	    			}
		    		title += ")";
	    		}

		    	if (item.isRemote()) {
	            	if (title.length() > 0) title += " ";
	            	title += item.uri;
		    	}

				contentText = title;
	    	} else if (item.uri != null && item.uri.length() > 0) {
	    		contentText = item.uri;
	    	}
		}

		return getString(R.string.listening_to, contentText);
	}

	/**
	 * Reuses one Toast, so rapid calls replace the text instead of queueing messages; empty text
	 * shows nothing.
	 */
	private void showToast(String text) {
		if (text == null || text.length() <= 0) return;
		if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	private Toast toast = null;

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

    private final Handler handler = new Handler();

	/**
	 * A null uri is never new, and the uri recorded by the last failed live-stream request is not
	 * either.
	 */
	private boolean isNewHtml(String html) {
    	return html != null && !html.equals(lastBadHtml);
	}

    /**
     * Receives live-stream info and opens the details dialog on the handler's thread. With info,
     * the title gets a blank line and the current song, and the listener and bitrate statistics
     * fill the stream section; without it, only the title shows.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
    	// Open a dialog showing the info
		trackInfoTaskRef = null;
		pendingTrackItem = null;
    	if (handler != null) handler.post(new Runnable() {
			@Override
			public void run() {
        		// The progress dialog is removed before the details dialog is shown.
        		removeDialog(3);
        		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
		    		String line = System.getProperty("line.separator");
			        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + line + line + trackInfo.getSongTitle() : item.title;
					trackInfoShoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
		        		+ line + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
		        		+ line + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
		        		+ line + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
		        		+ line + getString(R.string.metadata_bitrate, trackInfo.bitrate);
		        } else {
		        	trackInfoTitle = item.title;
					trackInfoShoutcast = "";
		        }
		        // Live streams have no artist, album or year, so those sections are hidden in the
		        // dialog.
		        trackInfoArtist = "";
	        	trackInfoAlbum = "";
	        	trackInfoYear = "";
	        	trackInfoDescription = item.description;
		        trackInfoScrollY = 0;
		        showingTrackInfo = true;
		        showDialog(2);

	    		isNewHtml(item.uri);
			}
    	});
    }

	/**
	 * Id 2 builds the details dialog and keeps its view for onPrepareDialog; id 3 builds the
	 * progress dialog whose cancel stops the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2: {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
            	.setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Either closing path clears the flag, so the dialog is not treated as
                        // open after recreation.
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
		}
		case 3: {
            // Create a loading dialog
            ProgressDialog loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(getString(R.string.getting_track_info));
            loadingDialog.setIndeterminate(true);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancel the track info task
            		if (trackInfoTaskRef != null) {
	            		// Nothing happens when no task is running.
	            		trackInfoTaskRef.cancel(true);
	            		trackInfoTaskRef = null;
	            		pendingTrackItem = null;
	            		removeDialog(3);
            		}
                }
            });
			return loadingDialog;
		}
		default:
			return super.onCreateDialog(id);
    	}
	}

	/**
	 * For id 2 it fills the details view, hiding each section with empty text. For id 3 it starts
	 * the fetch for pendingTrackItem: live streams via RemoteInfoTask, assets via AssetInfoTask
	 * and other files via StreamInfoTask, or posts an error when no item is pending.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2 && showingTrackInfo && trackInfoView != null) {
			TextView tv;

			View headerView;
			View lineView;

			tv = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (tv != null) tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
					? trackInfoTitle
					: getString(R.string.track_has_no_title));

			headerView = trackInfoView.findViewById(R.id.artist_heading);
			lineView = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headerView != null) headerView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (headerView != null) headerView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}

			headerView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headerView != null) headerView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (headerView != null) headerView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}

			headerView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headerView != null) headerView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (headerView != null) headerView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}

			headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headerView != null) headerView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (headerView != null) headerView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}

			headerView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (headerView != null) headerView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);

                	// The saved offset is applied in a posted runnable, after layout has measured
                	// the text.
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
				if (headerView != null) headerView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}
		} else if (id == 3) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
			   	if (item.type.isLiveStream()) {
            		// A stream whose uri failed last time skips the request and opens the dialog
            		// with empty info.
            		if (isNewHtml(item.uri)) {
                		pendingTrackItem = item;
			    		RemoteInfoTask task = new RemoteInfoTask(new TrackInfoResultListener(this, item));
						trackInfoTaskRef = task;
			    		task.execute(item.uri);
            		} else {
	                	showTrackInfo(item, TrackInfo2.empty());
            		}
            		return;
				}

        		pendingTrackItem = item;
        		TrackInfoCallback listener = new TrackInfoLoadedCallback(this, item);

		    	// Get track info from local file
		    	if (item.isAsset()) {
                	// Asset paths are prefixed with the playlist folder when it is set, e.g.
                	// folder "audio" and uri "a.mp3" open "audio/a.mp3".
                	AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTaskRef = assetTask;
                	try {
                    	String from = item.uri;
                    	String folder = playlist != null ? playlist.folder : null;
                		if (folder != null && ! "".equals(folder)) {
                			from = folder + "/" + from;
                		}
						AssetFileDescriptor assetFile = getAssets().openFd(from);
						assetTask.execute(assetFile);
					} catch (IOException e) {
                        e.printStackTrace();
                        // If the asset cannot be opened, the dialog still opens with the title and
                        // description, posted through the handler.
                        trackInfoTaskRef = null;
            			pendingTrackItem = null;
                    	if (handler != null) {
                    		handler.post(new ShowTrackInfoRunnable(this, item));
			            }
					}
                	return;
		    	}

		    	// Get track info from remote file
        		StreamInfoTask streamTask = new StreamInfoTask(listener);
				// Other items are read as a stream from their uri.
				trackInfoTaskRef = streamTask;
        		streamTask.execute(item.uri);
			} else if (handler != null) {
                // No pending item: the progress dialog is removed and an error toast shown.
                handler.post(new TrackInfoErrorRunnable(this));
            }
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Result listener for live-stream info: results go to showTrackInfo, and errors with code -1
     * or -3 record their value as lastBadHtml; other codes are ignored.
     */
    final class TrackInfoResultListener implements TrackInfoListener {
        final Radio40677 radio;
        final AudioItem item;

        TrackInfoResultListener(Radio40677 activity, AudioItem audioItem) {
            radio = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo2 trackInfo) {
            radio.showTrackInfo(item, trackInfo);
        }

        @Override
        public final void onError(String value, int code) {
            switch(code) {
            default:
                break;
            case -3:
            case -1:
                radio.lastBadHtml = value;
                break;
            }
        }
    }

    /**
     * Result callback for file-based info: closes the progress dialog, copies artist, album and
     * year, blanks them when no details came back, and opens the details dialog.
     */
    final class TrackInfoLoadedCallback implements TrackInfoCallback {
        final Radio40677 radio;
        final AudioItem item;

        TrackInfoLoadedCallback(Radio40677 activity, AudioItem audioItem) {
            radio = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackDetails) {
            radio.removeDialog(3);
            radio.trackInfoTaskRef = null;
            radio.trackInfoTitle = item.title;
            if (trackDetails != null) {
                radio.trackInfoArtist = trackDetails.artist;
                radio.trackInfoAlbum = trackDetails.album;
                radio.trackInfoYear = trackDetails.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            // The pending item is cleared after showingTrackInfo is set, so saved state records the open dialog.
            radio.pendingTrackItem = null;
            radio.showDialog(2);
        }
    }

    /**
     * Opens the details dialog with only the item's title and description, used when the asset
     * could not be opened.
     */
    final class ShowTrackInfoRunnable implements Runnable {
        final Radio40677 radio;
        final AudioItem item;

        ShowTrackInfoRunnable(Radio40677 activity, AudioItem audioItem) {
            radio = activity;
            item = audioItem;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            radio.trackInfoTaskRef = null;
            // Unlike TrackInfoLoadedCallback, the pending item is cleared before the fields are refilled and before
            // showingTrackInfo becomes true.
            radio.pendingTrackItem = null;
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
     * Closes the progress dialog and reports that track info is unavailable.
     */
    final class TrackInfoErrorRunnable implements Runnable {
        final Radio40677 radio;

        TrackInfoErrorRunnable(Radio40677 activity) {
            radio = activity;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
