/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and track caching through a bound AudioCacheService. The playlist
 * is either built in memory from resource arrays or loaded and expanded by the
 * Radio7833_PlaylistManager service, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist field, adapter contents and service playlist.
 * Playback changes arrive through AudioServiceReceiver and a one-second progress runnable. onStart
 * binds the services and registers the receivers, and onStop saves, unbinds and unregisters, so
 * most UI updates only happen between those two calls. A long-press menu per track leads to a
 * track-info dialog filled by background tasks and callbacks, to system-sound setting behind two
 * permission steps, and to sharing and cache commands.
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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so row taps reach onItemClick and long-presses reach
 * onCreateItemContextMenu.
 */
public class Radio7833 extends MivorioActivity implements
		android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingInstance;

	// Metadata
	int iconResId = -1;
	/**
	 * Dialog ids for showDialog. Showing the progress dialog (3) is what starts a metadata fetch,
	 * in onPrepareDialog. The fetch result then shows the info dialog (2).
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS_ID = 3;
	/**
	 * The trackInfo* strings are the text of the info dialog. showTrackInfo and the callback
	 * classes fill them, onPrepareDialog reads them, and they are saved and restored with the
	 * instance state so a rotated dialog shows the same data.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's text. onSaveInstanceState captures it from the live view,
	 * onPrepareDialog reapplies it, and every newly fetched item resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated in onCreateDialog. onPrepareDialog leaves the dialog unfilled while this is null.
	 */
	private View trackInfoView;
	/**
	 * True while the info dialog is meant to be visible. OK and cancel clear it, and onCreate uses
	 * the restored value to choose a zero max age when reloading the playlist.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched. The context menu sets it before showing the progress
	 * dialog, and it is parcelled on save so a recreated activity restarts the fetch when the
	 * progress dialog is prepared again.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Written by TrackInfoResultListener.onError and read by isNewUrl. A live stream whose uri
	 * equals this value skips the remote lookup and opens the info dialog with empty metadata.
	 */
	volatile String lastBadUrl;

	// Threads
	TrackInfoTask metadataTask;
	/**
	 * Started each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	// Playlist
	private boolean playlistExpandable;
	/**
	 * The list the adapter shows. It may be replaced by the service's own instance on connect, or
	 * by a freshly loaded or expanded list from the playlist manager.
	 */
	private Playlist playlist;
	/**
	 * When true and no explicit track was requested, track 0 starts once the service connects or a
	 * list is set up. onCreate resets it to false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none, and it is
	 * reset to -1 once consumed so it plays only once.
	 */
	private int autoPlayTrack = -1;

	// Receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver is created and registered in onStart only while null, and is unregistered and
	 * nulled in onStop, so it is registered at most once per visible period.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * The layout manager also provides the first fully visible row for saveListState and the
	 * restore scroll in setupList.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Null until the options menu keeps its refresh item. startRefreshAnimation falls back to a
	 * deferred start while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation requested before the menu existed. onCreateOptionsMenu starts it
	 * later, and it is kept across rotation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu. It is set when the playlist is
	 * expandable and loaded through the manager.
	 */
	private boolean needRefreshAction;

	// Permissions
	private static final int REQUEST_PERMISSIONS_RINGTONE_ID = 1;
	/**
	 * The three permission codes double as the kind of system sound wanted, and each maps to a
	 * RingtoneManager type. The write-settings screen result comes back under 50.
	 */
	private static final int REQUEST_PERMISSIONS_NOTIFICATION_ID = 2;
	private static final int REQUEST_PERMISSIONS_ALARM_ID = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * The pending code and track index survive the asynchronous permission dialogs, so the result
	 * handlers know which sound and which row to act on. -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	// Context menu groups
	private static final int kContextMenuGroupSetRingtone = 1;
	/**
	 * Context-menu group ids. The menu item id carries the playlist position, and the group
	 * selects the action in onContextItemSelected.
	 */
	private static final int kContextMenuGroupSetNotificationSound = 2;
	private static final int kContextMenuGroupSetAlarmSound = 3;
	private static final int kContextMenuGroupShare = 4;
	private static final int kContextMenuGroupTrackInfo = 6;

	// Music controls
	private int toolbarColor;
	/**
	 * Looked up lazily, only in the Stopped broadcast branch, and nulled in onStop.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state and put back into the
	 * title view in onCreate.
	 */
	private String statusText;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;

	// Data cache
	private PlaylistLoader cacheLoader;
	/**
	 * True between the cache connection's connect and disconnect callbacks, and cleared in onStop
	 * after unbinding.
	 */
	private boolean cacheServiceBound;

	// Toast
	private Toast toast = null;

	// Options and features
	private int themeColor = -536870913;
	/**
	 * Derived from themeColor in applyToolbarColor through the toolbar theme.
	 */
	private int tintColor = -536870913;
	/**
	 * bindPending is set whenever bindService is called and cleared only in onStop, so onStart
	 * binds at most once per start even before onServiceConnected arrives.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * Feature switches. They gate which context-menu entries are added and whether the matching
	 * actions run in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;

	// Services
	private AudioService audioService;
	/**
	 * Receives the AudioService instance through the ServiceBinder and reconciles the activity's
	 * playlist with the one the service already holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder pTempBinder = (ServiceBinder) binder;
			// The binder exposes the service through serviceReference, whose get() result is cast
			// to AudioService.
			Radio7833.this.audioService = (AudioService) pTempBinder.serviceReference.get();
			serviceBound = true;
			// Returns early unless this activity's list is the one the service plays, so controls
			// for another playlist stay untouched.
			refreshPlaybackUi();

			// If activity is in foreground, no receiver will be called so we
			// need to start blinking when we detect paused player state
			if (audioService != null
					&& isPlaylistActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				// A pause before binding produced no broadcast here, so the paused state is read
				// now and the blinking starts directly.
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// If service didn't have existing playlist, give it one
			if (playlist != null && audioService != null) {
				Playlist pServiceList = audioService.getPlaylist();
				// A service with no list or an empty one takes the activity's list, with autoplay
				// turned off.
				if (pServiceList == null || pServiceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// When both lists are the same playlist, the activity adopts the service's
					// instance so the current index and row states it shows are the ones the
					// service uses.
					if (playlist.isSamePlaylist(pServiceList)) {

						// Replace activity playlist with service playlist
						playlist = pServiceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter pAdapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (pAdapter != null) {
							pAdapter.setPlaylist(pServiceList);
						}
					}
				}

				// Play the track requested by the launching intent; if none
				// was requested but autoplay is pending, start at the
				// beginning of the playlist
				if (autoPlayTrack >= 0) {
					// An explicit track from the launching intent wins over pendingAutoPlay, and
					// both are consumed so a later reconnect does not replay them.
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
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder pTempBinder = (ServiceBinder) binder;
			// The cache service instance comes through the same ServiceBinder mechanism as the
			// audio service.
			Radio7833.this.audioCacheService = (AudioCacheService) pTempBinder.serviceReference
					.get();
			cacheServiceBound = true;

			// Set cache files
			audioCacheService.setCacheFile("audio_cache.dat");
			// Merges the activity-specific cache file into the shared "audio_cache.dat" one that
			// was just set.
			audioCacheService.mergeCache("Radio7833_cache.dat");

			// The list's cache states are brought in line with the files now that the cache is known.
			cacheSyncTask = new CacheSyncTask();
			// owner must be set before execute because doInBackground reads the playlist and both
			// services through it.
			cacheSyncTask.owner = Radio7833.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The cache loader reference is dropped together with the bound flag.
			cacheLoader = null;
		}
	};

	// Timers
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the current-time label between visible and invisible. The Paused
			// broadcast starts the timer, and Preparing, Stopped and Playing stop it and force the
			// label visible.
			if (timeCurrentView != null) {
				timeCurrentView
						.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	/**
	 * Created on the thread that builds the activity, so runnables posted to it from task
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * -1 until onCreate records the display's initial rotation.
	 */
	private int displayRotation = -1;

	/**
	 * Polls the service position once a second and reposts itself only while the service reports
	 * playing, so the ticks end on their own after pause or stop. refreshPlaybackUi starts it, and
	 * onStop removes it from the time view.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int iPosition = audioService.getPosition();
					// -1 from getPosition means no known position, and the label shows "0:00"
					// instead of a formatted time.
					if (iPosition != -1) {
						seekBar.setProgress(iPosition);
						setTimeText(TimeFormatter.format(iPosition));
					} else {
						seekBar.setProgress(iPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int iPosition = audioService.getPosition();
					if (iPosition != -1) {
						setTimeText(TimeFormatter.format(iPosition));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// Private methods

	// Builds the "listening to" text for an item
	private String describeItem(AudioItem item) {
		// Builds the text inside the listening_to string. A null item yields that string with an
		// empty argument.
		String pResult = "";
		if (item != null) {
			String pItemTitle = item.title;
			if (pItemTitle != null && pItemTitle.length() > 0) {
				String pArtist = item.artist;
				String pAlbum = item.album;
				String pYear = item.year;

				boolean bHasArtist = pArtist != null && pArtist.length() > 0;
				boolean bHasAlbum = pAlbum != null && pAlbum.length() > 0;
				boolean bHasYear = pYear != null && pYear.length() > 0;

				// Only non-empty fields appear, separated by commas. For example, title "Song",
				// artist "A", no album and year "1999" give "Song (A, 1999)", and with only an
				// album "B" the result is "Song (B)".
				if (bHasArtist || bHasAlbum || bHasYear) {
					pItemTitle += " (";
					if (bHasArtist) {
						pItemTitle += pArtist;
						if (bHasAlbum) {
							pItemTitle += ", " + pAlbum;
						}
						if (bHasYear) {
							pItemTitle += ", " + pYear;
						}
					} else if (bHasAlbum) {
						pItemTitle += pAlbum;
						if (bHasYear) {
							pItemTitle += ", " + pYear;
						}
					} else if (bHasYear) {
						pItemTitle += pYear;
					}
					pItemTitle += ")";
				}

				// Remote items append a space and their uri, so a share message also carries the
				// stream address.
				pResult = pItemTitle + ((item.isRemote()) ? (pItemTitle.length() > 0 ? " "
						: "")
						+ item.uri
						: "");

			} else {
				// Without a title the uri alone is used. If the uri is also empty, the argument
				// stays empty.
				String pPathOrUrl = item.uri;
				if ((pPathOrUrl != null) && (pPathOrUrl.length() > 0)) {
					pResult = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, pResult);
	}

	// Ask for permission or set ringtone/sound, if permission
	// already granted.
	private void requestSetSound(int requestCode, final int indexInPlaylist) {
		// Stored first, so the rationale dialog's OK button and onRequestPermissionsResult can act
		// on the same request.
		pendingRequestCode = requestCode;
		pendingTrackIndex = indexInPlaylist;
		if (ContextCompat.checkSelfPermission(Radio7833.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform says a rationale should be shown, the app's own confirm dialog
			// comes first and the system prompt only follows OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					Radio7833.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Radio7833.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;
								// Cancel and any other button drop the pending request, like the
								// cancel listener below.
								case DialogInterface.BUTTON_NEGATIVE:
									// Fall through.
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(Radio7833.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
			// Storage access is already granted, so the sound is set at once and the pending
			// values are cleared because no callback will follow.
			case REQUEST_PERMISSIONS_RINGTONE_ID:
				setSystemSound(indexInPlaylist, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_PERMISSIONS_NOTIFICATION_ID:
				setSystemSound(indexInPlaylist,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_PERMISSIONS_ALARM_ID:
				setSystemSound(indexInPlaylist, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON list no older than the given age.
	 * The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
	 * latter falls back to expandPlaylist.
	 */
	private void loadPlaylist(long iMaxAgeInMillisecs) {
		Intent loadIntent = new Intent(
				"com.mivorio.dev130378.app196718.Radio7833.PlaylistManager.action.LOAD", null,
				this, Radio7833_PlaylistManager.class);
		loadIntent.putExtra(
				"com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME",
				"Radio7833_playlist.json");
		loadIntent.putExtra(
				"com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS",
				iMaxAgeInMillisecs);
		startService(loadIntent);
	}

	/**
	 * Result path for remote stream info, also used directly with empty info for a uri already
	 * marked bad. It clears the fetch state at once, then does all dialog and field work in a
	 * runnable posted to the handler.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		metadataTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);

					String pShoutcast = "";
					// The empty sentinel is detected by identity, and for it only the item's own
					// title is shown.
					if (info != null && info != TrackInfo2.empty()) {
						String eol = System.getProperty("line.separator");

						trackInfoTitle = item.title;
						if (info.getSongTitle().length() > 0) {
							// A known song title is appended below the station title after a blank
							// line. For example "Station" with song "Tune" shows "Station", an
							// empty line, then "Tune".
							trackInfoTitle += eol + eol + info.getSongTitle();
						}

						// A non-zero online flag selects the online status string. The following
						// lines add listener counts, the peak, the maximum and the bitrate, one
						// per line.
						int iInfoResId = (info.online != 0) ? R.string.metadata_status_online
								: R.string.metadata_status_offline;
						pShoutcast = getString(iInfoResId)
								+ eol
								+ getString(
										R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners)
								+ eol
								+ getString(R.string.metadata_peak_listeners,
										info.peakListeners)
								+ eol
								+ getString(R.string.metadata_max_listeners,
										info.maxListeners)
								+ eol
								+ getString(R.string.metadata_bitrate,
										info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = pShoutcast;
					// Remote info has no artist, album or year, so those sections are blanked and
					// hidden by onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the shuffle mode on both the activity's list and the service's list, which may be one
	 * object. It then stores the enum name under PLAYLIST_MODE, where getPlaylistMode reads it
	 * when new lists are built.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newMode, String sMessage) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
		}
		Playlist pServiceList = null;
		if (audioService != null) {
			pServiceList = audioService.getPlaylist();
		}
		if (pServiceList != null) {
			pServiceList.shuffleMode = newMode;
		}

		// Save new mode in preferences for future playlists.
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE",
						newMode.name());
				// commit writes synchronously, so the stored mode is final before any list is
				// built next.
				edit.commit();
			}
		}

		// Inform user
		if (sMessage != null && sMessage.length() > 0) {
			showToast(sMessage);
		}
	}

	/**
	 * The service takes the mode through its setter and the activity's list directly. The name is
	 * stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String sMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		// Save new mode in preferences for future playlists
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE",
						newMode.name());
				edit.commit();
			}
		}

		// Inform user
		if (sMessage != null && sMessage.length() > 0) {
			showToast(sMessage);
		}
	}

	private void showConfirmDialog(String sMessage,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument. The cancel
		// listener covers back presses and outside touches, which call neither button.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
				this);
		android.support.v7.app.AlertDialog dlg = builder.setMessage(sMessage)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create();
		dlg.show();
	}

	private void updatePlaybackButtons(boolean bPlaying) {
		// A playing service only counts when it plays this activity's list. For example, if
		// another playlist is playing here, the play button stays visible and pause stays hidden.
		if (bPlaying) {
			bPlaying = isPlaylistActive();
		}

		if (playButton == null) {
			// Buttons are looked up lazily and cached for later calls.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (bPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (bPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isNewUrl(String url) {
		// True for any non-null uri that differs from the last uri recorded as failing. With
		// lastBadUrl still null, every non-null uri counts as new.
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Requests special permission to make change to system settings. See
	 * explanation in requestSetSound().
	 */
	private void requestWriteSettings(int requestCode, final int indexInPlaylist) {
		// Pending values are stored before the dialog. OK opens the system write-settings screen
		// for this package, and onActivityResult picks the request up again under
		// REQUEST_CODE_WRITE_SETTINGS.
		pendingRequestCode = requestCode;
		pendingTrackIndex = indexInPlaylist;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:com.mivorio.dev130378.app196718"));
							startActivityForResult(intent,
									REQUEST_CODE_WRITE_SETTINGS);
							// Then, on return to onActivityResult()...
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							// Fall through.
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Below API 23 no runtime grant exists, so the answer is true. From 23 the platform's
		// Settings.System.canWrite decides.
		boolean bResult = true;
		if (Build.VERSION.SDK_INT >= 23) {
			bResult = Settings.System.canWrite(this);
		}
		return bResult;
	}

	private void showToast(String sMessage) {
		// One Toast instance is created lazily and reused, updating its text for each message.
		// Null or empty messages show nothing.
		if (sMessage != null && sMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Radio7833.this, "",
						Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(sMessage);
				toast.show();
			}
		}
	}

	private boolean hasCellularPhone() {
		// Defaults to true when no TelephonyManager is available. Only PHONE_TYPE_NONE means no
		// phone, which hides the ringtone entry and refuses ringtone requests.
		boolean bResult = true;
		TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (mgr != null) {
			bResult = mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return bResult;
	}

	private void applyToolbarColor(int defaultThemeColor) {
		// -1 means no swatch color, so the toolbar theme's text color is used. If that theme
		// attribute is absent, themeColor keeps its previous value.
		if (defaultThemeColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils
						.getThemedContext(this, themeId));
			}
		} else {
			themeColor = defaultThemeColor;
		}

		// The tint starts as the theme color and is replaced by the theme's derived tint when the
		// toolbar theme exists.
		tintColor = themeColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			tintColor = ThemeUtils.getTintColor(
					ThemeUtils.getThemedContext(this, themeId), themeColor);
		}

		// The same color recolors the play, pause and stop icons through an SRC_IN filter and the
		// title and time text views.
		ImageView pImage = (ImageView) findViewById(R.id.play);
		if (pImage != null) {
			pImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		pImage = (ImageView) findViewById(R.id.pause);
		if (pImage != null) {
			pImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView pLabel = (TextView) findViewById(R.id.track_title);
		if (pLabel != null) {
			pLabel.setTextColor(themeColor);
		}
		pLabel = (TextView) findViewById(R.id.time_current);
		if (pLabel != null) {
			pLabel.setTextColor(themeColor);
		}
		pImage = (ImageView) findViewById(R.id.stop);
		if (pImage != null) {
			pImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setSystemSound(int index, int type) {
		// Storage must be mounted before anything else is checked. Then the index must be valid,
		// the item must not be a live stream, and a ringtone needs a phone; other sound types skip
		// the phone test.
		boolean bPermission = "mounted".equals(Environment
				.getExternalStorageState());
		if (bPermission) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (hasCellularPhone()
							|| type != RingtoneManager.TYPE_RINGTONE) {
						// The actual work goes to SetRingtoneService with the item, the playlist
						// folder and the RingtoneManager type.
						Intent setRingtoneIntent = new Intent(this,
								SetRingtoneService.class);
						setRingtoneIntent.putExtra(
								"com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra(
								"com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						setRingtoneIntent.putExtra(
								"com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					} else {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	private void setTimeText(String text) {
		// The time view is looked up lazily and cached. onStop does not clear it.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void playTrack(int index) {

		// Update playlist current track
		if (playlist != null) {
			// The selection moves even when nothing can be played, for example when the adapter or
			// the service is still missing.
			playlist.setCurrentIndex(index);
		}

		// Start Playing
		PlaylistAdapter pAdapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		// The item is taken from the adapter at the same index. A null adapter or an unbound
		// service means no play request is sent.
		AudioItem pItem = pAdapter != null ? pAdapter.getItem(index)
				: null;
		if (pItem != null && audioService != null) {

			// Start the service
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", index);
			startService(intent);

			// Force new text and time to be displayed
			trackTitleView = null;

			// trackTitleView was cleared above, so refreshPlaybackUi reloads the now-playing
			// title. If the service is not bound yet, binding with the play intent lets
			// onServiceConnected refresh instead.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void setTrackTitle(String text) {
		// statusText is kept even when no title view exists, so it can be saved and restored.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private String getSoundTypeName(int type) {
		int resId = 0;
		// Maps the three RingtoneManager types to display names. Any other value throws
		// IllegalArgumentException.
		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	// Protected methods

	@Override
	protected String getActivityTitleForAnalytics() {
		// Title string reported to the base class's analytics hooks.
		return getString(R.string.Radio7833_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// On return from the write-settings screen, a granted permission resumes requestSetSound
		// with the stored track and kind, which next checks storage access. A refusal drops the
		// pending request.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestSetSound(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Play hands the service this list and its current index (0 without a list). Pause and
		// stop only act while the service is bound. Prev and next go through the service only when
		// it plays this list.
		if (v != null) {
			int nViewId = v.getId();
			if (nViewId == com.mivorio.dev130378.app196718.R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent pPlayIntent = new Intent(
							audioService.getPlayAction(),
							null, this,
							audioService.getClass());
					pPlayIntent
							.putExtra(
									"com.mivorio.dev130378.app196718.extra.TRACK_INDEX",
									playlist != null ? playlist
											.getCurrentIndex() : 0);
					pPlayIntent.putExtra(
							"com.mivorio.dev130378.app196718.extra.PLAYER_TYPE",
							3);
					startService(pPlayIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (nViewId == com.mivorio.dev130378.app196718.R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (nViewId == com.mivorio.dev130378.app196718.R.id.stop) {
				if (audioService != null) {
					Intent pStopIntent = new Intent(
							audioService.getStopAction(),
							null, this,
							audioService.getClass());
					startService(pStopIntent);
				}
			} else if (nViewId == com.mivorio.dev130378.app196718.R.id.prev) {
				// When the service plays something else, prev only moves this list's selection and
				// redraws the rows, without starting playback.
				if (isPlaylistActive()) {
					Intent pPrevIntent = new Intent(
							audioService.getPrevAction(),
							null, this,
							audioService.getClass());
					startService(pPrevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter pAdapter = recyclerView.getAdapter();
					if (pAdapter != null) {
						pAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio7833.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (nViewId == com.mivorio.dev130378.app196718.R.id.next) {
				if (isPlaylistActive()) {
					Intent pNextIntent = new Intent(
							audioService.getNextAction(),
							null, this,
							audioService.getClass());
					startService(pNextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter pAdapter = recyclerView.getAdapter();
					if (pAdapter != null) {
						pAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio7833.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (nViewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE. The current value comes from
				// preferences, not from the list.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (nViewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist
				// it starts from OFF.
				Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode
						: Playlist.RepeatMode.OFF;
				switch (currentMode) {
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

	@Override
	public boolean onContextItemSelected(MenuItem pMenuItem) {
		// The item id is the playlist position set by onCreateItemContextMenu, and -1 goes
		// straight to the base class. Each handled group returns true after its case.
		int index = pMenuItem.getItemId();
		if (index != -1) {
			switch (pMenuItem.getGroupId()) {
			case kContextMenuGroupTrackInfo: {
				// The track-info case only records the item and shows the progress dialog.
				// onPrepareDialog starts the matching fetch.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						item.type.isLiveStream();
						gettingTrackInfo = item;
						showDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
					}
				}
				break;
			}
			case kContextMenuGroupSetRingtone:
				// For each sound kind, a device that already allows writing settings goes straight
				// to the storage check. Otherwise the write-settings request runs first and
				// onActivityResult continues from there.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestSetSound(REQUEST_PERMISSIONS_RINGTONE_ID,
								index);
					} else {
						requestWriteSettings(REQUEST_PERMISSIONS_RINGTONE_ID,
								index);
					}
				}
				break;
			case kContextMenuGroupSetNotificationSound:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestSetSound(REQUEST_PERMISSIONS_NOTIFICATION_ID,
								index);
					} else {
						requestWriteSettings(
								REQUEST_PERMISSIONS_NOTIFICATION_ID, index);
					}
				}
				break;
			case kContextMenuGroupSetAlarmSound:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSetSound(REQUEST_PERMISSIONS_ALARM_ID, index);
					} else {
						requestWriteSettings(REQUEST_PERMISSIONS_ALARM_ID,
								index);
					}
				}
				break;
			case kContextMenuGroupShare: {
				// The share case sends the describeItem text as plain text. A playlist or item
				// that cannot be found shows a toast and sends nothing.
				if (shareEnabled) {
					Intent pSendIntent = null;
					if (playlist != null) {
						AudioItem pItem = playlist.getItem(index);
						if (pItem != null) {
							String pText = describeItem(pItem);
							if (pText.length() == 0) {
								pText = getString(R.string.listening_to,
										AppIconResolver.getLabel(this,
												iconResId));
							}
							pSendIntent = new Intent(Intent.ACTION_SEND);
							pSendIntent.setType("text/plain");
							pSendIntent.putExtra(Intent.EXTRA_TEXT, pText);
						} else {
							Toast.makeText(
									Radio7833.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Radio7833.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
					if (pSendIntent != null) {
						startActivity(pSendIntent);
					}
				}
				break;
			}

			// Download, then play when ready
			case 11: {
				// Download-then-play for a cacheable, non-live item. It builds a PendingIntent
				// that plays this index through AudioService, carrying the playlist id, the
				// manager prefix, the title and a second PendingIntent that reloads the playlist
				// file.
				if (playlist != null) {
					AudioItem pItem = playlist.getItem(index);
					if (pItem != null && pItem.isCacheable()
							&& !pItem.type.isLiveStream()) {
						// Fresh request codes keep each PendingIntent distinct. PendingIntent
						// equality ignores extras, so reusing a code with the same action would
						// return an older intent.
						int nRequestId = IdGenerator.next();

						// Pass the playlist in the intent.
						Playlist pPlaylist = playlist;
						String sTitle = pItem.title;
						Intent pPlayIntent = new Intent(
								"com.mivorio.dev130378.app196718.audio.action.PLAY",
								null, this, AudioService.class);
						pPlayIntent.putExtra(
								"com.mivorio.dev130378.app196718.extra.TRACK_INDEX", index);
						pPlayIntent.putExtra(
								"com.mivorio.dev130378.app196718.extra.PLAYER_TYPE",
								3);
						if (pPlaylist != null) {
							pPlayIntent
									.putExtra(
											"com.mivorio.dev130378.app196718.extra.PLAYLIST_ID",
											pPlaylist.id);
						}
						pPlayIntent
								.putExtra(
										"com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX",
										Radio7833_PlaylistManager.getPrefix());
						if (sTitle != null && !sTitle.isEmpty()) {
							pPlayIntent
									.putExtra(
											"com.mivorio.dev130378.app196718.extra.TITLE",
											sTitle);
						}
						Intent pLoadIntent = Radio7833_PlaylistManager
								.createLoadIntent(
										this,
										"Radio7833_playlist.json");
						pPlayIntent
								.putExtra(
										"com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this,
												IdGenerator.next(),
												pLoadIntent,
												0));

						PendingIntent pIntent = PendingIntent.getService(
								this, nRequestId, pPlayIntent, 0);
						if (pIntent == null) {
							Toast.makeText(
									Radio7833.this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						} else {
							// A bound cache service is called directly. Otherwise the same
							// download is sent as a DOWNLOAD command with the autoplay intent.
							if (audioCacheService != null) {
								audioCacheService.download(
										pItem.uri, false, true,
										pIntent);
							} else {
								Intent cacheIntent = new Intent(
										"com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent
										.putExtra(
												"com.mivorio.dev130378.app196718.extra.FROM_URI",
												pItem.uri);
								cacheIntent
										.putExtra(
												"com.mivorio.dev130378.app196718.extra.AUTOPLAY",
												true);
								cacheIntent
										.putExtra(
												"com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT",
												pIntent);
								startService(cacheIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			}

			// Add to download queue
			case 12: {
				// Enqueues the download without autoplay, through the bound service or a DOWNLOAD
				// command intent.
				if (playlist != null) {
					AudioItem pItem = playlist.getItem(index);
					if (pItem != null && pItem.isCacheable()
							&& !pItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(pItem.uri);
						} else {
							Intent enqueueIntent = new Intent(
									"com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							enqueueIntent
									.putExtra(
											"com.mivorio.dev130378.app196718.extra.FROM_URI",
											pItem.uri);
							enqueueIntent
									.putExtra(
											"com.mivorio.dev130378.app196718.extra.AUTOPLAY",
											false);
							startService(enqueueIntent);
						}
					}
				}
				break;
			}

			// Cancel download
			case 13: {
				// Cancel only works while the cache service is bound. There is no intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem pItem = playlist.getItem(index);
					if (pItem != null) {
						audioCacheService.cancelDownload(pItem.uri);
					}
				}
				break;
			}

			// Play
			case 14:
			// Both ids play the row through playTrack.
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause
			case 16: {
				// Pause and stop only act on the row the service is currently playing from this
				// list.
				if (audioService != null && playlist != null
						&& isPlaylistActive() && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pPauseIntent = new Intent(
							audioService.getPauseAction(),
							null, this,
							audioService.getClass());
					startService(pPauseIntent);
				}
				break;
			}

			// Stop
			case 17: {
				if (audioService != null && playlist != null
						&& isPlaylistActive() && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pStopIntent = new Intent(
							audioService.getStopAction(),
							null, this,
							audioService.getClass());
					startService(pStopIntent);
				}
				break;
			}

			// Rewind to start
			case 18: {
				// Rewind seeks the service to 0 when this row is playing and resets its stored
				// cache position. For other rows it only resets the stored position when the cache
				// service is bound. The rows are redrawn if either case applied.
				if (audioService != null && playlist != null) {
					boolean bChanged = false;
					boolean bIsPlaying = isPlaylistActive()
							&& playlist.isCurrentIndex(index);
					if (bIsPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getUri(index), 0);
						}
						bChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.getUri(index), 0);
						bChanged = true;
					}
					if (bChanged) {
						RecyclerView.Adapter pAdapter = recyclerView.getAdapter();
						if (pAdapter != null) {
							pAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Delete cached file
			case 19: {
				// Deletes the cached file through the bound service, or with a DELETE command
				// intent when unbound.
				if (playlist != null) {
					AudioItem pItem = playlist.getItem(index);
					if (pItem != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(pItem.uri);
						} else {
							Intent removeIntent = new Intent(
									"com.mivorio.dev130378.app196718.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							removeIntent.putExtra(
									"com.mivorio.dev130378.app196718.extra.FROM_URI",
									pItem.uri);
							startService(removeIntent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(pMenuItem);
			}
			return true;
		} else {
			return super.onContextItemSelected(pMenuItem);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs in order: toolbar and controls, click handlers, list view, restored state, launch
		// extras, playlist, ad, display and colors.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Toolbar
		setToolbarTitle(R.string.Radio7833_activity_title);

		// Music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is replaced by the radio controls layout. With NO_ID as the inflated id, the
		// inflated view keeps the id from its own layout.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Click handlers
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

		// Recyclerview
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once and reused as the app label when a share has no other text.
		if (iconResId == -1) {
			iconResId = AppIconResolver.resolve(this);
		}

		boolean bTrackInfoRestored;
		// The info dialog counts as restored when it was showing or a fetch was under way. That
		// later forces a zero max age when the playlist is reloaded.
		if (savedInstanceState != null) {

			// Track Info
			showingTrackInfo = savedInstanceState.getBoolean(
					"ShowingTrackInfo");
			bTrackInfoRestored = showingTrackInfo;
			lastBadUrl = savedInstanceState
					.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				bTrackInfoRestored = true;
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
			statusText = savedInstanceState
					.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Refresh action
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			bTrackInfoRestored = false;
		}

		// Check for playlist for the intent
		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so a rotation does not replay the autoplay
		// request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(
					"AutoPlayTrack", -1);
			intent.getBooleanExtra(
					"fromNotification",
					false);
		}

		// Get or create the playlist
		pendingAutoPlay = false;
		// Without a load in progress, an expandable list is loaded from the manager's file and
		// arrives by broadcast. Otherwise the list is built from the resource arrays and attached
		// at once.
		if (!Radio7833_PlaylistManager.isLoading(this)) {

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio7833_track_types,
					R.array.Radio7833_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The list is accepted up to 86,400,000 ms (24 hours) old. It is reloaded with max
				// age 0 while track info is involved.
				loadPlaylist(!showingTrackInfo && !bTrackInfoRestored ? 86400000L
						: 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				// The same storage key is used by expandPlaylist, so both paths describe the same
				// stored playlist.
				expander.storageKey = "Radio7833/radio_playlist_196718_130378_7833";
				Playlist.PlaylistExpander tracks = expander.withResources(this,
						R.array.Radio7833_track_files,
						R.array.Radio7833_track_titles,
						R.array.Radio7833_track_descriptions,
						R.array.Radio7833_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				tracks.shuffleMode = shuffle;
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();

				playlist = tracks.build();

				setupList();
			}
		} else {
			// While a load is already running, only the refresh flags are recomputed on a fresh
			// start. The list itself still comes through the receiver.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio7833_track_types,
						R.array.Radio7833_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio7833_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Display banner ad
		LinearLayout bannerAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The content ad is loaded into its layout here and again in onDelayedAdLoad.
		AdManager.loadContentAd(this, bannerAdLayout);

		// Display
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			// The starting rotation is recorded only when a default display is available.
			displayRotation = display.getRotation(); // Save initial value
		}

		// Initialize our colors before first paused track comes in
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO_PROGRESS_ID:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						gettingTrackInfo = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
					}
				}
			});
			dialog = progress;
			break;
		case DIALOG_TRACK_INFO_ID:
			LayoutInflater factory = LayoutInflater.from(this);
			// The info view is inflated per created dialog and kept in trackInfoView for
			// onPrepareDialog and onSaveInstanceState.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
					this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// OK and cancel both clear showingTrackInfo, so the next save does not
							// reopen the dialog.
							showingTrackInfo = false;
						}
					});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			android.support.v7.app.AlertDialog alert = builder.create();
			dialog = alert;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean bResult = false;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share action is shown in the action bar when shareMenuShown is set and removed from
		// the menu otherwise.
		if (shareMenuShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {

					// Always show the share icon in the action bar.
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needed. A spinner requested before the menu existed
		// is started now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		bResult = super.onCreateOptionsMenu(inflater, menu, false);
		return (bResult);
	}

	@Override
	public void onDelayedAdLoad() {
		// Reloads the content ad into the same layout once the delayed load fires.
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	@Override
	protected void onDestroy() {
		// Cancels any running metadata fetch and stops the blink timer. The service reference is
		// dropped so no later callback reaches the destroyed activity through it.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfo = null;
		blinkTimer.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bIsHandled = false;

		// The shuffle cases leave bIsHandled false, so the base class also sees them. The repeat
		// cases only count as handled when a playlist exists.
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			bIsHandled = true;
			break;

		case R.id.shuffle_mode_on: {
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
			break;

		case R.id.shuffle_mode_off: {
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
			break;

		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				bIsHandled = true;
			}
		}
			break;

		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				bIsHandled = true;
			}
		}
			break;

		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				bIsHandled = true;
			}
		}
			break;

		case R.id.share: {
			String sPlaying = "";

			// Get now playing.
			if (audioService != null && audioService.hasTrack()) {
				String pTitle = audioService.getNowPlayingText();
				if (pTitle != null && pTitle.length() > 0
						&& !pTitle.equals(getString(R.string.no_track))) {
					sPlaying = getString(R.string.listening_to, pTitle);
				}

				// Add URL, if it's a remote item.
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					sPlaying += (sPlaying.length() > 0 ? " " : "") + currentItem.uri;
				}
			}

			// If not playing, get currently selected entry. This enables user
			// to share an entry without starting to play it first.
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				sPlaying = describeItem(playlist.getCurrentItem());
			}

			// If still no text, provide default text.
			if (sPlaying.length() == 0) {
				sPlaying = getString(R.string.listening_to,
						AppIconResolver.getLabel(this, iconResId));
			}

			// Create a share intent.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, sPlaying);
			startActivity(intent);
			bIsHandled = true;
		}
			break;

		case R.id.refresh: {
			// The scroll position is saved before the list is rebuilt from the server.
			saveListState();

			// Get playlist from server.
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			bIsHandled = true;
		}
			break;

		case R.id.goto_current_track: {
			// The goto-current-track item only reports that there is no current track.
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			bIsHandled = true;
		}
			break;
		default:
			break;
		}

		if (!bIsHandled) {
			bIsHandled = super.onOptionsItemSelected(item);
		}
		return bIsHandled;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The scroll position, player state and current track are saved whenever the activity
		// leaves the foreground.
		saveListState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs every time a managed dialog is shown, including when it is shown again after
		// recreation. A restored gettingTrackInfo therefore restarts its fetch here.
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO_ID: {
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}

			// Set title
			TextView titleView = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			if (titleView != null) {
				// An empty or null title falls back to the track_has_no_title text.
				String title = trackInfoTitle != null
						&& trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title);
				titleView.setText(title);
			}

			// Artist
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView view = (TextView) trackInfoView
					.findViewById(R.id.artist_text);
			// Each section (artist, album, year, station info, description) shows its heading,
			// divider line and text only when its value is non-empty, and hides all three
			// otherwise.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText(trackInfoArtist);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}

			// Album
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			view = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText(trackInfoAlbum);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}

			// Year
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			view = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText(trackInfoYear);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}

			// Shoutcast Information
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText(trackInfoShoutcast);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}

			// Description
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			view = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText(trackInfoDescription);
					view.setVisibility(View.VISIBLE);
					final ScrollView pScroll = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (pScroll != null) {
						// The scroll is posted so it runs after the new text is laid out.
						// Scrolling before layout would clamp the offset to 0.
						pScroll.post(new Runnable() {
							@Override
							public final void run() {
								pScroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
			break;
		}
		case DIALOG_TRACK_INFO_PROGRESS_ID: {
			AudioItem item = gettingTrackInfo;
			if (item != null) {
				// Live streams with a new uri go to RemoteInfoTask, whose listener calls
				// showTrackInfo. A uri already marked bad opens the dialog with empty info and no
				// network call.
				if (item.type.isLiveStream()) {
					if (isNewUrl(item.uri)) {
						gettingTrackInfo = item;
						TrackInfoResultListener callback = new TrackInfoResultListener(
								this, item);
						RemoteInfoTask task = new RemoteInfoTask(callback);
						metadataTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					gettingTrackInfo = item;
					TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(
							this, item);
					// Assets are opened from the app's assets through a file descriptor. Other
					// items are read by StreamInfoTask from their uri. Both report to
					// TrackInfoLoadedCallback.
					if (item.isAsset()) {
						AssetInfoTask task;
						task = new AssetInfoTask(callback);
						metadataTask = task;
						try {
							String sAssetFilename = item.uri;
							String sAssetFolder = playlist != null ? playlist.folder : null;
							// The asset path joins folder and file, for example folder "audio" and
							// file "a.mp3" give "audio/a.mp3". A null or empty folder uses the
							// file name alone.
							String sAssetPath = sAssetFolder == null
									|| "".equals(sAssetFolder) ? sAssetFilename
									: sAssetFolder + "/" + sAssetFilename;
							AssetFileDescriptor afd = getAssets().openFd(
									sAssetPath);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(
										this, item));
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(callback);
						metadataTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else if (handler != null) {
				handler.post(new TrackInfoErrorRunnable(this));
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean bResult = super.onPrepareOptionsMenu(menu);
		return bResult;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// A grant sets the sound for the stored track index. The pending values are cleared
		// afterwards whatever the answer.
		switch (requestCode) {
		case REQUEST_PERMISSIONS_RINGTONE_ID: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case REQUEST_PERMISSIONS_NOTIFICATION_ID: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case REQUEST_PERMISSIONS_ALARM_ID: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed on restart. An EXPANDED status expands again, a
		// SAVED status reloads a file up to 24 hours old, and any other status changes nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio7833_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance, until onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Track Info
		if (gettingTrackInfo != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					gettingTrackInfo);
		}
		savedInstanceState.putString("LastBad7Html",
				lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing. Otherwise
		// no offset is saved and the restore defaults to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View pScroll = trackInfoView
					.findViewById(R.id.scrollview);
			if (pScroll != null) {
				trackInfoScrollY = pScroll.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle",
				trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum",
				trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist",
				trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear",
				trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);

		// Refresh action
		savedInstanceState.putBoolean(
				"StartProgressWhenActionReady",
				startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);

		// Status
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Get latest playback source
		playbackSource = PodcastPreferences.getPlayerType(this);

		// Bind audio service
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev130378.app196718.audio.action.START",
					null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE",
					3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register receivers
		if (audioServiceReceiver == null) {
			// All receivers use the LocalBroadcastManager, so they only get broadcasts sent
			// through it inside this app.
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app196718.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev130378.app196718.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev130378.app196718.Radio7833.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app196718.Radio7833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app196718.Radio7833.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app196718.Radio7833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app196718.Radio7833.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Does nothing until the audio service has connected, and the connection callback
		// refreshes again.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save playlist
		if (playlistExpandable
				&& !Radio7833_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Clean up auxiliary threads
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from service
		boolean bBindWasPending = bindPending;
		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheServiceBound || bBindWasPending) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Unregister receivers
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

		if (timeCurrentView != null) {
			// Stops the once-a-second position ticks posted on the time view.
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		// Dropping the cached title view makes the next refreshPlaybackUi fetch the title again.
		// Dropping the seek bar makes the next Stopped broadcast look it up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int defaultBackgroundColor,
			int defaultTextColor) {
		// -1 means no background swatch, and the controls keep their color. The text color is
		// passed on, where -1 falls back to the theme color.
		if (defaultBackgroundColor != -1) {
			toolbarColor = defaultBackgroundColor;
			LinearLayout imageLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (imageLayout != null) {
				imageLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(defaultTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Supplies the activity's layout to the base class's content-view hook.
		setContentView(R.layout.audio_main);
	}

	// Overrides

	@Override
	public final void onItemClick(int position) {
		// Negative adapter positions are ignored. Any other position plays the tapped row.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry uses the position as its item id so onContextItemSelected can find the row.
		// Track info is only offered for an existing item, and ringtone only on devices with a
		// phone.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem pItem = playlist.getItem(position);
			if (pItem != null) {
				menu.setHeaderTitle(pItem.title);
				menu.add(kContextMenuGroupTrackInfo, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellularPhone()) {
				menu.add(kContextMenuGroupSetRingtone, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(kContextMenuGroupSetNotificationSound, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(kContextMenuGroupSetAlarmSound, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(kContextMenuGroupShare, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	private static String getEventName() {
		// Evaluates to "radio_event".
		return ("Radio").toLowerCase() + "_event";
	}

	private void expandPlaylist() {
		// Builds an empty playlist shell with the stored shuffle mode, repeat off and this class
		// as owner, and sets it as the manager's loaded playlist. It then sends EXPAND with the
		// resource array ids and a save-after flag, and starts the refresh spinner, which
		// PLAYLIST_EXPANDED or ERROR_EXPANDING stops.
		Intent playlistIntent = new Intent(
				"com.mivorio.dev130378.app196718.Radio7833.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio7833_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Radio7833/radio_playlist_196718_130378_7833";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		Playlist.ShuffleMode playlistMode = getPlaylistMode();
		expander.shuffleMode = playlistMode;
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = Radio7833.this.getClass().getName();
		Playlist newPlaylist = expander.build();
		Radio7833_PlaylistManager.setLoadedPlaylist(newPlaylist);

		playlistIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio7833_track_files);
		playlistIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio7833_track_titles);
		playlistIntent.putExtra(
				"com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio7833_track_descriptions);
		playlistIntent.putExtra(
				"com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio7833_track_types);
		playlistIntent.putExtra(
				"com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME",
				"Radio7833_playlist.json");
		playlistIntent.putExtra(
				"com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);

		startRefreshAnimation();
	}

	private void setupList() {
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter with this activity as all three listeners. Later
		// calls only swap in the new playlist.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this,
					this, playlist,
					R.layout.audio_list_row_radio7833);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the row saved by saveListState, or to the top when nothing was
			// saved.
			int iListIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(iListIndex);
			}
		}

		// Start or continue playback for newly loaded playlist.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist pServicePlaylist = audioService.getPlaylist();
				boolean bIsCurrent = playlist.isSamePlaylist(pServicePlaylist);
				// Autoplay only starts when it would not interrupt this list. For example, a
				// service paused on this same list keeps its pause, while one paused on another
				// list is taken over.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !bIsCurrent)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				Playlist pServicePlaylist = audioService.getPlaylist();
				boolean bIsCurrent = playlist.isSamePlaylist(pServicePlaylist);
				if (audioService.isStopped()
						|| (audioService.isPaused() && !bIsCurrent)) {
					playTrack(0);
				}
			} else {
				// With no autoplay request there is nothing more to do. pendingAutoPlay is only
				// cleared after an autoplay branch has run.
				return;
			}
			pendingAutoPlay = false;
		}
	}

	private SharedPreferences getAppPreferences() {
		// A named preference file shared by the modes that setPlaylistMode and setRepeatMode
		// persist, separate from the activity-private preferences used for the list position.
		return getSharedPreferences("com.mivorio.dev130378.app196718.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// Reads the stored shuffle name, defaulting to SEQUENTIAL when none is stored. valueOf
		// throws IllegalArgumentException for a name that matches no constant.
		Playlist.ShuffleMode result = Playlist.ShuffleMode.valueOf(getAppPreferences().getString(
				"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private void saveListState() {
		if (layoutManager != null) {
			// The first fully visible row is saved. -1, meaning no row is fully visible, is stored
			// as 0.
			int iLast = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (iLast == -1) {
				iLast = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", iLast);
					// Player state and current track are also stored when a playlist exists, in
					// the activity-private preferences.
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlaylistActive() {
		// True only when the service is known and its list is the same playlist as this
		// activity's. Most playback UI updates and the prev and next routing depend on this.
		boolean bResult = false;
		if (audioService != null) {
			if (playlist != null) {
				Playlist pServicePlaylist = audioService.getPlaylist();
				bResult = playlist.isSamePlaylist(pServicePlaylist);
			}
		}
		return (bResult);
	}

	private void startRefreshAnimation() {
		// A missing refresh item turns the request into a deferred one that onCreateOptionsMenu
		// starts later.
		boolean bShouldWait = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			bShouldWait = true;
		}
		startProgressWhenReady = bShouldWait;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The deferred flag is cleared too, so a menu created later does not start the spinner.
		startProgressWhenReady = false;
	}

	private void refreshPlaybackUi() {
		// Skips all updates while the service plays another list or is not yet connected.
		if (audioService == null || !isPlaylistActive()) {
			return;
		}

		// Set play/pause buttons and status text immediately
		if (audioService.hasTrack()) {
			// The title is only refreshed when the cached view was cleared, which playTrack and
			// onStop do on purpose.
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			setTimeText(position != -1 ? TimeFormatter
					.format(position) : "0:00");

			// The timer only ticks while playing
			if (audioService.isPlaying()) {
				if (timeCurrentView != null) {
					// Removing before posting keeps at most one pending tick from this path,
					// however often the UI is refreshed.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		} else {
			setTimeText("0:00");
		}

		updatePlaybackButtons(audioService.isPlaying());
	}

	private void savePlaylist() {

		// Save current playlist
		Intent saveIntent = new Intent(
				"com.mivorio.dev130378.app196718.Radio7833.PlaylistManager.action.SAVE", null,
				this, Radio7833_PlaylistManager.class);
		saveIntent.putExtra(
				"com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME",
				"Radio7833_playlist.json");
		// The playlist is handed over through setLoadedPlaylist. The SAVE intent only carries the
		// file name.
		Radio7833_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	// Hands a newly loaded playlist to the service, keeping the service's
	// current track selected in it where possible.
	private void applyPlaylistToService(Playlist newPlaylist) {
		// Both callers assign the playlist field first, so the matches test compares the service's
		// list with the new list itself. A service list that is not the same playlist is left
		// alone and the method returns without changes.
		if (audioService != null && newPlaylist != null) {
			Playlist pServicePlaylist = audioService.getPlaylist();
			if (pServicePlaylist != null) {
				Playlist.prepare();
				if (!pServicePlaylist.matches(playlist)) {
					if (!pServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the item the service is
					// playing. Otherwise the item is searched in the new list, first by item and
					// then by uri. For example, a current item now at position 4 of the new list
					// gives index 4.
					int nIndex = pServicePlaylist.getCurrentIndex();
					if (nIndex == -1
							|| !AudioItem.areSame(
									pServicePlaylist.getItem(nIndex),
									audioService.getCurrentItem())) {
						AudioItem pCurrentItem = audioService.getCurrentItem();
						if (pCurrentItem != null) {
							nIndex = newPlaylist.indexOf(pCurrentItem);
							if (nIndex == -1) {

								// Try using only item URL
								nIndex = newPlaylist.indexOfUri(pCurrentItem.uri);
							}
						} else {
							nIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's selection unchanged.
					if (newPlaylist.isValidIndex(nIndex)) {
						newPlaylist.setCurrentIndex(nIndex);
					}
				}
				// The new list takes over the service's playback state before it replaces the
				// service's list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// Nested classes

	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Background pass that reconciles each playlist entry's cache record with the files on
		 * disk and, when the service is known, with playback state. It reports through its Boolean
		 * result whether anything changed.
		 */
		Radio7833 owner;

		@Override
		protected final Object doInBackground(Object... params) {
			boolean bUpdated = false;

			Playlist pPlaylist = owner.playlist;
			if (pPlaylist != null && owner.audioCacheService != null) {
				// With caching disabled every existence test fails, so cached entries are marked
				// not downloaded and downloaded entries fall back to NONE.
				boolean bCaptureCacheFiles = CachePrefs.isCachingEnabled();
				boolean bEnqueued = CachePrefs.isAutoDownloadEnabled();
				final AudioService pService = owner.audioService;
				if (pService != null) {
					// With a service, each entry is also compared with the service's current item.
					// The comparison uses AudioItem.empty() when the service plays another list.
					boolean bIsCurrent = pPlaylist
							.isSamePlaylist(pService.getPlaylist());
					AudioItem pCurrentItem = bIsCurrent ? pService
							.getCurrentItem() : AudioItem.empty();

					int nCount = pPlaylist.size();
					int nIndex = 0;
					// The loop checks isCancelled on each entry, so onStop's cancel ends the pass
					// early.
					while (nIndex < nCount && !isCancelled()) {
						AudioItem pItem = pPlaylist.getItem(nIndex);
						if (pItem != null) {
							String pUrl = pItem.uri;
							boolean bIsPlaying = pItem.matches(pCurrentItem);
							if (owner.audioCacheService.hasItem(pUrl)) {
								CacheItem pEntry = owner.audioCacheService.getItem(pUrl);
								// A cached entry whose file name is empty or whose file is gone is
								// marked not downloaded.
								if (pEntry.cached) {
									boolean bExists = bCaptureCacheFiles
											&& owner.audioCacheService != null
											&& pEntry.fileName != null
											&& pEntry.fileName.length() > 0
											&& new File(
													owner.audioCacheService
															.getPath(pEntry.fileName))
													.exists();
									if (!bExists) {
										owner.audioCacheService.setDownloaded(pUrl,
												false);
										bUpdated = true;
									}
								} else if (pEntry.state == CacheItem.CacheState.DOWNLOADED) {
									bUpdated = true;
									boolean bExists = bCaptureCacheFiles
											&& owner.audioCacheService != null
											&& pEntry.fileName != null
											&& pEntry.fileName.length() > 0
											&& new File(
													owner.audioCacheService
															.getPath(pEntry.fileName))
													.exists();
									if (bExists) {
										owner.audioCacheService
												.setDownloaded(pUrl, true);
									} else {
										owner.audioCacheService
												.setState(pUrl,
														CacheItem.CacheState.NONE);
									}
								}

								CacheItem.CacheState bState = pEntry.state;
								// With auto-download enabled, queued cacheable non-live entries
								// are handed to the download queue again.
								if (bEnqueued
										&& bState == CacheItem.CacheState.QUEUED) {
									if (pItem.isCacheable()
											&& !pItem.type.isLiveStream()) {
										owner.audioCacheService
												.download(pItem.uri);
									}
								} else if (bState == CacheItem.CacheState.PLAYING
										|| bState == CacheItem.CacheState.STREAMING) {
									if (!bIsCurrent || !bIsPlaying) {
										bUpdated = true;
										owner.audioCacheService
												.setState(pUrl,
														CacheItem.CacheState.STOPPED);
									}
								}
							}

							// Reflect the current track's playback state
							if (bIsCurrent && bIsPlaying) {
								if (pService.isPlaying()) {
									bUpdated = true;
									if (pService
											.isStreaming()) {
										owner.audioCacheService
												.setState(pUrl,
														CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService
												.setState(pUrl,
														CacheItem.CacheState.PLAYING);
									}
								} else if (pService
										.isPaused()) {
									bUpdated = true;
									owner.audioCacheService.setState(pUrl,
											CacheItem.CacheState.PAUSED);
								}
							}
						}
						nIndex++;
					}
				} else {
					// Without the audio service only the file checks run. There is no
					// auto-download and no playback state in this branch.
					int nCount = pPlaylist.size();
					int nIndex = 0;
					while (nIndex < nCount && !isCancelled()) {
						AudioItem pItem = pPlaylist.getItem(nIndex);
						if (pItem != null) {
							String pUrl = pItem.uri;
							if (owner.audioCacheService.hasItem(pUrl)) {
								CacheItem pEntry = owner.audioCacheService.getItem(pUrl);
								if (pEntry.cached) {
									boolean bExists = bCaptureCacheFiles
											&& owner.audioCacheService != null
											&& pEntry.fileName != null
											&& pEntry.fileName.length() > 0
											&& new File(
													owner.audioCacheService
															.getPath(pEntry.fileName)).exists();
									if (!bExists) {
										owner.audioCacheService.setDownloaded(pUrl, false);
										bUpdated = true;
									}
								} else if (pEntry.state == CacheItem.CacheState.DOWNLOADED) {
									boolean bExists = bCaptureCacheFiles
											&& owner.audioCacheService != null
											&& pEntry.fileName != null
											&& pEntry.fileName.length() > 0
											&& new File(
													owner.audioCacheService
															.getPath(pEntry.fileName))
													.exists();
									if (bExists) {
										owner.audioCacheService.setDownloaded(pUrl,
												true);
									} else {
										owner.audioCacheService
												.setState(pUrl,
														CacheItem.CacheState.NONE);
									}
									bUpdated = true;
								}
							}
						}
						nIndex++;
					}
				}
			}
			// The Boolean tells onPostExecute whether the rows need redrawing.
			return new Boolean(bUpdated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object obj) {
			// Runs on the UI thread and redraws the rows only when something changed and the task
			// was not cancelled.
			final Boolean pUpdated = (Boolean) obj;
			if (!isCancelled() && pUpdated) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Turns AudioService broadcasts into control updates. Every broadcast is ignored while the
	 * service plays another list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistActive()) {
				return;
			}

			if ("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action)) {
				String sState = intent
						.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState stateType = AudioService.PlaybackState
						.valueOf(sState);
				switch (stateType) {

				// Preparing shows the new title and the pause button, stops the blinking and
				// resets the seek bar and time to zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlaybackButtons(true);
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;

				// Stopped resets the position, shows the play button and stops the blinking. It
				// clears the title unless it is the "no track" message.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlaybackButtons(false);
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {

						// Clear status text, unless it is the "no track"
						// message.
						setTrackTitle("");
					}
					break;

				// Playing refreshes the UI, which restarts the once-a-second ticks.
				case Playing:
					refreshPlaybackUi();
					updatePlaybackButtons(true);
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;

				// Paused shows the play button and starts the blinking time label.
				case Paused:
					updatePlaybackButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;

				default:
					break;
				}

				// Every state change redraws the rows so their play or pause indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// The position comes from SEEK_POSITION, defaulting to 0, and also moves the seek
				// bar when one was found.
				if (seekBar != null) {
					int iPosition = intent.getIntExtra(
							"com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
					seekBar.setProgress(iPosition);
					setTimeText(TimeFormatter.format(iPosition));
				} else {
					int iPosition = intent.getIntExtra(
							"com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(iPosition));
				}
			} else if ("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String pText = intent
						.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the "no track" message. New text received while stopped
				// clears the title instead, unless the title is already that message.
				if (pText == null || pText.length() == 0) {
					pText = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						pText = "";
					}
				}
				setTrackTitle(pText);
			} else if ("com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action)) {
				String pError = intent
						.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");
				if (pError != null) {
					// Error messages replace the title text. A null message leaves it as it is.
					setTrackTitle(pError);
				}
			}
		}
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
	 * Handles the playlist manager's replies, mainly by swapping in a loaded or expanded list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app196718.Radio7833.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the list is replaced, because it compares the service's list
				// with the old one. It is true when the service has no list or already plays this
				// one.
				boolean bWasServicePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));

				// Repeat is off for loaded playlists
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				// Keep shuffle mode
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio7833_PlaylistManager
						.getLoadedPlaylist();
				if (newPlaylist != null) {
					// The loaded list gets repeat OFF and the stored shuffle mode before it
					// reaches the service and the adapter.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					setupList();

					// The adopted list is written back through the manager.
					savePlaylist();

					if (bWasServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// If we're paused, set UI.
					refreshPlaybackUi();

					// A service paused on this list sent no Paused broadcast for the new instance,
					// so the blinking is started here.
					if (audioService != null && isPlaylistActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev130378.app196718.Radio7833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved list, so the playlist is rebuilt through the manager.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app196718.Radio7833.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean bWasServicePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));

				// Repeat is off for loaded playlists
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				// Keep shuffle mode
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Same adoption as for a loaded list but without saving. The expansion request
				// already asked the manager to save, and the spinner stops afterwards.
				Playlist newPlaylist = Radio7833_PlaylistManager
						.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					setupList();
					if (bWasServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev130378.app196718.Radio7833.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String pStatus = intent
						.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");
				if (pStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(pStatus);
					// Only an expansion error stops the spinner. Save and load errors change
					// nothing.
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Listener for RemoteInfoTask. Success routes to showTrackInfo, which posts its UI work to the
	 * handler.
	 */
	final class TrackInfoResultListener
	implements TrackInfoListener {

		final Radio7833 owner;
		final AudioItem item;

		TrackInfoResultListener(Radio7833 owner, AudioItem audioItem) {
			super();
			this.owner = owner;
			this.item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo2 trackInfo) {
			owner.showTrackInfo(item, trackInfo);
		}

		// Only error codes -3 and -1 keep the reported string
		@Override
		public final void onError(String additionalInfo, int errorCode) {
			if (errorCode != -3 && errorCode != -1) {
				return;
			}
			// Storing the uri makes isNewUrl false for it, so the next info request for that
			// stream skips the network and shows empty metadata.
			owner.lastBadUrl = additionalInfo;
		}
	}

	/**
	 * Callback for AssetInfoTask and StreamInfoTask. It fills the dialog fields directly and opens
	 * the info dialog.
	 */
	final class TrackInfoLoadedCallback
	implements TrackInfoCallback {

		final Radio7833 owner;
		final AudioItem item;

		TrackInfoLoadedCallback(Radio7833 owner, AudioItem audioItem) {
			super();
			this.owner = owner;
			this.item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			owner.removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
			owner.metadataTask = null;

			owner.trackInfoTitle = item.title;
			// Artist, album and year come from the result. A null result blanks them, so their
			// sections are hidden.
			if (trackInfo != null) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}

			// Station info only comes from remote streams, so that section is hidden here.
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;

			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.gettingTrackInfo = null;
			owner.showDialog(DIALOG_TRACK_INFO_ID);

		}
	}

	/**
	 * Fallback used when an asset cannot be opened. It shows the info dialog with only the item's
	 * title and description.
	 */
	final class ShowTrackInfoRunnable
	implements Runnable {

		final Radio7833 owner;
		final AudioItem item;

		ShowTrackInfoRunnable(Radio7833 owner, AudioItem audioItem) {
			super();
			this.owner = owner;
			this.item = audioItem;
		}

		@Override
		public final void run() {
			owner.removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
			owner.metadataTask = null;
			owner.gettingTrackInfo = null;

			// Only the item's own info is known here
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;

			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(DIALOG_TRACK_INFO_ID);
		}
	}

	/**
	 * Used when the progress dialog is prepared without an item. It removes that dialog and
	 * reports that no info could be fetched.
	 */
	final class TrackInfoErrorRunnable
	implements Runnable {

		final Radio7833 owner;

		TrackInfoErrorRunnable(Radio7833 owner) {
			super();
			this.owner = owner;
		}

		@Override
		public final void run() {
			owner.removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
			Toast.makeText(owner, 
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
