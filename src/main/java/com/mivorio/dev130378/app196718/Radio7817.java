/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * an AudioCacheService bound beside it for cached audio files. onStart binds both services and
 * registers local broadcast receivers, and onStop undoes all of it after saving an expandable
 * playlist. The playlist is either built straight from resource arrays in onCreate or produced by
 * Radio7817_PlaylistManager, whose LOADED and EXPANDED broadcasts replace playlist_ and pass it on
 * to the audio service. Control buttons send action intents to the audio service, and the
 * service's broadcasts update the title, the elapsed time and whether play or pause is shown.
 * Context menu entries set a track as a ringtone, notification or alarm sound after permission
 * checks, share it, manage its cache entry, or fetch its metadata into a wait dialog (id 3) and
 * then a details dialog (id 2).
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
import android.text.format.DateUtils;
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
 * Listens for clicks on the control buttons and receives item clicks and context menu requests
 * from the PlaylistAdapter that it creates with itself as both listeners.
 */
public class Radio7817
		extends MivorioActivity
		        implements
		        View.OnClickListener,
		        PlaylistAdapter.ItemClickListener,
		        PlaylistAdapter.ContextMenuListener {
	private static boolean trackRadio7817Event_ = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about this activity with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker_ = new MivorioActivity.ParentChecker();
	/**
	 * Set only by onToolbarSwatchReady when the swatch background is not -1, then painted onto the
	 * music_controls layout.
	 */
	private int controlsBackgroundColor_;
	/**
	 * Last text passed to setTrackTitle; saved as "StatusText" and re-applied in onCreate, and
	 * compared with the no_track string to decide whether the title should be cleared.
	 */
	private String statusText_;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; it stays null until the
	 * first connection, so nearly every use checks it first.
	 */
	private AudioService audioService_;
	private AudioServiceReceiver audioReceiver_;
	/**
	 * True between the cache connection's onServiceConnected and onServiceDisconnected, or until
	 * onStop unbinds.
	 */
	private boolean cacheServiceBound_;
	private AudioCacheService cacheService_;
	private SetRingtoneReceiver ringtoneReceiver_;
	private AudioCacheServiceReceiver cacheReceiver_;
	private PlaylistManagerReceiver playlistReceiver_;
	private LocalBroadcastManager broadcastManager_;
	/**
	 * The running cache reconciliation started when the cache service connects; onStop cancels it
	 * so it stops walking the playlist.
	 */
	private CacheSyncTask syncTask_;
	/**
	 * Content view of dialog 2, inflated once in onCreateDialog and then filled by
	 * onPrepareDialog; onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView_;
	/**
	 * Vertical scroll of the info dialog's ScrollView; each newly filled result resets it to 0,
	 * and a saved value is applied again after rotation.
	 */
	int trackInfoScrollY_;
	/**
	 * The six trackInfo strings hold what dialog 2 shows; a section whose string is null or empty
	 * is hidden, and all six survive recreation through the instance state bundle.
	 */
	String trackInfoTitle_;
	String trackInfoAlbum_;
	String trackInfoArtist_;
	String trackInfoYear_;
	String trackInfoShoutcast_;
	String trackInfoDescription_;
	/**
	 * Item whose metadata is being fetched; context menu group 6 sets it before showing dialog 3,
	 * and it is saved as "GettingTrackInfo" so a recreated activity knows a fetch was under way.
	 */
	AudioItem pendingTrackItem_;
	/**
	 * Fetch task for the pending item; cancelling dialog 3 or destroying the activity cancels it
	 * and drops the reference.
	 */
	TrackInfoTask infoTask_;
	/**
	 * Message saved by TrackInfoResultListener for error codes -3 and -1; a live stream whose uri
	 * equals it skips the remote fetch and shows empty metadata. Declared volatile so a write from
	 * any thread is seen by the next read.
	 */
	volatile String lastBadHtml_;
	/**
	 * Whether the resource arrays describe a playlist that must be expanded by the playlist
	 * manager rather than built directly; it decides loading on create and restart and saving on
	 * stop.
	 */
	private boolean playlistExpandable_;
	/**
	 * When true, the first service connection or list refresh that can play starts track 0, then
	 * the flag is cleared.
	 */
	private boolean autoPlayPending_;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item while the menu keeps it, null otherwise; its action view is expanded
	 * as the busy indicator.
	 */
	private MenuItem refreshItem_;
	/**
	 * Remembers that refresh progress was requested while refreshItem_ was still null, so
	 * onCreateOptionsMenu can start it once the item exists.
	 */
	private boolean progressPending_;
	/**
	 * Whether the options menu keeps its refresh item; only expandable playlists set it.
	 */
	private boolean refreshNeeded_;
	/**
	 * True while dialog 2 is meant to be visible; its OK and cancel handlers clear it, and
	 * onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo_;
	private Playlist playlist_;
	private PlaylistLoader cacheHelper_;
	private SeekBar progressBar_;
	private TextView currentTimeView_;
	private TextView trackTitleView_;
	private ImageButton playButton_;
	private ImageButton pauseButton_;
	private ImageButton stopButton_;
	/**
	 * -1 means not yet resolved; onCreate resolves it once and the share actions use it for the
	 * fallback app label.
	 */
	int appNameRes_ = -1;
	/**
	 * Request code 1, 2 or 3 (ringtone, notification, alarm) waiting on a permission answer, or -1
	 * when nothing is pending; it always travels together with pendingTrackIndex_.
	 */
	private int pendingRingtoneType_ = -1;
	/**
	 * Playlist index the pending ringtone request applies to, or -1.
	 */
	private int pendingTrackIndex_ = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode_ = PlayerType.STREAM;
	/**
	 * One Toast is reused so that a new message replaces the text of the one on screen instead of
	 * queueing another.
	 */
	private Toast toast_ = null;
	/**
	 * Starting tint for the playback controls; applyToolbarColor replaces it with the given text
	 * color or with the toolbar theme's text color.
	 */
	private int accentColor_ = -536870913;
	/**
	 * Tint derived from accentColor_ through the toolbar theme; it equals accentColor_ when the
	 * theme attribute does not resolve.
	 */
	private int accentShade_ = -536870913;
	/**
	 * True only while playerConnection_ is connected.
	 */
	private boolean serviceBound_ = false;
	/**
	 * Set just before bindService so onStart does not bind a second time while the first
	 * connection is still pending; onStop clears it after unbinding.
	 */
	private boolean bindRequested_ = false;
	/**
	 * The four flags below decide which context menu entries onCreateItemContextMenu adds and
	 * which selections onContextItemSelected acts on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When false the share action is removed from the options menu; when true it is forced into
	 * the action bar.
	 */
	private boolean shareButtonShown = true;
	/**
	 * Phase of the blink: true means the next tick shows the time view, false means it hides it.
	 */
	private boolean timeVisible_ = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted to it run there.
	 */
	private final Handler handler_ = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation_ = -1;
	/**
	 * Track to start that came from the launch intent's "AutoPlayTrack" extra on a fresh start; -1
	 * means none, and it wins over autoPlayPending_.
	 */
	private int autoPlayTrack_ = -1;

	private ServiceConnection playerConnection_ = new ServiceConnection() {
		// Runs once binding completes: it stores the service, refreshes the controls and
		// reconciles the service's playlist with this activity's before any auto-play.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be a ServiceBinder; the service object comes out of its
			// reference, and the code after this checks it for null.
			audioService_ = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound_ = true;
			isLiveRadio();
			refreshPlaybackUi();
			// Reopening the screen while this playlist is paused in the service starts the
			// blinking time right away.
			if (audioService_ != null && isPlaylistActive()
					&& audioService_.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// If the service already holds a non-empty list that is the same playlist, the
			// service's instance is adopted so its current index and state show in the rows; if it
			// holds nothing, it is given this activity's list.
			if (playlist_ != null && audioService_ != null) {
				Playlist playlist = audioService_.getPlaylist();
				if (playlist != null && playlist.size() != 0) {
					if (playlist_.isSamePlaylist(playlist)) {
						playlist_ = playlist;
						// Every hand-over of a playlist in this activity sets playerType to 3
						// alongside it.
						audioService_.playerType = 3;
						// isCacheEnabled() always returns false, so auto-play is switched off
						// here.
						audioService_.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				} else {
					audioService_.setPlaylist(playlist_);
					audioService_.playerType = 3;
					audioService_.setAutoPlay(isCacheEnabled());
				}
				isCacheEnabled();
				// An explicit track from the launch intent is played in preference to the generic
				// auto-play of track 0, and both markers are cleared so a later reconnect does not
				// start playback again.
				if (autoPlayTrack_ >= 0) {
					playTrack(autoPlayTrack_);
					autoPlayTrack_ = -1;
					autoPlayPending_ = false;
					return;
				}
				if (autoPlayPending_) {
					playTrack(0);
					autoPlayPending_ = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound_ = false;
		}
	};

	/**
	 * Connection to the cache service; on connect it chooses the cache file and starts a sync of
	 * the list's cache states.
	 */
	private ServiceConnection cacheConnection_ = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService_ = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound_ = true;
			// The shared cache file is set first so that the per-activity cache file merged on the
			// next line lands in it.
			cacheService_.setCacheFile("audio_cache.dat");
			cacheService_.mergeCache("Radio7817_cache.dat");
			isCacheEnabled();
			// The list's cache states are brought in line with the files now that the cache is known.
			syncTask_ = new CacheSyncTask();
			syncTask_.activity = Radio7817.this;
			syncTask_.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound_ = false;
			// With the cache gone, fileExists returns false and the menu actions fall back to
			// starting the cache service with intents.
			cacheHelper_ = null;
			isCacheEnabled();
		}
	};

	// Toggles the current time display on and off while playback is paused
	private BlinkTimer blinker_ = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView_ != null) {
				// Each tick shows or hides the time according to the current phase and then flips
				// it, so the view alternates on every tick; stopBlinking forces it visible
				// afterwards.
				if (timeVisible_) {
					currentTimeView_.setVisibility(View.VISIBLE);
				} else {
					currentTimeView_.setVisibility(View.INVISIBLE);
				}
				timeVisible_ = !timeVisible_;
			}
		}
	});

	/**
	 * Polls the service for the playback position once a second; it reposts itself only while the
	 * service reports playing, so pausing or stopping ends the chain.
	 */
	private Runnable progressUpdater_ = new Runnable() {
		@Override
		public final void run() {
			if (audioService_ != null) {
				// With a seek bar present, both the bar and the time text follow the position; a
				// position of -1 is shown as "0:00".
				if (progressBar_ != null) {
					int position = audioService_.getPosition();
					if (position != -1) {
						progressBar_.setProgress(position);
						setCurrentTime(formatTime(position));
					} else {
						progressBar_.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService_.isPlaying()) {
						progressBar_.postDelayed(progressUpdater_, 1000L);
					}
					return;
				}
				// Without a seek bar only the text is updated, and the repost is scheduled on the
				// time view instead.
				isLiveRadio();
				int position = audioService_.getPosition();
				if (position != -1) {
					setCurrentTime(formatTime(position));
				} else {
					setCurrentTime("0:00");
				}
				if (audioService_.isPlaying()) {
					currentTimeView_.postDelayed(progressUpdater_, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text for an item as a title with whatever of artist, album and year are
	 * present in brackets. For example, title "Song" with artist "A", no album and year "1999"
	 * gives "Song (A, 1999)"; a remote item then gets its uri appended after a space.
	 */
	private String describeTrack(AudioItem item) {
		String title = "";
		if (item != null) {
			String trackTitle = item.title;
			// An item without a title is described by its uri alone, or by nothing when the uri is
			// empty too.
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					String info = trackTitle + " (";
					if (haveArtist) {
						info = info + artist;
						if (haveAlbum) {
							info = info + ", " + album;
						}
						if (haveYear) {
							info = info + ", " + year;
						}
					} else if (haveAlbum) {
						info = info + album;
						if (haveYear) {
							info = info + ", " + year;
						}
					} else if (haveYear) {
						info = info + year;
					}
					trackTitle = info + ")";
				}
				if (item.isRemote()) {
					// trackTitle is non-empty on this path, so a space always separates it from
					// the uri.
					title = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
				} else {
					title = trackTitle;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					title = item.uri;
				}
			}
		}
		// The result is always wrapped in the listening_to format string, even when the
		// description is empty.
		return getString(R.string.listening_to, title);
	}

	/**
	 * Carries out a ringtone, notification or alarm request (codes 1 to 3) once write-settings
	 * access is known. It first remembers the code and index so a permission answer can resume the
	 * request, and only starts the ringtone service when external storage write permission is
	 * already granted.
	 */
	private void applyTrackSound(int requestCode, int trackIndex) {
		pendingRingtoneType_ = requestCode;
		pendingTrackIndex_ = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android asks for a rationale, the user is asked first; cancelling or declining
			// clears the pending request, and OK asks for the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showChoiceDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRingtoneType_ = -1;
										pendingTrackIndex_ = -1;
										return;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio7817.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType_);
										return;
									default:
										pendingRingtoneType_ = -1;
										pendingTrackIndex_ = -1;
										return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRingtoneType_ = -1;
								pendingTrackIndex_ = -1;
							}
						});
				return;
			}
			// Without a rationale the permission is requested directly; the pending fields stay
			// set for onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		// Maps codes 1, 2 and 3 onto the RingtoneManager types; any other code does nothing apart
		// from clearing the pending request.
		switch (requestCode) {
			case 1:
				startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRingtoneType_ = -1;
		pendingTrackIndex_ = -1;
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist; the manager reports back with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the activity expand the list
	 * again.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev130378.app196718.Radio7817.PlaylistManager.action.LOAD", null,
				this, Radio7817_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7817_playlist.json");
		// onCreate passes one day normally and 0 when a track info dialog was open or pending;
		// onRestart passes one day.
		loadIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Receives remote metadata for a live stream. The task references are cleared at once, and the
	 * dialog swap is posted to handler_ so it runs on the thread that created it.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		infoTask_ = null;
		pendingTrackItem_ = null;
		if (handler_ != null) {
			handler_.post(new Runnable() {
				@Override
				public final void run() {
					// The wait dialog is removed instead of dismissed, so the next request for
					// dialog 3 builds a fresh one and prepares it again.
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY_ = 0;
					showingTrackInfo_ = true;
					showDialog(2);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Changes the shuffle mode on both this activity's list and the service's list, then stores
	 * the enum name under "PLAYLIST_MODE", which getPlaybackOrder reads back.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist_ != null) {
			playlist_.shuffleMode = mode;
		}
		Playlist playlist;
		if (audioService_ != null) {
			playlist = audioService_.getPlaylist();
		} else {
			playlist = null;
		}
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit() writes synchronously, so the next getPlaybackOrder call already sees
				// the new mode.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the repeat mode through the service and on the local list, and stores its name under
	 * "REPEAT_MODE"; a null or empty message skips the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService_ != null) {
			audioService_.setRepeatMode(mode);
		}
		if (playlist_ != null) {
			playlist_.repeatMode = mode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Turns remote stream metadata into the dialog fields: the title, plus a shoutcast block of
	 * five lines with status, current and unique listeners, peak, maximum and bitrate.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcast;
		// The empty marker is recognised by reference comparison with TrackInfo2.empty(); in that
		// case only the item title is shown and the shoutcast section stays hidden.
		if (info != null && info != TrackInfo2.empty()) {
			String sep = System.getProperty("line.separator");
			// With a song title "Live Hits", the item title "Station" becomes "Station", a blank
			// line, then "Live Hits".
			trackInfoTitle_ = info.getSongTitle().length() > 0 ? item.title + sep + sep + info.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(sep)
					.append(getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners)).append(sep)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(sep)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(sep)
					.append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
		} else {
			trackInfoTitle_ = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast_ = shoutcast;
		// Artist, album and year are cleared so dialog 2 hides those sections for streams.
		trackInfoArtist_ = "";
		trackInfoAlbum_ = "";
		trackInfoYear_ = "";
		trackInfoDescription_ = item.description;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; the
	 * cancel listener handles back or outside touches.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayButtons(boolean show) {
		// Pause is shown only while playing this activity's own playlist; in every other case play
		// is shown. The buttons are looked up lazily and cached.
		boolean showPause = show && isPlaylistActive();
		if (playButton_ == null) {
			playButton_ = (ImageButton) findViewById(R.id.play);
		}
		if (playButton_ != null) {
			if (showPause) {
				playButton_.setVisibility(View.GONE);
			} else {
				playButton_.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton_ == null) {
			pauseButton_ = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton_ != null) {
			if (showPause) {
				pauseButton_.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton_.setVisibility(View.GONE);
		}
	}

	private static boolean isSeekable() {
		return false;
	}

	/**
	 * False while the cache service is unbound or the name is empty; otherwise the cache service
	 * turns the name into a path and the file system is asked whether it exists.
	 */
	private boolean fileExists(String fileName) {
		return cacheService_ != null && fileName != null && fileName.length() > 0
				&& new File(cacheService_.getPath(fileName)).exists();
	}

	/**
	 * True for a non-null uri that differs from the last stored error message; a null uri never
	 * counts as different.
	 */
	private boolean differsFromLastBad(String html) {
		return html != null && !html.equals(lastBadHtml_);
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Used on Android versions where changing system sounds needs the user to grant write-settings
	 * access in system settings; the pending request is resumed in onActivityResult.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingRingtoneType_ = requestCode;
		pendingTrackIndex_ = trackIndex;
		showChoiceDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType_ = -1;
								pendingTrackIndex_ = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev130378.app196718"));
								// Request code 50 is the one onActivityResult checks before
								// resuming the pending sound request.
								startActivityForResult(intent, 50);
								return;
							default:
								pendingRingtoneType_ = -1;
								pendingTrackIndex_ = -1;
								return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType_ = -1;
						pendingTrackIndex_ = -1;
					}
				});
	}

	/**
	 * Hands a freshly loaded or expanded list to the service while keeping playback where it is.
	 * If the service holds an unrelated list, it is left alone; otherwise the current track
	 * position is carried over into the new list.
	 */
	private void syncWithService(Playlist remotePlaylist) {
		if (audioService_ != null && remotePlaylist != null) {
			Playlist currentPlaylist = audioService_.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				// A service list that matches the activity's current list is still carried over
				// below, but without the index translation.
				if (!currentPlaylist.matches(playlist_)) {
					if (!currentPlaylist.isSamePlaylist(remotePlaylist)) {
						return;
					}
					// The service list's own index is trusted only if it still points at the item
					// being played; otherwise the item is looked up in the new list, first as the
					// same item and then by uri.
					int playlistPosition = currentPlaylist.getCurrentIndex();
					if (playlistPosition == -1
							|| !AudioItem.areSame(currentPlaylist.getItem(playlistPosition), audioService_.getCurrentItem())) {
						AudioItem item = audioService_.getCurrentItem();
						if (item != null) {
							playlistPosition = remotePlaylist.indexOf(item);
							if (playlistPosition == -1) {
								playlistPosition = remotePlaylist.indexOfUri(item.uri);
							}
						} else {
							playlistPosition = -1;
						}
					}
					// An index that is not valid for the new list (for example -1 when the item
					// was dropped) leaves the new list's current index unchanged.
					if (remotePlaylist.isValidIndex(playlistPosition)) {
						remotePlaylist.setCurrentIndex(playlistPosition);
					}
				}
				// Copies the service's playback state so the rows show the right play or pause
				// marker.
				remotePlaylist.playerState = audioService_.getState();
			}
			// Reached only when the service playlist is null or the translation above ran; the new
			// list replaces the service's list.
			audioService_.setPlaylist(remotePlaylist);
			audioService_.playerType = 3;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast_ == null) {
				toast_ = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast_ != null) {
				toast_.setText(message);
				toast_.show();
			}
		}
	}

	private static boolean isLiveRadio() {
		return true;
	}

	/**
	 * Tints the playback controls. A textColor of -1 means the color comes from the toolbar
	 * theme's text color, and if the theme attribute does not resolve, the previous accentColor_
	 * is kept.
	 */
	private void applyToolbarColor(int textColor) {
		if (textColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				accentColor_ = textColor;
			}
		} else {
			accentColor_ = textColor;
		}
		accentShade_ = accentColor_;
		// The shade is recomputed from the theme on every call, so it always follows the current
		// accentColor_.
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			accentShade_ = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), accentColor_);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			// SRC_IN keeps the icon shapes and replaces their color with the accent.
			playButton.setColorFilter(accentColor_, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor_, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor_);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(accentColor_);
		}
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(accentColor_, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and the device has telephony when a ringtone is wanted; each
	 * failed check shows a long toast and stops there.
	 */
	private void startRingtoneService(int position, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist_ != null) {
				AudioItem item;
				if (playlist_.isValidIndex(position)) {
					item = playlist_.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, ringtoneLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// SetRingtoneService receives the item, the playlist folder and the
					// RingtoneManager type, and reports back with RINGTONE_SET or ERROR
					// broadcasts.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER", playlist_.folder);
					intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, ringtoneLabel(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	private void setCurrentTime(String time) {
		if (currentTimeView_ == null) {
			currentTimeView_ = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView_ != null) {
			currentTimeView_.setText(time);
		}
	}

	private static boolean showNowPlayingText() {
		return true;
	}

	/**
	 * Starts the given track. The index is stored on the local list first, the list is handed to
	 * the service, and then a play intent with TRACK_INDEX is sent.
	 */
	private void playTrack(int trackIndex) {
		if (playlist_ != null) {
			playlist_.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Nothing is sent when the adapter has no item at that index or the service is not yet
		// connected, though the local index has already changed.
		if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService_ != null) {
			audioService_.setPlaylist(playlist_);
			audioService_.playerType = 3;
			audioService_.setAutoPlay(false);
			// The action and target class are taken from the bound service, so the intent reaches
			// whatever service class is bound.
			Intent intent = new Intent(audioService_.getPlayAction(), null, this, audioService_.getClass());
			intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes refreshPlaybackUi fetch the service's
			// now-playing text again, since it only sets the title when this view is null.
			trackTitleView_ = null;
			// If not bound yet, the same intent is used to bind; onServiceConnected then refreshes
			// the controls.
			if (!serviceBound_) {
				bindRequested_ = true;
				bindService(intent, playerConnection_, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setTrackTitle(String title) {
		// The text is kept in statusText_ even when the view cannot be found, so it can be saved
		// and shown again later.
		statusText_ = title;
		if (trackTitleView_ == null) {
			trackTitleView_ = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView_ != null) {
			trackTitleView_.setText(title);
		}
	}

	private static boolean isCacheEnabled() {
		return false;
	}

	private static Playlist.RepeatMode defaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Gives the readable name of a RingtoneManager type for toasts; any type other than ringtone,
	 * notification or alarm throws IllegalArgumentException.
	 */
	private String ringtoneLabel(int ringtoneType) {
		int labelResId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					labelResId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					labelResId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else {
			labelResId = R.string.alarm_sound;
		}
		return getString(labelResId);
	}

	/**
	 * Evaluates to "radio_event".
	 */
	private static String eventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Sends the resource array ids to the playlist manager so it can build the list and save it to
	 * the JSON file. The playlist settings travel separately as the manager's current playlist,
	 * set before the intent is sent.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev130378.app196718.Radio7817.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio7817_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Radio7817/radio_playlist_196718_130378_7817";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaybackOrder();
		// Repeat starts OFF, like the repeat mode applied in PlaylistManagerReceiver, while
		// shuffle follows the stored preference.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio7817_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio7817_track_files);
		expandIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio7817_track_titles);
		expandIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio7817_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio7817_track_types);
		expandIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7817_playlist.json");
		expandIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The spinner keeps turning until a PLAYLIST_EXPANDED broadcast or an ERROR broadcast with
		// ERROR_EXPANDING stops it.
		startRefreshProgress();
	}

	/**
	 * Puts playlist_ into the adapter, creating it the first time, and scrolls back to the row
	 * saved by saveListState. If the service is already connected, it also handles any pending
	 * auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist_, R.layout.audio_list_row_radio7817));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist_);
			}
		}
		// The activity-private preferences hold the list position; the playback modes live in the
		// separate shared file returned by getPrefs.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
		if (playlist_ != null && audioService_ != null) {
			if (autoPlayTrack_ >= 0) {
				boolean playlistActive = playlist_.isSamePlaylist(audioService_.getPlaylist());
				// Precedence makes this isPreparing() || (isPaused() && !playlistActive):
				// auto-play happens when the service is preparing, or when it is paused on a
				// different playlist.
				if (audioService_.isPreparing() || audioService_.isPaused() && !playlistActive) {
					playTrack(autoPlayTrack_);
				}
				// The launch track is consumed whether or not it played, and in that branch
				// autoPlayPending_ is cleared below as well.
				autoPlayTrack_ = -1;
			} else {
				if (!autoPlayPending_) {
					return;
				}
				boolean playlistActive = playlist_.isSamePlaylist(audioService_.getPlaylist());
				if (audioService_.isPreparing() || audioService_.isPaused() && !playlistActive) {
					playTrack(0);
				}
			}
			// Only reached when the service is connected; otherwise the auto-play markers wait for
			// onServiceConnected.
			autoPlayPending_ = false;
		}
	}

	/**
	 * One shared preferences file holds PLAYLIST_MODE and REPEAT_MODE; setPlaylistMode and
	 * setRepeatMode write it and getPlaybackOrder reads it.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev130378.app196718.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaybackOrder() {
		// Missing preferences give SEQUENTIAL, while an unknown stored name makes Enum.valueOf
		// throw IllegalArgumentException.
		Playlist.ShuffleMode order = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (order == null) {
			if (playlist_ != null) {
				return playlist_.shuffleMode;
			}
			if (audioService_ != null) {
				return audioService_.getShuffleMode();
			}
			order = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return order;
	}

	private void saveListState() {
		if (layoutManager != null) {
			// Uses the first fully visible row, falling back to 0 when no row is fully visible,
			// for example when the list is empty.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist_ != null) {
						// Also records the local list's player state name and current index next
						// to the scroll position.
						editor.putString("playerState", playlist_.playerState.name());
						editor.putInt("currentTrack", playlist_.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is connected and holds the same playlist as this activity; most
	 * service-driven UI updates depend on it.
	 */
	private boolean isPlaylistActive() {
		return audioService_ != null && playlist_ != null && playlist_.isSamePlaylist(audioService_.getPlaylist());
	}

	private void stopBlinking() {
		if (blinker_ != null && currentTimeView_ != null) {
			blinker_.stop();
			// Forces the time back on so stopping during the hidden phase does not leave it
			// invisible.
			currentTimeView_.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings() {
		// Before Android M no runtime grant is needed, so access counts as present.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE disables the
		// ringtone option.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view as a busy indicator, or records the request in
	 * progressPending_ when the menu has not been built yet.
	 */
	private void startRefreshProgress() {
		boolean pending;
		if (refreshItem_ != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem_);
			pending = false;
		} else {
			pending = true;
		}
		progressPending_ = pending;
	}

	/**
	 * Puts both the seek bar and the time text back to zero; the bar is looked up lazily.
	 */
	private void resetProgress() {
		if (progressBar_ == null) {
			progressBar_ = (SeekBar) findViewById(R.id.seekbar);
		}
		if (progressBar_ != null) {
			progressBar_.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Collapses the busy indicator and drops any deferred request.
	 */
	private void stopRefreshProgress() {
		if (refreshItem_ != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem_);
		}
		progressPending_ = false;
	}

	/**
	 * Brings the controls up to date from the service, but only for this activity's own playlist.
	 * The title is set only when no title view is cached, the time shows the position or "0:00",
	 * and polling restarts while playing.
	 */
	private void refreshPlaybackUi() {
		if (audioService_ != null && isPlaylistActive()) {
			if (audioService_.hasTrack()) {
				if (trackTitleView_ == null) {
					setTrackTitle(audioService_.getNowPlayingText());
				}
				int pos = audioService_.getPosition();
				setCurrentTime(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				if (audioService_.isPlaying() && currentTimeView_ != null) {
					// Removing first keeps a single polling chain running when this is called
					// again.
					currentTimeView_.removeCallbacks(progressUpdater_);
					currentTimeView_.postDelayed(progressUpdater_, 1000L);
				}
			} else {
				setCurrentTime("0:00");
			}
			updatePlayButtons(audioService_.isPlaying());
		}
	}

	/**
	 * The list goes to the manager through its static current-playlist slot before the intent is
	 * sent, because the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev130378.app196718.Radio7817.PlaylistManager.action.SAVE", null,
				this, Radio7817_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7817_playlist.json");
		Radio7817_PlaylistManager.setCurrentPlaylist(playlist_);
		startService(saveIntent);
	}

	private void startBlinking() {
		if (blinker_ != null) {
			blinker_.start();
		}
	}

	@Override
	public final void onItemClick(int trackId) {
		// Negative ids mean the adapter has no track for the click and are ignored.
		if (trackId < 0) {
			return;
		}
		playTrack(trackId);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Adds one entry per allowed action, using the row position as the item id;
	 * onContextItemSelected reads it back as the track index and uses the group id (6 info, 1
	 * ringtone, 2 notification, 3 alarm, 4 share) to choose the action.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist_ != null && playlist_.isValidIndex(position)) {
			AudioItem item = playlist_.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, the same rule startRingtoneService
			// enforces.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio7817_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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
		return parentChecker_.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the write-settings screen opened by requestWriteSettings; if access is now
		// granted, the stored request re-enters applyTrackSound for the storage permission check.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType_ != -1 && pendingTrackIndex_ != -1) {
					applyTrackSound(pendingRingtoneType_, pendingTrackIndex_);
				}
			} else {
				pendingRingtoneType_ = -1;
				pendingTrackIndex_ = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Play, pause and stop go to the service as action intents, and
	 * the shuffle and repeat indicators cycle the stored modes.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService_ != null) {
					audioService_.setPlaylist(playlist_);
					audioService_.playerType = 3;
					Intent intent = new Intent(audioService_.getPlayAction(), null, this, audioService_.getClass());
					// Play resumes at the local list's current index, or 0 without a list, after
					// handing the list to the service.
					intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX",
							playlist_ != null ? playlist_.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
					startService(intent);
					eventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService_ != null) {
					startService(new Intent(audioService_.getPauseAction(), null, this, audioService_.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService_ != null) {
					startService(new Intent(audioService_.getStopAction(), null, this, audioService_.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// When this list is not the one playing, previous and next only move the local
				// current index and redraw the rows, without starting playback.
				if (isPlaylistActive()) {
					startService(new Intent(audioService_.getPrevAction(), null, this, audioService_.getClass()));
				} else if (playlist_ != null) {
					playlist_.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService_.getNextAction(), null, this, audioService_.getClass()));
				} else if (playlist_ != null) {
					playlist_.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast naming each new mode.
				Playlist.RepeatMode repeatMode = playlist_ != null ? playlist_.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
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
	}

	/**
	 * Runs the selected context menu action on the track whose index is the item id. Groups 1 to 6
	 * come from onCreateItemContextMenu; groups 11 to 19 handle cache downloads, per-track
	 * playback and cache deletion.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 carries no track index and goes straight to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Info requests store the item and show the wait dialog, whose onPrepareDialog starts the
		// fetch.
		if (groupId == 6) {
			if (playlist_ != null) {
				AudioItem info = playlist_.getItem(itemId);
				if (info != null) {
					info.type.isLiveStream();
					pendingTrackItem_ = info;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1:
				// ringtone
				if (ringtoneAllowed) {
					// With write-settings access the request goes on to the storage permission
					// check; without it the user is sent to system settings first.
					if (canWriteSettings()) {
						applyTrackSound(1, itemId);
						return true;
					}
					requestWriteSettings(1, itemId);
					return true;
				}
				break;
			case 2:
				// notification sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						applyTrackSound(2, itemId);
						return true;
					}
					requestWriteSettings(2, itemId);
					return true;
				}
				break;
			case 3:
				// alarm sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						applyTrackSound(3, itemId);
						return true;
					}
					requestWriteSettings(3, itemId);
					return true;
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist_ != null) {
						AudioItem currentItem = playlist_.getItem(itemId);
						if (currentItem != null) {
							String title = describeTrack(currentItem);
							// When the description is empty, the share text falls back to the
							// listening_to text with the app label.
							String shareText = title.length() == 0
									? getString(R.string.listening_to, AppIconResolver.getLabel(this, appNameRes_))
									: title;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			// Download then play: the cache service receives a PendingIntent that later starts
			// AudioService on this track, with this playlist's id, the manager's action prefix,
			// the title and a pending load intent for the saved playlist.
			case 11:
				if (playlist_ != null) {
					AudioItem info = playlist_.getItem(itemId);
					if (info != null && info.isCacheable() && !info.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator so that
						// separate downloads do not share one PendingIntent.
						int actionId = IdGenerator.next();
						Playlist playlist = playlist_;
						String trackTitle = info.title;
						Intent playIntent = new Intent("com.mivorio.dev130378.app196718.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID",
									playlist.id);
						}
						playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX",
								Radio7817_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TITLE", trackTitle);
						}
						Intent playListIntent = Radio7817_PlaylistManager.createLoadIntent(this, "Radio7817_playlist.json");
						playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), playListIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, actionId, playIntent, 0);
						if (pendingIntent != null) {
							// When the cache service is bound it is called directly; otherwise a
							// DOWNLOAD intent with autoplay set carries the same PendingIntent.
							if (cacheService_ != null) {
								cacheService_.download(info.uri, false, true, pendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", info.uri);
								cacheIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
							eventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			case 12:
				if (playlist_ != null) {
					AudioItem info = playlist_.getItem(itemId);
					if (info != null && info.isCacheable() && !info.type.isLiveStream()) {
						// Plain download with autoplay off, either through the bound service or
						// through a DOWNLOAD intent.
						if (cacheService_ != null) {
							cacheService_.download(info.uri);
							return true;
						}
						Intent intent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", info.uri);
						intent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;
			// Cancelling works only while the cache service is bound.
			case 13:
				if (playlist_ != null && cacheService_ != null) {
					AudioItem info = playlist_.getItem(itemId);
					if (info != null) {
						cacheService_.cancelDownload(info.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemId);
				eventName();
				getActivityTitleForAnalytics();
				return true;
			// Groups 16 and 17 pause or stop only when the chosen row is the current track of the
			// playlist the service is playing.
			case 16:
				if (audioService_ != null && playlist_ != null
						&& playlist_.isSamePlaylist(audioService_.getPlaylist()) && playlist_.isCurrentIndex(itemId)) {
					audioService_.playerType = 3;
					audioService_.setAutoPlay(false);
					startService(new Intent(audioService_.getPauseAction(), null, this, audioService_.getClass()));
					return true;
				}
				break;
			case 17:
				if (audioService_ != null && playlist_ != null
						&& playlist_.isSamePlaylist(audioService_.getPlaylist()) && playlist_.isCurrentIndex(itemId)) {
					audioService_.playerType = 3;
					audioService_.setAutoPlay(false);
					startService(new Intent(audioService_.getStopAction(), null, this, audioService_.getClass()));
					return true;
				}
				break;
			case 18:
				if (audioService_ != null && playlist_ != null) {
					boolean changed = false;
					// Rewinding the playing track seeks the service to 0 and resets the cached
					// position; for any other track only the cached position is reset, which needs
					// the cache service.
					if (playlist_.isSamePlaylist(audioService_.getPlaylist()) && playlist_.isCurrentIndex(itemId)) {
						audioService_.playerType = 3;
						audioService_.setAutoPlay(false);
						audioService_.seekTo(0);
						if (cacheService_ != null) {
							cacheService_.setPosition(playlist_.getUri(itemId), 0);
						}
						changed = true;
					} else if (cacheService_ != null) {
						cacheService_.setPosition(playlist_.getUri(itemId), 0);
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
				if (playlist_ != null) {
					AudioItem info = playlist_.getItem(itemId);
					if (info != null) {
						if (cacheService_ != null) {
							cacheService_.delete(info.uri);
							return true;
						}
						Intent intent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", info.uri);
						startService(intent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Groups whose preconditions fail still end here and report the selection as handled.
		return true;
	}

	/**
	 * Sets up the controls and the list, restores the saved dialog and title state, and decides
	 * how the playlist is obtained.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager_ = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio7817_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton_ == null) {
			playButton_ = (ImageButton) findViewById(R.id.play);
		}
		if (playButton_ != null) {
			playButton_.setOnClickListener(this);
		}
		if (pauseButton_ == null) {
			pauseButton_ = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton_ != null) {
			pauseButton_.setOnClickListener(this);
		}
		if (stopButton_ == null) {
			stopButton_ = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton_ != null) {
			stopButton_.setOnClickListener(this);
		}
		// The RecyclerView is used without a null check, so the layout must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameRes_ == -1) {
			appNameRes_ = AppIconResolver.resolve(this);
		}
		boolean haveTrackInfo;
		if (savedInstanceState != null) {
			haveTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo_ = haveTrackInfo;
			lastBadHtml_ = savedInstanceState.getString("LastBad7Html");
			// A fetch that was under way counts as track info too, which makes the load below skip
			// the cached copy.
			pendingTrackItem_ = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem_ != null) {
				haveTrackInfo = true;
			}
			trackInfoTitle_ = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum_ = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist_ = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear_ = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast_ = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription_ = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY_ = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText_ = savedInstanceState.getString("StatusText");
			if (statusText_ != null) {
				setTrackTitle(statusText_);
			}
			progressPending_ = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded_ = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable_ = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			haveTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// The launch intent's auto-play track is read only on a fresh start, so recreation
			// does not replay it.
			autoPlayTrack_ = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending_ = false;
		// While the manager is busy, its broadcasts will deliver the list, so nothing is built or
		// loaded here.
		if (!Radio7817_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable_ = Playlist.isExpandable(this, R.array.Radio7817_track_types,
					R.array.Radio7817_track_files);
			if (playlistExpandable_) {
				refreshNeeded_ = true;
				// A cached list up to a day old is accepted normally; with dialog state restored
				// the maximum age is 0.
				loadPlaylist(!showingTrackInfo_ && !haveTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A list that needs no expansion is built synchronously from the resource arrays,
				// using the stored shuffle order and repeat OFF.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = "Radio7817/radio_playlist_196718_130378_7817";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Radio7817_track_files,
						R.array.Radio7817_track_titles,
						R.array.Radio7817_track_descriptions,
						R.array.Radio7817_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaybackOrder();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist_ = resourceExpander.build();
				refreshList();
			}
		} else {
			// After recreation the saved flags are kept; on a fresh start they are computed from
			// the resource arrays.
			if (savedInstanceState == null) {
				refreshNeeded_ = playlistExpandable_ = Playlist.isExpandable(this, R.array.Radio7817_track_types,
						R.array.Radio7817_track_files);
			}
			// An expansion already running shows the busy indicator again.
			if (Radio7817_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation_ = display.getRotation();
		}
		// -1 asks applyToolbarColor to take the text color from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// track info dialog
				trackInfoView_ = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView_)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo_ = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo_ = false;
							}
						}).create();
			case 3:
				{
					// wait dialog while the track info is fetched
					ProgressDialog dialog = new ProgressDialog(this);
					dialog.setMessage(getString(R.string.getting_track_info));
					dialog.setIndeterminate(true);
					// Cancelling the wait dialog stops the fetch and removes the dialog, so a
					// later request creates it again.
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface di) {
							if (infoTask_ != null) {
								infoTask_.cancel(true);
								infoTask_ = null;
								pendingTrackItem_ = null;
								removeDialog(3);
							}
						}
					});
					return dialog;
				}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is forced into the action bar with its icon, or removed entirely when
		// sharing is hidden.
		if (shareButtonShown) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only for expandable lists; a deferred progress request is
		// replayed here now that the item exists.
		if (refreshNeeded_) {
			refreshItem_ = menu.findItem(R.id.refresh);
			if (progressPending_) {
				startRefreshProgress();
			}
		} else {
			refreshItem_ = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels a running metadata fetch before the activity goes away, then drops the pending
		// item, stops blinking and releases the service reference.
		if (infoTask_ != null) {
			infoTask_.cancel(true);
			infoTask_ = null;
		}
		pendingTrackItem_ = null;
		blinker_.stop();
		audioService_ = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean used;
		switch (menuItem.getItemId()) {
			// goto_current_track only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				used = true;
				break;
			case R.id.refresh:
				// The list position is saved first so refreshList can scroll back to it after the
				// manager broadcasts the expanded list.
				saveListState();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				used = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist_ != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					used = true;
					break;
				}
				used = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist_ != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					used = true;
					break;
				}
				used = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist_ != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					used = true;
					break;
				}
				used = false;
				break;
			case R.id.share:
				{
					// The share text comes from the service's now-playing text (unless it is the
					// no_track text), plus the uri of a remote item; with no track loaded it
					// describes the local current item, and with neither it falls back to the app
					// label.
					String sharedText = "";
					if (audioService_ != null && audioService_.hasTrack()) {
						String title = audioService_.getNowPlayingText();
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
							sharedText = getString(R.string.listening_to, title);
						}
						AudioItem item = audioService_.getCurrentItem();
						if (item != null && item.isRemote()) {
							if (sharedText.length() > 0) {
								sharedText = sharedText + " ";
							}
							sharedText = sharedText + item.uri;
						}
					} else if (playlist_ != null && playlist_.getCurrentIndex() != -1) {
						sharedText = describeTrack(playlist_.getCurrentItem());
					}
					String shareText = sharedText.length() == 0
							? getString(R.string.listening_to, AppIconResolver.getLabel(this, appNameRes_))
							: sharedText;
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(intent);
					used = true;
					break;
				}
			// The shuffle items change the mode but report not handled, so the superclass also
			// sees the selection.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				used = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				used = false;
				break;
			case R.id.stop:
				if (audioService_ != null) {
					startService(new Intent(audioService_.getStopAction(), null, this, audioService_.getClass()));
				}
				used = true;
				break;
			default:
				used = false;
				break;
		}
		if (!used) {
			if (super.onOptionsItemSelected(menuItem)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Dialog 3 starts the info fetch each time it is prepared. Live streams use RemoteInfoTask
	 * unless the uri equals lastBadHtml_; in that case empty metadata is shown at once. Assets are
	 * opened through the asset manager, and other tracks go to StreamInfoTask. With no pending
	 * track the wait dialog is removed and the failure toast shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled only while showingTrackInfo_ is set; each section's heading, divider
		// line and text are shown or hidden together, depending on whether its string is
		// non-empty.
		if (id == 2) {
			if (showingTrackInfo_ && trackInfoView_ != null) {
				TextView titleText = (TextView) trackInfoView_.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle_ != null && trackInfoTitle_.length() > 0 ? trackInfoTitle_
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView_.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView_.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView_.findViewById(R.id.artist_text);
				if (trackInfoArtist_ != null && trackInfoArtist_.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist_);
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
				View albumHeading = trackInfoView_.findViewById(R.id.album_heading);
				View albumLine = trackInfoView_.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView_.findViewById(R.id.album_text);
				if (trackInfoAlbum_ != null && trackInfoAlbum_.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum_);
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
				View yearHeading = trackInfoView_.findViewById(R.id.year_heading);
				View yearLine = trackInfoView_.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView_.findViewById(R.id.year_text);
				if (trackInfoYear_ != null && trackInfoYear_.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear_);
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
				View shoutcastHeading = trackInfoView_.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView_.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView_.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast_ != null && trackInfoShoutcast_.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast_);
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
				View descriptionHeading = trackInfoView_.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView_.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView_.findViewById(R.id.description_text);
				if (trackInfoDescription_ != null && trackInfoDescription_.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription_);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is restored only when a description is shown, and it is
						// posted so that it runs after the dialog has laid out its text.
						final ScrollView scrollView = (ScrollView) trackInfoView_.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY_);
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
			}
		} else if (id == 3) {
			final AudioItem track = pendingTrackItem_;
			if (track != null) {
				if (track.type.isLiveStream()) {
					if (differsFromLastBad(track.uri)) {
						pendingTrackItem_ = track;
						TrackInfoListener listener = new TrackInfoResultListener(this, track);
						RemoteInfoTask task = new RemoteInfoTask(listener);
						infoTask_ = task;
						task.execute(new String[]{track.uri});
						return;
					}
					showTrackInfo(track, TrackInfo2.empty());
					return;
				}
				pendingTrackItem_ = track;
				TrackInfoCallback listener = new TrackInfoReadyCallback(this, track);
				// Assets are opened from the playlist folder when one is set, so uri "a.mp3" in
				// folder "radio" opens "radio/a.mp3".
				if (track.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					infoTask_ = task;
					try {
						String uri = track.uri;
						String folder = playlist_ != null ? playlist_.folder : null;
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask_ = null;
						pendingTrackItem_ = null;
						if (handler_ != null) {
							handler_.post(new ShowTrackInfoRunnable(this, track));
						}
						return;
					}
				}
				StreamInfoTask task = new StreamInfoTask(listener);
				infoTask_ = task;
				task.execute(new String[]{track.uri});
				return;
			}
			// Reached when dialog 3 is prepared with no pending item, for example after the fetch
			// was cancelled; the wait dialog is removed and a failure toast shown.
			if (handler_ != null) {
				handler_.post(new TrackInfoFailedRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from applyTrackSound; on a grant the stored track index is passed
	 * to startRingtoneService with the matching type.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingTrackIndex_, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingTrackIndex_, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingTrackIndex_, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the answer, including for codes handled by the
		// superclass.
		pendingRingtoneType_ = -1;
		pendingTrackIndex_ = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When returning to the screen, an expanded list is expanded again and a saved one is
		// reloaded if it is at most a day old.
		if (playlistExpandable_) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio7817_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

	@SuppressWarnings(value = {"deprecation"})
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is saved only when present, and onCreate treats its presence as an open
		// info request.
		if (pendingTrackItem_ != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem_);
		}
		outState.putString("LastBad7Html", lastBadHtml_);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo_);
		// The scroll offset is read from the live view only while dialog 2 is visible; otherwise
		// the last stored value is left out of the bundle.
		if (showingTrackInfo_ && trackInfoView_ != null) {
			View scrollView = trackInfoView_.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY_ = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY_);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle_);
		outState.putString("TrackInfoAlbum", trackInfoAlbum_);
		outState.putString("TrackInfoArtist", trackInfoArtist_);
		outState.putString("TrackInfoYear", trackInfoYear_);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast_);
		outState.putString("TrackInfoDescription", trackInfoDescription_);
		outState.putBoolean("StartProgressWhenActionReady", progressPending_);
		outState.putBoolean("NeedRefreshAction", refreshNeeded_);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable_);
		outState.putString("StatusText", statusText_);
	}

	/**
	 * Binds the audio and cache services and registers the four local receivers whose handlers
	 * update this screen.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playbackMode_ = PodcastPreferences.getPlayerType(this);
		// Both services are bound together and only once; bindRequested_ covers the time before
		// the audio connection arrives.
		if (!serviceBound_ && !bindRequested_) {
			bindRequested_ = true;
			Intent intent = new Intent("com.mivorio.dev130378.app196718.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection_, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection_, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// them and nulls the fields, so every start registers them again.
		if (audioReceiver_ == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app196718.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver_ = new AudioServiceReceiver();
			if (audioReceiver_ != null) {
				broadcastManager_.registerReceiver(audioReceiver_, filter);
			}
		}
		if (ringtoneReceiver_ == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver_ = new SetRingtoneReceiver();
			if (ringtoneReceiver_ != null) {
				broadcastManager_.registerReceiver(ringtoneReceiver_, filter);
			}
		}
		if (cacheReceiver_ == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver_ = new AudioCacheServiceReceiver();
			broadcastManager_.registerReceiver(cacheReceiver_, filter);
		}
		if (playlistReceiver_ == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev130378.app196718.Radio7817.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app196718.Radio7817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app196718.Radio7817.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app196718.Radio7817.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app196718.Radio7817.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver_ = new PlaylistManagerReceiver();
			if (playlistReceiver_ != null) {
				broadcastManager_.registerReceiver(playlistReceiver_, filter);
			}
		}
		// Refreshes right away in case the service was already connected.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved unless the manager is already saving or expanding.
		if (playlistExpandable_ && !Radio7817_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (syncTask_ != null) {
			syncTask_.cancel(true);
			syncTask_ = null;
		}
		// The request flag is captured before it is cleared because the cache connection is
		// unbound whenever the paired binds of onStart were requested, even if the cache service
		// never connected.
		boolean bindingRequested = bindRequested_;
		if (serviceBound_ || bindRequested_) {
			unbindService(playerConnection_);
			serviceBound_ = false;
			bindRequested_ = false;
		}
		if (cacheServiceBound_ || bindingRequested) {
			unbindService(cacheConnection_);
			cacheServiceBound_ = false;
		}
		if (audioReceiver_ != null) {
			broadcastManager_.unregisterReceiver(audioReceiver_);
			audioReceiver_ = null;
		}
		if (ringtoneReceiver_ != null) {
			broadcastManager_.unregisterReceiver(ringtoneReceiver_);
			ringtoneReceiver_ = null;
		}
		if (cacheReceiver_ != null) {
			broadcastManager_.unregisterReceiver(cacheReceiver_);
			cacheReceiver_ = null;
		}
		if (playlistReceiver_ != null) {
			broadcastManager_.unregisterReceiver(playlistReceiver_);
			playlistReceiver_ = null;
		}
		// Stops the position polling so no updates run while the screen is stopped.
		if (currentTimeView_ != null) {
			currentTimeView_.removeCallbacks(progressUpdater_);
		}
		// Cached views are dropped so the next start looks them up again and re-sets the title.
		trackTitleView_ = null;
		progressBar_ = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {
		// -1 means the swatch has no background, so the controls keep their current background
		// while the text color is still applied.
		if (backgroundColor != -1) {
			controlsBackgroundColor_ = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackgroundColor_);
			}
		}
		applyToolbarColor(primaryTextColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService, registered in
	 * onStart.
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
	 * Receives the playlist manager's broadcasts and installs the delivered list in the activity
	 * and, where it belongs, in the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean syncService = false;
			if ("com.mivorio.dev130378.app196718.Radio7817.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service should receive the new list is decided before playlist_ is
				// replaced, by comparing the service's list with the old one; a service without a
				// list always receives it.
				if (audioService_ != null
						&& (audioService_.getPlaylist() == null || audioService_.getPlaylist().isSamePlaylist(playlist_))) {
					syncService = true;
				}
				// A loaded list gets repeat OFF and the stored shuffle order, is synced with the
				// service, shown, and saved again.
				Playlist.RepeatMode repeatMode = defaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist updatedList = Radio7817_PlaylistManager.getCurrentPlaylist();
				if (updatedList != null) {
					playlist_ = updatedList;
					playlist_.repeatMode = repeatMode;
					playlist_.shuffleMode = shuffleMode;
					syncWithService(playlist_);
					refreshList();
					savePlaylist();
					if (syncService) {
						audioService_.setPlaylist(playlist_);
						audioService_.playerType = 3;
					}
					isSeekable();
					isLiveRadio();
					refreshPlaybackUi();
					if (audioService_ != null && isPlaylistActive()
							&& audioService_.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCacheEnabled();
				}
				return;
			}
			// A list that could not be loaded is rebuilt by expansion.
			if ("com.mivorio.dev130378.app196718.Radio7817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// An expanded list is installed like a loaded one but not saved here, since the expand
			// intent already asks the manager to save, and the busy indicator stops.
			if ("com.mivorio.dev130378.app196718.Radio7817.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService_ != null
						&& (audioService_.getPlaylist() == null || audioService_.getPlaylist().isSamePlaylist(playlist_))) {
					syncService = true;
				}
				Playlist.RepeatMode repeatMode = defaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist updatedList = Radio7817_PlaylistManager.getCurrentPlaylist();
				if (updatedList != null) {
					playlist_ = updatedList;
					playlist_.repeatMode = repeatMode;
					playlist_.shuffleMode = shuffleMode;
					syncWithService(playlist_);
					refreshList();
					if (syncService) {
						audioService_.setPlaylist(playlist_);
						audioService_.playerType = 3;
					}
					isCacheEnabled();
				}
				stopRefreshProgress();
				return;
			}
			// Only ERROR broadcasts get here; a status of ERROR_EXPANDING stops the busy
			// indicator, and an unknown status name makes valueOf throw.
			if (!"com.mivorio.dev130378.app196718.Radio7817.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev130378.app196718.Radio7817.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	/**
	 * Receives cache STATUS_CHANGE broadcasts registered in onStart.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
	}

	/**
	 * Receives the audio service's broadcasts and updates the title, time and buttons, but only
	 * while the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistActive()) {
				return;
			}
			if ("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);
				// A missing or unknown STATE extra makes valueOf throw, so the service must always
				// send a valid state name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService_ != null) {
							setTrackTitle(audioService_.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (progressBar_ != null) {
							progressBar_.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						// Stopping resets the time and clears the title unless it already shows
						// the no_track text.
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();
						if (statusText_ != null && !statusText_.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						isSeekable();
						isLiveRadio();
						refreshPlaybackUi();
						updatePlayButtons(true);
						stopBlinking();
						break;
					// Pausing shows the play button and makes the time blink until the state
					// changes.
					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Every state change redraws the rows so their play and pause markers follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// A seek position updates the bar when one exists and always updates the text.
			if ("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar_ != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
					progressBar_.setProgress(seekPosition);
					setCurrentTime(formatTime(seekPosition));
					return;
				}
				isLiveRadio();
				int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
				setCurrentTime(formatTime(seekPosition));
				return;
			}
			if ("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showNowPlayingText();
				String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows the no_track text; a non-empty one is blanked
				// while the service is stopped and a real title is still shown.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService_ != null && audioService_.getState() == AudioService.PlaybackState.Stopped
							&& statusText_ != null && !statusText_.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					// The error message replaces the title; TRACK_CHANGED broadcasts are received
					// but change nothing here.
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
				return;
			}
			if (!"com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Background pass that brings the cache service's per-item states in line with the files on
	 * disk and with what the audio service is playing. A true result makes onPostExecute redraw
	 * the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio7817 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// The activity's fields are read once at the start, so a list replaced during the pass
			// is not seen by it.
			Playlist playlist = activity.playlist_;
			AudioService audioService = activity.audioService_;
			boolean needUpdate = false;
			if (playlist != null && activity.cacheService_ != null) {
				// The caching and auto-download preferences are read once for the whole pass.
				boolean keepDownloads = CachePrefs.isCachingEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean haveCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					// With another playlist playing, no item counts as current and no item gets a
					// playing or paused state.
					AudioItem currentItem = haveCurrent ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					needUpdate = false;
					// The loop checks for cancellation on every item, so onStop's cancel ends it
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.matches(currentItem);
							if (activity.cacheService_.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService_.getItem(uri);
								// An item marked cached loses the mark when caching is off or its
								// file is gone; an item in DOWNLOADED state without the mark gets
								// it back if its file exists, and otherwise goes back to NONE.
								if (cacheItem.cached) {
									if (!(keepDownloads && activity.fileExists(cacheItem.fileName))) {
										activity.cacheService_.setDownloaded(uri, false);
										needUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepDownloads && activity.fileExists(cacheItem.fileName)) {
										activity.cacheService_.setDownloaded(uri, true);
									} else {
										activity.cacheService_.setState(uri, CacheItem.CacheState.NONE);
									}
									needUpdate = true;
								}
								// The state used below is the one read before the updates above.
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when auto-download is on and the
								// item is cacheable and not a live stream; a PLAYING or STREAMING
								// mark on an item that is not current is changed to STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService_.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!haveCurrent || !isCurrent)) {
									activity.cacheService_.setState(uri, CacheItem.CacheState.STOPPED);
									needUpdate = true;
								}
							}
							// The current item is marked STREAMING or PLAYING while the service
							// plays, and PAUSED while it is paused.
							if (haveCurrent && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.cacheService_.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService_.setState(uri, CacheItem.CacheState.PLAYING);
									}
									needUpdate = true;
								} else if (audioService.isPaused()) {
									activity.cacheService_.setState(uri, CacheItem.CacheState.PAUSED);
									needUpdate = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the cached marks and DOWNLOADED states are
					// checked against the files.
					int count = playlist.size();
					needUpdate = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService_.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService_.getItem(uri);
								if (cacheItem.cached) {
									if (keepDownloads && activity.fileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService_.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepDownloads && activity.fileExists(cacheItem.fileName)) {
										activity.cacheService_.setDownloaded(uri, true);
									} else {
										activity.cacheService_.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								needUpdate = true;
							}
						}
					}
				}
			} else if (activity.playlist_ != null) {
				AudioCacheService cacheService = activity.cacheService_;
			}
			return new Boolean(needUpdate);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean needUpdate = (Boolean) result;
			// The redraw is skipped after cancellation and when nothing changed.
			if (!isCancelled() && needUpdate && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Receives the outcome of a RemoteInfoTask for one live stream item.
	 */
	final class TrackInfoResultListener implements TrackInfoListener {
		private final Radio7817 owner;

		/** The item we're showing info for. */
		private final AudioItem item;

		TrackInfoResultListener(Radio7817 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

	/**
	 * Hands the metadata to showTrackInfo, which posts the dialog swap to handler_.
	 */
	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		owner.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String message, int code) {
		// Keep the message only for error codes -3 and -1.
		switch (code) {
		case -3:
		case -1:
			this.owner.lastBadHtml_ = message;

		}
	}
	}

	/**
	 * Receives the outcome of an asset or stream metadata task; unlike the remote listener it
	 * swaps the dialogs directly, without posting to handler_.
	 */
	final class TrackInfoReadyCallback implements TrackInfoCallback {
		private final Radio7817 owner;
		/** The item we're showing info for. */
		private final AudioItem item;

		TrackInfoReadyCallback(Radio7817 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);

		owner.infoTask_ = null;

		owner.trackInfoTitle_ = this.item.title;
		// Null info leaves artist, album and year empty, so dialog 2 shows only the title and the
		// description.
		if (info != null) {
			owner.trackInfoArtist_ = info.artist;
			owner.trackInfoAlbum_ = info.album;
			owner.trackInfoYear_ = info.year;
		} else {
			owner.trackInfoArtist_ = "";
			owner.trackInfoAlbum_ = "";
			owner.trackInfoYear_ = "";
		}

		owner.trackInfoShoutcast_ = "";
		owner.trackInfoDescription_ = this.item.description;

		owner.trackInfoScrollY_ = 0;

		owner.showingTrackInfo_ = true;

		owner.pendingTrackItem_ = null;

		// The fields are all set before showDialog so onPrepareDialog fills dialog 2 with them.
		owner.showDialog(2);
	}
	}

	/**
	 * Posted when an asset cannot be opened; it shows dialog 2 with only the item's own title and
	 * description.
	 */
	final class ShowTrackInfoRunnable implements Runnable {
		private final Radio7817 owner;
		/** The item we're showing info for. */
		private final AudioItem item;


		ShowTrackInfoRunnable(Radio7817 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.infoTask_ = null;

		owner.pendingTrackItem_ = null;

		owner.trackInfoTitle_ = this.item.title;
		owner.trackInfoArtist_ = "";
		owner.trackInfoAlbum_ = "";
		owner.trackInfoYear_ = "";

		owner.trackInfoShoutcast_ = "";
		owner.trackInfoDescription_ = this.item.description;

		owner.trackInfoScrollY_ = 0;

		owner.showingTrackInfo_ = true;
		owner.showDialog(2);
	}
	}

	/**
	 * Posted when dialog 3 is prepared without a pending item; it removes the wait dialog so it is
	 * rebuilt next time, and shows a long failure toast.
	 */
	final class TrackInfoFailedRunnable implements Runnable {
		private final Radio7817 owner;

		TrackInfoFailedRunnable(Radio7817 owner) {
			this.owner = owner;
		}

	@Override
	public final void run() {
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	}
}
