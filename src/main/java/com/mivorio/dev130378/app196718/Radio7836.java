/*
 * Shows a list of audio and radio items in a RecyclerView and drives playback through a bound
 * AudioService, with a bound AudioCacheService for downloads. The playlist is built at once from
 * resource arrays, or, when it is expandable, loaded or expanded by Radio7836_PlaylistManager,
 * which reports back through local broadcasts that PlaylistManagerReceiver handles by adopting the
 * new playlist and syncing it with the service. Playback commands go to the service as
 * startService intents, and state changes come back as broadcasts that AudioServiceReceiver turns
 * into button, title, seek bar and blinking time updates. Row context menus lead to track info
 * fetched by background tasks into the trackInfo fields and shown in dialog 2, to setting
 * ringtone, notification or alarm sounds after permission checks, to sharing, and to cache
 * actions. onStart binds the services and registers the receivers, and onStop saves, unbinds and
 * unregisters them in turn.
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
 * Serves as click listener for its own control buttons and as the adapter's row click and context
 * menu listener; refreshPlaylistView passes this activity into PlaylistAdapter three times to wire
 * those roles.
 */
public class Radio7836 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Shared by every instance; isParentReachable asks it with the key "material".
	 */
	private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
	private static boolean enabled = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppIconResolver, and the share paths use
	 * it to get the app label when no track text is available.
	 */
	int accentResource = -1;
	/**
	 * Scroll offset of the track info dialog, captured in onSaveInstanceState only while that
	 * dialog is showing and reapplied by onPrepareDialog after the description is set.
	 */
	int trackInfoScrollY;
	/**
	 * True while dialog 2 is meant to be visible; both of its buttons and cancel set it back to
	 * false, and a restored true forces a fresh playlist load in onCreate.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo strings hold the text dialog 2 displays; onPrepareDialog hides every section
	 * whose string is null or empty, and all of them survive recreation through the instance state
	 * bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is saved as "GettingTrackInfo", and a restored non-null
	 * value makes onCreate reload the playlist with a max age of zero.
	 */
	AudioItem pendingItem;
	/**
	 * Background fetch in flight for pendingItem; cancelled when the progress dialog is cancelled
	 * or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Error text recorded by TrackResultListener for codes -3 and -1; isNewBadHtml compares a live
	 * stream's uri with it, and on a match onPrepareDialog shows empty info instead of fetching
	 * again.
	 */
	volatile String lastBadHtml;
	private Playlist playlist;
	private PlaylistLoader playlistLoadTask;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Decides whether the playlist comes from the manager service: when true, onStop saves it and
	 * onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainedInstance;
	/**
	 * Autoplay request held until both playlist and service exist; autoPlayTrack is a row index
	 * with -1 for none, and both are consumed once by the service connection callback or
	 * refreshPlaylistView.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private int accentColor;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item; showRefreshAction and
	 * hideRefreshAction expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress made before the menu existed, so
	 * onCreateOptionsMenu can replay it; also saved across recreation.
	 */
	private boolean progressWanted;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Whether the refresh menu item is kept; set in onCreate when the playlist is expandable.
	 */
	private boolean refreshNeeded;
	/**
	 * Last text passed to setTrackTitle, saved so the title can be restored after recreation even
	 * if the view was missing.
	 */
	private String statusText;
	/**
	 * pendingPermissionRequest holds the set type 1 to 3 and pendingPermissionType holds the row
	 * index; both are -1 when no set request is in progress.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;
	/**
	 * Reread from PodcastPreferences in every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * applyToolbarColor overwrites both colors from the theme or the toolbar swatch.
	 */
	private int textColor = 0xdfffffff; // slightly transparent white
	private int controlColor = 0xdfffffff; // slightly transparent white
	private View trackInfoView;
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int rotation;
	private AudioService audioService;
	private ServiceConnection playerConnection;
	/**
	 * serviceStarting is set as soon as a bind is requested and cleared only in onStop; together
	 * with serviceBound it keeps onStart and playTrack from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection;
	private boolean cacheBound;
	/**
	 * Visibility the next blink tick applies; flipped on every tick.
	 */
	private boolean blinkOn = false;
	private BlinkTimer blinkTimer;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Created on the thread that constructs the activity, so runnables posted to it, such as the
	 * info dialog steps, run on that thread's looper.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service position once a second while playing; see the constructor.
	 */
	private Runnable progressUpdater;

	/**
	 * Builds the callbacks once per instance: the two service connections, the blink tick and the
	 * progress poller; none of them touches views here.
	 */
	public Radio7836() {
		rotation = -1;
		autoPlayTrack = -1;
		// Player connection, bound from onStart or playTrack and unbound in onStop.
		playerConnection = new ServiceConnection() {

			// Runs on each connection; it refreshes the controls, reconciles the activity and
			// service playlists, then honours any pending autoplay.
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				ServiceBinder binder = (ServiceBinder) service;
				// The binder hands over a reference that can be empty, which is why audioService
				// is null-checked below.
				audioService = (AudioService) binder.serviceReference.get();
				serviceBound = true;
				updateNowPlaying();
				// A service already paused on this playlist makes the elapsed time blink at once.
				if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}

				// Reconciliation: if the service holds a non-empty playlist that is the same one,
				// the activity adopts the service's instance so both share index and state; if the
				// service holds none or an empty one, ours is handed over; a different non-empty
				// playlist is left in the service untouched.
				if (playlist != null && audioService != null) {
					Playlist lastPlaylist = audioService.getPlaylist();

					if (lastPlaylist != null && lastPlaylist.size() != 0) {
						if (playlist.isSamePlaylist(lastPlaylist)) {
							playlist = lastPlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(lastPlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}

					// An explicit track index wins over the plain pending flag, and both are
					// cleared so autoplay happens only once; serviceBound is already true here, so
					// playTrack refreshes the controls instead of binding again.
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

			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			@Override
			public final void onServiceDisconnected(ComponentName name) {
				serviceBound = false;
			}
		};
		// Cache connection, bound in onStart together with the player and unbound in onStop.
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				ServiceBinder binder = (ServiceBinder) service;
				audioCacheService = (AudioCacheService) binder.serviceReference.get();
				cacheBound = true;
				// Each connection sets the shared cache file, merges this screen's cache file into
				// the service, and starts a fresh sync task over the list.
				audioCacheService.setCacheFile("audio_cache.dat");
				audioCacheService.mergeCache("Radio7836_cache.dat");
				// The list's cache states are brought in line with the files now that the cache is known.
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Radio7836.this;
				cacheSyncTask.execute();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				playlistLoadTask = null;
			}
		};
		// Each tick flips the time view: with blinkOn false the view goes INVISIBLE and blinkOn
		// becomes true, so the next tick makes it VISIBLE again.
		blinkTimer = new BlinkTimer(new Runnable() {

			@Override
			public final void run() {
				if (timeCurrentView != null) {
					if (blinkOn) {
						timeCurrentView.setVisibility(View.VISIBLE);
					} else {
						timeCurrentView.setVisibility(View.INVISIBLE);
					}
					blinkOn = !blinkOn;
				}
			}
		});
		// Reschedules itself only while the service reports playing, so a pause or stop ends the
		// loop by itself; updateNowPlaying removes any queued run before posting, which keeps a
		// single loop alive.
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int position = audioService.getPosition();
						// -1 means the service has no position; the seek bar is still given -1,
						// which it clamps to its minimum, and the text shows 0:00.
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
							timeCurrentView.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * Yields "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds the "listening to" share text. Worked examples: title "Song", artist "A", year "1999"
	 * gives "Song (A, 1999)"; title "Song" with only album "B" gives "Song (B)"; only a year gives
	 * "Song (1999)". A remote item gets a space and its uri appended, and an item with no title
	 * falls back to its uri alone, or to empty text when that is missing too.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one of artist, album and year is
				// non-empty; a bare title stays as it is.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// For a remote item the uri is appended after the decorated title, separated by a
				// space only when the title is non-empty.
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The text is always wrapped in the listening_to format string, including when it is
		// empty.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Takes a set type of 1 ringtone, 2 notification or 3 alarm plus a row index and stores both
	 * before checking the storage write permission. With permission it calls setRingtoneOfType at
	 * once, mapping 1, 2, 3 to sound types 1, 2, 4. Without it, the permission is requested with
	 * the type as request code and onRequestPermissionsResult completes the job from the stored
	 * index.
	 */
	private void requestPermissionForSet(int type, int index) {
		pendingPermissionRequest = type;
		pendingPermissionType = index;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, the user confirms first; OK launches the
			// request and Cancel or dismissing drops the stored pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the stored type, so
								// onRequestPermissionsResult can tell which sound to set.
								ActivityCompat.requestPermissions(Radio7836.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				});
				return;
			}
			// Returns without clearing the pending pair, because onRequestPermissionsResult still
			// needs the row index.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}

		// Types 1 and 2 pass through unchanged while 3 becomes 4, the value getSoundTypeName
		// accepts for alarms.
		switch (type) {
			case 1:
				setRingtoneOfType(index, 1);
				break;
			case 2:
				setRingtoneOfType(index, 2);
				break;
			case 3:
				setRingtoneOfType(index, 4);
				break;
			default:
				break;
		}
		// The pending pair is cleared after a direct set so a later permission result cannot reuse
		// it.
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Asks the manager service to load the saved JSON playlist, accepting it only if younger than
	 * maxAge milliseconds; the outcome arrives as PLAYLIST_LOADED, which is adopted, or
	 * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio7836.PlaylistManager.action.LOAD", null, this, Radio7836_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7836_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Can be called from a fetch callback, so it clears the task and pending item at once and
	 * posts the dialog work to the handler: close progress dialog 3, fill the fields, reset
	 * scroll, then show dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					applyTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog strings from the item and optional stream metadata; artist, album and year
	 * are always cleared here, so their dialog sections stay hidden on this path.
	 */
	private void applyTrackInfo(AudioItem item, TrackInfo2 metadata) {
		String shoutcastText;
		// Compared by identity with the value of TrackInfo2.empty(), so an empty result is handled
		// like null metadata.
		if (metadata != null && metadata != TrackInfo2.empty()) {
			String newline = System.getProperty("line.separator");
			// With a song title the dialog title becomes the item title, a blank line, then the
			// song title; otherwise just the item title.
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newline + newline + metadata.getSongTitle() : item.title;
			// Five lines: online or offline status, current and unique listeners, peak, maximum
			// and bitrate, each from the metadata fields.
			shoutcastText = new StringBuilder()
					.append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * One click listener serves both buttons, so callers tell them apart by the which argument;
	 * back or outside-touch dismissal goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause shows only when playing is true and this screen's playlist is the one in the service;
	 * in every other case play shows. Button views are looked up lazily and skipped if absent.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// True when the cache service reports an existing local file for the given path.
	private boolean cacheFileExists(String path) {
		// A null or empty path returns false before the file system is touched, as does an unbound
		// cache service.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getPath(path)).exists();
	}

	/**
	 * True for any non-null uri that differs from the last recorded error text; with no recorded
	 * text every non-null uri counts as new.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Stores the type and row index, then after confirmation opens the system screen that grants
	 * this package write-settings access, with request code 50; onActivityResult for 50 resumes
	 * with requestPermissionForSet if access was granted.
	 */
	private void requestWriteSettings(int type, int index) {
		pendingPermissionRequest = type;
		pendingPermissionType = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app196718"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		});
	}

	// Carries the service's current track and state over to a freshly loaded playlist.
	private void syncWithService(Playlist newPlaylist) {
		// Does nothing when the service or the new playlist is missing, so neither index nor state
		// is carried over then.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service playlist matches the current one, only the playback state is
				// copied. Otherwise the new playlist must be the same playlist as the service's,
				// or the method returns and the service keeps its own.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is reused only if it points at the item the service is
					// playing; otherwise the current item is searched in the new list by item,
					// then by uri. Example: service index -1 and current uri found at row 2 of the
					// new list gives index 2.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
					// An index of -1 or out of range leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Playback state is copied whenever the service has a playlist, so rows can show
				// playing or paused.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached also when the service had no playlist at all, which hands the new one over.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Null or empty text is ignored; the single Toast is created lazily and its text replaced on
	 * each call.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means derive the text color from the toolbar theme; if the theme attribute is
	 * missing, textColor keeps its previous value. controlColor is the theme's tint over the text
	 * color, or the text color itself without a theme. The text color then tints play, pause and
	 * stop and colours the title and time texts.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				textColor = color;
			}
		} else {
			textColor = color;
		}
		controlColor = textColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			controlColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), textColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(textColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(textColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid row with an item, not
	 * a live stream, and telephony when type is 1 for ringtone. Each failure shows a long toast
	 * and stops; on success SetRingtoneService receives the item, the playlist folder and the
	 * type.
	 */
	private void setRingtoneOfType(int index, int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						// getSoundTypeName is reached only on this and the no-storage path, and it
						// accepts only types 1, 2 and 4.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Looks the time view up lazily and skips the update when the layout has none.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Moves the playlist's current index first, even without a service, then plays only if the
	 * adapter has an item at that index and the service exists. The service gets our playlist and
	 * a play intent with the index; if not yet bound it is also bound with the same intent and the
	 * connection callback refreshes the controls.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view lets updateNowPlaying rewrite the title, because it
			// only sets it when that reference is null.
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlaying();
		}
	}

	/**
	 * statusText is stored even if the view is missing, so onSaveInstanceState can still carry it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Maps 1 to ringtone, 2 to notification sound and 4 to alarm sound; any other value, 3
	 * included, throws IllegalArgumentException, so callers convert set type 3 to 4 first.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		if (type != 4) {
			switch (type) {
				case 1:
					resId = R.string.ringtone;
					break;
				case 2:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * Creates the adapter on first use with this activity as all three listeners, otherwise swaps
	 * in the current playlist. It then scrolls to the "listIndex" row saved by savePlaybackState,
	 * defaulting to row 0, and finally honours a pending autoplay when both playlist and service
	 * exist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio7836));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// With no playlist or service, the autoplay request stays pending for the connection
		// callback.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Reads as stopped OR (paused AND other playlist), so a running session is not
				// interrupted. Example: the service playing another playlist is neither stopped
				// nor paused, so nothing plays, yet autoPlayTrack is still cleared.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without an explicit index, autoplay starts at row 0 only when autoPlayPending
				// was set.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is, plus the playlist's state name and
	 * current index; nothing is saved before the layout manager exists. commit writes
	 * synchronously, so the values are on disk when this returns.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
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
	 * True when this screen's playlist is the one loaded in the service, whether or not audio is
	 * playing.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Forces the time visible after stopping, so it is not left hidden in the off phase of a
	 * blink.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * From API 23 the system toggle decides; below that the method returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE yields false,
	 * which hides the ringtone menu entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise progressWanted
	 * records the request for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		progressWanted = pending;
	}

	/**
	 * Zeros the seek bar and time text, for example when the service reports Stopped.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWanted = false;
	}

	/**
	 * Acts only while this screen's playlist is in the service. With a track it updates the time
	 * and, while playing, restarts the once-a-second poller; without one it shows 0:00. The
	 * buttons follow the playing flag in both cases.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				// Removing queued runs before posting keeps a single poller loop even when this is
				// called repeatedly.
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Negative positions, such as a row no longer bound to the adapter, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id encodes the action and the item id encodes the row, which onContextItemSelected
	 * decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. Track info needs a
	 * non-null item, the ringtone entry also needs telephony, and invalid rows get no menu
	 * entries.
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
		return this.getString(R.string.Radio7836_activity_title);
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
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 comes back from the write-settings screen; if access is now granted, the stored
	 * pair continues into requestPermissionForSet, which may still ask for storage permission, and
	 * otherwise it is dropped. super always runs.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (this.canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
						requestPermissionForSet(pendingPermissionRequest, pendingPermissionType);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}

				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands our playlist to the service and plays its current index, or 0 without a playlist;
	 * pause and stop go straight to the service. Prev and next move the service when it holds our
	 * playlist, otherwise they only move the local current index and redraw the list without
	 * playing.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; any stored mode other than
				// SEQUENTIAL switches to SEQUENTIAL.
				if (this.getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
				// the mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is the row index and the group id selects the action; an id of -1 goes straight
	 * to super. Groups 1 to 3 first make sure write-settings access exists, then continue through
	 * the storage permission path with the set type. Every group that does not return earlier
	 * still reaches the final return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		boolean handled = false;
		switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					if (this.canWriteSettings()) {
						this.requestPermissionForSet(1, index);
					} else {
						this.requestWriteSettings(1, index);
					}

					return true;
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (this.canWriteSettings()) {
						this.requestPermissionForSet(2, index);
					} else {
						this.requestWriteSettings(2, index);
					}

					return true;
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (this.canWriteSettings()) {
						this.requestPermissionForSet(3, index);
					} else {
						this.requestWriteSettings(3, index);
					}

					return true;
				}
				break;
			case 4:
				// Sends plain text through the system share chooser; a missing playlist or item
				// shows an error toast and still counts as handled.
				if (shareAllowed) {
					Intent intent = null;
					AudioItem audioItem;
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String receiver = describeItem(audioItem);
							if (receiver.length() == 0) {
								receiver = this.getString(R.string.listening_to, AppIconResolver.getLabel(this, accentResource));
							}

							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", receiver);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}

					return true;
				}
				break;
			case 6:
				// Stores the row's item and shows progress dialog 3, whose onPrepareDialog starts
				// the matching info fetch.
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						this.pendingItem = audioItem;
						this.showDialog(3);
					}
				}

				return true;
			case 11:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					// Downloads with autoplay only for cacheable items that are not live streams;
					// the play intent carries the row, playlist id, manager prefix, title and a
					// pending load intent so playback can start once the file arrives.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code; the platform would
						// otherwise reuse a matching earlier PendingIntent, and with flags 0 its
						// old extras.
						int requestCode = IdGenerator.next();
						Playlist playlist = this.playlist;
						String title = audioItem.title;
						Intent intent = new Intent("com.mivorio.dev130378.app196718.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", index);
						intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID", playlist.id);
						}

						intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX", Radio7836_PlaylistManager.getPrefsName());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.mivorio.dev130378.app196718.extra.TITLE", title);
						}

						Intent loadIntent = Radio7836_PlaylistManager.createLoadIntent(this, "Radio7836_playlist.json");
						intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (pendingIntent != null) {
							// A bound cache service takes the download directly; otherwise a
							// DOWNLOAD intent starts the service with the same uri, autoplay flag
							// and pending play intent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT", pendingIntent);
								this.startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				return true;
			case 12:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					// Same checks as the autoplay download, but no play intent is attached and
					// autoplay is false.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}

				return true;
			case 13:
				// Cancelling needs a bound cache service; without one nothing happens, though the
				// item still counts as handled.
				if (this.playlist != null && audioCacheService != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}

				return true;
			case 14:
			case 15:
				this.playTrack(index);
				getEventName();
				this.getActivityTitleForAnalytics();
				return true;
			case 16:
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// Pause, and stop in group 17, act only on the row that is the current track
					// of our playlist inside the service; any other row falls through and still
					// returns true.
					if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(intent);
						return true;
					}
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null) {
					Playlist servicePlaylist = this.audioService.getPlaylist();
					if (this.playlist.isSamePlaylist(servicePlaylist) && this.playlist.isCurrentIndex(index)) {
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(intent);
						return true;
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					handled = false;
					// Rewinds the current track to 0 and also resets the stored cache position;
					// for any other row only the cache position is reset, which needs the cache
					// service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getUri(index), 0);
						}

						handled = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.getUri(index), 0);
						handled = true;
					}

					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					// Deletes the cached file directly when the cache service is bound, otherwise
					// by a DELETE intent.
					if (audioItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.delete(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", audioItem.uri);
							this.startService(intent);
						}

						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Inflates the radio controls into the stub, wires the buttons and list, restores saved state,
	 * reads any autoplay index from the launch intent, then gets the playlist. If the manager is
	 * idle, an expandable playlist is loaded from file, otherwise the playlist is built from
	 * resource arrays at once. If the manager is busy, only the flags are set and refresh progress
	 * shows while it expands.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio7836_activity_title);
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id given in its own layout.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) this.findViewById(R.id.stop);
		}

		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);

		// The layout must contain the recycler view; it is dereferenced here without a check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentResource == -1) {
			this.accentResource = AppIconResolver.resolve(this);
		}

		boolean restartPlayer = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A visible info dialog or an unfinished fetch forces the reload below to ignore the
			// saved file's age.
			restartPlayer = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restartPlayer = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				this.setTrackTitle(statusText);
			}

			progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		// Taken only on a fresh start, so recreation does not replay the autoplay request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Only autoPlayTrack carries an autoplay request out of onCreate; the plain pending flag
		// always starts false.
		autoPlayPending = false;
		if (!Radio7836_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio7836_track_types, R.array.Radio7836_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				boolean reload = false;
				long maxAge;
				if (showingTrackInfo || restartPlayer) {
					reload = true;
				}

				if (reload) {
					maxAge = 0L;
				} else {
					// 24 * 60 * 60 * 1,000,000 / 1000 = 86,400,000 ms, so a saved playlist up to
					// one day old is accepted.
					maxAge = 24L * 60L * 60L * 1000000L / 1000L;
				}

				this.loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// This storage key and these expander settings must match expandPlaylist, which
				// builds the same template for the manager.
				expander.storageKey = "Radio7836/radio_playlist_196718_130378_7836";
				expander = expander.withResources(this, R.array.Radio7836_track_files, R.array.Radio7836_track_titles, R.array.Radio7836_track_descriptions, R.array.Radio7836_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = this.getPlaylistOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// On recreation the restored flags are kept rather than recomputed.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio7836_track_types, R.array.Radio7836_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Radio7836_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			// Stays -1 when there is no default display.
			rotation = display.getRotation();
		}

		this.applyToolbarColor(-1);
	}

	/**
	 * Dialog 2 is the track info dialog; its view is inflated here once and filled in
	 * onPrepareDialog before every show. Dialog 3 is an indeterminate progress dialog whose
	 * cancellation aborts the fetch, clears the pending item and removes the dialog from the
	 * managed set.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				// OK and cancel both clear showingTrackInfo, so state saving does not bring the
				// dialog back.
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				return builder.create();
			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(this.getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Pins share as an always-visible action (value 2) or removes it; keeps refresh only when
	 * refreshNeeded and then replays any deferred progress request; otherwise clears
	 * refreshMenuItem so later progress requests are only recorded.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(2);
				if (item != null) {
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWanted) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running fetch and stops blinking before the service reference is dropped.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
		blinkTimer.stop();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share prefers the service's now-playing text unless it is the no_track placeholder, adding
	 * the uri for remote items; without a track it describes the local current item, and with no
	 * text at all it falls back to the app label. Refresh saves scroll and state, then expands
	 * again.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;
		switch (id) {
			case R.id.share:
				String title = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						title = this.getString(R.string.listening_to, nowPlaying);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (title.length() > 0) {
							title = title + " ";
						}

						title = title + audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					title = describeItem(playlist.getCurrentItem());
				}

				String text = title;
				if (title.length() == 0) {
					text = this.getString(R.string.listening_to, AppIconResolver.getLabel(this, accentResource));
				}

				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				return true;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				return true;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				return true;
			// Shuffle choices apply the mode, but handled stays false, so they still reach super.
			case R.id.shuffle_mode_on:
				this.setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				this.setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// Repeat choices need a playlist; without one they pass to super unchanged.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					handled = true;
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					handled = true;
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					handled = true;
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			default:
				break;
		}

		if (handled) {
			return true;
		} else {
			return super.onOptionsItemSelected(item) ? true : false;
		}
	}

	/**
	 * Saves scroll and playback state on every pause so a later refreshPlaylistView can restore
	 * the row.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainedInstance = false;
	}

	/**
	 * For dialog 2 each section is shown only when its string is non-empty, and the title falls
	 * back to track_has_no_title. For dialog 3 it starts the fetch that matches pendingItem, or
	 * posts an error when none is pending.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(this.getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog has laid out the new
								// description; the saved offset is reapplied only when a
								// description exists.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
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
				}
				break;
			case 3:
				final AudioItem audioItem = pendingItem;
				if (audioItem != null) {
					// Live streams use RemoteInfoTask unless their uri equals the last recorded
					// error text, in which case empty info is shown at once.
					if (audioItem.type.isLiveStream()) {
						if (isNewBadHtml(audioItem.uri)) {
							pendingItem = audioItem;
							RemoteInfoTask task = new RemoteInfoTask(new TrackResultListener(this, audioItem));
							trackInfoTask = task;
							task.execute(audioItem.uri);
						} else {
							showTrackInfo(audioItem, TrackInfo2.empty());
						}
					} else {
						pendingItem = audioItem;
						TrackInfoListener callback = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo2 audioInfo) {
								showTrackInfo(audioItem, audioInfo);
							}

							private void onFailure(final AudioItem audioItem) {
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											Radio7836.this.removeDialog(3);
											if (audioItem.title != null && audioItem.title.length() > 0) {
												Toast.makeText(Radio7836.this, Radio7836.this.getString(R.string.no_track_info_for_title, new Object[]{audioItem.title}), Toast.LENGTH_LONG).show();
											} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
												Toast.makeText(Radio7836.this, Radio7836.this.getString(R.string.no_track_info_for_title, new Object[]{audioItem.uri}), Toast.LENGTH_LONG).show();
											} else {
												Toast.makeText(Radio7836.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
											}
										}
									});
								}
							}
						};
						// Asset items are read from the app's assets; with playlist folder "audio"
						// and uri "a.mp3" the path is "audio/a.mp3", and a null or empty folder
						// leaves "a.mp3".
						if (audioItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;

							try {
								String assetPath = audioItem.uri;
								String folderName = playlist != null ? playlist.folder : null;
								if (folderName != null && !"".equals(folderName)) {
									assetPath = folderName + "/" + assetPath;
								}

								AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
								task.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											Radio7836.this.removeDialog(3);
											if (audioItem.title != null && audioItem.title.length() > 0) {
												Toast.makeText(Radio7836.this, Radio7836.this.getString(R.string.no_track_info_for_title, new Object[]{audioItem.title}), Toast.LENGTH_LONG).show();
											} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
												Toast.makeText(Radio7836.this, Radio7836.this.getString(R.string.no_track_info_for_title, new Object[]{audioItem.uri}), Toast.LENGTH_LONG).show();
											} else {
												Toast.makeText(Radio7836.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
											}
										}
									});
								}
							}
						} else {
							// Other non-live items are probed by uri with StreamInfoTask.
							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask = task;
							task.execute(audioItem.uri);
						}
					}
				} else if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from requestPermissionForSet and map to sound types 1, 2 and 4
	 * using the stored row index; a denial sets nothing. The pending pair is cleared afterwards
	 * for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingPermissionType, 1);
				}

				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingPermissionType, 2);
				}

				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingPermissionType, 4);
				}

				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Only expandable playlists are refreshed: EXPANDED status expands again and SAVED reloads
	 * with the one-day age limit; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio7836_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(24L * 60L * 60L * 1000000L / 1000L);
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
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while it shows; otherwise the key is
	 * absent and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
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
		outState.putBoolean("StartProgressWhenActionReady", progressWanted);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player and cache services once, guarded by serviceBound and serviceStarting, and
	 * registers the four local receivers that onStop removes. updateNowPlaying here does nothing
	 * until the service has connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev130378.app196718.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app196718.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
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

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.Radio7836.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app196718.Radio7836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app196718.Radio7836.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app196718.Radio7836.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app196718.Radio7836.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateNowPlaying();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters every receiver, stops the poller and drops
	 * view references so they are looked up again after restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio7836_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Captured before the flags are cleared below so the cache unbind can still see that a
		// bind was requested.
		boolean bindingRequested = serviceStarting;
		// Unbinds once a bind was requested, also before it connected; unbinding a connection that
		// was never bound throws.
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (cacheBound || bindingRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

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

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		// A null title view lets the next updateNowPlaying rewrite the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A background of -1 leaves the controls' background unchanged; the text color is passed on,
	 * where -1 means derive it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			accentColor = color;
			LinearLayout controlsView = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(accentColor);
			}
		}

		this.applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the same playlist template as onCreate and asks the manager service to expand it from
	 * the resource arrays, then shows refresh progress. PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status later hides the progress.
	 */
	private void expandPlaylist() {
		Intent intent;
		intent = new Intent("com.mivorio.dev130378.app196718.Radio7836.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio7836_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Radio7836/radio_playlist_196718_130378_7836";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getPlaylistOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		// The playlist template is handed over through setCurrentPlaylist before the service
		// starts. The service is asked to save once it has expanded.
		Radio7836_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", R.array.Radio7836_track_files);
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio7836_track_titles);
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio7836_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio7836_track_types);
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7836_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Applies the order to both the local playlist and the service's, then persists it as
	 * "PLAYLIST_MODE" for getPlaylistOrder; a null or empty message skips the toast, as the
	 * options menu does.
	 */
	private void setPlaylistOrder(Playlist.ShuffleMode order, String toastAway) {
		if (playlist != null) {
			playlist.shuffleMode = order;
		}

		Playlist alternatePlaylist;
		if (this.audioService != null) {
			alternatePlaylist = this.audioService.getPlaylist();
		} else {
			alternatePlaylist = null;
		}

		if (alternatePlaylist != null) {
			alternatePlaylist.shuffleMode = order;
		}

		SharedPreferences preferences = this.getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (toastAway != null && toastAway.length() > 0) {
			this.showToast(toastAway);
		}
	}

	/**
	 * Updates the service and local playlist and persists the mode as "REPEAT_MODE"; playlists
	 * adopted by PlaylistManagerReceiver are reset to OFF regardless.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastAway) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = this.getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastAway != null && toastAway.length() > 0) {
			this.showToast(toastAway);
		}
	}

	/**
	 * A shared preferences file, separate from the per-activity getPreferences file that holds
	 * listIndex and playback state.
	 */
	private SharedPreferences getAudioPreferences() {
		return this.getSharedPreferences("com.mivorio.dev130378.app196718.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A missing key defaults to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistOrder() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	/**
	 * The playlist is handed over through the manager's static setter before the service starts,
	 * and the service writes it to the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app196718.Radio7836.PlaylistManager.action.SAVE", null, this, Radio7836_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7836_playlist.json");
		Radio7836_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Reconciles each playlist row's cache entry with the files on disk and with the service. An
	 * entry flagged cached whose file is gone, or with caching disabled, is unflagged; a
	 * DOWNLOADED entry is flagged if its file exists, else reset to NONE. With a service, queued
	 * items auto-download when enabled, stale PLAYING or STREAMING rows become STOPPED, and the
	 * current row takes the service's state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; the task reads the activity's playlist and services through
		 * it.
		 */
		Radio7836 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] arguments) {
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CachePrefs.isCachingEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// isCurrentItem below is acted on only together with isCurrentPlaylist, so
					// rows of another playlist are never marked playing.
					AudioItem current = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// The loop checks isCancelled on every row, so onStop's cancel stops it
					// between rows.
					for (int j = 0; j < count && !isCancelled(); ++j) {
						AudioItem item = playlist.getItem(j);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.matches(current);

							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cached = activity.audioCacheService.getItem(url);
								if (cached.cached) {
									// Example: an entry flagged cached while caching is disabled
									// is marked not downloaded.
									if (!(cacheEnabled && activity.cacheFileExists(cached.fileName))) {
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cacheFileExists(cached.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = cached.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current row gets STREAMING or PLAYING while playing and PAUSED
							// while paused; a stopped service leaves it as is.
							if (isCurrentPlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								} else if (audioService.isPaused()) {
									activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int count = playlist.size();

					for (int j = 0; j < count && !isCancelled(); ++j) {
						AudioItem item = playlist.getItem(j);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cached = activity.audioCacheService.getItem(url);
								if (cached.cached) {
									if (cacheEnabled && activity.cacheFileExists(cached.fileName)) {
										// Entries that already agree with the disk are skipped
										// without setting changed.
										continue;
									}

									activity.audioCacheService.setDownloaded(url, false);
								} else {
									if (cached.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (cacheEnabled && activity.cacheFileExists(cached.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Redraws the list only when something changed, the task was not cancelled and the
			// list still exists.
			boolean changed = ((Boolean) result).booleanValue();
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles manager results. LOADED and EXPANDED adopt the manager's playlist with repeat reset
	 * to OFF and shuffle from preferences, sync it with the service and redraw; LOADED also saves
	 * it back and refreshes the controls. NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app196718.Radio7836.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean urlHadSelected = false;
				// Decided before the playlist is replaced: the service takes the new list only if
				// it had none or held this screen's playlist.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					urlHadSelected = true;
				}

				Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode savedShuffleMode = getPlaylistOrder();
				Playlist service = Radio7836_PlaylistManager.getCurrentPlaylist();
				if (service != null) {
					playlist = service;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncWithService(playlist);
					refreshPlaylistView();
					// Writes the adopted playlist, now carrying the synced index and state, back
					// through the manager.
					savePlaylist();
					if (urlHadSelected) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev130378.app196718.Radio7836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app196718.Radio7836.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean success;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					success = true;
				} else {
					success = false;
				}

				Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode savedShuffleMode = getPlaylistOrder();
				Playlist service = Radio7836_PlaylistManager.getCurrentPlaylist();
				if (service != null) {
					playlist = service;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncWithService(playlist);
					refreshPlaylistView();
					if (success) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			} else if ("com.mivorio.dev130378.app196718.Radio7836.PlaylistManager.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");
				if (error != null) {
					// A status name not in PlaylistStatus makes valueOf throw; only expansion
					// errors hide the refresh progress.
					PlaylistStatus statusCode = PlaylistStatus.valueOf(error);
					switch (statusCode) {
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Ignores every broadcast while this screen's playlist is not the one in the service. State
	 * changes update buttons, blinking, progress and title, then redraw the rows; position,
	 * now-playing text and error broadcasts update the time or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action)) {
				String stateKey = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateKey)) {
					// Stopped blanks the title unless it already shows the no_track placeholder.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Preparing already shows pause and zeroes the progress before audio starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = Radio7836.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			if ("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position comes from the SEEK_POSITION extra, 0 when absent.
					int pos = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				} else {
					int pos = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			} else {
				if ("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");
					// Missing or empty text becomes the no_track placeholder; with the service
					// stopped and a real title shown, the new text is blanked instead, matching
					// the Stopped handling.
					if (title != null && title.length() != 0) {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					} else {
						title = getString(R.string.no_track);
					}

					setTrackTitle(title);
				} else if ("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}

	/**
	 * Receives live stream info for one item: results go to showTrackInfo, and errors coded -3 or
	 * -1 are recorded for isNewBadHtml.
	 */
	final class TrackResultListener implements TrackInfoListener {
  final Radio7836 radio;
  final AudioItem item;
  
  TrackResultListener(Radio7836 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo2 result)
  {
    radio.showTrackInfo(this.item, result);
  }
	
	@Override
	public final void onError(String error, int code)
	{
		// Only error codes -3 and -1 keep the error text.
		switch (code)
		{
		case -3:
		case -1:
			radio.lastBadHtml = error;
			break;
		}
	}
	}

	/**
	 * Fills the dialog fields from a TrackInfo, with artist, album and year when present, and
	 * shows dialog 2. It calls the dialog methods directly, unlike showTrackInfo, so it has to run
	 * on the main thread.
	 */
	final class TrackInfoReadyCallback implements TrackInfoCallback {
  final Radio7836 radio;
  final AudioItem item;
  
  TrackInfoReadyCallback(Radio7836 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo ti)
  {
	radio.removeDialog(3);
	
	radio.trackInfoTask = null;
	
	this.radio.trackInfoTitle = this.item.title;
    if (ti != null)
    {
      this.radio.trackInfoArtist = ti.artist;
      this.radio.trackInfoAlbum = ti.album;
      this.radio.trackInfoYear = ti.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    
    this.radio.trackInfoScrollY = 0;
    
    this.radio.showingTrackInfo = true;
    
    // The pending item is cleared after the fields are filled, unlike TrackInfoFallback, which
    // clears it first.
    this.radio.pendingItem = null;
    this.radio.showDialog(2);
  }
	}

	/**
	 * Shows item title and description only, without metadata; as a Runnable it can be posted to a
	 * handler.
	 */
	final class TrackInfoFallback implements Runnable {
  final Radio7836 radio;
  final AudioItem item;
  
  TrackInfoFallback(Radio7836 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
	radio.removeDialog(3);
	
	radio.trackInfoTask = null;
	
	this.radio.pendingItem = null;
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    
    this.radio.trackInfoScrollY = 0;
    
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
	}

	/**
	 * Posted by onPrepareDialog when dialog 3 opens with no pending item; closes the progress
	 * dialog and shows a long toast.
	 */
	final class TrackInfoErrorRunnable implements Runnable {
  final Radio7836 radio;
  
  TrackInfoErrorRunnable(Radio7836 radio) {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
	}
}
