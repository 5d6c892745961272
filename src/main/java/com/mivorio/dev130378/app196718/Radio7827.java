/*
 * Shows a radio playlist in a RecyclerView and drives playback by sending intents to a bound
 * AudioService, while an AudioCacheService tracks downloaded copies of the tracks. onStart binds
 * both services and registers local broadcast receivers; onStop may save the playlist, then
 * unbinds the services and unregisters the receivers, so each start is paired with a stop. The
 * playlist is either built from resource arrays in onCreate or arrives later through
 * Radio7827_PlaylistManager broadcasts; setupList and syncPlaylist then attach it to the adapter
 * and to the service. Track info comes from a background task started while dialog 3 is prepared;
 * its callbacks fill the trackInfo fields and show dialog 2. Setting a ringtone, notification or
 * alarm sound first passes write-settings and storage permission checks and then starts
 * SetRingtoneService.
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

import com.mivorio.dev130378.app196718.AudioService.PlaybackState;
import com.mivorio.dev130378.app196718.Playlist.AdvanceMode;
import com.mivorio.dev130378.app196718.Playlist.RepeatMode;
import com.mivorio.dev130378.app196718.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on the play, pause and stop buttons, and for the adapter's row clicks and
 * context menus; onClick also handles the prev, next, shuffle and repeat ids for any view that
 * routes its clicks here.
 */
