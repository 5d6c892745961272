/*
 * Drives a playlist screen: it lists audio items in a RecyclerView, binds to AudioService for
 * playback and AudioCacheService for cached files, and asks Radio40673_PlaylistManager to load,
 * expand or save the playlist, then reacts to the local broadcasts that come back. onCreate
 * creates the broadcast manager, views and first load request, onStart binds both services and
 * registers the receivers, and onStop undoes all of that, so these steps must stay paired. The
 * fields playlist and audioService are shared by every callback, and autoPlayTrack/autoPlayPending
 * carry a play request until both the list and the service exist. Track info is fetched by
 * background tasks started from the managed progress dialog and shown in a second dialog.
 * Ringtone, notification and alarm sounds go through storage and write-settings permission steps
 * before SetRingtoneService is started.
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

/**
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu.
 */
public class Radio40673 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean loggingEnabled = true;
	private int toolbarColor;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Constant for dialog that shows the track info.
	 */
	final static int TRACK_INFO_DIALOG = 2;

	/**
	 * Constant for dialog that shows while track info is being retrieved.
	 */
	final static int COMPUTING_TRACK_INFO_DIALOG = 3;

	@Override
	public String[] getParentClassNamesArray() {
		// Supplies the parent class names from the activity_000_classes array resource to the base
		// activity.
		return this.getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * 0xFFFFFFFF works as an "unset" marker: onCreate replaces it with the value from
	 * AppIconResolver.resolve, and the share code passes the result to AppIconResolver.getLabel
	 * for fallback text.
	 */
	int accentColor = 0xFFFFFFFF;

	/** Title of track, maybe with error message */
	private String statusText;

	/** Info for pending permission request */
	private int pendingPermissionType = -1;
	/**
	 * -1 in both fields means no ringtone request is waiting; otherwise the type is 1, 2 or 3
	 * (ringtone, notification, alarm, matching the context-menu group ids) and the id is the
	 * playlist index to use.
	 */
	private int pendingPermissionId = -1;

	/** Type of stream */
	private PlayerType streamType = PlayerType.STREAM;

	/** Toast for information messages to the user */
	private Toast toast = null;

	/**
	 * Both colors are overwritten by applyThemeColors; only themeColor is applied to the control
	 * views.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int themeColorAccent = 0xDFFFFFFF;

	/** Service that plays audio */
	private AudioService audioService;

	/** Set to true if service is bound */
	private boolean serviceBound = false;

	/** Set to true if service bind has been requested */
	private boolean serviceBindRequested = false;

	/** Handles service connection */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Runs once the bind from onStart or playTrack completes: it stores the service, refreshes
		// the controls, reconciles the activity's playlist with the one the service holds, and
		// then performs any play request that arrived before the service was available.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			syncPlayerState();

			// A paused service keeps the time text blinking when the screen reconnects, matching
			// the Paused branch of AudioServiceReceiver.
			if (audioService != null && isPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				// If Paused then blink the time
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}

			// Nothing is reconciled until the playlist has been built or loaded; if the service
			// connects first, the playlist broadcast handler does the hand-over later through
			// syncServicePlaylist.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service's instance means the activity and the service share one
					// current index and player state, so the list rows show the track the service
					// is actually on.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// The service already has this playlist, so use its state
						playlist = servicePlaylist;
						// Marks the service with the same player type value 3 that onStart sends
						// in the bind intent, and disables auto play so the hand-over itself
						// starts nothing.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The playlist was empty, so set the playlist we just loaded
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// A specific track takes precedence over a generic auto play; for example, a
				// launch intent with AutoPlayTrack 2 plays index 2 and clears both requests, so
				// index 0 is not started as well.
				if (autoPlayTrack >= 0) {
					// Now that the service is connected, play the requested track
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/** Service that caches audio files */
	private AudioCacheService audioCacheService;

	/** Set to true if cache service is bound */
	private boolean cacheBound;

	/** Handles cache service connection */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Runs after the cache bind from onStart: it points the service at its cache file, merges
		// this screen's own cache file into it, and then checks the list's cache entries against
		// the files.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.mergeCache("Radio40673_cache.dat");
			// The list's cache states are brought in line with the files now that the cache is known.
			cacheSyncTask = new CacheSyncTask();
			// The task reads the playlist and both services through this field, so it must be set
			// before execute is called.
			cacheSyncTask.activity = Radio40673.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Only the bound flag and the loader field are reset; the cache service reference
			// itself stays set.
			serviceTask = null;
		}
	};

	/** Receiver for broadcasts from the AudioService. */
	private AudioServiceReceiver audioServiceReceiver;

	/** Receiver for broadcasts from the SetRingtoneService. */
	private SetRingtoneReceiver ringtoneReceiver;

	/** Receiver for broadcasts from the AudioCacheService. */
	private AudioCacheServiceReceiver cacheReceiver;

	/** Receiver for broadcasts from the playlist manager. */
	private PlaylistManagerReceiver playlistReceiver;

	/** Broadcast manager */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Task that synchronizes the UI with the currently cached items.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the creator before execute; doInBackground and onPostExecute both dereference it.
		 */
		Radio40673 activity;

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Walks every playlist item off the UI thread, correcting cache records whose files no
		 * longer match and, while the audio service is bound, resetting play states; it returns
		 * Boolean true when any record was changed so the list can be redrawn.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			if (playlist != null && activity.audioCacheService != null) {
				// With caching disabled every fileExists test below is false, so entries marked
				// cached are set back to not downloaded.
				boolean enabled = CachePrefs.isCachingEnabled();
				boolean queue = CachePrefs.isAutoDownloadEnabled();

				if (audioService != null) {
					// When the service plays another playlist, AudioItem.empty() stands in for the
					// current item so no row here counts as current.
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem
							.empty();

					// Check each item in the playlist and update the
					// cache status accordingly.
					int size = playlist.size();
					// The cancel check in the loop condition lets onStop's cancel(true) end the
					// walk between items.
					for (int pos = 0; (pos < size) && !isCancelled(); ++pos) {
						AudioItem item = playlist.getItem(pos);
						if (item != null) {
							String src = item.uri;
							boolean isCurrent = item.matches(currentItem);

							// Check if audio cache service has status for the item
							if (activity.audioCacheService.hasItem(src)) {
								CacheItem cacheItem = activity.audioCacheService
										.getItem(src);
								// An entry marked cached whose file name is empty or whose file is
								// missing is set back to not downloaded.
								if (cacheItem.cached) {
									// Check if cached, but the file doesn't exist
									boolean fileExists = (enabled
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0 && new File(
															activity.audioCacheService
																	.getPath(cacheItem.fileName))
															.exists());
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(src, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Check if downloaded, but downloaded file doesn't exist
									boolean fileExists = (enabled
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0 && new File(
															activity.audioCacheService
																	.getPath(cacheItem.fileName))
															.exists());
									if (fileExists) {
										activity.audioCacheService.setDownloaded(src, true);
									} else {
										activity.audioCacheService.setState(src,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries are handed to the downloader again only when auto
								// download is on, and only for cacheable items that are not live
								// streams.
								if (queue && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) {
									// A row left in PLAYING or STREAMING that is not the service's
									// current item is set to STOPPED.
									if (!isPlaying || !isCurrent) {
										// Since not the current audio item, the state should be STOPPED
										activity.audioCacheService.setState(src,
												CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current item gets the service's real state: STREAMING or PLAYING
							// while playing, PAUSED while paused, and no change otherwise.
							if (isPlaying && isCurrent) {
								// Since this is what is playing now, set it to the
								// correct state.
								if (audioService.isPlaying()) {
									activity.audioCacheService.setState(
											src,
											audioService.isStreaming() ? CacheItem.CacheState.STREAMING
													: CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (audioService.isPaused()) {
									activity.audioCacheService.setState(src,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Audio service is not connected.
					// Check each item in the list and update the
					// cache status accordingly.
					int size = playlist.size();
					// Without a bound audio service only file existence is reconciled; play states
					// stay as recorded.
					for (int pos = 0; (pos < size) && !isCancelled(); ++pos) {
						AudioItem item = playlist.getItem(pos);
						if (item != null) {
							String src = item.uri;

							// Check if audio cache service has status for the item
							if (activity.audioCacheService.hasItem(src)) {
								CacheItem cacheItem = activity.audioCacheService
										.getItem(src);
								if (cacheItem.cached) {
									boolean fileExists = (enabled
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0 && new File(
															activity.audioCacheService
																	.getPath(cacheItem.fileName))
															.exists());
									// A cached entry whose file still exists needs no change, so
									// the rest of this item's checks are skipped.
									if (fileExists) {
										continue;
									}
									activity.audioCacheService.setDownloaded(src, false);
									changed = true;
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = (enabled
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0 && new File(
															activity.audioCacheService
																	.getPath(cacheItem.fileName))
															.exists());
									if (fileExists) {
										activity.audioCacheService.setDownloaded(src, true);
									} else {
										activity.audioCacheService.setState(src,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}

			// Boxed so the untyped AsyncTask can pass it to onPostExecute.
			return Boolean.valueOf(changed);
		}

		/**
		 * Runs on the UI thread; a cancelled task or a pass with no changes leaves the list alone.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled()) {
				if (changed) {
					// Since something changed, refresh the list
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Task to synchronize the UI with the currently cached items.
	 */
	private CacheSyncTask cacheSyncTask;

	// State of track info dialog
	/** View for track info dialog */
	private View trackInfoView;

	/** Position of scroll view in track info dialog */
	int trackInfoScrollY;
	/**
	 * These fields hold the text of the track info dialog; the loaders fill them, onPrepareDialog
	 * copies them into the views, and onSaveInstanceState/onCreate carry them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is set before the progress dialog is shown, cleared
	 * when a result arrives or the dialog is cancelled, and saved as a Parcelable under
	 * GettingTrackInfo.
	 */
	AudioItem pendingItem;

	/** Asynchronous task to get info about a track */
	TrackInfoTask currentTask;

	/**
	 * Return a descriptive name of what is currently playing so that it can be
	 * shared to another app.
	 * 
	 * @param item
	 *            the item being played
	 * 
	 * @return the string that represents the item currently playing.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Builds "title (album, artist, shoutcast)" from the non-empty parts, e.g. title "Song",
		// album "A", no artist, shoutcast "S" gives "Song (A, S)"; a title alone gives just the
		// title, and a remote item also gets its URI appended after a space.
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String shoutcast = item.shoutcast;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);

				if (hasAlbum || hasArtist || hasShoutcast) {
					// The opening parenthesis is written only when at least one of album, artist
					// or shoutcast is non-empty, so an item with only a title gets no empty
					// brackets.
					nowPlayingText = title + " (";

					if (hasAlbum) {
						nowPlayingText += album;

						if (hasArtist) {
							nowPlayingText += ", " + artist;
						}

						if (hasShoutcast) {
							nowPlayingText += ", " + shoutcast;
						}
					} else {
						if (hasArtist) {
							nowPlayingText += artist;
							if (hasShoutcast) {
								nowPlayingText += ", " + shoutcast;
							}
						} else {
							if (hasShoutcast) {
								nowPlayingText += shoutcast;
							}
						}
					}

					nowPlayingText += ")";
				} else {
					nowPlayingText = title;
				}

				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else {
				// The item has no title, so describe it with the URL
				if (item.uri != null && item.uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		// The result is always wrapped in the listening_to format, including for a null item,
		// where the empty text is passed in.
		nowPlayingText = this.getString(R.string.listening_to, nowPlayingText);

		return nowPlayingText;
	}

	/**
	 * Receiver for broadcasts from the SetRingtoneService.
	 */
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
	 * Receiver for broadcasts from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app196718.Radio40673.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service may be playing a different playlist.
				boolean isPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist()
								.isSamePlaylist(playlist));

				// A loaded playlist always gets repeat OFF, while its shuffle mode comes from the
				// saved PLAYLIST_MODE preference.
				Playlist.RepeatMode playerRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// The manager passes the playlist through its static current-playlist holder
				// rather than in the intent.
				Playlist playerPlaylist = Radio40673_PlaylistManager.getCurrentPlaylist();
				if (playerPlaylist != null) {
					playlist = playerPlaylist;
					playlist.repeatMode = playerRepeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service is updated before the list is redrawn so the rows show the
					// service's current track and state.
					syncServicePlaylist(playlist);

					refreshList();

					// Save the playlist that now represents the current playlist
					savePlaylist();

					if (isPlaylist) {
						// Our playlist was playing, so stay on it.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlayerState();

					if (audioService != null && isPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						// If Paused then blink the time
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if ("com.mivorio.dev130378.app196718.Radio40673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When nothing could be loaded, the playlist is rebuilt from the track resources;
				// expandPlaylist starts the refresh spinner, which the EXPANDED or ERROR_EXPANDING
				// result stops.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app196718.Radio40673.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// The service may be playing a different playlist.
				boolean isPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode playerRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist playerPlaylist = Radio40673_PlaylistManager.getCurrentPlaylist();
				if (playerPlaylist != null) {
					playlist = playerPlaylist;
					playlist.repeatMode = playerRepeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					if (isPlaylist) {
						// Our playlist was playing, so stay on it.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner is stopped even when the manager had no playlist to hand over.
				hideRefreshProgress();
			} else if (!"com.mivorio.dev130378.app196718.Radio40673.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev130378.app196718.Radio40673.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR action reaches this branch; its STATUS extra names a
				// PlaylistStatus constant.
				String statusName = intent
						.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusName);
					switch (status) {
					// Only an expansion error changes the screen, by stopping the spinner that
					// expandPlaylist started.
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

	/**
	 * Receiver for broadcasts from the AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Receiver for broadcasts from the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlaylistPlaying()) {
				if ("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent
							.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");
					// The PLAYER_TYPE extra is read here but the switch below depends only on the
					// STATE extra, which must name a PlaybackState constant.
					intent.getIntExtra(
							"com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);

					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// The pause button is shown already while preparing, so the user can
						// interrupt before sound starts.
						updatePlayPauseButtons(true);

						// Show it solid while preparing
						if (blinkHelper != null
								&& timeCurrentText != null) {
							blinkHelper.stop();
							timeCurrentText.setVisibility(View.VISIBLE);
						}

						// Position 0
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrentText("0:00");

						break;
					case Playing:
						syncPlayerState();
						updatePlayPauseButtons(true);

						// Show it solid while playing
						if (blinkHelper != null
								&& timeCurrentText != null) {
							blinkHelper.stop();
							timeCurrentText.setVisibility(View.VISIBLE);
						}

						break;
					// Only the buttons change on pause; the time text starts blinking through
					// blinkHelper.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkHelper != null) {
							blinkHelper.start();
						}

						break;
					case Stopped:
						// onStop nulls seekBar, so it is looked up again before the reset to zero.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							// Reset it to zero
							seekBar.setProgress(0);
						}
						setTimeCurrentText("0:00");

						updatePlayPauseButtons(false);

						// Show it solid while stopped
						if (blinkHelper != null
								&& timeCurrentText != null) {
							blinkHelper.stop();
							timeCurrentText.setVisibility(View.VISIBLE);
						}

						// The title is cleared on stop unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					default:
						break;
					}

					// Each state change redraws the rows so their play indicators follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED".equals(action)) {
					// The SEEK_POSITION extra drives both the seek bar and the time text, and
					// defaults to 0 when missing.
					if (seekBar != null) {
						int seekPos = intent.getIntExtra(
								"com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);

						seekBar.setProgress(seekPos);

						setTimeCurrentText(TimeFormatter.format(seekPos));
					} else {
						int seekPos = intent.getIntExtra(
								"com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);

						setTimeCurrentText(TimeFormatter.format(seekPos));
					}
				} else if ("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					// An empty or missing text becomes the no_track string; a non-empty text that
					// arrives while the service is stopped is cleared, unless the title currently
					// shows no_track.
					String nowPlayingText = intent
							.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = Radio40673.this
								.getString(R.string.no_track);
					} else if (audioService != null) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								// Playback is stopped, so clear the text
								nowPlayingText = "";
							}
						}
					}

					setTrackTitle(nowPlayingText);
				} else if (!"com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action)) {
					String errorMessage = intent
							.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	// Is updated when display is rotated
	private int displayRotation = -1;

	/**
	 * UI thread handler to post UI updates.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Looked up once in onCreate and used without null checks by several handlers, so the layout
	 * must contain R.id.recycler.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Id of track that is to be automatically played after playlist is loaded
	private int autoPlayTrack = -1;

	// If true, playlist should be played when it is loaded
	private boolean autoPlayPending;

	// Player state
	private SeekBar seekBar;

	// Set to true only if instance is retained for device configuration change
	private boolean retainingInstance;

	/** Current playlist */
	private Playlist playlist;

	/** Set to true if playlist is expandable */
	private boolean playlistExpandable;

	private PlaylistLoader serviceTask;

	/**
	 * Lowercases the literal, giving the event name "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	private TextView timeCurrentText;
	private TextView trackTitleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Menu item for refresh button during expansion.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when the spinner should be running but the refresh menu item does not exist yet;
	 * onCreateOptionsMenu starts it then, and it is saved under StartProgressWhenActionReady.
	 */
	private boolean refreshSpinning;

	/**
	 * Set to true to indicate that the refresh menu item should be shown.
	 */
	private boolean refreshNeeded;

	/**
	 * true when visible, false when hidden
	 */
	boolean trackInfoShowing;

	/** Current visibility state of the blinking time text */
	private boolean blinkVisible = false;

	/**
	 * Field for context menu click handling
	 */
	private boolean ringtoneEnabled = false;
	/**
	 * Each flag gates both the context-menu entry in onCreateItemContextMenu and its handler in
	 * onContextItemSelected; nothing in this class reassigns them.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	/**
	 * If true, then the options menu includes the share action.
	 */
	private boolean shareMenuVisible = true;

	/**
	 * Asks the manager service to read the saved playlist file; maxAge is in milliseconds
	 * (86400000 is 24 hours), and the answer comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio40673.PlaylistManager.action.LOAD", null,
				this, Radio40673_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME",
				"Radio40673_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * Builds an expander for this screen, puts it in the manager's static holder, and starts the
	 * EXPAND action with the four track resource arrays; the manager saves the result and
	 * broadcasts PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio40673.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Radio40673_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(
				this);
		playlistExpander.storageKey = "Radio40673/radio_playlist_196718_130378_40673";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = Radio40673.this
				.getClass().getName();
		// The holder is set before startService so the manager finds this expander when it handles
		// the intent.
		Radio40673_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra(
				"com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio40673_track_files);
		intent.putExtra(
				"com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio40673_track_titles);
		intent.putExtra(
				"com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio40673_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio40673_track_types);
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME",
				"Radio40673_playlist.json");
		// Asks the manager to write the expanded playlist to the same JSON file that loadPlaylist
		// reads.
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		this.startService(intent);

		showRefreshProgress();
	}

	/**
	 * Give the loaded playlist to the service, keeping the current track if the
	 * service plays the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing until both the service and a new playlist exist; if the service holds a
		// different playlist, it returns without handing this one over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's playlist does not match the activity's current playlist but
				// is the same playlist as the new one, the service's current track is located in
				// the new list; e.g. the service on item X at index 4 and X at index 5 in the new
				// list makes 5 the new current index.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when it points at the item the service
					// reports as current; otherwise the item is searched for, first as an item and
					// then by URI.
					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						// Search for the currently playing item in the new playlist
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is -1 or out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state; the hand-over below
				// also happens when the service had no playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void refreshList() {
		// Called before onCreate sets up the views would return here, so it needs recyclerView to
		// exist.
		if (recyclerView == null) {
			return;
		}

		// Set the adapter only here so that the user doesn't see it
		// clear and then repopulate.
		if (recyclerView.getAdapter() == null) {
			// The adapter is created once and afterwards only given a new playlist, so the list is
			// not cleared and refilled.
			recyclerView
					.setAdapter(new PlaylistAdapter(Radio40673.this, Radio40673.this, Radio40673.this,
							playlist, R.layout.audio_list_row_radio40673));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Get the last track viewed
		SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			// Restores the first fully visible row that savePlaybackState stored, defaulting to
			// row 0.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// A pending play request starts only if the service is stopped, or paused on another
		// playlist; autoPlayTrack is cleared either way, and autoPlayPending is cleared whenever
		// one of the two requests was handled.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
					playTrack(0);
				}
			} else {
				// Don't auto play
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Get the saved preferences for the audio player.
	 * 
	 * @return the saved preferences for the audio player
	 */
	private SharedPreferences getPlayerPreferences() {
		// A preferences file shared by name, holding the PLAYLIST_MODE and REPEAT_MODE keys
		// written by the two mode setters.
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev130378.app196718.AudioActivity", Context.MODE_PRIVATE);
		return preferences;
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// The saved name is turned back into a ShuffleMode, with SEQUENTIAL as the default when
		// nothing is saved yet.
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(getPlayerPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}

	/**
	 * Applies the mode to both the activity's and the service's playlists, then persists it under
	 * PLAYLIST_MODE so getPlaylistMode returns it for later loads; a non-empty text is shown as a
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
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
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Unlike shuffle, the service is told through its setter; the mode is also put on the
	 * activity's playlist and saved under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Save the list position and the current state of playback.
	 */
	private void savePlaybackState() {
		// Without a layout manager there is no position to save, so the playback state is not
		// saved either.
		if (layoutManager == null) {
			return;
		}

		// Save the last track viewed
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION, e.g. for an empty list, is saved as 0, which refreshList later scrolls to.
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}

		SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);

				if (playlist != null) {
					// The player state and current index are stored in the activity's own
					// preferences next to listIndex.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Return true if the service is playing this activity's playlist.
	 * 
	 * @return true if playlist is playing
	 */
	private boolean isPlaylistPlaying() {
		// The single test used throughout to decide whether the service's broadcasts and state
		// belong to this screen.
		return (audioService != null) && (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Timer that blinks the time text.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentText != null) {
				if (blinkVisible) {
					timeCurrentText.setVisibility(View.VISIBLE);
				} else {
					timeCurrentText.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Runnable that updates the playback position every second while playing.
	 */
	private Runnable progressTicker = new Runnable() {
		// Refreshes position and time, then reposts itself one second later only while the service
		// is playing, so the chain ends by itself when playback pauses or stops.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					// A position of -1 means the service has none; the time shows "0:00".
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);

						setTimeCurrentText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);

						setTimeCurrentText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker,
								1000L);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeCurrentText(TimeFormatter.format(seekPosition));
					} else {
						setTimeCurrentText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentText.postDelayed(progressTicker,
								1000L);
					}
				}
			}
		}
	};

	private boolean canWriteSettings() {
		// Writing system settings needs an explicit grant only from API 23 on; older systems
		// always allow it here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Check if the device can make phone calls.
	 * 
	 * @return true if the device is voice capable
	 */
	private boolean isVoiceCapable() {
		// Defaults to true when no TelephonyManager is available; otherwise a phone type of NONE
		// means the device cannot take calls.
		boolean voiceCapable = true;

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			voiceCapable = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return voiceCapable;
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

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio40673_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button is shown only when the service is both playing and on this playlist;
		// otherwise the play button is shown.
		isPlaying = isPlaying && isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				// Hide the play button while playing
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				// Show the pause button since it is click-able
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Show the refresh progress on the refresh menu item, or remember to do so
	 * once the menu item is available.
	 */
	private void showRefreshProgress() {
		boolean pending;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}

		// Stays true only when the menu item does not exist yet, so onCreateOptionsMenu knows to
		// start the spinner later.
		refreshSpinning = pending;
	}

	/**
	 * Hide the refresh progress.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshSpinning = false;
	}

	/**
	 * Update the displayed player state and position.
	 */
	private void syncPlayerState() {
		// Does nothing unless the service is bound and on this playlist; the title is written only
		// when trackTitleText is null, which playTrack and onStop arrange to force a refresh.
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleText == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				setTimeCurrentText(position != -1 ? TimeFormatter.format(
						position) : "0:00");

				if (audioService.isPlaying() && timeCurrentText != null) {
					// Removing a pending tick first keeps repeated calls from running several
					// one-second chains at once.
					timeCurrentText.removeCallbacks(progressTicker);
					timeCurrentText.postDelayed(progressTicker,
							1000L);
				}
			} else {
				setTimeCurrentText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Save the current playlist for use in a later session.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio40673.PlaylistManager.action.SAVE", null,
				this, Radio40673_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME",
				"Radio40673_playlist.json");
		// The manager reads the playlist to save from its static holder, so it is set before the
		// SAVE intent is started.
		Radio40673_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Re-read on every start so a changed player-type preference is picked up.
		streamType = PodcastPreferences.getPlayerType(this);

		// serviceBindRequested blocks a second bind while the first is still connecting; both
		// services are bound together here, which onStop relies on when it unbinds.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev130378.app196718.audio.action.START",
					null, this, AudioService.class);
			// The player type 3 is passed in the bind intent, the same value assigned to
			// audioService.playerType elsewhere.
			intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field, so start/stop cycles never register one twice.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app196718.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev130378.app196718.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev130378.app196718.Radio40673.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app196718.Radio40673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app196718.Radio40673.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev130378.app196718.Radio40673.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev130378.app196718.Radio40673.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// On a first start audioService is still null and this does nothing; the connection
		// callback syncs again once the service is bound.
		syncPlayerState();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are re-checked: an EXPANDED status re-runs the expansion, and
		// a SAVED status reloads the file if it is less than 24 hours old.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio40673_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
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
	protected void onPause() {
		super.onPause();

		// Saved on every pause so the list position survives both recreation and a later launch.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// The playlist is not saved while the manager is already saving or expanding.
			if (!Radio40673_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			// The cache sync task is cancelled so it does not keep walking the playlist after the
			// screen stops.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Captured before the flags are reset because the cache service was bound in the same
		// onStart step; e.g. a bind requested but not yet connected still has to unbind both
		// connections.
		boolean bindingRequested = serviceBindRequested;
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheBound || bindingRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Make sure no more broadcasts are received
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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

		// Stops the one-second position chain, which is posted on timeCurrentText.
		if (timeCurrentText != null) {
			timeCurrentText.removeCallbacks(progressTicker);
		}

		// Forces fresh view lookups, and a title refresh in syncPlayerState, on the next start.
		trackTitleText = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		// Cancel any pending track info request
		if (currentTask != null) {
			// A running fetch is cancelled so its result does not reach a destroyed activity.
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;

		blinkHelper.stop();
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the write-settings screen opened by requestWriteSettingsPermission; if
		// access was granted the stored ringtone request is resumed, otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionId != -1) {
					requestRingtonePermission(pendingPermissionType, pendingPermissionId);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means no background color was found, so only the text color is applied.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before onStart, which registers every receiver through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio40673_activity_title);

		// Set up the player controls
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// -1 equals View.NO_ID, so the inflated layout keeps its own id instead of taking the
			// stub's id.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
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

		if (accentColor == 0xFFFFFFFF) {
			// Replaces the unset marker with the value from AppIconResolver, which the share code
			// uses later.
			int usePlayColor = AppIconResolver
					.resolve(this);
			accentColor = usePlayColor;
		}

		boolean showingTrackInfo = false;

		// Restores what onSaveInstanceState wrote, under the same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			trackInfoShowing = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A fetch still in progress counts as showing track info, so the playlist is reused
			// instead of reloaded.
			if (pendingItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);

			statusText = (savedInstanceState.getString("StatusText"));
			if (statusText != null) {
				// Restored text goes straight to the title view so it does not flash empty.
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// The launch intent's AutoPlayTrack is honoured only on a fresh start, not after
			// recreation, so rotating the screen does not restart the track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager is already loading, its broadcast will deliver the playlist; otherwise an
		// expandable playlist is loaded from the file, and a fixed one is built from the resource
		// arrays and shown at once.
		if (!Radio40673_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio40673_track_types,
					R.array.Radio40673_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;

				long maxAge = 86400000L;
				if (trackInfoShowing || showingTrackInfo) {
					// Reuse the saved playlist while track info is being shown
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.storageKey = "Radio40673/radio_playlist_196718_130378_40673";
				playlistExpander = playlistExpander.withResources(this,
						R.array.Radio40673_track_files,
						R.array.Radio40673_track_titles,
						R.array.Radio40673_track_descriptions,
						R.array.Radio40673_track_types);
				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getPlaylistMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.ownerClassName = Radio40673.this
						.getClass().getName();
				playlist = playlistExpander.build();
				refreshList();
			}
		} else {
			// During a load that survived recreation the saved flags are kept; only on a fresh
			// start are they worked out from the resources.
			if (savedInstanceState == null) {
				refreshNeeded = Playlist.isExpandable(this,
						R.array.Radio40673_track_types,
						R.array.Radio40673_track_files);
				playlistExpandable = refreshNeeded;
			}

			// An expansion already running shows the spinner again.
			if (Radio40673_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up the ad
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		Display mDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (mDisplay != null) {
			displayRotation = mDisplay.getRotation();
		}

		// Passing the unset marker makes applyThemeColors pick the toolbar theme's text color.
		applyThemeColors(0xFFFFFFFF);
	}

	/**
	 * The marker 0xFFFFFFFF selects the toolbar theme's text color; if no toolbar theme is found,
	 * themeColor keeps its previous value (initially 0xDFFFFFFF); any other value is used as
	 * given.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == 0xFFFFFFFF) {
			// Automatically select contrasting light/dark color
			int toolBarTheme = ThemeUtils.getThemeResId(this,
					R.attr.toolbar_theme);
			if (toolBarTheme != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolBarTheme));
				themeColor = accentColor;
			}
		} else {
			themeColor = accentColor;
		}

		themeColorAccent = themeColor;

		int toolBarTheme = ThemeUtils.getThemeResId(this,
				R.attr.toolbar_theme);
		if (toolBarTheme != 0) {
			// A tint based on themeColor is worked out from the toolbar theme when one is set.
			themeColorAccent = ThemeUtils.getTintColor(
					ThemeUtils.getThemedContext(this, toolBarTheme),
					themeColor);
		}

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		image = (ImageView) findViewById(R.id.stop);
		if (image != null) {
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo",
					pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

		// The scroll position is read only while the dialog is showing; otherwise the key is left
		// out and onCreate restores 0.
		if (trackInfoShowing && (trackInfoView != null)) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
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

		// Lets onCreateOptionsMenu restart the spinner after recreation.
		outState.putBoolean("StartProgressWhenActionReady",
				refreshSpinning);

		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	private void playTrack(int rowIndex) {
		// The index is set on the playlist even when no service is bound, so the list shows the
		// chosen row.
		if (playlist != null) {
			playlist.setCurrentIndex(rowIndex);
		}
		PlaylistAdapter adapter;

		adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem buttonItem = (adapter != null ? adapter.getItem(rowIndex) : null);
		// Playback starts only when the adapter has an item at that row and the service is bound;
		// the service gets this playlist, the player type and auto play off, then a play intent
		// carrying TRACK_INDEX.
		if (buttonItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// Fire a play intent on the service
			Intent intent = new Intent(audioService.getPlayAction(), null,
					Radio40673.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", rowIndex);
			startService(intent);

			// Nulling the cached view makes syncPlayerState write the new track's title.
			trackTitleText = null;

			// If the service was unbound, the play intent is also used to bind it, and
			// onServiceConnected then syncs the controls.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlayerState();
			}
		}
	}

	private void setTrackTitle(String title) {
		// The text is kept even when the view is missing, so onSaveInstanceState can store it.
		statusText = title;

		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(title);
		}
	}

	private void setTimeCurrentText(String timeText) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(timeText);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created and reused, so a quick series of messages replaces the text
			// instead of queueing toasts.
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
	 * Called by TrackInfoResultListener with a live stream's details; the dialog fields are filled
	 * in a runnable posted to uiHandler, then the info dialog is shown.
	 */
	private void showTrackInfo(final AudioItem item,
			final TrackInfo2 info) {
		currentTask = null;
		pendingItem = null;

		// The activity might have been paused while the progress dialog
		// was showing, so update the UI from a posted runnable.
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(COMPUTING_TRACK_INFO_DIALOG);

					String shoutcast = "";
					// Compared by reference with the value TrackInfo2.empty() returns; that value,
					// like null, leaves only the item title and no details.
					if (info != null && info != TrackInfo2.empty()) {
						String newLine = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0) {
							// A known song title is added under the station title after a blank
							// line, e.g. "Jazz", two separators, "Tune".
							trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						int status = info.online;
						// The details are built one line each: online or offline, current and
						// unique listeners, peak, maximum and bitrate, joined by the system line
						// separator.
						shoutcast = getString(status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ newLine;

						shoutcast += getString(
								R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners)
								+ newLine;

						shoutcast += getString(
								R.string.metadata_peak_listeners,
								info.peakListeners) + newLine;

						shoutcast += getString(
								R.string.metadata_max_listeners,
								info.maxListeners) + newLine;

						shoutcast += getString(R.string.metadata_bitrate,
								info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					// Live-stream info has no artist, album or year, so those sections are hidden
					// by onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					trackInfoShowing = true;
					showDialog(TRACK_INFO_DIALOG);

					isNewBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Volatile so a value written by TrackInfoResultListener.onError is visible wherever
	 * isNewBadUrl reads it; it is also saved under LastBad7Html.
	 */
	volatile String lastBadUrl;

	private boolean isNewBadUrl(String currentUrl) {
		// A null URL, or one equal to lastBadUrl, returns false, which skips the remote fetch in
		// onPrepareDialog.
		return (currentUrl != null && !currentUrl.equals(lastBadUrl));
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case COMPUTING_TRACK_INFO_DIALOG:
			dialog = new ProgressDialog(this);

			((ProgressDialog) dialog)
					.setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);

			((ProgressDialog) dialog)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							// Cancelling the progress dialog stops the fetch and forgets the item,
							// so no info dialog follows.
							if (currentTask != null) {
								currentTask.cancel(true);
								currentTask = null;

								pendingItem = null;

								removeDialog(COMPUTING_TRACK_INFO_DIALOG);
							}
						}
					});

			break;
		case TRACK_INFO_DIALOG:
			// The inflated view is kept in a field so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
							trackInfoShowing = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							trackInfoShowing = false;
						}
					}).create();

			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case TRACK_INFO_DIALOG:
			// Nothing is filled in unless trackInfoShowing is set, as the loaders and restore
			// logic do.
			if (trackInfoShowing) {
				if (trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeadingView = trackInfoView
							.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView
							.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView
							.findViewById(R.id.artist_text);

					if (trackInfoArtist != null
							&& trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView
							.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView
							.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView
							.findViewById(R.id.album_text);

					if (trackInfoAlbum != null
							&& trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = trackInfoView
							.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView
							.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView
							.findViewById(R.id.year_text);

					if (trackInfoYear != null
							&& trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingView = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView
							.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView
									.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView = trackInfoView
							.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView
							.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView
							.findViewById(R.id.description_text);

					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView
									.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Restore the saved scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll happens after the text is laid out;
								// scrolling immediately would be limited by the old content
								// height.
								Runnable scrollScroller = new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								};
								scrollView.post(scrollScroller);
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		case COMPUTING_TRACK_INFO_DIALOG:
			// Showing the progress dialog is what starts the fetch, so a dialog shown again after
			// recreation fetches again for the saved pendingItem.
			final AudioItem item = pendingItem;

			if (item != null) {
				// Live streams are asked for remote station data, unless their URL matches the one
				// recorded after the last failure, in which case the dialog shows the item's own
				// text.
				if (item.type.isLiveStream()) {
					if (isNewBadUrl(item.uri)) {
						// Keep the item in case the task is cancelled
						pendingItem = item;

						RemoteInfoTask task = new RemoteInfoTask(new TrackInfoResultListener(this, item));
						currentTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					// Keep the item in case the task is cancelled
					pendingItem = item;

					TrackInfoCallback trackInfoListener = new TrackInfoLoadedCallback(this, item);

					// Assets are opened from the app's asset folder, and a failure to open posts a
					// runnable that shows only the item's own title and description.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(
								trackInfoListener);
						currentTask = task;

						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// An empty folder counts as none; e.g. folder "music" and uri "a.mp3"
							// give "music/a.mp3".
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/"
										+ filename;
							}

							task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException e) {
							e.printStackTrace();

							currentTask = null;
							pendingItem = null;

							if (uiHandler != null) {
								uiHandler.post(new ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						// Items that are neither live streams nor assets are read from their URI.
						StreamInfoTask task = new StreamInfoTask(
								trackInfoListener);
						currentTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no pending item, as after a restore that lost it, the progress dialog is
				// closed again and the failure toast shown.
				if (uiHandler != null) {
					uiHandler.post(new TrackInfoErrorRunnable(this));
				}
			}
			break;
		default:
			break;
		}
	}

	private void requestWriteSettingsPermission(final int type, final int extra) {
		// The request is stored before the system screen opens, so onActivityResult can resume it
		// or drop it.
		pendingPermissionType = type;
		pendingPermissionId = extra;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Prompt the user to grant access
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package: URI takes the user straight to this app's write-settings entry,
					// and request code 50 routes the result to onActivityResult.
					intent.setData(Uri.parse("package:com.mivorio.dev130378.app196718"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingPermissionType = -1;
					pendingPermissionId = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionId = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Needs write access to external storage; if it is already granted the sound is set at once,
	 * otherwise a rationale dialog or the system prompt is shown first.
	 */
	private void requestRingtonePermission(final int type, final int extra) {
		pendingPermissionType = type;
		pendingPermissionId = extra;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The pending type (1, 2 or 3) doubles as the request code, which
							// onRequestPermissionsResult maps back to a sound type.
							ActivityCompat.requestPermissions(Radio40673.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionType);
							break;
						default:
							pendingPermissionType = -1;
							pendingPermissionId = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionId = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types;
			// other values do nothing but still clear the pending request.
			switch (type) {
			case 1:
				startSetRingtone(extra, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtone(extra, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtone(extra, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionType = -1;
			pendingPermissionId = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// The playlist index comes from the stored pendingPermissionId, and both stored values are
		// cleared whatever the result.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingPermissionId, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingPermissionId, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingPermissionId, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionId = -1;
	}

	/**
	 * Checks that external storage is mounted, that the index is valid, that the item is not a
	 * live stream and, for ringtones, that the device can take calls; only then does it hand the
	 * item, folder and type to SetRingtoneService.
	 */
	private void startSetRingtone(int id, int type) {
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);
		if (mExternalStorageAvailable) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(id) ? playlist.getItem(id) : null;

				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live stream can't be used as a sound
						Toast.makeText(Radio40673.this,
								Radio40673.this.getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!isVoiceCapable() && type == RingtoneManager.TYPE_RINGTONE) {
							// Since we can't receive calls, just disallow it
							Toast.makeText(Radio40673.this,
									R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", type);

							startService(intent);
						}
					}
				} else {
					Toast.makeText(Radio40673.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio40673.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(Radio40673.this,
					Radio40673.this.getString(
							R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A case that sets handled to false also lets the base class see the item; the shuffle
		// cases do this after applying their mode.
		boolean handled = true;

		int id = item.getItemId();
		switch (id) {
		case R.id.goto_current_track:
			Toast.makeText(Radio40673.this,
					R.string.no_current_track, Toast.LENGTH_LONG)
					.show();

			break;
		case R.id.refresh:
			// Save the list position before expanding the playlist
			savePlaybackState();
			expandPlaylist();

			Radio40673.getAnalyticsEventName();
			this.getActivityTitleForAnalytics();

			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, null);
			} else {
				handled = false;
			}

			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode, null);
			} else {
				handled = false;
			}

			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, null);
			} else {
				handled = false;
			}

			break;
		case R.id.share:
			String nowPlayingText = "";
			// With a track loaded in the service, the service's now-playing text is used, plus the
			// current item's URI when it is remote; otherwise the playlist's current item is
			// described.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlayingText = Radio40673.this
						.buildNowPlayingText(playlist.getCurrentItem());
			}

			// With nothing to describe, the share text falls back to the listening_to format
			// around the label AppIconResolver gives.
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to,
						AppIconResolver.getLabel(this,
								accentColor));
			}

			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT,
					nowPlayingText);
			startActivity(intent);

			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;

			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;

			break;
		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
			}

			break;
		default:
			handled = false;
			break;
		}

		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}

		return true;
	}

	private String getRingtoneTypeName(int ringtoneType) {
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException, and startSetRingtone passes only those three.
		int typeNameId;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeNameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeNameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeNameId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(typeNameId);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored, so only real rows start playback.
		if (position < 0) {
			return;
		}

		playTrack(position);

		Radio40673.getAnalyticsEventName();
		Radio40673.this.getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
		// the item id carries the row position for onContextItemSelected.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The group id identifies the action, the item id the track
			if (ringtoneEnabled && isVoiceCapable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share action is pinned to the toolbar with its share icon, or removed entirely.
		if (shareMenuVisible) {
			MenuItem searchItem = menu.findItem(R.id.share);
			if (searchItem != null) {
				searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (searchItem != null) {
					searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					searchItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and if the spinner was requested
		// before the menu existed it starts now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// This should be the index in the playlist of selected item
		int index = item.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		// The group ID is the context menu action
		int groupId = item.getGroupId();

		switch (groupId) {
		case 6:
			// Track info
			if (playlist != null) {
				AudioItem pendingItem = playlist.getItem(index);
				if (pendingItem != null) {
					if (pendingItem.type.isLiveStream()) {
						this.pendingItem = pendingItem;
						this.showDialog(COMPUTING_TRACK_INFO_DIALOG);
					} else {
						this.pendingItem = pendingItem;
						this.showDialog(COMPUTING_TRACK_INFO_DIALOG);
					}
				}
			}

			break;
		case 1:
			if (ringtoneEnabled) {
				// Write-settings access is checked first; only then is storage access requested
				// and the sound set.
				if (canWriteSettings()) {
					requestRingtonePermission(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(2, index);
				} else {
					requestWriteSettingsPermission(2, index);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(3, index);
				} else {
					requestWriteSettingsPermission(3, index);
				}
			}
			break;
		case 4:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						String nowPlayingText = Radio40673.this
								.buildNowPlayingText(selectedItem);

						if (nowPlayingText.length() == 0) {
							nowPlayingText = getString(R.string.listening_to,
									AppIconResolver.getLabel(this,
											accentColor));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT,
								nowPlayingText);
					} else {
						Toast.makeText(Radio40673.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Radio40673.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Groups 11 to 19 are not added by onCreateItemContextMenu here; each acts on the row's
		// item through the cache or audio service.
		case 11:
			// Download the file and play it when it is cached
			if (playlist != null) {
				AudioItem cacheItem = playlist.getItem(index);
				if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
					// Separate request codes from IdGenerator keep the two PendingIntents
					// distinct, because intents that differ only in extras would otherwise resolve
					// to the same PendingIntent.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = cacheItem.title;
					Intent playIntent = new Intent("com.mivorio.dev130378.app196718.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX",
							Radio40673_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TITLE", title);
					}
					// The play intent also carries a PendingIntent that reloads the playlist file,
					// plus the playlist id and manager prefix.
					Intent loadIntent = Radio40673_PlaylistManager.createLoadIntent(this,
							"Radio40673_playlist.json");
					playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (service == null) {
						Toast.makeText(Radio40673.this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
					// The bound cache service is called directly; otherwise a DOWNLOAD intent with
					// AUTOPLAY true and the play PendingIntent starts the cache service.
					if (audioCacheService != null) {
						audioCacheService.download(cacheItem.uri, false, true, service);
					} else {
						Intent cacheIntent = new Intent(
								"com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI",
								cacheItem.uri);
						cacheIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", true);
						cacheIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT",
								service);
						this.startService(cacheIntent);
					}

					Radio40673.getAnalyticsEventName();
					Radio40673.this.getActivityTitleForAnalytics();
				}
			}
			break;
		case 12:
			// Add the file to the cache
			if (playlist != null) {
				AudioItem cacheItem = playlist.getItem(index);
				if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
					// Caching without auto play: the bound service is called directly, or a
					// DOWNLOAD intent with AUTOPLAY false is sent.
					if (audioCacheService != null) {
						audioCacheService.download(cacheItem.uri);
						return true;
					}
					Intent cacheIntent = new Intent(
							"com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD",
							null, this.getApplicationContext(),
							AudioCacheService.class);
					cacheIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI",
							cacheItem.uri);
					cacheIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY",
							false);
					this.startService(cacheIntent);
					return true;
				}
			}
			break;
		case 13:
			// Cancel caching the file
			if (playlist != null && audioCacheService != null) {
				AudioItem cacheItem = playlist.getItem(index);
				if (cacheItem != null) {
					audioCacheService.cancelDownload(cacheItem.uri);
					return true;
				}
			}
			break;
		case 14:
		case 15:
			// Start/resume playback of the clicked item
			playTrack(index);

			Radio40673.getAnalyticsEventName();
			Radio40673.this.getActivityTitleForAnalytics();

			break;
		case 16:
			// Pause the player
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(
						audioService.getPauseAction(), null,
						Radio40673.this, audioService
								.getClass());
				startService(intent);
				return true;
			}
			break;
		case 17:
			// Stop the player
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(
						audioService.getStopAction(), null,
						Radio40673.this, audioService
								.getClass());
				startService(intent);
				return true;
			}
			break;
		case 18:
			// Rewinds to 0: the current track of this playlist is also seeked in the service,
			// while any other row only has its stored cache position reset.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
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
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case 19:
			// Delete the cached file
			if (playlist != null) {
				AudioItem cacheItem = playlist.getItem(index);
				if (cacheItem != null) {
					if (audioCacheService != null) {
						audioCacheService.delete(cacheItem.uri);
						return true;
					}
					Intent cacheIntent = new Intent(
							"com.mivorio.dev130378.app196718.AudioCache.action.DELETE",
							null, this.getApplicationContext(),
							AudioCacheService.class);
					cacheIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI",
							cacheItem.uri);
					startService(cacheIntent);
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the service this playlist and resumes at the playlist's current
					// index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					// Fire a play intent on the service
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
					startService(intent);

					Radio40673.getAnalyticsEventName();
					Radio40673.this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// While the service plays this playlist, prev and next go to the service;
				// otherwise only the list's current index moves and the rows are redrawn.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter;
						adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Radio40673.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);

						RecyclerView.Adapter adapter;
						adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Radio40673.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				String text;

				// The toggle starts from the saved mode: SEQUENTIAL becomes SHUFFLE, anything else
				// becomes SEQUENTIAL.
				Playlist.ShuffleMode newMode = getPlaylistMode();
				if (newMode == Playlist.ShuffleMode.SEQUENTIAL) {
					newMode = Playlist.ShuffleMode.SHUFFLE;

					text = getString(R.string.audio_shuffle_is_on);
				} else {
					newMode = Playlist.ShuffleMode.SEQUENTIAL;

					text = getString(R.string.audio_shuffle_is_off);
				}

				setShuffleMode(newMode, text);
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
				// there is no playlist.
				Playlist.RepeatMode newMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				String text = null;

				switch (newMode) {
					case OFF:
						newMode = Playlist.RepeatMode.ONE_TRACK;

						text = getString(R.string.repeating_current_song);

						break;
					case ONE_TRACK:
						newMode = Playlist.RepeatMode.ALL_TRACKS;

						text = getString(R.string.repeating_all_songs);

						break;
					case ALL_TRACKS:
						newMode = Playlist.RepeatMode.OFF;

						text = getString(R.string.repeat_is_off);

						break;
					default:
						return;
				}

				setRepeatMode(newMode, text);
			}
		}
	}

	/**
	 * Carries the item from onPrepareDialog to the remote-info result, so showTrackInfo knows
	 * which row the answer belongs to.
	 */
	final class TrackInfoResultListener implements TrackInfoListener {
		final Radio40673 radio;
		final AudioItem item;

		TrackInfoResultListener(Radio40673 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

	   @Override
	   public final void onTrackInfo(TrackInfo2 info) {
			radio.showTrackInfo(item, info);
		}

		/**
		 * Called when reading track information from a remote source fails.
		 */
		@Override
		public final void onError(String error, int wlcode) {
			// Codes -3 and -1 store the error string in lastBadUrl, which isNewBadUrl later
			// compares with an item's URI; other codes leave it unchanged.
			switch (wlcode) {
			case -3:
			case -1:
				radio.lastBadUrl = error;
				break;
			};
		}

	}

	/**
	 * Receives results for asset and stream items; it closes the progress dialog and fills artist,
	 * album and year from the info, or empties them when the info is null.
	 */
	final class TrackInfoLoadedCallback implements TrackInfoCallback {
		final Radio40673 radio;
		final AudioItem item;

		TrackInfoLoadedCallback(Radio40673 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

	   @Override
	   public final void onTrackInfo(TrackInfo info) {
		   radio.removeDialog(COMPUTING_TRACK_INFO_DIALOG);
		   radio.currentTask = null;
		   radio.trackInfoTitle = item.title;
		   if (info != null) {
			   radio.trackInfoArtist = info.artist;
			   radio.trackInfoAlbum = info.album;
			   radio.trackInfoYear = info.year;
		   } else {
			   radio.trackInfoArtist = "";
			   radio.trackInfoAlbum = "";
			   radio.trackInfoYear = "";
		   }
		   // These items have no shoutcast section, and the description comes from the item
		   // itself.
		   radio.trackInfoShoutcast = "";
		   radio.trackInfoDescription = item.description;
		   radio.trackInfoScrollY = 0;
		   radio.trackInfoShowing = true;
		   radio.pendingItem = null;
		   radio.showDialog(TRACK_INFO_DIALOG);
	   }
	}

	/**
	 * Posted when an asset cannot be opened: it shows the info dialog with only the item's title
	 * and description.
	 */
	final class ShowTrackInfoRunnable implements Runnable {
		final Radio40673 radio;
		final AudioItem item;

		ShowTrackInfoRunnable(Radio40673 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void run() {
			radio.removeDialog(COMPUTING_TRACK_INFO_DIALOG);
			radio.currentTask = null;
			radio.pendingItem = null;
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.trackInfoScrollY = 0;
			radio.trackInfoShowing = true;
			radio.showDialog(TRACK_INFO_DIALOG);
		}
	}

	/**
	 * Posted when the progress dialog is prepared with no pending item: it closes that dialog and
	 * shows the failure toast.
	 */
	final class TrackInfoErrorRunnable implements Runnable {
		final Radio40673 radio;

		TrackInfoErrorRunnable(Radio40673 radio) {
			this.radio = radio;
		}

		@Override
		public final void run() {
			radio.removeDialog(COMPUTING_TRACK_INFO_DIALOG);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
