/*
 * Runs one radio screen whose station list comes from a playlist manager service and plays through
 * a bound AudioService. onCreate asks the manager to load the saved list; the manager's broadcast
 * either delivers it, which is then reconciled with whatever the service already holds, or reports
 * that nothing was loaded, which starts an expansion from resource arrays that is saved
 * afterwards. Receivers and the service binding live only between onStart and onStop. A row's
 * track info item stores the row's item and shows a wait dialog; preparing that dialog starts a
 * lookup whose callbacks fill the shared trackInfo fields, close the wait dialog and show the info
 * dialog, whose preparation copies those fields into its view.
 */
package com.mivorio.dev130378.app196718;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;

/**
 * The Radio 7822 player: its stations are loaded, expanded and saved through
 * Radio7822_PlaylistManager and play through AudioService; a row's menu shows the track info and
 * shares the station.
 */
public class Radio7822 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * The same file name is loaded in onCreate and written after an expansion.
	 */
	private static final String PLAYLIST_FILE = "Radio7822_playlist.json";
	/**
	 * Each extra key for the manager's expand action is this prefix plus a suffix such as
	 * FILES_RES_ID.
	 */
	private static final String MANAGER_EXTRA = "com.mivorio.dev130378.app196718.PlaylistManager.extra.";
	/**
	 * Shared by every instance of this screen; isParentReachable asks it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Created with the activity on the main thread, so the runnables the lookup results post run
	 * there.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private RecyclerView recyclerView;
	private Playlist playlist;
	private AudioService audioService;
	private boolean serviceBound;
	/**
	 * True only when bindService succeeded; onStop unbinds only then, because unbinding a
	 * connection that was never bound throws IllegalArgumentException.
	 */
	private boolean bindRequested;
	/**
	 * Created by onCreateDialog(2); stays null until the info dialog has been created once.
	 */
	private View trackInfoView;
	/**
	 * Set by the track info menu item before the wait dialog shows, read when that dialog is
	 * prepared, and cleared when the lookup finishes or is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup, or null when none runs; onDestroy and cancelling the wait dialog cancel
	 * it.
	 */
	TrackInfoTask infoTask;
	// The station whose status page failed last; it is not asked again.
	volatile String lastBadHtml;
	/**
	 * onPrepareDialog fills the info dialog only while this is true; it is set just before
	 * showDialog(2) and cleared when the dialog is closed by OK or cancelled.
	 */
	boolean showingTrackInfo;
	/**
	 * Every path that shows the info dialog assigns all six of these first, so no value from an
	 * earlier item carries over.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The service's copy of this list wins, so the screen follows what already plays; a service
	 * without a list takes this one.
	 */
	private final ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be the app's ServiceBinder; any other type throws ClassCastException
			// here.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// If the playlist has not arrived yet this returns at once; the playlist receiver's
			// own call finishes the sync later, so either order works.
			syncWithService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
	};

	// A list the manager has no saved copy of is expanded from the resource arrays, then saved.
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The manager found no saved list to load.
			if ((Radio7822_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandPlaylist();
				return;
			}
			// Loaded and expanded both mean the manager now holds the list to show.
			playlist = Radio7822_PlaylistManager.getPlaylist();
			((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
			syncWithService();
		}
	};

	private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any of the three audio broadcasts registered in onStart redraws the controls.
			refreshPlaybackUi();
		}
	};

	private void syncWithService() {
		if (audioService == null || playlist == null) {
			return;
		}
		// Three cases: the service already holds this same list, so its instance is adopted and
		// the rows follow its current track; the service holds nothing, so it is given this list;
		// the service holds another non-empty list, which is left playing, and refreshPlaybackUi
		// then does nothing.
		Playlist current = audioService.getPlaylist();
		if (current != null && current.isSamePlaylist(playlist)) {
			playlist = current;
			((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
		} else if (current == null || current.size() == 0) {
			audioService.setPlaylist(playlist);
		}
		refreshPlaybackUi();
	}

	private void expandPlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Radio7822/radio_playlist_196718_130378_7822";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.ownerClassName = getClass().getName();
		// The built playlist is handed to the manager before the expand action starts.
		Radio7822_PlaylistManager.setPlaylist(expander.build());
		Intent expandIntent = new Intent(Radio7822_PlaylistManager.getPrefix() + "action.EXPAND", null, this,
				Radio7822_PlaylistManager.class);
		// The manager reads the track files, titles, descriptions and types from these four
		// resource arrays.
		expandIntent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Radio7822_track_files);
		expandIntent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Radio7822_track_titles);
		expandIntent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio7822_track_descriptions);
		expandIntent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio7822_track_types);
		expandIntent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
		// The expanded list is written to PLAYLIST_FILE, the file onCreate loads.
		expandIntent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
	}

	private boolean isPlaylistActive() {
		// True only when the service exists, the list has loaded and the service is playing that
		// same list.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// The track title and the play/pause buttons follow the player while it holds this list.
	private void refreshPlaybackUi() {
		// While the service plays another list, the controls are left as they are rather than
		// showing that list's track.
		if (!isPlaylistActive()) {
			return;
		}
		boolean playing = audioService.isPlayingOrPreparing();
		((TextView) findViewById(R.id.track_title)).setText(audioService.isStopped() ? "" : audioService.getNowPlayingText());
		// Exactly one of play and pause is visible.
		findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
		// Rebinding every row moves the bold, activated marking to the current track and refreshes
		// the download labels.
		recyclerView.getAdapter().notifyDataSetChanged();
	}

	private void playTrack(int trackIndex) {
		if (audioService == null || playlist == null) {
			return;
		}
		// The index is set and the list handed to the service before the play intent, so the play
		// action applies to this list at this track.
		playlist.setCurrentIndex(trackIndex);
		audioService.setPlaylist(playlist);
		// Player type 3 is the same value sent as PLAYER_TYPE when binding in onStart.
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
		intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", trackIndex);
		startService(intent);
	}

	private void startPlayerAction(String action) {
		// Same setup as playTrack without touching the list; every caller has already made sure
		// audioService is not null.
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		startService(new Intent(action, null, this, AudioService.class));
	}

	/**
	 * The live station lookup's result, or TrackInfo2.empty() when there is none: the station's
	 * title with its song, its statistics and its description go to the track info dialog.
	 */
	void parseAndSetTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// The UI work is posted to the main-thread handler, whichever thread the result arrives
		// on.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The wait dialog goes, and the finished lookup and its pending item are cleared.
				removeDialog(3);
				populateDetailsString2();
				updateNotification2();
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
				// The empty marker is compared by identity; with it only the station title and
				// description show.
				if (info != null && info != TrackInfo2.empty()) {
					String sep = System.getProperty("line.separator");
					if (info.getSongTitle().length() > 0) {
						// For example the station "Jazz" with the song "A - B" gets the title
						// "Jazz", two line breaks, then "A - B".
						trackInfoTitle += sep + sep + info.getSongTitle();
					}
					// One line each: online or offline from the online flag, current and unique
					// listeners, peak, maximum and bitrate.
					trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline) + sep
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + sep
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + sep
							+ getString(R.string.metadata_bitrate, info.bitrate);
				}
				// A status page has no artist, album or year, so those sections stay hidden.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				populateDetailsString();
				showingTrackInfo = true;
				// With showingTrackInfo already true, preparing dialog 2 copies the fields above
				// into its view.
				showDialog(2);
			}
		});
	}

	// A finished lookup no longer runs ...
	void populateDetailsString2() {
		infoTask = null;
	}

	// ... and no track waits for it.
	void updateNotification2() {
		pendingTrackItem = null;
	}

	// A new track's details show from their top.
	void populateDetailsString() {
		if (trackInfoView != null) {
			trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
		}
	}

	// A section of the track info dialog shows only with a value.
	private void showSection(int headingId, int lineId, int textId, String value) {
		// A null or empty value hides the heading, the line and the text together; anything else
		// shows all three.
		int visibility = (value != null && value.length() > 0) ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView text = (TextView) trackInfoView.findViewById(textId);
		text.setText(value);
		text.setVisibility(visibility);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio7822_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.radio_controls);
		// The play, pause and stop buttons are looked up only after the stub is inflated.
		stub.inflate();
		findViewById(R.id.play).setOnClickListener(this);
		findViewById(R.id.pause).setOnClickListener(this);
		findViewById(R.id.stop).setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// The adapter starts without a playlist, so it shows no rows until the manager's broadcast
		// arrives.
		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_radio7822));
		// The answer comes back as a broadcast to playlistReceiver, which is registered in
		// onStart.
		startService(Radio7822_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent("com.mivorio.dev130378.app196718.audio.action.START", null, this, AudioService.class);
		intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
		// BIND_AUTO_CREATE starts the service if it is not running; the result decides whether
		// onStop unbinds.
		bindRequested = bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		IntentFilter audioFilter = new IntentFilter("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED");
		audioFilter.addAction("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED");
		audioFilter.addAction("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED");
		audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// Broadcasts sent while the screen is stopped are missed; when the service connects again,
		// syncWithService redraws the controls.
		broadcastManager.registerReceiver(audioReceiver, audioFilter);
		IntentFilter playlistFilter = new IntentFilter(Radio7822_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
		playlistFilter.addAction(Radio7822_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		playlistFilter.addAction(Radio7822_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
		playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (bindRequested) {
			unbindService(playerConnection);
			bindRequested = false;
			serviceBound = false;
		}
		broadcastManager.unregisterReceiver(audioReceiver);
		broadcastManager.unregisterReceiver(playlistReceiver);
	}

	// The lookup is cancelled so it does not post a dialog to a destroyed screen.
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		// Drops the reference so the destroyed screen does not keep the service.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		// Every button does nothing until both the service and the list exist.
		if (audioService == null || playlist == null) {
			return;
		}
		int viewId = view.getId();
		if (viewId == R.id.play) {
			// A negative current index, such as -1, plays the first track.
			playTrack(Math.max(playlist.getCurrentIndex(), 0));
		} else if (viewId == R.id.pause) {
			startPlayerAction(audioService.getPauseAction());
		} else if (viewId == R.id.stop) {
			startPlayerAction(audioService.getStopAction());
		} else if (viewId == R.id.prev && isPlaylistActive()) {
			startPlayerAction(audioService.getPrevAction());
		} else if (viewId == R.id.next && isPlaylistActive()) {
			startPlayerAction(audioService.getNextAction());
		}
	}

	@Override
	public void onItemClick(int position) {
		// A row that has no adapter position gives -1, and that click is ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}

	// The item id is the track's position, the group the action: 6 track info, 4 share.
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The adapter calls this before adding its own download and playback items, so this header
		// and these two items come first; with no item at the position nothing is added.
		AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Groups 14 to 18 are PlaylistAdapter's playback items: play, pause and stop the current track
	 * or play it from the start.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Both this screen and the adapter put the row's position in the item id.
		int position = menuItem.getItemId();
		AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
		if (item == null) {
			return super.onContextItemSelected(menuItem);
		}
		// Pause, stop and restart act only on the track the service is playing from this list;
		// this also means audioService is not null in those cases.
		boolean current = isPlaylistActive() && playlist.isCurrentIndex(position);
		switch (menuItem.getGroupId()) {
			case 6:
				// Preparing wait dialog 3 reads this item and starts the lookup.
				pendingTrackItem = item;
				showDialog(3);
				return true;
			case 4:
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The shared text carries the title and the uri.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, item.title + " " + item.uri));
				startActivity(shareIntent);
				return true;
			case 14:
			case 15:
				// Plays the chosen row, hands this list to the service.
				playTrack(position);
				return true;
			case 16:
				if (current) {
					startPlayerAction(audioService.getPauseAction());
				}
				return true;
			case 17:
				if (current) {
					startPlayerAction(audioService.getStopAction());
				}
				return true;
			case 18:
				if (current) {
					// Moves the current track back to its start.
					audioService.seekTo(0);
				}
				return true;
			default:
				// The adapter's download groups 11, 12, 13 and 19 are not handled here and go to
				// the superclass.
				return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Id 2 is the track info dialog and id 3 the wait dialog. Cancelling the wait dialog also
	 * cancels the running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// Kept in a field so onPrepareDialog and populateDetailsString can reach the view.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			DialogInterface.OnCancelListener closed = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			};
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK closes the same way as cancelling.
							closed.onCancel(dialog);
						}
					}).setOnCancelListener(closed).create();
		}
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface di) {
					// Cancelling after the lookup has finished changes nothing.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Preparing the wait dialog starts the lookup: a live station's status page, unless it failed
	 * last time, or a file's tags.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Prepare runs before every show, so the dialog always shows the latest fields even though
		// it is created once.
		if (id == 2 && showingTrackInfo) {
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
					trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
		} else if (id == 3) {
			final AudioItem track = pendingTrackItem;
			if (track == null) {
				// With no pending item no lookup starts; only a toast shows.
				handler.post(new TrackInfoErrorRunnable(this));
			} else if (track.type.isLiveStream()) {
				// lastBadHtml is the first argument RemoteInfoTask passed to onError, which is the
				// stream url, so a station whose page failed with -1 or -3 is not asked again.
				if (track.uri != null && !track.uri.equals(lastBadHtml)) {
					RemoteInfoTask task = new RemoteInfoTask(new TrackInfoResultListener(this, track));
					infoTask = task;
					// On failure RemoteInfoTask calls onError, then onTrackInfo with
					// TrackInfo2.empty(), so the info dialog still shows.
					task.execute(new String[] {track.uri});
				} else {
					// A skipped lookup still shows the station title and description.
					parseAndSetTrackInfo(track, TrackInfo2.empty());
				}
			} else if (track.isAsset()) {
				AssetInfoTask task = new AssetInfoTask(new TrackInfoLoadedCallback(this, track));
				infoTask = task;
				try {
					String folder = playlist.folder;
					// With folder "radio" and uri "a.mp3" the asset "radio/a.mp3" is opened; a
					// null or empty folder opens "a.mp3".
					task.execute(getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + track.uri : track.uri));
				} catch (IOException e) {
					e.printStackTrace();
					// An asset that cannot be opened still gets the info dialog, with only the
					// title and description.
					handler.post(new ShowTrackInfoRunnable(this, track));
				}
			} else {
				StreamInfoTask task = new StreamInfoTask(new TrackInfoLoadedCallback(this, track));
				infoTask = task;
				// Any other track has its tags read from its uri.
				task.execute(new String[] {track.uri});
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio7822_activity_title);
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
		// Whether the parent screen can be reached is decided by the shared checker with the value
		// "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Bound to one AudioItem. Success passes the info to parseAndSetTrackInfo, and any other error
	 * code leaves lastBadHtml unchanged.
	 */
	final class TrackInfoResultListener implements TrackInfoListener {
		final Radio7822 outer;

		final AudioItem item;

		TrackInfoResultListener(Radio7822 radio, AudioItem audioItem)
		{
			outer = radio;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo2 trackInfo)
		{
			// parseAndSetTrackInfo posts its work to the main-thread handler.
			outer.parseAndSetTrackInfo(item, trackInfo);
		}

		// Keep the raw response for response codes -3 and -1.
		@Override
		public final void onError(String response, int responseCode)
		{
			// In RemoteInfoTask -3 is a page that is not a status line and -1 no connection; -2,
			// an HTTP error, is not remembered.
			if (responseCode == -3 || responseCode == -1)
			{
				outer.lastBadHtml = response;
			}
		}
	}

	/**
	 * Receives the result of the asset and stream tag lookups.
	 */
	final class TrackInfoLoadedCallback implements TrackInfoCallback {
		final Radio7822 outer;

		final AudioItem item;

		TrackInfoLoadedCallback(Radio7822 radio, AudioItem audioItem) {
			outer = radio;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Track info lookup finished; trackInfo may be null
			outer.removeDialog(3);
			outer.populateDetailsString2();
			// fill track info dialog
			outer.trackInfoTitle = item.title;
			// A null trackInfo blanks artist, album and year, so values from a previously shown item
			// don't carry over.
			if (trackInfo != null) {
				outer.trackInfoArtist = trackInfo.artist;
				outer.trackInfoAlbum = trackInfo.album;
				outer.trackInfoYear = trackInfo.year;
			} else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			// Called only after every trackInfo field is assigned for this item.
			outer.populateDetailsString();
			// show track info dialog
			outer.showingTrackInfo = true;
			// The pending item is cleared only after every field for it has been filled.
			outer.updateNotification2();
			outer.showDialog(2);
		}
	}

	/**
	 * Used when the asset for the pending track cannot be opened.
	 */
	final class ShowTrackInfoRunnable implements Runnable {
		final Radio7822 outer;

		final AudioItem item;

		ShowTrackInfoRunnable(Radio7822 radio, AudioItem audioItem) {
			outer = radio;
			item = audioItem;
		}

		/**
		 * Sets the same fields as the null-trackInfo case of the callback, but updateNotification2
		 * runs before they are filled rather than after.
		 */
		@Override
		public final void run() {
			// We were unable to get any track info.
			// Best we can do is fill in the track name and description.
			outer.removeDialog(3);
			outer.populateDetailsString2();
			outer.updateNotification2();
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.populateDetailsString();
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
	}

	/**
	 * Used when the wait dialog is prepared with no pending item.
	 */
	final class TrackInfoErrorRunnable implements Runnable {
		final Radio7822 outer;

		TrackInfoErrorRunnable(Radio7822 radio) {
			outer = radio;
		}

		@Override
		public final void run() {
			// Only the dialog is removed here, and no trackInfo field changes.
			outer.removeDialog(3);
			// The error shows as a long toast instead of the info dialog.
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
