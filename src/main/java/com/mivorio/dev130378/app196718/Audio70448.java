/*
 * Shows one playlist of audio tracks in a RecyclerView, with a control bar for play, pause, seek,
 * previous, next, shuffle and repeat, and drives playback by binding to AudioService and sending
 * it intents. The playlist is either built at once from resource arrays or loaded and expanded by
 * the Audio70448_PlaylistManager service, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new `playlist` field handed on to the player.
 * AudioServiceReceiver mirrors player state onto the controls, while AudioCacheService is bound
 * separately and CacheSyncTask reconciles its entries with the files on disk. onStart binds both
 * services and registers every receiver, and onStop undoes all of it, so broadcast handling only
 * happens between those two calls. Context menu actions set ringtones through a write-settings
 * then storage permission chain, start cache downloads, or open a track info dialog fed by
 * background lookups.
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
import android.view.SubMenu;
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
import java.util.ArrayList;

public class Audio70448 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Registered in onStart for the cache STATUS_CHANGE, DOWNLOADED, DELETED and LOADED broadcasts
	 * and unregistered in onStop.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// A cache file just loaded is reconciled with the files on disk and the player. Every
			// cache broadcast redraws the list, so each row shows its track's cache state.
			if ("com.mivorio.dev130378.app196718.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				startCacheSync();
			}
			// recyclerView is assigned in onCreate, before onStart can register this receiver, and
			// the adapter may still be null if no playlist has been shown yet.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Registered in onStart for the player's state, position, now-playing text, track and error
	 * broadcasts, and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Every broadcast is dropped unless the player's playlist is the same as this
			// screen's, so playback of some other list never moves these controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException when the STATE extra is not a
				// PlaybackState name, and NullPointerException when the extra is missing.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					// A new track is starting: the title comes from the service, the pause button
					// shows, blinking ends and the elapsed time and bar go back to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// updatePlaybackUi also sets the bar's maximum from the track duration and
						// restarts the once-a-second progress poll.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// While paused the elapsed time blinks: blinkTimer runs the runnable built at
					// its field, which flips currentTimeView between visible and invisible.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						// onStop sets seekBar to null, so a Stopped broadcast arriving before
						// updatePlaybackUi runs again has to look the bar up itself.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked only when it shows something other than the
						// no_track text, so a stop after the empty state keeps that message.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Each state change redraws the list so the rows' play state marks follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra uses the same unit as the bar's maximum, which
				// updatePlaybackUi sets from audioService.getDuration().
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// This local shadows the statusText field, which is why the field is reached below
				// as Audio70448.this.statusText.
				String statusText = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows no_track. When the player is stopped and the title
				// currently shows something other than no_track, the new text is replaced by an
				// empty string, the same rule as the Stopped case above.
				if (statusText == null || statusText.length() == 0) {
					statusText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && Audio70448.this.statusText != null && !Audio70448.this.statusText.equals(getString(R.string.no_track))) {
					statusText = "";
				}
				setTrackTitle(statusText);
			} else if ("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action)) {
				// A missing error message leaves the current title in place.
				String error = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions, which
	 * startSetRingtone's requests lead to.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the results of the LOAD, EXPAND and SAVE requests sent to Audio70448_PlaylistManager
	 * by loadPlaylist, expandPlaylist and savePlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app196718.Audio70448.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, because afterwards the comparison would
				// be against the new list. The player keeps up with the reloaded list only if it
				// had no list or was on the older copy of this one.
				boolean keepPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes come from the app preferences, so the loaded list takes the user's
				// current shuffle and repeat settings instead of the ones stored with it.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				// The manager and this activity share the list through a static holder:
				// savePlaylist and expandPlaylist put a list in, and the manager's result is read
				// back here.
				Playlist src = Audio70448_PlaylistManager.getCurrentPlaylist();
				if (src != null) {
					playlist = src;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// syncServicePlaylist compares the service's list against the field, so the
					// field must already hold src when it runs.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list, now carrying the current modes, is written back through a
					// SAVE request to the manager.
					savePlaylist();
					// keepPlaying is only true when audioService was non-null, so this dereference
					// is guarded by it.
					if (keepPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updatePlaybackUi();

					// Restores blinking of the elapsed time when the player is paused on this
					// list, as the Paused broadcast does.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev130378.app196718.Audio70448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports the list was not loaded, it is built again by
				// expansion, which also starts the refresh animation.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app196718.Audio70448.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as PLAYLIST_LOADED, without the SAVE request, since expandPlaylist
				// already asks the manager to save after expanding.
				boolean keepPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist src = Audio70448_PlaylistManager.getCurrentPlaylist();
				if (src != null) {
					playlist = src;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (keepPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// The refresh animation ends even when no playlist came back.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev130378.app196718.Audio70448.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev130378.app196718.Audio70448.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorInfo = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");
				if (errorInfo != null) {
					// The status extra is a PlaylistStatus name, and valueOf throws for any other
					// string.
					PlaylistStatus status = PlaylistStatus.valueOf(errorInfo);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						// Only an expansion error stops the refresh animation; load and save
						// errors leave the screen as it is.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Runs off the UI thread over every row of the playlist, matching each cache entry against the
	 * file on disk and against the player's current item, and returns whether any entry changed.
	 * The activity field must be set before execute, as startCacheSync does; onStop cancels the
	 * task.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio70448 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;
			final Playlist playlist = activity.playlist;
			final AudioService audioService = activity.audioService;
			// Nothing is checked until the cache service has connected and a playlist exists.
			if (playlist != null && activity.cacheService != null) {
				// With caching turned off every cached entry fails the file check below and is
				// marked as not downloaded.
				boolean autoCache = CachePrefs.isCachingEnabled();
				boolean requeueEnabled = CachePrefs.isAutoDownloadEnabled();
				if (audioService != null) {
					// isActive means the player runs this list. Otherwise an empty item is
					// compared as the current one, and the state writes at the end of the loop
					// also require isActive.
					boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentAudioItem = isActive ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						// Checked on each row so that cancel(true) from onStop ends the pass
						// early.
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.matches(currentAudioItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									// A file is valid only with caching enabled, a non-empty file
									// name and an existing file at the path the cache service
									// gives for that name.
									boolean validCacheFile = autoCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getPath(cacheItem.fileName))).exists();
									if (!validCacheFile) {
										activity.cacheService.setDownloaded(uri, false);
										updated = true;
									}
								} else {
									// An entry in DOWNLOADED state but without the cached flag is
									// promoted to cached when its file exists, or reset to NONE
									// when it does not.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean validCacheFile = autoCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getPath(cacheItem.fileName))).exists();
										if (validCacheFile) {
											activity.cacheService.setDownloaded(uri, true);
										} else {
											activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto download on, QUEUED entries are handed to download
								// again, except items that are not cacheable or are live streams.
								if (requeueEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable()) {
										final boolean isLive = item.type.isLiveStream();
										if (!isLive) {
											activity.cacheService.download(item.uri);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark left on a row that is no longer
									// the player's current item of this list is turned into
									// STOPPED.
									if (!isActive || !isCurrent) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The current row is marked STREAMING or PLAYING while the player
							// plays and PAUSED while it is paused; in any other player state its
							// mark is left as it is.
							if (isActive && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (audioService.isPaused()) {
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the file checks run, so play state marks are
					// left untouched.
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									boolean validCacheFile = autoCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getPath(cacheItem.fileName))).exists();
									if (!validCacheFile) {
										activity.cacheService.setDownloaded(uri, false);
										updated = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean validCacheFile = autoCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getPath(cacheItem.fileName))).exists();
										if (validCacheFile) {
											activity.cacheService.setDownloaded(uri, true);
										} else {
											activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			// Boxed because the raw AsyncTask returns Object; onPostExecute casts it back.
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			// The list is redrawn only when an entry changed and the task was not cancelled.
			if (!isCancelled() && updated) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Stored in getPreferences(0), the activity's own preferences, holding the first fully visible
	 * row; the two mode keys live in getAppPreferences instead.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * These four values serve three roles: context menu group ids, permission request codes and
	 * pendingRequestCode values, so onRequestPermissionsResult can switch on the same constants.
	 * Other menu groups are used as bare numbers in onContextItemSelected.
	 */
	private static final int MENU_RINGTONE_ID = 1;
	private static final int MENU_NOTIFICATION_ID = 2;
	private static final int MENU_ALARM_ID = 3;
	private static final int MENU_SHARE_ID = 4;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	protected static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Ids for the managed dialogs shown with showDialog; they share values with the menu ids but
	 * are a separate range of keys.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GET_TRACK_INFO_DIALOG_ID = 3;
	private static boolean enabled = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private LocalBroadcastManager broadcastManager;
	private static ParentChecker navigationHelper = new ParentChecker();
	// UI members
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Stays -1 until onCreate resolves it through AppIconResolver; it is then passed to
	 * AppIconResolver.getLabel for the share fallback text.
	 */
	private int defaultTintColor = -1;
	/**
	 * Mirrors the text last given to setTrackTitle, whether or not the view existed, and is kept
	 * across recreation in the instance state.
	 */
	private String statusText;
	// Permission request tasks
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private Playlist playlist;
	private Toast toast = null;
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * serviceBound is set by onServiceConnected, serviceBinding when a bind is requested; onStart
	 * checks both so a bind is not requested twice, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * True when the list comes through the playlist manager (load, expand, save) rather than being
	 * built directly in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once the service and list are both ready; onServiceConnected
	 * and refreshPlaylistView each clear it after acting.
	 */
	private boolean needsReload;
	private boolean retainingInstance;
	// Context menu items
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * The menu entry whose action view shows the refresh animation; null while the options menu
	 * does not exist or has no refresh entry.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers an animation request made before the menu existed; onCreateOptionsMenu starts it
	 * then, and the value is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private boolean shareActionEnabled = true;
	/**
	 * Flipped on each blink tick to alternate the elapsed time between shown and hidden.
	 */
	private boolean timeToggleState = false;
	private int toolbarColor;
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	// State saving for dialogs
	private View trackInfoView;
	/**
	 * These values are what onPrepareDialog renders into the track info dialog, and they are saved
	 * and restored so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being looked up, set from the context menu before the progress dialog
	 * shows and cleared once a result or failure is handled.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * The uri of the last live stream whose lookup failed with code -1 or -3; a lookup for that
	 * same uri is skipped and shows empty info instead.
	 */
	volatile String lastBadHtml;
	// Cache sync
	private CacheSyncTask cacheSyncTask;
	// Startup via Intent flags
	private int autoPlayTrack = -1;
	// Service objects and connections
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private PlaylistLoader cacheSession;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * On connect the service object is read from the binder. The activity then either gives the
	 * player its list, when the player has none, or adopts the player's instance when both hold
	 * the same playlist.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			// The player may already be paused on this list from earlier, so blinking is restored
			// as soon as the connection is made.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			// Playlist check
			if (playlist != null && audioService != null) {
				Playlist source = audioService.getPlaylist();
				// A player with no list or an empty one gets this screen's list, without starting
				// playback.
				if (source == null || source.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				} else {
					// Taking the player's own instance keeps the current index and player state
					// shared, and the adapter is pointed at that same instance.
					if (playlist.isSamePlaylist(source)) {
						playlist = source;
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(source);
						}
					}
				}
				// A requested track from the intent wins over needsReload, and both are cleared so
				// the start happens only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsReload = false;
				} else if (needsReload) {
					playTrack(0);
					needsReload = false;
				}
			}
			// Indicators are drawn from the stored preferences, which are readable whether or not
			// the player connected.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The sync starts only after the cache file is named and the merge call has run.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			cacheService.setCacheFile("audio_cache.dat");
			cacheService.mergeCache("Audio70448_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			// Clearing cacheServiceBound lets the next onStart bind the cache service again.
			cacheSession = null;
		}
	};
	/**
	 * Started when the player is paused on this list and stopped through stopBlinking or
	 * onDestroy; each tick flips the elapsed time's visibility.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeToggleState ? View.VISIBLE : View.INVISIBLE);
				timeToggleState = !timeToggleState;
			}
		}
	});
	/**
	 * Polls the player once a second while it plays and reschedules itself only while isPlaying()
	 * is true, so pausing or stopping ends the loop on its own.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int position = audioService.getPosition();
			// -1 means the player reports no position; the text then reads 0:00.
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Builds the listening_to text for an item. With a title, album, artist and year follow in
	 * parentheses in that order, each only when non-empty. For example, title "Song", album "A"
	 * and year "1999" give "Song (A, 1999)", and a bare title gives "Song". The uri is appended
	 * after a space when isRemote() is true. Without a title the uri alone is used, and with
	 * neither the format gets an empty string.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasArtist) {
							title += artist;
							if (hasYear) {
								title += ", " + year;
							}
						} else if (hasYear) {
							title += year;
						}
					}
					title += ")";
				}
				nowPlayingText = title;
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * The pending pair is stored first because the dialog listener and onRequestPermissionsResult
	 * read it later. With storage permission already granted the ringtone request runs at once;
	 * otherwise a rationale dialog or the system prompt is shown, using the menu id as request
	 * code. Example: the alarm entry on row 4 with permission granted calls startSetRingtone(4,
	 * TYPE_ALARM).
	 */
	private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(Audio70448.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio70448.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Reads the field, not the parameter, because the listener runs
								// after this method has returned.
								ActivityCompat.requestPermissions(Audio70448.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_NEUTRAL:
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(Audio70448.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Only the three sound ids start a request; any other code just clears the pending
			// pair below.
			switch (requestCode) {
				case MENU_RINGTONE_ID: {
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case MENU_NOTIFICATION_ID: {
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case MENU_ALARM_ID: {
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds.
	 * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass
	 * 86400000, which is 24 hours, or 0 when track info state is being restored.
	 */
	private void loadPlaylist(long maximumAge) {
		Intent intent = new Intent("com.mivorio.dev130378.app196718.Audio70448.PlaylistManager.action.LOAD", null, Audio70448.this, Audio70448_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Audio70448_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge);
		startService(intent);
	}

	@Override
	public void onItemClick(final int position) {
		// Negative positions, such as a row that no longer has an adapter position, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		String eventName = getAnalyticsEventName();
		String activityName = getActivityTitleForAnalytics();
	}

	/**
	 * Item ids carry the row position and group ids the action, which onContextItemSelected reads
	 * back. The track info entry needs an item. The ringtone entry appears only when
	 * isNotPhoneDevice() returns true, that is when there is no TelephonyManager or its phone type
	 * is not PHONE_TYPE_NONE.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && isNotPhoneDevice()) {
			contextMenu.add(MENU_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			contextMenu.add(MENU_NOTIFICATION_ID, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			contextMenu.add(MENU_ALARM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			contextMenu.add(MENU_SHARE_ID, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio70448_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On return from the write-settings screen the permission is checked again rather than read
	 * from resultCode. If it is now granted and a request is pending, the chain moves on to the
	 * storage permission step; otherwise the pending pair is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
			default: {
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop are sent to the player as service intents. Previous and next go through
	 * the player when it is on this list, and otherwise only move this list's current index and
	 * redraw it. Shuffle toggles between two modes, while repeat cycles OFF, ONE_TRACK, ALL_TRACKS
	 * and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The list is handed over first so the track index in the intent refers to this
				// list; with no playlist the index sent is 0.
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio70448.this, audioService.getClass());
				int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", currentTrack);
				intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);
				startService(intent);

				String eventName = getAnalyticsEventName();
				String activityName = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, Audio70448.this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Audio70448.this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				// isPlayingCurrentPlaylist is only true with a non-null audioService, so this
				// dereference is guarded.
				Intent intent = new Intent(audioService.getPrevAction(), null, Audio70448.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio70448.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, Audio70448.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio70448.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	/**
	 * The item id is the row position and the group id the action, as set in onCreateItemContextMenu.
	 * Position -1 and group 0 go to super, as does any unknown group. Every handled group returns
	 * true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		if (group == 0) {
			return super.onContextItemSelected(item);
		}
		switch (group) {
			case MENU_RINGTONE_ID: {
				if (ringtoneMenuEnabled) {
					// Setting a sound needs both permissions: write-settings first, through the
					// system screen, then storage, through requestStoragePermissionAndSet.
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(MENU_RINGTONE_ID, position);
					} else {
						requestWriteSettingsPermission(MENU_RINGTONE_ID, position);
					}
				}
				break;
			}
			case MENU_NOTIFICATION_ID: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(MENU_NOTIFICATION_ID, position);
					} else {
						requestWriteSettingsPermission(MENU_NOTIFICATION_ID, position);
					}
				}
				break;
			}
			case MENU_ALARM_ID: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(MENU_ALARM_ID, position);
					} else {
						requestWriteSettingsPermission(MENU_ALARM_ID, position);
					}
				}
				break;
			}
			case MENU_SHARE_ID: {
				if (shareMenuEnabled) {
					Intent intent = null;
					String nowPlayingText = "";
					if (playlist != null) {
						AudioItem trackItem = this.playlist.getItem(position);
						if (trackItem != null) {
							final String text = buildNowPlayingText(trackItem);
							nowPlayingText = text.length() == 0 ? getString(R.string.listening_to, AppIconResolver.getLabel(Audio70448.this, defaultTintColor)) : text;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(Audio70448.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio70448.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case 6: {
				if (playlist != null) {
					AudioItem trackItem = this.playlist.getItem(position);
					if (trackItem != null) {
						boolean isLiveStream = trackItem.type.isLiveStream();
						// Only the item is stored here; onPrepareDialog starts the actual lookup
						// when the progress dialog is shown.
						pendingItem = trackItem;
						showDialog(GET_TRACK_INFO_DIALOG_ID);
					}
				}
				break;
			}
			case 11: {
				// Cache requested
				if (playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable()) {
						final boolean isLiveStream = audioItem.type.isLiveStream();
						if (!isLiveStream) {
							// Two separate ids from IdGenerator give the two PendingIntents
							// different request codes, so one does not replace the other.
							int newIntentId = IdGenerator.next();
							Playlist playlist = this.playlist;
							String trackName = audioItem.title;
							// The play intent is wrapped in a PendingIntent and handed to the
							// cache download, so playback of this row can begin once the file has
							// been fetched.
							Intent uiIntent = new Intent("com.mivorio.dev130378.app196718.audio.action.PLAY", null, Audio70448.this, AudioService.class);
							uiIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", position);
							uiIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								uiIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID", playlist.id);
							}
							uiIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX", Audio70448_PlaylistManager.getActionPrefix());
							if (trackName != null && !trackName.isEmpty()) {
								uiIntent.putExtra("com.mivorio.dev130378.app196718.extra.TITLE", trackName);
							}
							// Pending intent that loads the playlist
							Intent serviceIntent = Audio70448_PlaylistManager.createLoadIntent(Audio70448.this, "Audio70448_playlist.json");
							int serviceId = IdGenerator.next();
							// A second PendingIntent, carried inside the play intent, reloads this
							// playlist file through the manager.
							PendingIntent playlistLoader = PendingIntent.getService(Audio70448.this, serviceId, serviceIntent, 0);
							uiIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT", playlistLoader);
							// Pending intent that starts the player
							PendingIntent pendingIntent = PendingIntent.getService(Audio70448.this, newIntentId, uiIntent, 0);
							if (pendingIntent != null) {
								// A bound cache service is called directly; otherwise the same
								// request goes out as a DOWNLOAD service intent carrying the uri,
								// the autoplay flag and the play PendingIntent.
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true, pendingIntent);
								} else {
									Intent cacheIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}
								final String eventName = getAnalyticsEventName();
								final String activityName = getActivityTitleForAnalytics();
							} else {
								Toast.makeText(Audio70448.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			}
			case 12: {
				// Recache requested
				if (playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable()) {
						final boolean isLiveStream = audioItem.type.isLiveStream();
						if (!isLiveStream) {
							// Downloads the file again without autoplay, through the bound service
							// or through a DOWNLOAD intent.
							if (cacheService != null) {
								cacheService.download(audioItem.uri);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			}
			case 13: {
				// Cancel caching requested
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 15:
			case 14: {
				// Play requested
				playTrack(position);

				String eventName = getAnalyticsEventName();
				String activityName = getActivityTitleForAnalytics();
				break;
			}
			case 16: {
				// Pause requested
				boolean validPlaylist = audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				// Pause only acts when the player is on this list and the chosen row is the list's
				// current track; stop below follows the same rule.
				if (validPlaylist) {
					boolean isPlayable = playlist.isCurrentIndex(position);
					if (isPlayable) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, Audio70448.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17: {
				// Stop requested
				boolean validPlaylist = audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				if (validPlaylist) {
					boolean isPlayable = playlist.isCurrentIndex(position);
					if (isPlayable) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, Audio70448.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 18: {
				// Set to top priority
				if (audioService != null && playlist != null) {
					boolean updated = false;
					boolean isAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// For the row now playing, the player seeks to 0 and the stored position is
					// reset too; for any other row only the cache service's stored position is set
					// to 0.
					if (isAudioServicePlaylist && playlist.isCurrentIndex(position)) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPosition(playlist.getUri(position), 0);
						}
						updated = true;
					} else if (cacheService != null) {
						cacheService.setPosition(playlist.getUri(position), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				// Delete requested
				if (playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						// Deletes the cached file through the bound service or, when it is not
						// bound, through a DELETE service intent.
						if (cacheService != null) {
							cacheService.delete(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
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
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio70448_activity_title);

		// The control bar is inflated from a ViewStub; if inflation returns null the stub is
		// hidden instead.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout rather than taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is dereferenced without a check, so the layout must contain R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(Audio70448.this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultTintColor == -1) {
			defaultTintColor = AppIconResolver.resolve(Audio70448.this);
		}

		// Restore state if needed
		boolean getTrackInfo = false;
		// Keys read here must match the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was running when the activity was destroyed is marked by a saved
			// pendingItem.
			getTrackInfo = pendingItem != null;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Intent extras are read only on a fresh start, so recreation after rotation does not
		// start the requested track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		needsReload = false;
		// If the manager is already loading, no second request is sent; only the refresh state is
		// worked out.
		if (!Audio70448_PlaylistManager.isBusyLoading(this)) {
			// Load the playlist, expand if needed
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio70448_track_types, R.array.Audio70448_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A maximum age of 0 is passed when a track info dialog was showing or being
				// fetched, and 24 hours otherwise.
				loadPlaylist(showingTrackInfo || getTrackInfo ? 0 : 86400000L);
			} else {
				// Build the playlist directly from the track resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// Uses the same storage key as expandPlaylist, so both paths build the same list.
				builder.storageKey = "Audio70448/playlist_196718_130378_70448";
				builder = builder.withResources(Audio70448.this, 
													R.array.Audio70448_track_files, 
													R.array.Audio70448_track_titles,
													R.array.Audio70448_track_descriptions,
													R.array.Audio70448_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// Expand check
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio70448_track_types, R.array.Audio70448_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Show the refresh animation while the playlist is expanding
			if (Audio70448_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyToolbarTheme(-1); // -1 takes the color from the toolbar theme
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case GET_TRACK_INFO_DIALOG_ID: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// The managed dialog is removed so that it is built fresh on the next
						// showDialog.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				return progressDialog;
			}
			case TRACK_INFO_DIALOG_ID: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// OK and cancel both clear the flag, so onSaveInstanceState no
								// longer saves the dialog as showing.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						});
				return builder.create();
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share entry is either forced onto the toolbar with its icon or removed from the
		// menu.
		if (shareActionEnabled) {
			MenuItem shareActionItem = menu.findItem(R.id.share);
			if (shareActionItem != null) {
				shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareActionItem != null) {
					shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh entry exists only when needRefreshAction is set; refreshItem is captured so
		// the animation can be started on it, including one requested before the menu was created.
		if (!needRefreshAction) {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		} else {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		// The lookup is cancelled and the player reference dropped so no callback works on a
		// destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		blinkTimer.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				String eventName = getAnalyticsEventName();
				String activityName = getActivityTitleForAnalytics();
				consumed = true;
				break;
			}
			// The shuffle entries leave consumed false, so the item is also passed to super and
			// its answer is returned.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			}
			case R.id.share: {
				String nowPlayingText = "";
				// Text comes from the player's now-playing text when it has a track, with the uri
				// of a remote item appended; otherwise from this list's current item through
				// buildNowPlayingText.
				boolean isMusicService = audioService != null;
				if (isMusicService && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				// With no text at all, the listening_to string is filled with the label
				// AppIconResolver gives.
				nowPlayingText = nowPlayingText.length() == 0 ? getString(R.string.listening_to, AppIconResolver.getLabel(Audio70448.this, defaultTintColor)) : nowPlayingText;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				consumed = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio70448.this, audioService.getClass());
					startService(intent);
				}
				consumed = true;
				break;
			}
			default: {
				break;
			}
		}
		if (!consumed) {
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
		// The list position is stored on every pause so refreshPlaylistView can scroll back to it.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * True for a non-null uri other than the last failing one; for example, with lastBadHtml "a"
	 * it is false for "a" and for null, and true for "b".
	 */
	private boolean differsFromLastBad(String nowPlaying) {
		return nowPlaying != null && !nowPlaying.equals(lastBadHtml);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			// The lookup depends on the item kind: an asset goes to AssetInfoTask with a file
			// descriptor, any other non-live item to StreamInfoTask with its uri, and a live
			// stream to RemoteInfoTask unless its uri failed last time.
			case GET_TRACK_INFO_DIALOG_ID: {
				if (pendingItem != null) {
					final AudioItem item = pendingItem;
					if (!item.type.isLiveStream()) {
						final TrackInfoCallback newListener = new TrackInfoLoadedCallback(this, item);
						pendingItem = item;
						if (item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(newListener);
							infoTask = assetInfoTask;
							try {
								String path = item.uri;
								String audioFolder = playlist != null ? playlist.folder : null;
								// The playlist folder is prefixed to asset paths, so folder
								// "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty
								// folder keeps the uri alone.
								if (audioFolder != null && !"".equals(audioFolder)) {
									path = audioFolder + "/" + path;
								}
								// openFd throws when the asset is missing or stored compressed.
								// The catch clears the lookup and shows the item's title and
								// description only.
								AssetFileDescriptor descriptor = getAssets().openFd(path);
								assetInfoTask.execute(descriptor);
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									// Posted rather than run in place, so the progress dialog is
									// removed after onPrepareDialog has returned.
									handler.post(new ShowTrackInfoRunnable(this, item));
								}
							}
						} else {
							StreamInfoTask fileInfoTask = new StreamInfoTask(newListener);
							infoTask = fileInfoTask;
							fileInfoTask.execute(item.uri);
						}
					} else {
						final TrackInfoListener newListener = new TrackInfoResultListener(this, item);
						final String html = item.uri;
						if (differsFromLastBad(html)) {
							pendingItem = item;
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(newListener);
							infoTask = remoteInfoTask;
							remoteInfoTask.execute(item.uri);
						} else {
							// A stream whose uri failed before shows the dialog with empty info
							// and no new lookup.
							TrackInfo2 trackInfo = TrackInfo2.empty();
							showTrackInfo(item, trackInfo);
						}
					}
				} else {
					// With no pending item, the progress dialog is removed right after it is
					// shown, with a toast that no track info could be had.
					if (handler != null) {
						handler.post(new TrackInfoErrorRunnable(this));
					}
				}
				break;
			}
			case TRACK_INFO_DIALOG_ID: {
				// Each of the artist, album, year, shoutcast and description sections has a
				// heading, a divider and a text view, all hidden when the value is null or empty
				// and shown otherwise. A missing title shows the track_has_no_title string
				// instead.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The saved offset is applied from a posted runnable, so it runs
								// later on the UI thread after the description text has been set.
								scrollView.post(new Runnable() {

									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the stored mode; any repeat mode other than
		// ALL_TRACKS and ONE_TRACK checks the off entry.
		MenuItem shuffleModeOption = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeOption != null) {
			SubMenu subMenu = shuffleModeOption.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleModeItem = subMenu.findItem(itemId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeOption = menu.findItem(R.id.repeat_mode);
		if (repeatModeOption != null) {
			SubMenu subMenu = repeatModeOption.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
				}
				MenuItem repeatItem = subMenu.findItem(itemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes are the menu ids. A granted permission starts the sound request for the
		// row in pendingTrackIndex, while a denial does nothing, and the pending pair is cleared
		// after every result, including codes handed to super.
		switch (requestCode) {
			case MENU_RINGTONE_ID: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case MENU_NOTIFICATION_ID: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case MENU_ALARM_ID: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are refreshed: status EXPANDED leads to a new expansion and SAVED
		// to a load with a 24 hour maximum age, while other statuses leave the list alone.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio70448_PlaylistManager.getStatus(this);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A running lookup is saved as its item so onCreate can show the info again with a fresh
		// lookup.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is written.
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
		// Refresh button
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// Playback UI
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Check audio player type
		playerType = PodcastPreferences.getPlayerType(Audio70448.this);

		// Bind to the audio service
		if (!serviceBound && !serviceBinding) {
			// serviceBinding marks a bind in flight so a second onStart before onServiceConnected
			// does not bind again.
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev130378.app196718.audio.action.START", null, Audio70448.this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service
		if (!cacheServiceBound) {
			// The cache connection is bound whenever it is not connected; its callback sets
			// cacheServiceBound.
			bindService(new Intent(Audio70448.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Create, configure and register audio service receiver
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app196718.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(
						audioServiceReceiver,
						filter);
			}
		}

		// Create, configure and register ringtone receiver
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(
						ringtoneReceiver,
						filter);
			}
		}

		// Create, configure and register cache service receiver
		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev130378.app196718.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev130378.app196718.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev130378.app196718.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheServiceReceiver, filter);
		}

		// Create, configure and register playlist receiver
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.Audio70448.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app196718.Audio70448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app196718.Audio70448.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app196718.Audio70448.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app196718.Audio70448.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(
						playlistReceiver,
						filter);
			}
		}
		// Runs before the services connect, so the controls show the idle state until
		// onServiceConnected calls it again.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved through the manager unless a save is already in progress.
		if (playlistExpandable) {
			if (!Audio70448_PlaylistManager.isBusySaving(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Captured before the flags are reset; the cache connection is unbound when it reported
		// connected or when a player bind was still pending at this point.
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

		// Unregister audio service receiver if present
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister ringtone receiver if present
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister cache service receiver if present
		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// Unregister playlist receiver if present
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached view references are dropped; setTrackTitle and updatePlaybackUi look them up
		// again when needed.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchBgColor, int toolbarTextColor) {
		// -1 means no swatch color, leaving the control bar background unchanged while the text
		// color is still applied.
		if (swatchBgColor != -1) {
			toolbarColor = swatchBgColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(toolbarTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * toolbarTextColor -1 takes the text color of the toolbar theme; if no theme is found,
	 * primaryColor keeps its previous value. Play, pause, previous, next and the time texts use
	 * primaryColor, while the shuffle and repeat icons get the theme's tint of it as
	 * secondaryColor.
	 */
	private void applyToolbarTheme(int toolbarTextColor) {
		if (toolbarTextColor == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				primaryColor = toolbarTextColor;
			}
		} else {
			primaryColor = toolbarTextColor;
		}
		secondaryColor = primaryColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
		}
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
		image = (ImageView) findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
	}

	/**
	 * The lookup state is cleared at once, and the dialog switch is posted to the UI thread
	 * because callers may run on another thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(GET_TRACK_INFO_DIALOG_ID);
					// Only the exact object returned by TrackInfo2.empty() counts as no result,
					// because the comparison is by reference.
					boolean validResult = info != null && info != TrackInfo2.empty();
					if (validResult) {
						final String lineSeparator = System.getProperty("line.separator");
						// A stream's song title goes under the item title after a blank line, so
						// "Radio" with song "X" becomes "Radio", an empty line, then "X".
						final String title = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
						trackInfoTitle = title;
						// The shoutcast section has five lines: online or offline status, current
						// and unique listeners, peak, maximum and bitrate.
						final String subtitleInfo = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = subtitleInfo;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					Audio70448.this.showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	// Hands the new playlist to the audio service, keeping its current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				Playlist.prepare();
				// Callers assign the field playlist to newPlaylist before calling, so here both
				// names refer to the same list. When the service's list does not match it, the new
				// list is handed over only if isSamePlaylist says it is the same playlist. Otherwise the
				// method returns and the service keeps its own list untouched.
				if (!activePlaylist.matches(playlist)) {
					if (!activePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The player's current row is kept if it still holds the player's current
					// item; otherwise the item is searched in the new list, first as an item and
					// then by uri. Example: the player is on row 3, the refreshed list has that
					// track at row 5, so position becomes 5.
					int position = activePlaylist.getCurrentIndex();
					if (position == -1 || !AudioItem.areSame(activePlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							position = newPlaylist.indexOf(item);
							if (position == -1) {
								position = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							position = -1;
						}
					}
					// When no match is found the position is -1 and the new list keeps its own
					// current index.
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * SHUFFLE is drawn in primaryColor and keeps the drawable it already has; SEQUENTIAL and any
	 * other mode get the plain shuffle icon in secondaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					Resources resources = getResources();
					shuffleButton.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The mode goes to both this list and the player's list. With SHUFFLE, the player's list
	 * copies this list's order when it is empty or has the same size, so both play in the same
	 * order; otherwise it shuffles on its own. The mode is then stored and an optional toast
	 * shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (this.playlist != null && this.playlist != null && this.playlist.shuffleOrder != null && (playlist.items == null || playlist.items.size() == 0 || this.playlist.shuffleOrder.size() == playlist.items.size())) {
					playlist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
				} else {
					playlist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value right away.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon, while OFF, ALL_TRACKS and any other mode use the plain
	 * repeat icon; ONE_TRACK and ALL_TRACKS are tinted primaryColor, the rest secondaryColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			switch (repeatMode) {
				case OFF: {
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the player and this list, stores it for getRepeatMode, and shows the
	 * message when it is not empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; back or
	 * outside taps go to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Audio70448.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Exactly one of play or pause is visible: pause only while isPlaying is true and the player
	 * is on this list.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		boolean playingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stores the pending pair, explains the need, and on OK opens the system write-settings page
	 * for this package. The answer comes back in onActivityResult under REQUEST_WRITE_SETTINGS;
	 * any other choice or a cancel clears the pair.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app196718"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_NEUTRAL:
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, clickListener, cancelListener);
	}

	/**
	 * One Toast is reused, so quick mode changes replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String message) {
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

	/**
	 * Refuses without mounted external storage, for an invalid row, for live streams, and for the
	 * ringtone type when isNotPhoneDevice() is false, each with a toast. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the type, and SetRingtoneReceiver
	 * gets its broadcast.
	 */
	private void startSetRingtone(final int adapterItemPosition, final int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String errorText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(Audio70448.this, errorText, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem = playlist.isValidIndex(adapterItemPosition) ? playlist.getItem(adapterItemPosition) : null;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					String errorText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
					Toast.makeText(Audio70448.this, errorText, Toast.LENGTH_LONG).show();
				} else {
					if (!isNotPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio70448.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(Audio70448.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio70448.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		// The view is looked up once and kept; onStop does not reset this one.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * The track is read from the adapter, so the position is an adapter position. The list is
	 * handed to the player, a play intent carries the index, and if the player is not bound yet
	 * the same intent is used to bind, so onServiceConnected refreshes the controls.
	 */
	private void playTrack(int adapterItemPosition) {
		if (playlist != null) {
			playlist.setCurrentIndex(adapterItemPosition);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(adapterItemPosition) : null;
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio70448.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", adapterItemPosition);
				startService(intent);
				// Dropping the title view makes the next setTrackTitle look it up again.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static String getAnalyticsEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * On API 23 and later the write-settings permission is granted separately; earlier versions
	 * always allow it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(Audio70448.this);
		}
		return true;
	}

	private boolean isNotPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Returns true when there is no TelephonyManager or the phone type is anything but
		// PHONE_TYPE_NONE.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Any type other than the three RingtoneManager constants throws IllegalArgumentException;
	 * every caller in this class passes one of the three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(resId);
	}

	private void setTrackTitle(String title) {
		// statusText is set even when the view is missing, so saved state and later comparisons
		// use the intended title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds a playlist from the expander and puts it in the manager's static holder, then asks
	 * the manager to expand it from the four resource arrays and save it under the playlist file.
	 * The local list shadows the field, which stays unchanged until PLAYLIST_EXPANDED arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app196718.Audio70448.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio70448_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.storageKey = "Audio70448/playlist_196718_130378_70448";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist playlist = builder.build();
		Audio70448_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", R.array.Audio70448_track_files);
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio70448_track_titles);
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio70448_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio70448_track_types);
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Audio70448_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The adapter is created on first use and re-pointed at the current list afterwards, and the
	 * stored list position is restored. A requested track, or track 0 under needsReload, is played
	 * only when the player is preparing or is paused on another list; the request is cleared in
	 * every case.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio70448));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Start playing if needed
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing()) {
					playTrack(autoPlayTrack);
				} else if (audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				needsReload = false;
			} else if (needsReload) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing()) {
					playTrack(0);
				} else if (audioService.isPaused() && !sameList) {
					playTrack(0);
				}
				needsReload = false;
			}
		}
	}

	private SharedPreferences getAppPreferences() {
		// Mode 0 is Context.MODE_PRIVATE; this file holds the shuffle and repeat mode names.
		return getSharedPreferences("com.mivorio.dev130378.app196718.AudioActivity", 0);
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAppPreferences();
		// The stored name defaults to OFF; valueOf throws for a stored name that is not a
		// RepeatMode. The fallbacks to the list, the player and OFF apply only when no preferences
		// object is returned.
		Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getSavedRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getAppPreferences();
		// Same scheme as getRepeatMode, with SEQUENTIAL as the stored default.
		Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, which is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			final SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, listIndex);
					if (playlist != null) {
						// The list's player state and current index are stored alongside the
						// scroll position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when the player exists and reports the same playlist as this screen's.
		return audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void startRefreshAnimation() {
		// When the menu has no refresh entry yet, the request is remembered for
		// onCreateOptionsMenu; otherwise the entry's action view is expanded now.
		startProgressWhenReady = refreshItem == null;
		if (!startProgressWhenReady) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * seekBar is looked up again on each call, since onStop clears it. When the player is not on
	 * this list, every control goes back to idle. Otherwise the bar's maximum, the title (only if
	 * none is shown), the elapsed and total times and the poll are set from the player.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int trackPosition = audioService.getPosition();
			if (trackPosition != -1) {
				seekBar.setProgress(trackPosition);
				setCurrentTimeText(TimeFormatter.format(trackPosition));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int trackDuration = audioService.getDuration();
			if (trackDuration != -1) {
				setTotalTimeText(TimeFormatter.format(trackDuration));
			} else {
				setTotalTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				// Removing the posted runnable first keeps at most one polling loop running.
				seekBar.removeCallbacks(progressUpdater);
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		// Only drags by the user seek, and only while the player is on this list; the elapsed time
		// text follows the drag in both cases.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

		});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void savePlaylist() {
		// The list is put in the manager's static holder before the SAVE request, because the
		// manager reads it from there.
		Intent intent = new Intent("com.mivorio.dev130378.app196718.Audio70448.PlaylistManager.action.SAVE", null, Audio70448.this, Audio70448_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Audio70448_playlist.json");
		Audio70448_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Starts the cache sync task, unless one is still running.
	 */
	private void startCacheSync() {
		if (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	private void stopBlinking() {
		if (blinkTimer != null) {
			// Only runs once the time view is known, and makes it visible because blinking may
			// have stopped on the hidden phase.
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Receives live-stream lookups from RemoteInfoTask: a result goes to showTrackInfo, and error
	 * codes -1 and -3 record the uri as lastBadHtml so the next lookup for it is skipped; other
	 * codes change nothing.
	 */
	final class TrackInfoResultListener implements TrackInfoListener {
		final AudioItem audioItem;
		final Audio70448 outer;

		TrackInfoResultListener(Audio70448 activity, AudioItem item) {
			this.outer = activity;
			this.audioItem = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo2 info) {
			this.outer.showTrackInfo(this.audioItem, info);
		}

		@Override
		public final void onError(String html, int code) {
			switch (code) {
			default:
				return;
			// -3 and -1 fall out of the switch to the assignment below, while every other code
			// returns at default.
			case -3:
			case -1:
			}
			this.outer.lastBadHtml = html;
		}
	}

	/**
	 * Receives asset and file lookups. It fills the dialog fields from the result, or empty
	 * strings when the result is null, and shows the dialog directly rather than through the
	 * handler.
	 */
	final class TrackInfoLoadedCallback implements TrackInfoCallback {
		final AudioItem audioItem;
		final Audio70448 outer;

		TrackInfoLoadedCallback(Audio70448 activity, AudioItem item) {
			this.outer = activity;
			this.audioItem = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			this.outer.removeDialog(GET_TRACK_INFO_DIALOG_ID);
			this.outer.infoTask = null;
			this.outer.trackInfoTitle = this.audioItem.title;
			if (info != null) {
				this.outer.trackInfoArtist = info.artist;
				this.outer.trackInfoAlbum = info.album;
				this.outer.trackInfoYear = info.year;
			} else {
				this.outer.trackInfoArtist = "";
				this.outer.trackInfoAlbum = "";
				this.outer.trackInfoYear = "";
			}
			this.outer.trackInfoShoutcast = "";
			this.outer.trackInfoDescription = this.audioItem.description;
			this.outer.trackInfoScrollY = 0;
			this.outer.showingTrackInfo = true;
			this.outer.pendingItem = null;
			this.outer.showDialog(TRACK_INFO_DIALOG_ID);
		}
	}

	/**
	 * Used when an asset cannot be opened: the dialog shows only the item's title and description.
	 */
	final class ShowTrackInfoRunnable implements Runnable {
		final AudioItem audioItem;

		final Audio70448 outer;

		ShowTrackInfoRunnable(Audio70448 activity, AudioItem item) {
			this.outer = activity;
			this.audioItem = item;
		}

		@Override
		public final void run() {
			this.outer.removeDialog(GET_TRACK_INFO_DIALOG_ID);
			this.outer.infoTask = null;
			this.outer.pendingItem = null;
			this.outer.trackInfoTitle = this.audioItem.title;
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
			this.outer.trackInfoShoutcast = "";
			this.outer.trackInfoDescription = this.audioItem.description;
			this.outer.trackInfoScrollY = 0;
			this.outer.showingTrackInfo = true;
			this.outer.showDialog(TRACK_INFO_DIALOG_ID);
		}
	}

	/**
	 * Posted when the progress dialog is prepared with no pending item; it removes the dialog and
	 * reports that no info could be had.
	 */
	final class TrackInfoErrorRunnable implements Runnable {
		final Audio70448 outer;

		TrackInfoErrorRunnable(Audio70448 activity) {
			this.outer = activity;
		}

		@Override
		public final void run() {
			this.outer.removeDialog(GET_TRACK_INFO_DIALOG_ID);
			Toast.makeText(this.outer, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
}