public class Radio7827 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean defaultEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it about the "material" parent, passing this
	 * activity.
	 */
	private static ParentChecker themeChecker = new ParentChecker();

	private LocalBroadcastManager broadcastManager;

	/**
	 * -1 means not yet resolved. onCreate fills it from AppIconResolver.resolve, and the share
	 * fallbacks pass it to AppIconResolver.getLabel.
	 */
	int accentColor = -1;
	/**
	 * Swatch color from onToolbarSwatchReady, which also paints it behind the music controls
	 * panel.
	 */
	private int toolbarColor;
	private Playlist playlist;
	private PlaylistLoader cacheTask;
	/**
	 * Last text given to setTrackTitle, kept even when no title view exists. It is saved as
	 * "StatusText", and AudioServiceReceiver compares it with the no_track string before it blanks
	 * the title.
	 */
	private String statusText;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView timeView;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it,
	 * onPrepareDialog reapplies it with a posted scrollTo, and it is reset to 0 whenever fresh
	 * info is shown.
	 */
	int trackInfoScrollY;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set by updateRefreshItem when the refresh spinner was wanted before the menu item existed.
	 * onCreateOptionsMenu replays it, and stopRefreshProgress clears it.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set from
	 * playlistExpandable in onCreate, or restored from saved state.
	 */
	private boolean refreshNeeded;
	/**
	 * Whether the playlist comes from the manager's load and expand steps rather than being built
	 * directly. onRestart and onStop reload or save only when it is true.
	 */
	private boolean playlistExpandable;

	/**
	 * Holds the pending action type (1 ringtone, 2 notification, 3 alarm) while a permission is
	 * requested, and also serves as the storage permission request code. It is -1 when nothing is
	 * pending.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Holds the playlist row of the pending action, not a RingtoneManager type. It is -1 when
	 * nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * True while the info dialog (id 2) is meant to be shown. It is saved across recreation so
	 * onPrepareDialog refills the dialog, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is running or about to start when dialog 3 is prepared. It is
	 * parcelled into saved state under "GettingTrackInfo".
	 */
	AudioItem pendingTrack;
	/**
	 * Running lookup task. The progress dialog's cancel handler and onDestroy cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Set by TrackInfoResultListener on error codes -1 and -3; isNewBadHtml then skips a new
	 * remote lookup for that same value. It is volatile, so a write made on any thread is visible
	 * when the UI thread reads it.
	 */
	volatile String lastBadHtml;
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Set as soon as bindService is called, before the connection arrives. This stops onStart from
	 * binding twice, and lets onStop unbind a bind that has not connected yet.
	 */
	private boolean bindRequested = false;
	private int iconColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	/**
	 * True from onServiceConnected until a disconnect or onStop. playTrack binds again when it is
	 * false.
	 */
	private boolean audioBound = false;
	/**
	 * When true, track 0 is played as soon as both the playlist and the service are present.
	 * autoPlayTrack takes precedence over it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility the blinker applies to the time view on its next tick; each tick flips it.
	 */
	private boolean blinkVisible = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread, where the dialogs and toasts are handled.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Row index from the "AutoPlayTrack" extra of the launching intent, or -1 for none. Whichever
	 * of the audio connection callback or setupList first has both a playlist and the service
	 * plays it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Runs once the audio service is bound: it keeps a reference, refreshes the controls and
		// reconciles the two playlists. If the service already holds a non-empty list that is the
		// same playlist, the activity adopts the service's instance, so both share one current
		// index. If the service holds nothing, it receives the activity's list. If it holds some
		// other list, both lists are left as they are. Any pending auto-play is honoured
		// afterwards.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			audioBound = true;

			refreshPlaybackUi();

			// A session of this playlist that is already paused resumes the blinking time display,
			// as a Paused broadcast would in AudioServiceReceiver.
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist loaded = audioService.getPlaylist();

				if (loaded != null && loaded.size() != 0) {
					if (playlist.isSamePlaylist(loaded)) {
						playlist = loaded;

						// Every request from this activity sets the service's player type to 3 and
						// turns its auto-play off before playback is driven from here.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// The adapter is pointed at the adopted instance, so the rows show the
						// service's current track.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(loaded);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// autoPlayTrack wins over autoPlayPending. Both are cleared here, so a later
				// reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);

					autoPlayPending = false;
				}
			}
		}

		// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Runs once the cache service is bound. It points the service at audio_cache.dat, merges
		// this activity's own cache file into it, and then starts the sync task.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			cacheService.setCacheFile("audio_cache.dat");
			cacheService.mergeCache("Radio7827_cache.dat");

			// The list's cache states are brought in line with the files now that the cache is known.
			cacheSyncTask = new CacheSyncTask();
			// doInBackground reads the playlist and both services through this field, so it must
			// be set before execute.
			cacheSyncTask.activity = Radio7827.this;
			cacheSyncTask.execute();
		}

		// Clears the bound flag and cacheTask; the cacheService reference itself is kept.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheTask = null;
		}
	};

	/**
	 * Each tick applies blinkVisible to the time view and then flips it. Starting from false, the
	 * first tick hides the time, the second shows it, and so on. stopBlinking stops the timer and
	 * forces the view visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeView != null) {
				timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays, moving the seek bar (when there is one) and
	 * the time text. A position of -1 means the service has none; it shows as 0:00, and the bar
	 * clamps the value. The runnable reposts itself only while isPlaying() is true, so pausing or
	 * stopping ends the loop until refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					int position = audioService.getPosition();

					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Dispatches on the view id. Play, pause and stop act only once the service is connected.
	 * Previous and next send service intents when the service holds this playlist. Otherwise they
	 * only move the playlist's own cursor and redraw the rows, and without a playlist they show an
	 * error toast. The shuffle and repeat indicators toggle or cycle the mode and report it in a
	 * toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					startPlayer();
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					pausePlayer();
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					stopPlayer();
				}
			}
			else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					previousTrack();
				}
				else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					nextTrack();
				}
				else if (playlist != null) {
					playlist.advance(AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Reads the stored mode rather than the playlist's, so the toggle follows whatever
				// setPlaylistMode last persisted.
				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist it
				// counts as OFF, so the first tap selects ONE_TRACK.
				RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;

				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Plays the tapped row. Negative positions, such as RecyclerView.NO_POSITION (-1), are
	 * ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's context menu. Each entry's group id names its action (6 info, 1 ringtone, 2
	 * notification sound, 3 alarm sound, 4 share), and its item id carries the row position, which
	 * onContextItemSelected reads back. The info entry needs a non-null item, and the ringtone
	 * entry also needs a phone radio. No entries are added for positions outside the playlist.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);

			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio7827_activity_title);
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

	/**
	 * Asks the shared checker about the "material" parent.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes from the write-settings screen opened by
	 * requestWriteSettingsPermission. If the grant now holds and an action is pending, the action
	 * resumes through applyRingtoneAction, which still checks the storage permission. If the grant
	 * is missing, the pending action is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
					applyRingtoneAction(permissionRequestCode, pendingRingtoneType);
				}
			}
			else {
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches a context-menu choice on its group id, using the item id as the playlist row.
	 * Groups 1 to 3 set a sound and need the write-settings grant first. Group 4 shares, 6 shows
	 * track info, 11 downloads and then plays, 12 downloads, and 13 cancels a download. Groups 14
	 * and 15 play, 16 and 17 pause and stop the current track, 18 rewinds to the start, and 19
	 * deletes the cached copy.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();

		// An item id of -1 carries no row position, so the choice goes to the base class.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		Intent service;

		switch (item.getGroupId()) {
			// Without the grant, the action and row are parked in the pending fields and the
			// system settings screen is offered; onActivityResult resumes the action afterwards.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						applyRingtoneAction(1, index);
					}
					else {
						requestWriteSettingsPermission(1, index);
					}

					return true;
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						applyRingtoneAction(2, index);
					}
					else {
						requestWriteSettingsPermission(2, index);
					}

					return true;
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						applyRingtoneAction(3, index);
					}
					else {
						requestWriteSettingsPermission(3, index);
					}

					return true;
				}
				break;

			case 4:
				if (shareEnabled) {
					service = null;

					if (playlist != null) {
						AudioItem track = playlist.getItem(index);

						if (track != null) {
							String listeningText = getListeningText(track);

							if (listeningText.length() == 0) {
								listeningText = getString(R.string.listening_to, AppIconResolver.getLabel(this, accentColor));
							}

							service = new Intent(Intent.ACTION_SEND);
							service.setType("text/plain");
							service.putExtra(Intent.EXTRA_TEXT, listeningText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (service != null) {
						startActivity(service);

						return true;
					}
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);

					if (track != null) {
						track.type.isLiveStream();

						// onPrepareDialog starts the track info lookup for this item
						pendingTrack = track;

						showDialog(3);
					}
				}
				break;

			// Downloads the track and then plays it. A play intent for this row, with player type
			// 3, the playlist id and the title, is wrapped in a PendingIntent and given to the
			// download as its auto-play callback. The play intent also carries a PendingIntent for
			// a playlist-manager load of Radio7827_playlist.json. Live streams and items that
			// cannot be cached are skipped.
			case 11:
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);

					if (track != null && (track.isCacheable() && !track.type.isLiveStream())) {
						// Each PendingIntent gets a fresh request code from IdGenerator.next().
						// PendingIntent identity ignores extras, so without distinct codes the
						// play intents of two tracks would resolve to one PendingIntent and keep
						// the first one's extras.
						int intentId = IdGenerator.next();
						Playlist trackPlaylist = playlist;
						String trackTitle = track.title;
						Intent playIntent = new Intent("com.mivorio.dev130378.app196718.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);

						if (trackPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID", trackPlaylist.id);
						}

						playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX", Radio7827_PlaylistManager.getActionPrefix());

						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TITLE", trackTitle);
						}

						Intent loadIntent = Radio7827_PlaylistManager.createLoadIntent(this, "Radio7827_playlist.json");
						playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playCallback = PendingIntent.getService(this, intentId, playIntent, 0);

						if (playCallback != null) {
							// When the cache service is bound it is called directly; otherwise it
							// is started with a DOWNLOAD intent that carries the same URI,
							// auto-play flag and callback.
							if (cacheService != null) {
								cacheService.download(track.uri, false, true, playCallback);
							}
							else {
								service = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", track.uri);
								service.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", true);
								service.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT", playCallback);
								startService(service);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Plain download with no playback afterwards: the bound service is called directly, or
			// the service is started with AUTOPLAY set to false.
			case 12:
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);

					if (track != null && (track.isCacheable() && !track.type.isLiveStream())) {
						if (cacheService != null) {
							cacheService.download(track.uri);
						}
						else {
							service = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							service.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", track.uri);
							service.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false);
							startService(service);
						}

						return true;
					}
				}
				break;

			// Cancelling needs the bound service. With no connection nothing is sent, and the
			// choice is still reported as handled.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem track = playlist.getItem(index);

					if (track != null) {
						cacheService.cancelDownload(track.uri);

						return true;
					}
				}
				break;

			// Both groups play the chosen row.
			case 14:
			case 15:
				playTrack(index);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop (16, 17) act only when the row is the current track of the playlist
			// the service holds. They are sent as service intents built from the service's own
			// action names.
			case 16:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(playIntent);

					return true;
				}
				break;

			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playIntent);

					return true;
				}
				break;

			// Rewinds to the start. For the service's current track, the player seeks to 0 and the
			// cache's saved position for that URI is reset. For any other row only the saved
			// position is reset, which needs the cache service. The rows are then redrawn so the
			// reset shows.
			case 18:
				if (audioService != null && playlist != null) {
					boolean handled = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setPosition(playlist.getUri(index), 0);
						}

						handled = true;
					}
					else if (cacheService != null) {
						cacheService.setPosition(playlist.getUri(index), 0);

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

			// Deletes the cached file through the bound service, or by starting the service with a
			// DELETE intent for the URI.
			case 19:
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);

					if (track != null) {
						if (cacheService != null) {
							cacheService.delete(track.uri);
						}
						else {
							service = new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							service.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", track.uri);
							startService(service);
						}

						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Groups that matched but did nothing also end here, and they still report the choice as
		// handled.
		return true;
	}

	/**
	 * Inflates the controls into their ViewStub, wires the play, pause and stop buttons and the
	 * list, restores dialog, title and menu state from a saved bundle, and reads the auto-play row
	 * only on a first launch. The playlist is then either requested from Radio7827_PlaylistManager
	 * (for expandable lists, answered through PlaylistManagerReceiver) or built at once from
	 * resource arrays and attached with setupList. If a load or expansion is already running,
	 * onCreate only recomputes the menu flags and shows the refresh spinner.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio7827_activity_title);

		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);

		if (controls != null) {
			controls.setLayoutResource(R.layout.radio_controls);
			// ViewStub treats -1 (View.NO_ID) as no override, so the inflated layout keeps the ids
			// from its own XML.
			controls.setInflatedId(-1);
			View inflated = controls.inflate();

			if (inflated == null) {
				controls.setVisibility(View.GONE);
			}
		}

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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppIconResolver.resolve(this);
		}

		// Records whether a lookup item was restored; when it was, loadPlaylist gets a max age of
		// 0.
		boolean pendingTaskNeeded = false;

		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			pendingTaskNeeded = this.pendingTrack != null;

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();

		// Reads the extra only on a first creation, so a recreated activity does not start the
		// auto-play row again.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When no load or expansion is running, an expandable list is requested from the manager,
		// and any other list is built right here.
		if (!Radio7827_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio7827_track_types, R.array.Radio7827_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				// The max-age extra is 86400000 ms (24 hours) normally, and 0 while a track info
				// dialog or lookup is being restored.
				loadPlaylist(!this.showingTrackInfo && !pendingTaskNeeded ? 86400000L : 0L);
			}
			else {
				// A non-expandable list is built synchronously from the files, titles,
				// descriptions and types arrays, in the stored shuffle mode with repeat off, and
				// attached to the list.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = "Radio7827/radio_playlist_196718_130378_7827";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio7827_track_files, R.array.Radio7827_track_titles, R.array.Radio7827_track_descriptions, R.array.Radio7827_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				this.playlist = resourceExpander.build();
				setupList();
			}
		}
		else {
			// A load or expansion is already running, and its result arrives through
			// PlaylistManagerReceiver. On a first creation the expandable and refresh flags are
			// recomputed; otherwise the restored values stand.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio7827_track_types, R.array.Radio7827_track_files);
			}

			// Shows the refresh spinner now, or marks it pending until the menu exists.
			if (Radio7827_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}

		// The hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no title color was supplied, so applyToolbarColor takes the text color from the
		// toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Creates the managed dialogs. Dialog 2 shows track info; its inflated view is kept in
	 * trackInfoView for onPrepareDialog to fill. Dialog 3 is the indeterminate progress dialog
	 * shown during a lookup. OK and cancel on dialog 2 both clear showingTrackInfo, so a later
	 * save no longer records it as showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();

			case 3:
				ProgressDialog dialog = new ProgressDialog(this);

				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the lookup clears the pending fields and removes dialog 3, so
						// the next showDialog builds a fresh one.
						if (pendingTask != null) {
							pendingTask.cancel(true);

							pendingTask = null;
							pendingTrack = null;

							removeDialog(3);
						}
					}
				});

				return dialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Inflates the options menu. When sharing is enabled, the share item is pinned to the action
	 * bar with its own icon; otherwise it is removed. The refresh item is kept only when
	 * refreshNeeded is set, and a spinner requested before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);

			if (this.progressPending) {
				updateRefreshItem();
			}
		}
		else {
			refreshItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running lookup, stops the blinker and drops the service reference. Unbinding and
	 * receiver removal already happen in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);

			pendingTask = null;
		}

		pendingTrack = null;
		blinker.stop();
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles the options menu. Refresh saves the list position and asks the manager to expand the
	 * playlist again. Share builds its text from the service's now-playing text plus the URI of a
	 * remote item, else from the playlist's current item, else from the app label. The shuffle
	 * items leave handled false, so after changing the mode they are still passed to the base
	 * class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.share:
				String infoText = "";

				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();

					// The no_track placeholder text is not shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						infoText = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.isRemote()) {
						if (infoText.length() > 0) {
							infoText += " ";
						}

						infoText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem track = playlist.getCurrentItem();
					infoText = getListeningText(track);
				}

				if (infoText.length() == 0) {
					infoText = getString(R.string.listening_to, AppIconResolver.getLabel(this, accentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, infoText);
				startActivity(shareIntent);

				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					stopPlayer();
				}

				handled = true;
				break;
		}

		if (handled) {
			return true;
		}

		return super.onOptionsItemSelected(item) ? true : false;
	}

	/**
	 * Each time the activity leaves the foreground, this stores the first fully visible row, the
	 * player state and the current index, so setupList can scroll back later.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Fills a dialog each time it is shown. For dialog 2, the title is set from trackInfoTitle, or
	 * from track_has_no_title when that is empty. For each of artist, album, year, stream status
	 * and description, the heading, divider and text are shown only when the string is non-empty;
	 * otherwise all three are hidden.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					}
					else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog's layout pass, once
							// the content height is known and scrollTo can reach the saved offset.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Dialog 3 is the "getting track info" progress dialog. Preparing it starts the lookup
			// for pendingTrack, which the context menu sets before showDialog(3), or which is
			// restored from the saved state. The lookup writes pendingTask, and onCompleted gets
			// its result.
			final AudioItem item = pendingTrack;

			if (item != null) {
				// Streams are looked up remotely unless this URI is the one that failed last. In
				// that case empty info is shown at once, which gives a dialog with just the title
				// and description.
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrack = item;
						TrackInfoListener onCompleted = new TrackInfoResultListener(this, item);
						RemoteInfoTask task = new RemoteInfoTask(onCompleted);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
					else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else {
					// Files and assets are read by a local task whose callback also fills in
					// artist, album and year.
					pendingTrack = item;
					TrackInfoCallback onCompleted = new TrackInfoLoadedCallback(this, item);

					// Assets are opened by path, prefixed with the playlist folder when there is
					// one. For example, folder "music" and URI "a.mp3" open "music/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(onCompleted);
						pendingTask = task;

						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;

							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}

							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e) {
							// A missing asset clears the pending lookup. The dismissal and error
							// toast are posted, so they run after this prepare call returns.
							e.printStackTrace();

							pendingTask = null;
							pendingTrack = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										Toast.makeText(Radio7827.this, R.string.error_track_has_no_file, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else {
						// Any other item is read from its URI.
						StreamInfoTask task = new StreamInfoTask(onCompleted);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else if (handler != null) {
				// With no item to look up, the progress dialog is dismissed and an error toast is
				// shown, again posted to run after this call.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
						Toast.makeText(Radio7827.this, R.string.error_no_current_track, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the action type that applyRingtoneAction used (1 ringtone, 2
	 * notification, 3 alarm), mapped here to RingtoneManager types 1, 2 and 4. At this point
	 * pendingRingtoneType holds the row position. The pending fields are cleared whether or not
	 * the grant was given.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAsRingtone(pendingRingtoneType, 1);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAsRingtone(pendingRingtoneType, 2);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAsRingtone(pendingRingtoneType, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Reloads an expandable playlist when the activity comes back. A status of EXPANDED asks for a
	 * new expansion, SAVED asks for a load with a 24-hour max age, and any other status changes
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio7827_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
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

	/**
	 * Saves the same keys that onCreate reads back, including the spelling "LastBad7Html", which
	 * must match on both sides. The info dialog's scroll offset is captured only while the dialog
	 * is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds the audio and cache services once per start, and registers
	 * local receivers for audio, ringtone, cache and playlist-manager broadcasts unless they are
	 * already registered. It then refreshes the controls. onStop releases the bindings and
	 * receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		if (!audioBound && !bindRequested) {
			bindRequested = true;

			// bindService does not deliver this START intent as a start command; BIND_AUTO_CREATE
			// creates each service if it is not running.
			Intent playIntent = new Intent("com.mivorio.dev130378.app196718.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
			this.bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app196718.Radio7827.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app196718.Radio7827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app196718.Radio7827.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app196718.Radio7827.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app196718.Radio7827.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. Then it
	 * cancels the cache sync, unbinds both services, unregisters every receiver, stops the
	 * progress loop and drops the cached title and seek views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio7827_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);

			cacheSyncTask = null;
		}

		// The cache connection was bound together with the audio connection in onStart, so its
		// unbind is decided from bindRequested as it stood before the audio block clears it.
		boolean bindingRequested = bindRequested;
		if (audioBound || bindRequested) {
			unbindService(audioConnection);

			audioBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound || bindingRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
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

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);

			playlistReceiver = null;
		}

		if (timeView != null) {
			timeView.removeCallbacks(progressUpdater);
		}

		// With titleView null, the next refreshPlaybackUi looks the view up again and rewrites the
		// now-playing text.
		titleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * A swatch of -1 leaves the controls' background alone. The title color is applied either way,
	 * and -1 there again means the color is taken from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;

			LinearLayout controlsPanel = (LinearLayout)findViewById(R.id.music_controls);

			if (controlsPanel != null) {
				controlsPanel.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reuses one Toast, so a quick series of mode changes replaces the text on screen instead of
	 * queueing several toasts. Null or empty text shows nothing.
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
	 * Takes a RingtoneManager type (1, 2 or 4) and returns its display name; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int nameId;

		switch (type) {
			case 1:
				nameId = R.string.ringtone;
				break;

			case 2:
				nameId = R.string.notification_sound;
				break;

			case 4:
				nameId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(nameId);
	}

	/**
	 * Sets a sound once storage access is granted. type is the menu action (1 ringtone, 2
	 * notification, 3 alarm) and position is the row; both are parked in the pending fields.
	 * Without WRITE_EXTERNAL_STORAGE, a rationale dialog is shown when the system asks for one,
	 * and the permission is requested with the action type as request code;
	 * onRequestPermissionsResult continues from there. With the permission, the action runs at
	 * once and the pending fields are cleared.
	 */
	private void applyRingtoneAction(int type, int position) {
		permissionRequestCode = type;
		pendingRingtoneType = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);

				showPermissionDialog(message,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
							switch (whichButton) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio7827.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
									break;

								default:
									// Declining or cancelling drops the pending action.
									permissionRequestCode = -1;
									pendingRingtoneType = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							permissionRequestCode = -1;
							pendingRingtoneType = -1;
						}
					});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else {
			switch (type) {
				case 1:
					setMediaAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setMediaAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setMediaAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			permissionRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * A manager that reports PHONE_TYPE_NONE means the device has no phone radio. A missing
	 * manager is treated as having one.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (manager != null) {
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Builds the listening_to text for a track. With a title, it appends the non-empty album, year
	 * and radio URL in parentheses, comma separated, and then the URI for remote items. For
	 * example, title "Song", album "A", year "1999" and no URL give "Song (A, 1999)". Without a
	 * title the URI alone is used, and with neither the text gets an empty title.
	 */
	private String getListeningText(AudioItem track) {
		String title = "";

		if (track != null) {
			String trackTitle = track.title;

			if (trackTitle != null && trackTitle.length() > 0) {
				String album = track.album;
				String year = track.year;
				String radioUrl = track.radioUrl;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasRadioUrl = radioUrl != null && radioUrl.length() > 0;

				title = trackTitle;

				if (hasAlbum || hasYear || hasRadioUrl) {
					title += " (";

					if (hasAlbum) {
						title += album;

						if (hasYear) {
							title += ", " + year;
						}

						if (hasRadioUrl) {
							title += ", " + radioUrl;
						}
					}
					else if (hasYear) {
						title += year;

						if (hasRadioUrl) {
							title += ", " + radioUrl;
						}
					}
					else if (hasRadioUrl) {
						title += radioUrl;
					}

					title += ")";
				}

				if (track.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += track.uri;
				}
			}
			else if (track.uri != null && track.uri.length() > 0) {
				title = track.uri;
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Creates the adapter on first use, or points the existing one at the current playlist. It
	 * then scrolls to the row saved by savePlaybackState and honours auto-play. Because && binds
	 * tighter than ||, a start happens only when the service is stopped, or paused on another
	 * playlist; a paused session of this playlist is left alone.
	 */
	private void setupList() {
		if (this.recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio7827);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = this.getPreferences(0);

		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		boolean samePlaylist;

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else {
				// With no auto-play pending, the method returns before clearing anything.
				if (!autoPlayPending) {
					return;
				}

				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * True when the service holds this same playlist, whether or not it is playing.
	 * AudioServiceReceiver and several controls act only then.
	 */
	private boolean isPlaylistPlaying() {
		return this.audioService != null && this.playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Shows pause and hides play only when the argument is true and the service holds this
	 * playlist; otherwise play is shown and pause hidden. Callers pass true while playing or
	 * preparing.
	 */
	private void updatePlayPauseButtons(boolean paused) {
		boolean playing = paused && isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Holds the shuffle and repeat modes under a fixed file name, separate from the activity's own
	 * getPreferences file that stores the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev130378.app196718.AudioActivity", 0);
	}

	/**
	 * Applies the shuffle mode to the activity's playlist and the service's, persists it as
	 * "PLAYLIST_MODE", and shows the message when one is given.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist serviceList = null;

		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}

		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getAudioPreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Follows the same pattern for repeat: the service is told through setRepeatMode, the local
	 * playlist's field is set, and the mode is stored as "REPEAT_MODE".
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getAudioPreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The stored shuffle mode, so built, expanded and loaded playlists start in the mode last set.
	 */
	private ShuffleMode getPlaylistMode() {
		// SEQUENTIAL is the default name when nothing has been stored yet.
		ShuffleMode mode = ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));

		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}

			if (audioService != null) {
				return this.audioService.getShuffleMode();
			}

			mode = ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row. When no row is fully visible or the list is empty, the
	 * -1 result becomes 0. The player state and current index are stored with it when there is a
	 * playlist.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == -1) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(0);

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
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * service's path for that name.
	 */
	private static boolean isCachedFile(Radio7827 activity, String cacheName) {
		if (activity.cacheService != null && cacheName != null && cacheName.length() > 0) {
			return new File(activity.cacheService.getPath(cacheName)).exists();
		}

		return false;
	}

	/**
	 * True for a non-null value other than the last failed one; null always gives false.
	 */
	private boolean isNewBadHtml(String html) {
		if (html != null && !html.equals(lastBadHtml)) {
			return true;
		}

		return false;
	}

	/**
	 * This and the next three methods send a service intent with the service's own action name;
	 * their callers check that audioService is set first.
	 */
	private void stopPlayer() {
		Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		startService(playIntent);
	}

	private void pausePlayer() {
		Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		startService(playIntent);
	}

	private void previousTrack() {
		Intent playIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
		startService(playIntent);
	}

	private void nextTrack() {
		Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		startService(playIntent);
	}

	/**
	 * Hands the playlist to the service and asks it to play the playlist's current index, or 0
	 * when there is no playlist.
	 */
	private void startPlayer() {
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;

		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

		playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
		startService(playIntent);
	}

	/**
	 * Moves the playlist cursor. Then, if the adapter has an item at that row and the service is
	 * set, it hands the playlist over and sends a play request with the index. titleView is
	 * cleared so the title gets rewritten. If the service is not bound yet, the same intent is
	 * used to bind, and the UI refresh happens in onServiceConnected.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(index) : null;

		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", index);
			startService(playIntent);

			titleView = null;

			if (!audioBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);

				return;
			}

			refreshPlaybackUi();
		}
	}

	/**
	 * Updates the title, time and buttons only while the service holds this playlist. The title is
	 * rewritten only when titleView is null, which is why playTrack and onStop clear it. The
	 * progress loop is removed before it is reposted, so repeated calls do not stack posts on the
	 * time view.
	 */
	private void refreshPlaybackUi() {
		if (this.audioService != null && this.isPlaylistPlaying()) {
			if (this.audioService.hasTrack()) {
				if (titleView == null) {
					setTrackTitle(this.audioService.getNowPlayingText());
				}

				int position = this.audioService.getPosition();

				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				}
				else {
					setTimeText("0:00");
				}

				if (this.audioService.isPlaying() && this.timeView != null) {
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * statusText is recorded even when no view is found, so onSaveInstanceState still keeps the
	 * text.
	 */
	private void setTrackTitle(String titleText) {
		statusText = titleText;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(titleText);
		}
	}

	private void setTimeText(String timeText) {
		if (timeView == null) {
			timeView = (TextView)findViewById(R.id.time_current);
		}

		if (timeView != null) {
			timeView.setText(timeText);
		}
	}

	private void stopBlinking() {
		if (blinker != null && timeView != null) {
			blinker.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setTimeText("0:00");
	}

	/**
	 * Sets a track as ringtone, notification or alarm sound through SetRingtoneService; type is a
	 * RingtoneManager constant. It needs mounted external storage, a playlist, a valid row and an
	 * item that is not a live stream, and a ringtone (type 1) also needs a phone radio. Each
	 * failure shows its own toast.
	 */
	private void setMediaAsRingtone(int trackIndex, int type) {
		String external = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(external)) {
			if (playlist != null) {
				AudioItem track = null;

				if (playlist.isValidIndex(trackIndex)) {
					track = playlist.getItem(trackIndex);
				}

				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();

						return;
					}

					if (hasTelephony() || type != 1) {
						Intent setIntent = new Intent(this, SetRingtoneService.class);
						setIntent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", track);
						setIntent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setIntent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setIntent);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The playlist object reaches the manager through setLastPlaylist before the service starts;
	 * the intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev130378.app196718.Radio7827.PlaylistManager.action.SAVE", null, this, Radio7827_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7827_playlist.json");
		Radio7827_PlaylistManager.setLastPlaylist(this.playlist);
		startService(saveIntent);
	}

	/**
	 * Asks the manager to expand the playlist from the resource arrays and save it to
	 * Radio7827_playlist.json. First, a playlist built with the storage key, the stored shuffle
	 * mode and repeat off, but with no resource arrays, is handed over through setLastPlaylist;
	 * the array ids travel in the intent. The refresh spinner then starts, and PLAYLIST_EXPANDED
	 * or an expansion error stops it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev130378.app196718.Radio7827.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio7827_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Radio7827/radio_playlist_196718_130378_7827";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio7827_PlaylistManager.setLastPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", R.array.Radio7827_track_files);
		expandIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio7827_track_titles);
		expandIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio7827_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio7827_track_types);
		expandIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7827_playlist.json");
		expandIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		updateRefreshItem();
	}

	/**
	 * Asks the manager to load the saved playlist file, passing the age limit in milliseconds. A
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast answers it.
	 */
	private void loadPlaylist(long minAgeForExpand) {
		Intent loadIntent = new Intent("com.mivorio.dev130378.app196718.Radio7827.PlaylistManager.action.LOAD", null, this, Radio7827_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio7827_playlist.json");
		loadIntent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", minAgeForExpand);
		startService(loadIntent);
	}

	/**
	 * Collapses the refresh item's action view, which ends the spinner, and clears any pending
	 * request for it.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		progressPending = false;
	}

	/**
	 * Completes a stream lookup. The pending fields are cleared at once. The rest is posted to the
	 * handler so the dialogs change on the UI thread: dialog 3 is removed, applyTrackInfo fills
	 * the fields, and dialog 2 is shown scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		this.pendingTask = null;
		this.pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					applyTrackInfo(Radio7827.this, item, info);

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Both buttons report to the same listener, which tells them apart by the button value; a back
	 * press goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onButton, DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onButton).setNegativeButton(android.R.string.cancel, onButton).setOnCancelListener(onCancel).create().show();
	}

	/**
	 * Shows the spinner by expanding the refresh item's action view when the menu exists;
	 * otherwise it only records the request for onCreateOptionsMenu.
	 */
	private void updateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	/**
	 * From API 23, WRITE_SETTINGS needs a user grant, which Settings.System.canWrite reports;
	 * earlier versions grant it at install.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Parks the action and row, then offers the system's write-settings screen for this package.
	 * The screen is started with request code 50, which onActivityResult checks. Declining or
	 * cancelling drops the pending action.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		permissionRequestCode = type;
		pendingRingtoneType = position;

		String message = getString(R.string.write_settings_permission_request);

		showPermissionDialog(message,
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int whichButton) {
					switch (whichButton) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev130378.app196718"));
							startActivityForResult(intent, 50);
							break;

						default:
							permissionRequestCode = -1;
							pendingRingtoneType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					permissionRequestCode = -1;
					pendingRingtoneType = -1;
				}
			});
	}

	/**
	 * Fills the info fields for a stream. With real info, the title becomes the item title, two
	 * line breaks and the song title, or just the item title when the song title is empty. The
	 * status block then lists online state, current and unique listeners, peak, maximum and
	 * bitrate on separate lines. The instance from TrackInfo2.empty() is recognised by reference
	 * and gives only the item title. Artist, album and year are cleared so their sections hide.
	 */
	private static void applyTrackInfo(Radio7827 activity, AudioItem item, TrackInfo2 trackInfo) {
		String shoutcastText = "";

		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			String sep = System.getProperty("line.separator");

			activity.trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + sep + sep + trackInfo.getSongTitle() : item.title;
			shoutcastText = activity.getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep + activity.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + sep + activity.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + sep + activity.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + sep + activity.getString(R.string.metadata_bitrate, trackInfo.bitrate);
		}
		else {
			activity.trackInfoTitle = item.title;
		}

		activity.trackInfoShoutcast = shoutcastText;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.description;
	}

	/**
	 * Hands a freshly loaded playlist to the service without losing its place; callers have
	 * already made loaded the activity's playlist. If the service holds no list, loaded is simply
	 * given to it. If the service's list does not match but is the same playlist, the service's
	 * current item is found in loaded, first by item and then by URI, and made current. For
	 * example, with the service on item X at index 3 and X at index 5 of loaded, loaded's index
	 * becomes 5. If the service holds another playlist, nothing is handed over.
	 */
	private static void syncPlaylist(Radio7827 activity, Playlist loaded) {
		if (activity.audioService != null && loaded != null) {
			Playlist serviceList = activity.audioService.getPlaylist();

			if (serviceList != null) {
				Playlist.prepare();

				if (!serviceList.matches(activity.playlist)) {
					if (serviceList.isSamePlaylist(loaded)) {
						int currentTrackIndex = serviceList.getCurrentIndex();
						AudioItem current;

						if (currentTrackIndex != -1) {
							current = serviceList.getItem(currentTrackIndex);

							if (!AudioItem.areSame(current, activity.audioService.getCurrentItem())) {
								currentTrackIndex = -1;
								current = activity.audioService.getCurrentItem();

								if (current != null) {
									currentTrackIndex = loaded.indexOf(current);

									if (currentTrackIndex == -1) {
										currentTrackIndex = loaded.indexOfUri(current.uri);
									}
								}
							}
						}
						else {
							current = activity.audioService.getCurrentItem();

							if (current != null) {
								currentTrackIndex = loaded.indexOf(current);

								if (currentTrackIndex == -1) {
									currentTrackIndex = loaded.indexOfUri(current.uri);
								}
							}
						}

						if (loaded.isValidIndex(currentTrackIndex)) {
							loaded.setCurrentIndex(currentTrackIndex);
						}
					}
					else {
						return;
					}
				}

				// The service's playback state is copied onto the loaded list before that list
				// replaces the service's one.
				loaded.playerState = activity.audioService.getState();
			}

			activity.audioService.setPlaylist(loaded);
			activity.audioService.playerType = 3;
		}
	}

	/**
	 * Colors the playback controls. A textColor of -1 takes the text color of the toolbar theme,
	 * when the theme has one. The result becomes iconColor, which tints the play, pause and stop
	 * icons with SRC_IN, so each icon keeps its shape in that color, and which also colors the
	 * title and time text.
	 */
	private void applyToolbarColor(int textColor) {
		int toolbarTextColor = textColor;

		if (toolbarTextColor == -1) {
			int type = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (type != 0) {
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, type));
				this.iconColor = toolbarTextColor;
			}
		}
		else {
			this.iconColor = toolbarTextColor;
		}

		this.tintColor = this.iconColor;

		int type = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (type != 0) {
			this.tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, type), this.iconColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		ImageView pause;

		if (imageView != null) {
			imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		pause = (ImageView)findViewById(R.id.pause);

		if (pause != null) {
			pause.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView statusView = (TextView)findViewById(R.id.track_title);

		if (statusView != null) {
			statusView.setTextColor(this.iconColor);
		}

		TextView seekView = (TextView)findViewById(R.id.time_current);

		if (seekView != null) {
			seekView.setTextColor(this.iconColor);
		}

		ImageView stopView = (ImageView)findViewById(R.id.stop);

		if (stopView != null) {
			stopView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private static String getEventName() {
		String eventName = "Radio".toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * Reacts to Radio7827_PlaylistManager results. LOADED and EXPANDED both adopt the manager's
	 * last playlist with the stored shuffle mode and repeat off, sync it with the service and
	 * attach it to the list. LOADED also saves the list back, refreshes the controls and resumes
	 * blinking for a paused session. NOT_LOADED starts an expansion instead. EXPANDED and
	 * expansion errors end the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app196718.Radio7827.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced. It is true when the service has no
				// list or holds the previous one, and in that case the service receives the new
				// list.
				boolean playless = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				ShuffleMode shuffleMode = getPlaylistMode();
				RepeatMode repeatMode = RepeatMode.OFF;
				Playlist loadedPlaylist = Radio7827_PlaylistManager.getLastPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(Radio7827.this, playlist);
					setupList();
					savePlaylist();

					if (playless) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev130378.app196718.Radio7827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev130378.app196718.Radio7827.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playless = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				ShuffleMode shuffleMode = getPlaylistMode();
				RepeatMode repeatMode = RepeatMode.OFF;
				Playlist loadedPlaylist = Radio7827_PlaylistManager.getLastPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(Radio7827.this, playlist);
					setupList();

					if (playless) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshProgress();
			}
			else if ("com.mivorio.dev130378.app196718.Radio7827.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev130378.app196718.Radio7827.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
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
			}
			else if ("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reconciles the cache service's per-track records with the files and the player, off the UI
	 * thread. For each row with a record, a cached flag is cleared when its file is gone or
	 * caching is off. A DOWNLOADED state without the flag becomes downloaded when the file exists,
	 * and NONE otherwise. Queued rows are downloaded again when auto-download is on. PLAYING or
	 * STREAMING rows that are not the service's current item become STOPPED, and the current item
	 * gets STREAMING, PLAYING or PAUSED.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio7827 activity;

		@Override
		protected final Object doInBackground(Object[] data) {
			boolean modified = false;

			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			if (playlist != null && activity.cacheService != null) {

				boolean cachingEnabled = CachePrefs.isCachingEnabled();
				boolean showPending = CachePrefs.isAutoDownloadEnabled();
				int trackCount;

				if (audioService != null) {
					boolean isPlayingService = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem serviceItem = isPlayingService ? audioService.getCurrentItem() : AudioItem.empty();

					trackCount = playlist.size();
					modified = false;

					// The loop checks isCancelled on every row, so the cancel in onStop ends it
					// early.
					for (int index = 0; index < trackCount && !this.isCancelled(); ++index) {
						AudioItem item = playlist.getItem(index);

						if (item != null) {
							String itemUri = item.uri;
							boolean playingItem = item.matches(serviceItem);

							if (activity.cacheService.hasItem(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUri);

								if (cacheItem.cached) {
									if (!cachingEnabled || !Radio7827.isCachedFile(activity, cacheItem.fileName)) {
										activity.cacheService.setDownloaded(itemUri, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && Radio7827.isCachedFile(activity, cacheItem.fileName)) {
										activity.cacheService.setDownloaded(itemUri, true);
									}
									else {
										activity.cacheService.setState(itemUri, CacheItem.CacheState.NONE);
									}

									modified = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								if (showPending && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!isPlayingService || !playingItem) {
										activity.cacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}

							if (isPlayingService) {
								if (playingItem) {
									if (audioService.isPlaying()) {
										if (audioService.isStreaming()) {
											activity.cacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
										}
										else {
											activity.cacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
										}

										modified = true;
									}
									else if (audioService.isPaused()) {
										activity.cacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
										modified = true;
									}
								}
							}
						}
					}
				}
				else {
					// Without the service only the file checks run; player states are left as they
					// are.
					trackCount = playlist.size();
					modified = false;

					for (int index = 0; index < trackCount && !this.isCancelled(); ++index) {
						AudioItem item = playlist.getItem(index);

						if (item != null) {
							String itemUri = item.uri;

							if (activity.cacheService.hasItem(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUri);

								if (cacheItem.cached) {
									if (!cachingEnabled || !Radio7827.isCachedFile(activity, cacheItem.fileName)) {
										activity.cacheService.setDownloaded(itemUri, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && Radio7827.isCachedFile(activity, cacheItem.fileName)) {
										activity.cacheService.setDownloaded(itemUri, true);
									}
									else {
										activity.cacheService.setState(itemUri, CacheItem.CacheState.NONE);
									}

									modified = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}

			return modified;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground returns a boxed boolean on every path, so the cast holds.
			boolean modified = (Boolean)result;

			// A task that was cancelled or changed nothing leaves the list as drawn.
			if (!this.isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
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
	 * Mirrors audio service broadcasts in the controls, and ignores all of them unless the service
	 * holds this playlist. STATE_CHANGED resets, refreshes or blinks the controls depending on the
	 * state and redraws the rows. POSITION_CHANGED moves the seek bar and time, using 0 when the
	 * extra is missing. NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows its message in
	 * the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");

				intent.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);

				PlaybackState state = PlaybackState.valueOf(stateText);

				switch (state) {
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						// A stopped player blanks the title, unless the title already shows the
						// no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Passing true shows the pause button while the track is preparing.
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
				}

				// The rows are redrawn after every state change, so each row reflects the new
				// player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			if ("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED".equals(action)) {
				int position;

				if (seekBar != null) {
					position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					position = intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}

				return;
			}

			if ("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");

				// Empty text shows the no_track placeholder. Non-empty text is blanked while the
				// player is stopped, unless the title already shows no_track.
				if (title != null && title.length() != 0) {
					if (Radio7827.this.audioService != null && Radio7827.this.audioService.getState() == PlaybackState.Stopped) {
						if (Radio7827.this.statusText != null && !Radio7827.this.statusText.equals(Radio7827.this.getString(R.string.no_track))) {
							title = "";
						}
					}
				}
				else {
					title = getString(R.string.no_track);
				}

				setTrackTitle(title);

				return;
			}

			if ("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");

				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

/**
 * Receives the result of a remote stream lookup for one item.
 */
final class TrackInfoResultListener
  implements TrackInfoListener
{
  final Radio7827 radio;
  final AudioItem item;

  TrackInfoResultListener(Radio7827 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  /**
   * Only error codes -3 and -1 record the html argument as lastBadHtml, after which isNewBadHtml
   * skips further lookups for that value.
   */
  @Override
  public final void onError(String html, int code)
  {
    if ((code != -3) && (code != -1)) {
      return;
    }
    this.radio.lastBadHtml = html;
  }
  
  /**
   * Hands the info to showTrackInfo, which posts the dialog change to the UI thread.
   */
  @Override
  public final void onTrackInfo(TrackInfo2 info)
  {
    this.radio.showTrackInfo(this.item, info);
  }
}

/**
 * Receives file or asset info. It removes dialog 3, clears the pending task, fills the fields
 * (artist, album and year are blank when info is null) and shows dialog 2 scrolled to the top.
 */
final class TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Radio7827 radio;
  final AudioItem item;

  TrackInfoLoadedCallback(Radio7827 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.pendingTask = null;
    this.radio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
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
    this.radio.pendingTrack = null;
    this.radio.showDialog(2);
  }
}

/**
 * Shows the info dialog for an item with only its title and description, after clearing the
 * pending lookup and removing dialog 3.
 */
final class ShowTrackInfoRunnable
  implements Runnable
{
  final Radio7827 radio;
  final AudioItem item;

  ShowTrackInfoRunnable(Radio7827 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.pendingTask = null;
    this.radio.pendingTrack = null;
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
 * Dismisses the progress dialog and reports that no track info could be obtained.
 */
final class TrackInfoErrorRunnable
  implements Runnable
{
  final Radio7827 radio;

  TrackInfoErrorRunnable(Radio7827 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
}
