/*
 * Runs a radio playlist screen: it builds or loads a list of tracks, shows it in a RecyclerView,
 * and hands playback to a bound AudioService while a bound AudioCacheService keeps per-track
 * download records. onStart binds both services and registers four local broadcast receivers, and
 * onStop undoes all of it, so every service and receiver reference is valid only between those two
 * calls. The receivers update the title, clock, seek bar and play/pause buttons, and swap in
 * playlists that Radio40671_PlaylistManager loaded or expanded. When the activity and the service
 * hold the same list, one shared Playlist object is kept so the current index and modes stay in
 * step. Context-menu groups, permission prompts and dialogs 2 (track info) and 3 (progress while
 * info is fetched) drive the per-track actions.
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

public class Radio40671 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	static private boolean enabledByDefault=true;
	/**
	 * Shared by all instances of this screen; isParentReachable asks it whether a parent is
	 * reachable under the "material" key.
	 */
	private static MivorioActivity.ParentChecker activityHelper=new MivorioActivity.ParentChecker();
	/**
	 * Both start at the same fixed value and are overwritten by applyToolbarColors, once from the
	 * theme in onCreate and again when onToolbarSwatchReady supplies a foreground color;
	 * accentColor copies textColor unless the toolbar theme yields a tint.
	 */
	private int textColor=-536870913, toolbarColor, accentColor=-536870913;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and reset to false in every onPause.
	 */
	private boolean retainedInstance;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	private ImageButton playButton, pauseButton, stopButton;
	private View trackInfoView;
	/**
	 * defaultArtResId stays -1 until onCreate resolves it once; it also supplies the app label
	 * used as the share text fallback. trackInfoScrollY is the scroll offset of the track-info
	 * dialog, saved and restored across recreation.
	 */
	int defaultArtResId=-1, trackInfoScrollY;
	/**
	 * Text shown by dialog 2. showTrackInfo, TrackInfoLoadedCallback and ShowTrackInfoRunnable
	 * fill these fields, onPrepareDialog reads them, and onSaveInstanceState keeps them so a
	 * recreated screen can show the same dialog again.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Track whose info is being fetched. Dialog 3 reads it when prepared. It is saved as a
	 * parcelable, so a recreated activity knows a fetch was in progress ("rejoin" in onCreate).
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch, kept so that cancelling dialog 3 or destroying the activity can
	 * cancel it.
	 */
	TrackInfoTask pendingInfoTask;
	boolean showingTrackInfo;
	/**
	 * Last live-stream address whose info lookup came back empty or failed; isNewBadHtml refuses a
	 * second request for it. Being volatile, a write from a callback thread is visible to reads on
	 * the UI thread.
	 */
	volatile String lastBadHtml;
	private Playlist playlist;
	private PlaylistLoader cacheHelper;
	/**
	 * playlistExpandable is true when the track arrays describe a network list that the manager
	 * loads and refreshes. resumePlayPending asks for track 0 to start once the service is
	 * available. The remaining flags decide which context-menu and options entries appear;
	 * ringtone, notification and alarm start disabled.
	 */
	private boolean playlistExpandable, resumePlayPending, shareMenuVisible=true, shareEnabled=true, ringtoneEnabled=false, notificationEnabled=false, alarmEnabled=false;
	private SeekBar seekBar;
	private TextView trackTitleView, currentTimeView;
	private String statusText;
	/**
	 * While a permission prompt is open, pendingRequestCode holds the sound code (1 ringtone, 2
	 * notification, 3 alarm) and pendingSoundType holds the playlist index of the item; -1 in
	 * either means nothing is pending.
	 */
	private int pendingRequestCode=-1, pendingSoundType=-1;
	private PlayerType playerMode=PlayerType.STREAM;
	/**
	 * A single Toast is reused by showToast, so a fast run of mode changes replaces the shown text
	 * instead of queueing several toasts.
	 */
	private Toast toast=null;
	/**
	 * Non-null only while the inflated menu still contains the refresh item;
	 * show/hideRefreshProgress expand or collapse its action view as a busy indicator.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * serviceBindRequested is set before bindService is called, so a second onStart or playTrack
	 * call does not bind again while the first connection is still pending; onStop clears both
	 * flags.
	 */
	private boolean serviceBound=false, serviceBindRequested=false, cacheBound;
	private boolean blinkState=false;
	private final Handler handler=new Handler();
	/**
	 * While playback is paused, each tick flips currentTimeView between visible and invisible so
	 * the clock flashes; every stop() call in this class is followed by forcing the view back to
	 * VISIBLE.
	 */
	private BlinkTimer blinkTimer=new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(currentTimeView!=null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState=!blinkState;
			}
		}
	});
	/**
	 * displayRotation is read from the default display in onCreate. autoPlayTrack is the index
	 * from the launch intent's "AutoPlayTrack" extra, or -1; it is consumed once, by
	 * onServiceConnected or refreshList, and reset to -1.
	 */
	private int displayRotation=-1, autoPlayTrack=-1;
	/**
	 * refreshNeeded decides whether the refresh menu item is kept. progressPending records a busy
	 * indicator that was requested before the menu existed, so onCreateOptionsMenu can show it
	 * later.
	 */
	private boolean refreshNeeded, progressPending;

	/**
	 * Connection to AudioService. A connect adopts or pushes the playlist so both sides share one
	 * object, then starts any playback that was requested before the service was bound.
	 */
	private ServiceConnection serviceConnection=new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The service object is read from the binder's serviceReference holder; later code
			// null-checks audioService before using it.
			audioService=(AudioService)((ServiceBinder)iBinder).serviceReference.get();
			serviceBound=true;

			refreshPlaybackUi();

			// Reconnecting to a service that is paused on this list resumes the clock's flashing,
			// since no STATE_CHANGED broadcast arrives for a state that already exists.
			if(audioService!=null&&isPlaylistPlaying()&&audioService.getState()==AudioService.PlaybackState.Paused)
				if(blinkTimer!=null)
					blinkTimer.start();

			//	Update reference to the playlist.
			if(playlist!=null&&audioService!=null) {
				Playlist serviceList=audioService.getPlaylist();
				// A service list that is non-empty but belongs to another screen is left alone,
				// and the activity keeps its own list. A null or empty service list falls to the
				// else branch and receives this activity's list.
				if(serviceList!=null&&serviceList.size()!=0) {
					if(playlist.isSamePlaylist(serviceList)) {
						//	No change to playlist--keep using the service's.
						playlist=serviceList;
						// The value 3 is the same player type this class puts in every PLAYER_TYPE
						// extra; auto play is turned off so the service does not move on by
						// itself.
						audioService.playerType=3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
						if(adapter!=null)
							adapter.setPlaylist(serviceList);
					}
				}
				else {
					//	No playlist in service--store a reference.
					audioService.setPlaylist(playlist);
					audioService.playerType=3;
					audioService.setAutoPlay(false);
				}

				// A launch index wins over resumePlayPending, and both are cleared, so a later
				// reconnect (onStart binds again after every onStop) does not replay. Example:
				// launched with AutoPlayTrack=4, the first connect calls playTrack(4) and sets
				// autoPlayTrack to -1.
				if(autoPlayTrack>=0) {
					playTrack(autoPlayTrack);
					autoPlayTrack=-1;
					resumePlayPending=false;
				}
				else if(resumePlayPending) {
					playTrack(0);
					resumePlayPending=false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound=false;
		}
	};

	private ServiceConnection cacheConnection=new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// Cache service connection. The cache file is named before the screen's own cache file
			// is merged in, and only then is the list reconciled against the files on disk.
			audioCacheService=(AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
			cacheBound=true;
			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.mergeCache("Radio40671_cache.dat");
			// The list's cache states are brought in line with the files now that the cache is known.
			cacheSyncTask=new CacheSyncTask();
			cacheSyncTask.owner=Radio40671.this;
			// A fresh task is created on every connect, because an AsyncTask can run only once;
			// onStop cancels it.
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound=false;
			cacheHelper=null;
		}
	};

	@Override
	public void onItemClick(int i) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if(i>=0) {
			playTrack(i);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if(view!=null) {
			int id=view.getId();

			if(id==R.id.play) {
				//	Play the playlist in the service.
				if(audioService!=null) {
					// Play always pushes this activity's list to the service first, then asks it
					// to start at the list's current index (0 when there is no list). Because the
					// service is started with startService, playback goes on after the activity
					// unbinds in onStop.
					audioService.setPlaylist(playlist);
					audioService.playerType=3;

					Intent intent=new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", playlist!=null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id==R.id.pause) {
				if(audioService!=null) {
					Intent intent=new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id==R.id.stop) {
				if(audioService!=null) {
					Intent intent=new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id==R.id.prev) {
				// When the service is playing this list, the service moves to the previous track.
				// Otherwise only the local cursor moves and the rows are redrawn; nothing starts
				// playing.
				if(isPlaylistPlaying()) {
					//	Let the service start the previous track.
					Intent intent=new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if(playlist!=null) {
						playlist.previous();
						RecyclerView.Adapter adapter=recyclerView.getAdapter();
						if(adapter!=null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id==R.id.next) {
				if(isPlaylistPlaying()) {
					//	Let the service start the next track.
					Intent intent=new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if(playlist!=null) {
						// MANUAL is the advance mode for a user's step, used here the same way on
						// the local list when the service is busy with another list or is not
						// bound.
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter=recyclerView.getAdapter();
						if(adapter!=null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id==R.id.indicator_shuffle) {
				//	Toggle shuffle mode.
				if(currentPlaylistMode()==Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if(id==R.id.indicator_repeat) {
				// A missing playlist counts as OFF, so the first tap selects ONE_TRACK. Each tap
				// also stores the mode and shows a toast through setRepeatMode.
				Playlist.RepeatMode mode=playlist!=null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				//	Repeat mode cycles off-->one song-->all songs-->off...
				switch(mode) {
					case OFF:
						//	Repeat one song.
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						//	Repeat entire list.
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						//	Turn off repeat.
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager=LocalBroadcastManager.getInstance(this);
		boolean rejoin=false;

		setToolbarTitle(R.string.Radio40671_activity_title);

		ViewStub stub=(ViewStub)findViewById(R.id.music_controls);
		if(stub!=null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own root id rather than giving the root the stub's
			// id.
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate()==null)
				stub.setVisibility(View.GONE);
		}

		// Buttons are looked up only when the field is still null; updatePlayButtons follows the
		// same pattern, so a button missing from the layout is skipped instead of dereferenced.
		if(playButton==null)
			playButton=(ImageButton)findViewById(R.id.play);
		if(playButton!=null)
			playButton.setOnClickListener(this);

		if(pauseButton==null)
			pauseButton=(ImageButton)findViewById(R.id.pause);
		if(pauseButton!=null)
			pauseButton.setOnClickListener(this);

		if(stopButton==null)
			stopButton=(ImageButton)findViewById(R.id.stop);
		if(stopButton!=null)
			stopButton.setOnClickListener(this);

		recyclerView=(RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager=new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the icon as not resolved yet, so AppIconResolver runs only once per instance.
		if(defaultArtResId==-1)
			defaultArtResId=AppIconResolver.resolve(this);

		// Restores what onSaveInstanceState stored. rejoin records that an info fetch was running,
		// which later forces a fresh load instead of the 24-hour cached one.
		if(savedInstanceState!=null) {
			showingTrackInfo=savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key "LastBad7Html" must stay identical to the one written in
			// onSaveInstanceState.
			lastBadHtml=savedInstanceState.getString("LastBad7Html");
			pendingTrackItem=(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			rejoin=pendingTrackItem!=null;
			trackInfoTitle=savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist=savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear=savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription=savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText=savedInstanceState.getString("StatusText");
			// Restoring the status text also writes it to the title view, so the title survives
			// rotation before any service broadcast arrives.
			if(statusText!=null)
				setTrackTitle(statusText);

			progressPending=savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded=savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent=getIntent();
		// Launch extras are read only on a fresh start; after recreation savedInstanceState is
		// non-null, which keeps a rotation from starting the launch track a second time.
		if(intent!=null&&savedInstanceState==null) {
			autoPlayTrack=intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		resumePlayPending=false;

		// When the manager is idle, a network list is loaded from its saved JSON, and the result
		// arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. A fixed list is
		// built right away from the resource arrays.
		if(!Radio40671_PlaylistManager.isBusyLoading(this)) {
			//	Permit refresh to check for updates only if using a network playlist.
			playlistExpandable=Playlist.isExpandable(this, R.array.Radio40671_track_types, R.array.Radio40671_track_files);
			if(playlistExpandable) {
				refreshNeeded=true;

				// 86,400,000 ms is 24 × 60 × 60 × 1000. When the info dialog is showing or a fetch
				// is being rejoined, 0 is passed as the maximum age instead.
				long age=86400000L; // 24 hours
				if(showingTrackInfo||rejoin)
					age=0;
				loadPlaylist(age);
			}
			else {
				Playlist.PlaylistExpander expander=new Playlist.PlaylistExpander(this);
				expander.storageKey="Radio40671/radio_playlist_196718_130378_40671";
				Playlist.PlaylistExpander tracks=expander.withResources(this, R.array.Radio40671_track_files, R.array.Radio40671_track_titles, R.array.Radio40671_track_descriptions, R.array.Radio40671_track_types);
				// The storage key and owner class name tie the built list to this screen; shuffle
				// comes from preferences and repeat always starts OFF.
				tracks.expandMode=Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode=currentPlaylistMode();
				tracks.repeatMode=Playlist.RepeatMode.OFF;
				tracks.ownerClassName=getClass().getName();

				playlist=tracks.build();
				refreshList();
			}
		}
		else {
			// The manager is already working, so its broadcast will deliver the list. On a fresh
			// start the expandable and refresh flags are recomputed here, because they cannot come
			// from saved state.
			if(savedInstanceState==null) {
				playlistExpandable=Playlist.isExpandable(this, R.array.Radio40671_track_types, R.array.Radio40671_track_files);
				refreshNeeded=playlistExpandable;
			}

			// showRefreshProgress only sets progressPending when the menu does not exist yet;
			// onCreateOptionsMenu then shows the indicator.
			if(Radio40671_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		//	Use the media volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adHolder=(LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adHolder);

		Display display=((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display!=null)
			displayRotation=display.getRotation();

		// -1 means no swatch color is known yet, so applyToolbarColors derives the text color from
		// the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case 2:
				LayoutInflater factory=LayoutInflater.from(this);
				// The inflated view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView=factory.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Both the OK button and cancelling clear showingTrackInfo, so
								// onSaveInstanceState does not ask a recreated screen to show the
								// dialog again.
								showingTrackInfo=false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo=false;
							}
						})
						.create();
			case 3:
				ProgressDialog progress=new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog cancels the fetch and clears
						// pendingTrackItem, so a recreated screen does not rejoin it; removeDialog
						// drops the managed dialog so the next showDialog(3) builds a new one.
						if(pendingInfoTask!=null) {
							pendingInfoTask.cancel(true);
							pendingInfoTask=null;
							pendingTrackItem=null;
							removeDialog(3);
						}
					}
				});
				return progress;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi=getMenuInflater();
		mi.inflate(R.menu.radio_list_options_menu, menu);

		if(shareMenuVisible) {
			MenuItem shareMenuItem=menu.findItem(R.id.share);
			if(shareMenuItem!=null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			//	Don't display the item in the menu.
			menu.removeItem(R.id.share);

		//	Show the progress indicator if it is pending.
		if(refreshNeeded) {
			refreshMenuItem=menu.findItem(R.id.refresh);
			if(progressPending)
				showRefreshProgress();
		}
		else {
			//	The refresh item cannot be used in this activity.
			refreshMenuItem=null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if(pendingInfoTask!=null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask=null;
		}
		pendingTrackItem=null;
		blinkTimer.stop();
		audioService=null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean used=false;
		switch(item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				used=true;
				break;
			case R.id.refresh:
				// The list position and playback state are written to preferences before the
				// manager starts expanding the list.
				savePlaybackState();

				//  Start the process of refreshing the playlist.
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				used=true;
				break;
			case R.id.repeat_mode_all:
				if(playlist!=null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					used=true;
				}
				break;
			case R.id.repeat_mode_off:
				if(playlist!=null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					used=true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist!=null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					used=true;
				}
				break;
			case R.id.share:
				String listeningText="";

				//	Use the service's current track if it has one.
				if(audioService!=null&&audioService.hasTrack()) {
					String currentTitle=audioService.getNowPlayingText();
					if(currentTitle!=null&&currentTitle.length()>0&&!currentTitle.equals(getString(R.string.no_track)))
						listeningText=getString(R.string.listening_to, currentTitle);

					AudioItem trackItem=audioService.getCurrentItem();
					if(trackItem!=null&&trackItem.isRemote()) {
						if(listeningText.length()>0)
							listeningText+=" ";

						//	Append the media location.
						listeningText+=trackItem.uri;
					}
				}
				else if(playlist!=null&&playlist.getCurrentIndex()!=-1) {
					listeningText=buildListeningText(playlist.getCurrentItem());
				}

				if(listeningText.length()==0)
					listeningText=getString(R.string.listening_to, AppIconResolver.getLabel(this, defaultArtResId));

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(sendIntent);

				used=true;

				break;
			case R.id.shuffle_mode_off:
				// The shuffle entries leave used false, so after the mode is stored the superclass
				// also receives the item.
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				used=false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				used=false;
				break;
			case R.id.stop:
				if(audioService!=null) {
					Intent intent=new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				used=true;
				break;
			default:
				break;
		}
		
		boolean result=used;
		if(!used) {
			if(super.onOptionsItemSelected(item))
				result=true;
		}

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainedInstance=false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);
		switch(id) {
			case 2:
				if(showingTrackInfo&&trackInfoView!=null) {
					TextView currentText=(TextView)trackInfoView.findViewById(R.id.title_text);
					if(currentText!=null)
						currentText.setText(trackInfoTitle!=null&&trackInfoTitle.length()>0 ? trackInfoTitle : getString(R.string.track_has_no_title));

					View artistHeader=trackInfoView.findViewById(R.id.artist_heading);
					View artistLine=trackInfoView.findViewById(R.id.artist_line);
					TextView artistText=(TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist!=null&&trackInfoArtist.length()>0) {
						if(artistHeader!=null)
							artistHeader.setVisibility(View.VISIBLE);
						if(artistLine!=null)
							artistLine.setVisibility(View.VISIBLE);
						if(artistText!=null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(artistHeader!=null)
							artistHeader.setVisibility(View.GONE);
						if(artistLine!=null)
							artistLine.setVisibility(View.GONE);
						if(artistText!=null)
							artistText.setVisibility(View.GONE);
					}

					View albumHeader=trackInfoView.findViewById(R.id.album_heading);
					View albumLine=trackInfoView.findViewById(R.id.album_line);
					TextView albumText=(TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum!=null&&trackInfoAlbum.length()>0) {
						if(albumHeader!=null)
							albumHeader.setVisibility(View.VISIBLE);
						if(albumLine!=null)
							albumLine.setVisibility(View.VISIBLE);
						if(albumText!=null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(albumHeader!=null)
							albumHeader.setVisibility(View.GONE);
						if(albumLine!=null)
							albumLine.setVisibility(View.GONE);
						if(albumText!=null)
							albumText.setVisibility(View.GONE);
					}

					View yearHeader=trackInfoView.findViewById(R.id.year_heading);
					View yearLine=trackInfoView.findViewById(R.id.year_line);
					TextView yearText=(TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear!=null&&trackInfoYear.length()>0) {
						if(yearHeader!=null)
							yearHeader.setVisibility(View.VISIBLE);
						if(yearLine!=null)
							yearLine.setVisibility(View.VISIBLE);
						if(yearText!=null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(yearHeader!=null)
							yearHeader.setVisibility(View.GONE);
						if(yearLine!=null)
							yearLine.setVisibility(View.GONE);
						if(yearText!=null)
							yearText.setVisibility(View.GONE);
					}

					View shoutcastHeader=trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine=trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText=(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast!=null&&trackInfoShoutcast.length()>0) {
						if(shoutcastHeader!=null)
							shoutcastHeader.setVisibility(View.VISIBLE);
						if(shoutcastLine!=null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if(shoutcastText!=null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(shoutcastHeader!=null)
							shoutcastHeader.setVisibility(View.GONE);
						if(shoutcastLine!=null)
							shoutcastLine.setVisibility(View.GONE);
						if(shoutcastText!=null)
							shoutcastText.setVisibility(View.GONE);
					}

					final View descriptionHeader=trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine=trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText=(TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription!=null&&trackInfoDescription.length()>0) {
						if(descriptionHeader!=null)
							descriptionHeader.setVisibility(View.VISIBLE);
						if(descriptionLine!=null)
							descriptionLine.setVisibility(View.VISIBLE);
						if(descriptionText!=null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView=(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView!=null)
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
					else {
						if(descriptionHeader!=null)
							descriptionHeader.setVisibility(View.GONE);
						if(descriptionLine!=null)
							descriptionLine.setVisibility(View.GONE);
						if(descriptionText!=null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				if(pendingTrackItem!=null) {
					//	Get the meta-data from this URI.
					final AudioItem track=pendingTrackItem;

					// For live streams a remote lookup runs only if this address is not the last
					// failed one. A null or empty answer records the address, so the next request
					// shows an empty dialog at once.
					if(track.type.isLiveStream()) {
						if(isNewBadHtml(track.uri)) {
							pendingTrackItem=track;
							TrackInfoListener listener=new TrackInfoListener() {
								@Override
								public void onTrackInfo(TrackInfo2 info) {
									if(info==null||info==TrackInfo2.empty())
										//	Remember the address so it is not requested again.
										lastBadHtml=track.uri;
									showTrackInfo(track, info);
								}
							};

							RemoteInfoTask task=new RemoteInfoTask(listener);
							pendingInfoTask=task;
							task.execute(new String[]{track.uri});
						}
						else {
							//	Use an empty store.
							showTrackInfo(track, TrackInfo2.empty());
						}
					}
					else {
						pendingTrackItem=track;
						TrackInfoCallback listener=new TrackInfoLoadedCallback(this, track);

						// Asset tracks are opened from the playlist's folder. Example: folder
						// "music" and uri "a.mp3" open "music/a.mp3"; with no folder the uri is
						// used alone.
						if(track.isAsset()) {
							AssetInfoTask task=new AssetInfoTask(listener);
							pendingInfoTask=task;

							try {
								String mediaFile=track.uri;
								String folder=playlist!=null?playlist.folder:null;
								if(folder!=null&&!"".equals(folder))
									mediaFile=folder+"/"+mediaFile;

								AssetFileDescriptor assetDescriptor=getAssets().openFd(mediaFile);
								task.execute(new AssetFileDescriptor[]{assetDescriptor});
							}
							catch(IOException ioe) {
								// If the asset cannot be opened, the dialog still appears with
								// title and description only; the work is posted so it runs after
								// the current showDialog(3) call has returned.
								ioe.printStackTrace();
								pendingInfoTask=null;
								pendingTrackItem=null;
								if(handler!=null)
									handler.post(new ShowTrackInfoRunnable(this, track));
							}
						}
						else {
							//	Use the HTTP or file layer.
							StreamInfoTask task=new StreamInfoTask(listener);
							pendingInfoTask=task;
							task.execute(new String[]{track.uri});
						}
					}
				}
				else
					//	We have no track.
					if(handler!=null)
						handler.post(new TrackInfoErrorRunnable(this));
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if(playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status=Radio40671_PlaylistManager.readStatus(this);
			if(status==PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(status==PlaylistStatus.SAVED) {
				//	Use the saved playlist.
				long maxAge=86400000L;
				loadPlaylist(maxAge);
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
		// Marks that the activity is being kept across a configuration change; onPause resets the
		// flag.
		retainedInstance=true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if(pendingTrackItem!=null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo&&trackInfoView!=null) {
			View scrollView=trackInfoView.findViewById(R.id.scrollview);
			if(scrollView!=null) {
				trackInfoScrollY=scrollView.getScrollY();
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

	@Override
	protected void onStart() {
		super.onStart();

		playerMode=PodcastPreferences.getPlayerType(this);

		if(!serviceBound&&!serviceBindRequested) {
			serviceBindRequested=true;
			// The bind intent carries the START action and player type 3, the same type the
			// activity writes into the service elsewhere.
			Intent intent=new Intent("com.mivorio.dev130378.app196718.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if(audioReceiver==null) {
			//	Listen to state updates from the AudioService.
			IntentFilter filter=new IntentFilter("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app196718.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver=new AudioServiceReceiver();
			if(audioReceiver!=null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if(ringtoneReceiver==null) {
			//	Listen to state updates from the SetRingtoneService.
			IntentFilter filter=new IntentFilter("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver=new SetRingtoneReceiver();
			if(ringtoneReceiver!=null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if(cacheReceiver==null) {
			IntentFilter filter=new IntentFilter("com.mivorio.dev130378.app196718.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver=new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		if(playlistReceiver==null) {
			//	Listen to state updates from the PlaylistManager.
			IntentFilter filter=new IntentFilter("com.mivorio.dev130378.app196718.Radio40671.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app196718.Radio40671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app196718.Radio40671.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app196718.Radio40671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app196718.Radio40671.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver=new PlaylistManagerReceiver();
			if(playlistReceiver!=null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		boolean streaming=playlistExpandable;
		if(streaming&&!Radio40671_PlaylistManager.isBusySaving(this)) {
			//	Cache the playlist for the next startup.
			savePlaylistState();
		}

		if(cacheSyncTask!=null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask=null;
		}

		// The bind-request flag is copied before it is cleared, so the cache connection is unbound
		// when either it was bound or a bind of both services had been requested.
		boolean bindingRequested=serviceBindRequested;
		if(serviceBound||serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBound=false;
			serviceBindRequested=false;
		}

		if(cacheBound||bindingRequested) {
			unbindService(cacheConnection);
			cacheBound=false;
		}

		if(audioReceiver!=null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver=null;
		}

		if(ringtoneReceiver!=null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver=null;
		}

		if(cacheReceiver!=null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver=null;
		}

		if(playlistReceiver!=null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver=null;
		}

		// Stops the one-second polling posted on the time view.
		if(currentTimeView!=null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}

		//	Force the views to be looked up again.
		trackTitleView=null;
		seekBar=null;

		hideRefreshProgress();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Translates AudioService broadcasts into UI updates. Every broadcast is ignored unless
		 * the service is playing this activity's list.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if(!isPlaylistPlaying())
				return;

			if("com.mivorio.dev130378.app196718.broadcast.STATE_CHANGED".equals(action)) {
				String stateName=intent.getStringExtra("com.mivorio.dev130378.app196718.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState state=AudioService.PlaybackState.valueOf(stateName);
				switch(state) {
					// Preparing shows the new title, switches the buttons to the playing layout,
					// stops the flashing and resets the seek bar and clock to "0:00".
					case Preparing:
						if(audioService!=null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayButtons(true);
						if(blinkTimer!=null&&currentTimeView!=null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if(seekBar!=null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						if(seekBar==null)
							seekBar=(SeekBar)findViewById(R.id.seekbar);

						if(seekBar!=null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayButtons(false);
						if(blinkTimer!=null&&currentTimeView!=null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// On stop the title is blanked, unless it already shows the "no track"
						// text.
						if(statusText!=null&&!statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						// Playing goes through refreshPlaybackUi, which restarts the one-second
						// position polling.
						refreshPlaybackUi();
						updatePlayButtons(true);
						if(blinkTimer!=null&&currentTimeView!=null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayButtons(false);
						if(blinkTimer!=null)
							blinkTimer.start();
						break;
					default:
						break;
				}

				// Rows are redrawn on every state change so that each row can reflect the player
				// state.
				RecyclerView.Adapter recyclerAdapter=recyclerView.getAdapter();
				if(recyclerAdapter!=null)
					recyclerAdapter.notifyDataSetChanged();
			}
			else if("com.mivorio.dev130378.app196718.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0; the seek bar is moved only if it has been
				// looked up, while the clock text is always updated.
				if(seekBar!=null) {
					int position=intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					int position=intent.getIntExtra("com.mivorio.dev130378.app196718.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if("com.mivorio.dev130378.app196718.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying=intent.getStringExtra("com.mivorio.dev130378.app196718.extra.NOW_PLAYING_TEXT");
				// An empty text becomes "no track". When the service has stopped, new text blanks
				// the title instead. Example: stopped, status "Song A", incoming "Song B", result
				// "".
				if(nowPlaying==null||nowPlaying.length()==0)
					nowPlaying=getString(R.string.no_track);
				else if(audioService!=null&&audioService.getState()==AudioService.PlaybackState.Stopped) {
					//	Clear the text once the player has stopped.
					if(statusText!=null&&!statusText.equals(getString(R.string.no_track)))
						nowPlaying="";
				}

				setTrackTitle(nowPlaying);
			}
			else if("com.mivorio.dev130378.app196718.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if("com.mivorio.dev130378.app196718.broadcast.ERROR".equals(action)) {
				String error=intent.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");
				if(error!=null)
					setTrackTitle(error);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR".equals(action))
				;
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Receives results from Radio40671_PlaylistManager and swaps in a loaded or expanded list,
		 * keeping the service in step with it.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean usePlaylist=false;
			String action=intent.getAction();
			if("com.mivorio.dev130378.app196718.Radio40671.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// usePlaylist is computed before the playlist field is replaced, so it compares
				// the service's list with the list that was on screen before.
				usePlaylist=audioService!=null&&(audioService.getPlaylist()==null||audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode=Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode=currentPlaylistMode();

				// The manager's current list replaces the local one, with repeat reset to OFF and
				// shuffle taken from preferences.
				Playlist jsonPlaylist=Radio40671_PlaylistManager.getCurrentPlaylist();
				if(jsonPlaylist!=null) {
					playlist=jsonPlaylist;
					playlist.repeatMode=repeatMode;
					playlist.shuffleMode=shuffleMode;
					syncServicePlaylist(playlist);

					//	Rebuild the adapter from the current one in this activity.
					refreshList();
					// A freshly loaded list is written back at once, which keeps the saved JSON in
					// step with the list now in use.
					savePlaylistState();

					if(usePlaylist) {
						//	Ensure the service uses the same playlist as this activity.
						audioService.setPlaylist(playlist);
						audioService.playerType=3;
					}
					
					refreshPlaybackUi();

					if(audioService!=null&&isPlaylistPlaying()&&audioService.getState()==AudioService.PlaybackState.Paused)
						if(blinkTimer!=null)
							blinkTimer.start();
				}
				
			}
			else if("com.mivorio.dev130378.app196718.Radio40671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if("com.mivorio.dev130378.app196718.Radio40671.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				usePlaylist=audioService!=null&&(audioService.getPlaylist()==null||audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode=Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode=currentPlaylistMode();

				Playlist jsonPlaylist=Radio40671_PlaylistManager.getCurrentPlaylist();
				if(jsonPlaylist!=null) {
					playlist=jsonPlaylist;
					playlist.repeatMode=repeatMode;
					playlist.shuffleMode=shuffleMode;
					syncServicePlaylist(playlist);

					//	Rebuild the adapter from the current one in this activity.
					refreshList();

					if(usePlaylist) {
						//  Ensure the service uses the same playlist as this activity.
						audioService.setPlaylist(playlist);
						audioService.playerType=3;
					}
				}

				// The expansion was started with SAVE_AFTER_EXPANDING, so no save is issued here;
				// only the busy indicator is hidden.
				hideRefreshProgress();
			}
			else if("com.mivorio.dev130378.app196718.Radio40671.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				;
			else if("com.mivorio.dev130378.app196718.Radio40671.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status=intent.getStringExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.STATUS");
				if(status!=null)
					switch(PlaylistStatus.valueOf(status)) {
						default:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							//	Hide the indicator but that's it.
							hideRefreshProgress();
							break;
						case ERROR_SAVING:
							break;
					}
			}
		}
	}

	/**
	 * Hands newPlaylist to the service, carrying over the service's current track and player
	 * state. When the service holds a different list it is left untouched. Callers assign the
	 * playlist field before calling, so the matches check compares against newPlaylist itself.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if(audioService!=null&&newPlaylist!=null) {
			Playlist serviceList=audioService.getPlaylist();
			if(serviceList!=null) {
				Playlist.prepare();
				if(!serviceList.matches(playlist)) {
					if(!serviceList.isSamePlaylist(newPlaylist))
						return;

					//  Find the same track.
					int trackIndex=serviceList.getCurrentIndex();
					if(trackIndex==-1||!AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem trackItem=audioService.getCurrentItem();
						if(trackItem!=null) {
							trackIndex=newPlaylist.indexOf(trackItem);
							if(trackIndex==-1)
								trackIndex=newPlaylist.indexOfUri(trackItem.uri);
						}
						else
							trackIndex=-1;
					}

					//	Use the player's current track.
					if(newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}

				//	Use the player's state.
				newPlaylist.playerState=audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType=3;
		}
	}

	/**
	 * True only while bound to a service whose list is the same list as this activity's; most UI
	 * updates are gated on this.
	 */
	private boolean isPlaylistPlaying() {
		return audioService!=null&&playlist!=null&&playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Asks SetRingtoneService to install the item as a ringtone, notification or alarm sound. This
	 * needs mounted external storage and a non-live item, and ringtones also need a phone radio;
	 * each refusal shows its own toast.
	 */
	private void setSoundFromItem(int index, int type) {
		if("mounted".equals(Environment.getExternalStorageState())) {
			if(playlist!=null) {
				AudioItem sourceItem=null;
				if(playlist.isValidIndex(index))
					sourceItem=playlist.getItem(index);
				if(sourceItem!=null) {
					if(sourceItem.type.isLiveStream())
						Toast.makeText(Radio40671.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					else if(!hasTelephony()&&type==RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(Radio40671.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else {
						Intent intent=new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM", sourceItem);
						intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
					Toast.makeText(Radio40671.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(Radio40671.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(Radio40671.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * The sound code 1, 2 or 3 doubles as the permission request code, so
	 * onRequestPermissionsResult maps the answer back to a sound type. When permission is already
	 * granted, the sound is set at once and the pending values are cleared.
	 */
	private void setSoundWithPermission(int type, int itemIndex) {
		pendingRequestCode=type;
		pendingSoundType=itemIndex;
		if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				//	Explain to the user why the permission is needed.
				DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// showPermissionDialog gives this listener to both buttons, so the button
						// id decides; only positive moves on to the system permission prompt.
						switch(i) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode=-1;
								pendingSoundType=-1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								//	Prompt for permission
								ActivityCompat.requestPermissions(Radio40671.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode=-1;
								pendingSoundType=-1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener=new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode=-1;
						pendingSoundType=-1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
				//	Prompt for a permission without showing a dialog.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
		}
		else {
			//	Set the sound if permission was granted.
			switch(type) {
				case 1:
					setSoundFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSoundFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSoundFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode=-1;
			pendingSoundType=-1;
		}
	}

	/**
	 * Explains why the system write-settings permission is needed, then opens the write-settings
	 * screen for this package with request code 50; onActivityResult picks up from there.
	 */
	private void requestWriteSettingsPermission(int type, int itemIndex) {
		pendingRequestCode=type;
		pendingSoundType=itemIndex;
		DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch(i) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode=-1;
						pendingSoundType=-1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent=new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app196718"));
						startActivityForResult(intent, 50);

						//  The action for the result is resumed in onActivityResult.
						break;
					default:
						pendingRequestCode=-1;
						pendingSoundType=-1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener=new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode=-1;
				pendingSoundType=-1;
			}
		};

		String requestText=getString(R.string.write_settings_permission_request);
		showPermissionDialog(requestText, listener, cancelListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==50) {
			//  Returned from the write settings screen.
			if(canWriteSettings()) {
				if(pendingRequestCode!=-1&&pendingSoundType!=-1) {
					setSoundWithPermission(pendingRequestCode, pendingSoundType);
				}
			}
			else {
				pendingRequestCode=-1;
				pendingSoundType=-1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) writing system settings needs no runtime grant, so true is returned.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED)
					setSoundFromItem(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED)
					setSoundFromItem(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED)
					setSoundFromItem(pendingSoundType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode=-1;
		pendingSoundType=-1;
	}

	/**
	 * Moves the cursor, then plays only if the adapter has an item at that index and the service
	 * is bound. Clearing trackTitleView makes refreshPlaybackUi rewrite the title. If the service
	 * is not bound, it is bound with the same play intent and the UI is refreshed on connect.
	 */
	private void playTrack(int trackIndex) {
		if(playlist!=null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track=adapter!=null ? adapter.getItem(trackIndex) : null;
		if(track!=null&&audioService!=null) {
			//	Play the audio.
			audioService.setPlaylist(playlist);
			audioService.playerType=3;
			audioService.setAutoPlay(false);
			Intent intent=new Intent(audioService.getPlayAction(), null, Radio40671.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView=null;

			if(!serviceBound) {
				serviceBindRequested=true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	/**
	 * With a title, artist, album and year are added in parentheses, separated by commas, and
	 * remote items get their uri as well. Example: "Song", artist "A", year "1999" gives "Song (A,
	 * 1999)". Without a title the uri is used. The result is always wrapped in the listening_to
	 * string.
	 */
	private String buildListeningText(AudioItem item) {
		String result="";
		if(item!=null) {
			String songTitle="";
			String song=item.title;
			if(song!=null&&song.length()>0) {
				songTitle=song;
				String artist=item.artist;
				String album=item.album;
				String year=item.year;

				//	Build the string title (artist, album, year).
				boolean containsArtist=artist!=null&&artist.length()>0;
				boolean containsAlbum=album!=null&&album.length()>0;
				boolean containsYear=year!=null&&year.length()>0;

				if(containsArtist||containsAlbum||containsYear) {
					songTitle+=" (";
					if(containsArtist) {
						songTitle+=artist;
						if(containsAlbum)
							songTitle+=", "+album;
						if(containsYear) {
							songTitle+=", "+year;
						}
					}
					else if(containsAlbum) {
						songTitle+=album;
						if(containsYear) {
							songTitle+=", "+year;
						}
					}
					else if(containsYear)
						songTitle+=year;

					songTitle+=")";
				}

				if(item.isRemote()) {
					if(songTitle.length()>0)
						songTitle+=" ";
					songTitle+=item.uri;
				}

				result=songTitle;
			}
			else {
				songTitle=item.uri;
				if(songTitle!=null&&songTitle.length()>0)
					result=item.uri;
			}
		}

		return getString(R.string.listening_to, result);
	}

	private void setCurrentTime(String time) {
		if(currentTimeView==null)
			currentTimeView=(TextView)findViewById(R.id.time_current);
		if(currentTimeView!=null)
			currentTimeView.setText(time);
	}

	private void setTrackTitle(String title) {
		// The text is stored even when the view cannot be found, so onSaveInstanceState still
		// keeps it.
		statusText=title;
		if(trackTitleView==null)
			trackTitleView=(TextView)findViewById(R.id.track_title);
		if(trackTitleView!=null)
			trackTitleView.setText(title);
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int labelResId;
		switch(type) {
			case RingtoneManager.TYPE_ALARM:
				labelResId=R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelResId=R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				labelResId=R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "+type);
		}
		return getString(labelResId);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio40671_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	private static String getAnalyticsEventName() {
		String type="Radio";
		// Always yields "radio_event".
		return type.toLowerCase()+"_event";
	}

	private void updatePlayButtons(boolean playing) {
		// A playing state is shown only while the service plays this list. Play and pause are
		// never visible together: one is GONE whenever the other is VISIBLE.
		if(playing&&!isPlaylistPlaying())
			playing=false;

		if(playButton==null)
			playButton=(ImageButton)findViewById(R.id.play);
		if(playButton!=null) {
			if(playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if(pauseButton==null)
			pauseButton=(ImageButton)findViewById(R.id.pause);
		if(pauseButton!=null) {
			if(playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Starts a network expansion through Radio40671_PlaylistManager. The manager first receives a
	 * list built from the expander's settings, then the resource ids, file name and
	 * save-after-expanding flag; the result comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent=new Intent("com.mivorio.dev130378.app196718.Radio40671.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio40671_PlaylistManager.class);
		Playlist.PlaylistExpander expander=new Playlist.PlaylistExpander(this);
		expander.storageKey="Radio40671/radio_playlist_196718_130378_40671";
		expander.expandMode=Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode=currentPlaylistMode();
		expander.repeatMode=Playlist.RepeatMode.OFF;
		expander.ownerClassName=getClass().getName();

		Radio40671_PlaylistManager.setCurrentPlaylist(expander.build());

		int resId=R.array.Radio40671_track_files;
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILES_RES_ID", resId);

		resId=R.array.Radio40671_track_titles;
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TITLES_RES_ID", resId);

		resId=R.array.Radio40671_track_descriptions;
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.DESCRIPTIONS_RES_ID", resId);

		resId=R.array.Radio40671_track_types;
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.TRACK_TYPES_RES_ID", resId);

		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio40671_playlist.json");

		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	private boolean hasTelephony() {
		TelephonyManager manager=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		int phoneType=TelephonyManager.PHONE_TYPE_NONE;
		if(manager!=null)
			phoneType=manager.getPhoneType();
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
		// false.
		return manager==null||phoneType!=TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the
	 * position stored by savePlaybackState.
	 */
	private void refreshList() {
		if(recyclerView==null)
			return;

		if(recyclerView.getAdapter()==null)
			//  Create the adapter list.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio40671));
		else {
			PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
			if(adapter!=null)
				adapter.setPlaylist(playlist);
		}

		//  Restore the saved list position.
		SharedPreferences preferences=getPreferences(MODE_PRIVATE);
		if(preferences!=null) {
			int listIndex=preferences.getInt("listIndex", 0);
			if(layoutManager!=null)
				layoutManager.scrollToPosition(listIndex);
		}

		if(playlist!=null&&audioService!=null) {
			// A launch or resume request starts playback only if the service is stopped, or paused
			// on a different list, so it never interrupts this list's own playback.
			if(autoPlayTrack>=0) {
				boolean sameList=playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped()||(audioService.isPaused()&&!sameList))
					playTrack(autoPlayTrack);
				autoPlayTrack=-1;
			}
			else {
				if(!resumePlayPending)
					return;
				boolean sameList=playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped()||(audioService.isPaused()&&!sameList))
					playTrack(0);
			}

			resumePlayPending=false;
		}
	}

	/**
	 * Builds dialog 2's text from a stream lookup on the UI thread. With info, the title gets two
	 * line separators and the current song, and the stream block lists online status, listeners,
	 * peaks, maximum and bitrate, one per line. Without info, only the title and description are
	 * shown.
	 */
	private void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
		pendingInfoTask=null;
		pendingTrackItem=null;
		if(handler!=null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcast="";
					if(info!=null&&info!=TrackInfo2.empty()) {
						String pluralseparator=System.getProperty("line.separator");
						trackInfoTitle=track.title;
						if(info.getSongTitle().length()>0)
							trackInfoTitle+=pluralseparator+pluralseparator+info.getSongTitle();

						shoutcast=getString(R.string.metadata_status_offline);
						// Any online value other than 0 counts as online.
						if(info.online!=0)
							shoutcast=getString(R.string.metadata_status_online);
						shoutcast+=pluralseparator+getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						shoutcast+=pluralseparator+getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcast+=pluralseparator+getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcast+=pluralseparator+getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
						trackInfoTitle=track.title;
					trackInfoShoutcast=shoutcast;

					trackInfoArtist="";
					trackInfoAlbum="";
					trackInfoYear="";
					trackInfoDescription=track.description;

					trackInfoScrollY=0;

					showingTrackInfo=true;
					showDialog(2);

					isNewBadHtml(track.uri);
				}
			});
		}
	}

	/**
	 * The manager reads the saved JSON file when it is newer than updateAge milliseconds and
	 * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long updateAge) {
		Intent intent=new Intent("com.mivorio.dev130378.app196718.Radio40671.PlaylistManager.action.LOAD", null, this, Radio40671_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio40671_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.MAX_AGE_MILLISECS", updateAge);
		startService(intent);
	}

	/**
	 * A null address is never looked up; any other address is looked up unless it matches the last
	 * failed one.
	 */
	private boolean isNewBadHtml(String url) {
		return url!=null&&!url.equals(lastBadHtml);
	}

	/**
	 * Updates both the local list and the service's list, then stores the mode name; commit writes
	 * synchronously, so currentPlaylistMode reads the new value right away.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if(playlist!=null)
			playlist.shuffleMode=mode;

		if(audioService!=null) {
			Playlist playlist=audioService.getPlaylist();
			if(playlist!=null)
				playlist.shuffleMode=mode;
		}

		SharedPreferences preferences=getAudioPreferences();
		if(preferences!=null) {
			SharedPreferences.Editor editor=preferences.edit();
			if(editor!=null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if(message!=null&&message.length()>0)
			showToast(message);
	}

	private Playlist.ShuffleMode currentPlaylistMode() {
		// The stored name defaults to SEQUENTIAL; valueOf throws IllegalArgumentException if the
		// stored string is not a ShuffleMode name.
		Playlist.ShuffleMode mode=Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if(mode==null) {
			if(playlist!=null)
				return playlist.shuffleMode;
			if(audioService!=null)
				return audioService.getShuffleMode();
			mode=Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Applies the mode to the service and the local list, then stores its name under REPEAT_MODE.
	 * A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if(audioService!=null)
			audioService.setRepeatMode(mode);
		if(playlist!=null)
			playlist.repeatMode=mode;

		SharedPreferences.Editor editor;
		SharedPreferences preferences=getAudioPreferences();
		if(preferences!=null) {
			editor=preferences.edit();
			if(editor!=null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(message!=null&&message.length()>0)
			showToast(message);
	}

	private void showToast(String text) {
		if(text!=null&&text.length()>0) {
			if(toast==null)
				toast=Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast!=null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private SharedPreferences getAudioPreferences() {
		// A named preferences file, separate from the activity-private getPreferences file that
		// holds list position and playback state.
		return getSharedPreferences("com.mivorio.dev130378.app196718.AudioActivity", MODE_PRIVATE);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Polls the service every 1000 ms while it is playing, on whichever view is available, and
	 * stops rescheduling itself once it is not playing. A position of -1 shows "0:00"; when the
	 * seek bar exists it is also set to -1.
	 */
	private Runnable progressRunnable=new Runnable() {
		@Override
		public void run() {
			if(audioService!=null) {
				if(seekBar!=null) {
					int currentPosition=audioService.getPosition();
					if(currentPosition!=-1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					//	Keep watching the current position while still playing.
					if(audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else {
					int currentPosition=audioService.getPosition();
					if(currentPosition!=-1)
						setCurrentTime(TimeFormatter.format(currentPosition));
					else
						setCurrentTime("0:00");

					//	Keep watching the current position while still playing.
					if(audioService.isPlaying())
						currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * The same click listener serves both buttons; cancelling by back or an outside tap goes to
	 * cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private void savePlaybackState() {
		if(layoutManager!=null) {
			// The first fully visible row is stored; -1 (no row fully visible) is stored as 0.
			int pos=layoutManager.findFirstCompletelyVisibleItemPosition();
			if(pos==-1)
				pos=0;

			SharedPreferences preferences=getPreferences(MODE_PRIVATE);
			if(preferences!=null) {
				SharedPreferences.Editor editor=preferences.edit();
				if(editor!=null) {
					editor.putInt("listIndex", pos);
					if(playlist!=null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void applyToolbarColors(int color) {
		// -1 means no color was given, and the text color comes from the toolbar theme; the play,
		// pause and stop icons plus the title and clock are then tinted with it.
		if(color==-1) {
			//	No color given, so derive one from the toolbar theme.
			int toolbarStyle=ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(toolbarStyle!=0) {
				Context toolbarColor = ThemeUtils.getThemedContext(this, toolbarStyle);
				textColor = ThemeUtils.getTextColor(toolbarColor);
			}
		}
		else
			textColor=color;

		accentColor=textColor;
		int appTheme=ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(appTheme!=0) {
			Context appColor=ThemeUtils.getThemedContext(this, appTheme);
			accentColor=ThemeUtils.getTintColor(appColor, textColor);
		}

		ImageView imageView=(ImageView)findViewById(R.id.play);
		if(imageView!=null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		imageView=(ImageView)findViewById(R.id.pause);
		if(imageView!=null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		TextView titleView=(TextView)findViewById(R.id.track_title);
		if(titleView!=null)
			titleView.setTextColor(textColor);

		titleView=(TextView)findViewById(R.id.time_current);
		if(titleView!=null)
			titleView.setTextColor(textColor);

		imageView=(ImageView)findViewById(R.id.stop);
		if(imageView!=null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		// A background of -1 leaves the controls' background as it was, but the foreground color
		// is still applied.
		if(bgColor!=-1) {
			toolbarColor = bgColor;

			LinearLayout controlsView=(LinearLayout)findViewById(R.id.music_controls);
			if(controlsView!=null)
				controlsView.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(fgColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int track=item.getItemId();
		if(track!=-1) {
			int groupId=item.getGroupId();
			if(groupId!=6) {
				Intent intent=null;
				switch(groupId) {
					case 1:
						if(ringtoneEnabled) {
							// Write-settings access is checked first; without it the user is sent
							// to the system screen and the storage step resumes in
							// onActivityResult.
							if(canWriteSettings())
								setSoundWithPermission(1, track);
							else
								requestWriteSettingsPermission(1, track);
							return true;
						}
						break;
					case 2:
						if(notificationEnabled) {
							if(canWriteSettings())
								setSoundWithPermission(2, track);
							else
								requestWriteSettingsPermission(2, track);
							return true;
						}
						break;
					case 3:
						if(alarmEnabled) {
							if(canWriteSettings())
								setSoundWithPermission(3, track);
							else
								requestWriteSettingsPermission(3, track);
							return true;
						}
						break;
					case 4:
						if(shareEnabled) {
							if(playlist!=null) {
								AudioItem sourceItem=playlist.getItem(track);
								if(sourceItem!=null) {
									String listeningText=buildListeningText(sourceItem);
									if(listeningText.length()==0)
										listeningText=getString(R.string.listening_to, AppIconResolver.getLabel(this, defaultArtResId));
									intent=new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, listeningText);
								}
								else
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
							else
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

							if(intent!=null) {
								startActivity(intent);
								return true;
							}
						}
						break;
					default: {
						boolean logEvent=false;
						switch(groupId) {
							case 11:
								if(playlist!=null) {
									AudioItem sourceItem=playlist.getItem(track);
									if(sourceItem!=null&&sourceItem.isCacheable()&&!sourceItem.type.isLiveStream()) {
										//	Download the file.
										int requestCode=IdGenerator.next();

										Playlist theList=playlist;
										String itemTitle=sourceItem.title;

										//	Create a PendingIntent to start if the download succeeds.
										intent=new Intent("com.mivorio.dev130378.app196718.audio.action.PLAY", null, this, AudioService.class);
										intent.putExtra("com.mivorio.dev130378.app196718.extra.TRACK_INDEX", track);
										intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYER_TYPE", 3);
										if(theList!=null)
											intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_ID", theList.id);
										intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_MANAGER_PREFIX", Radio40671_PlaylistManager.getActionPrefix());
										if(itemTitle!=null&&!itemTitle.isEmpty())
											intent.putExtra("com.mivorio.dev130378.app196718.extra.TITLE", itemTitle);

										Intent loadIntent=Radio40671_PlaylistManager.buildLoadIntent(this, "Radio40671_playlist.json");
										// The play intent carries a PendingIntent that reloads
										// this screen's playlist file, along with the playlist id
										// and action prefix, so the play can be tied back to this
										// list.
										intent.putExtra("com.mivorio.dev130378.app196718.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

										PendingIntent autoPlayIntent=PendingIntent.getService(this, requestCode, intent, 0);
										if(autoPlayIntent!=null) {
											// A bound cache service is called directly; otherwise
											// the download is started through an intent with the
											// same uri, autoplay flag and play intent.
											if(audioCacheService!=null)
												audioCacheService.download(sourceItem.uri, false, true, autoPlayIntent);
											else {
												Intent downloadIntent=new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
												downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", sourceItem.uri);
												downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", true);
												downloadIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT", autoPlayIntent);
												startService(downloadIntent);
											}
											logEvent=true;
											break;
										}

										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}
								}
								break;
							case 12:
								if(playlist!=null) {
									AudioItem sourceItem=playlist.getItem(track);
									if(sourceItem!=null&&sourceItem.isCacheable()&&!sourceItem.type.isLiveStream()) {
										//	Download the file.
										if(audioCacheService!=null)
											audioCacheService.download(sourceItem.uri);
										else {
											intent=new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", sourceItem.uri);
											intent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false);
											startService(intent);
										}
										return true;
									}
								}
								break;
							case 13:
								if(playlist!=null&&audioCacheService!=null) {
									AudioItem sourceItem=playlist.getItem(track);
									if(sourceItem!=null) {
										audioCacheService.delete(sourceItem.uri);
										return true;
									}
								}
								break;
							case 14:
							case 15:
								playTrack(track);
								logEvent=true;
								break;
							case 16:
								// Pause and stop apply only when the service plays this list and
								// the chosen track is the current one.
								if(audioService!=null&&playlist!=null&&playlist.isSamePlaylist(audioService.getPlaylist())&&playlist.isCurrentIndex(track)) {
									audioService.playerType=3;
									audioService.setAutoPlay(false);
									intent=new Intent(audioService.getPauseAction(), null, Radio40671.this, audioService.getClass());
									startService(intent);
									return true;
								}
								break;
							case 17:
								if(audioService!=null&&playlist!=null&&playlist.isSamePlaylist(audioService.getPlaylist())&&playlist.isCurrentIndex(track)) {
									audioService.playerType=3;
									audioService.setAutoPlay(false);
									intent=new Intent(audioService.getStopAction(), null, Radio40671.this, audioService.getClass());
									startService(intent);
									return true;
								}
								break;
							case 18:
								if(audioService!=null&&playlist!=null) {
									boolean updated=false;
									// For the current track, playback seeks to 0 and the cached
									// position is reset too; for any other track only the cached
									// position is reset, which needs the cache service. Rows are
									// redrawn only if something changed.
									if(playlist.isSamePlaylist(audioService.getPlaylist())&&playlist.isCurrentIndex(track)) {
										//	Stop the item first if it is the current one.
										audioService.playerType=3;
										audioService.setAutoPlay(false);
										audioService.seekTo(0);
										if(audioCacheService!=null)
											audioCacheService.setPosition(playlist.getUri(track), 0);
										updated=true;
									}
									else if(audioCacheService!=null) {
										audioCacheService.setPosition(playlist.getUri(track), 0);
										updated=true;
									}
									if(updated) {
										RecyclerView.Adapter adapter=recyclerView.getAdapter();
										if(adapter!=null)
											adapter.notifyDataSetChanged();
									}
								}
								break;
							case 19:
								if(playlist!=null) {
									AudioItem sourceItem=playlist.getItem(track);
									if(sourceItem!=null) {
										if(audioCacheService!=null)
											audioCacheService.deleteFile(sourceItem.uri);
										else {
											intent=new Intent("com.mivorio.dev130378.app196718.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
											intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", sourceItem.uri);
											startService(intent);
										}
										return true;
									}
								}
								break;
							default:
								return super.onContextItemSelected(item);
						}

						if(logEvent) {
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						break;
					}
				}
			}
			else if(playlist!=null) {
				//	Show the track info.
				AudioItem sourceItem=playlist.getItem(track);
				if(sourceItem!=null) {
					sourceItem.type.isLiveStream();
					pendingTrackItem=sourceItem;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Does nothing unless the service plays this list. The title is written only when
	 * trackTitleView has been cleared. Callbacks are removed before reposting, so at most one poll
	 * is queued.
	 */
	private void refreshPlaybackUi() {
		if(audioService!=null&&isPlaylistPlaying()) {
			if(audioService.hasTrack()) {
				if(trackTitleView==null)
					setTrackTitle(audioService.getNowPlayingText());

				int position=audioService.getPosition();
				setCurrentTime(position!=-1 ? TimeFormatter.format(position) : "0:00");
				if(audioService.isPlaying()&&currentTimeView!=null) {
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
			else
				setCurrentTime("0:00");

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager receives the current list through its static setter before the SAVE action is
	 * sent, since the intent carries only the file name.
	 */
	private void savePlaylistState() {
		Intent intent=new Intent("com.mivorio.dev130378.app196718.Radio40671.PlaylistManager.action.SAVE", null, this, Radio40671_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app196718.PlaylistManager.extra.FILENAME", "Radio40671_playlist.json");

		Radio40671_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Without a menu item, the request is remembered in progressPending and shown by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if(refreshMenuItem!=null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending=false;
		}
		else
			//	Show it once the menu item is ready.
			progressPending=true;
	}

	private void hideRefreshProgress() {
		if(refreshMenuItem!=null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressPending=false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int item) {
		if(playlist!=null&&playlist.isValidIndex(item)) {
			AudioItem trackItem=playlist.getItem(item);
			if(trackItem!=null) {
				menu.setHeaderTitle(trackItem.title);

				menu.add(6, item, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if(ringtoneEnabled) {
				if(hasTelephony()) {
					menu.add(1, item, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if(notificationEnabled) {
				menu.add(2, item, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled) {
				menu.add(3, item, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled) {
				menu.add(4, item, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Off the UI thread, brings the cache service's records for each item into line with the files
	 * on disk and with the service's live state, then redraws the list if anything changed. The
	 * loop checks isCancelled on every step, because onStop cancels the task.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio40671 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated=false;
			Playlist playlist=owner.playlist;
			AudioService audioService=owner.audioService;
			if(playlist!=null&&owner.audioCacheService!=null) {
				boolean warnOnMissingFile=CachePrefs.isCachingEnabled();
				boolean recoverFailedDownload=CachePrefs.isAutoDownloadEnabled();

				if(audioService!=null) {
					boolean playlistPlaying=playlist.isSamePlaylist(audioService.getPlaylist());
					// trackItem is the service's current item only while this list is playing;
					// otherwise AudioItem.empty() is used for the matching.
					AudioItem trackItem=playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int size=playlist.size();
					for(int i=0; i<size&&!isCancelled(); ++i) {
						AudioItem item=playlist.getItem(i);
						if(item==null)
							continue;

						String fromUri=item.uri;
						boolean playingItem=item.matches(trackItem);
						if(owner.audioCacheService.hasItem(fromUri)) {
							CacheItem cacheItem=owner.audioCacheService.getItem(fromUri);
							if(cacheItem.cached) {
								String toUri=cacheItem.fileName;
								// fileFound is false whenever caching is disabled, so in that case
								// every cached entry is marked not downloaded.
								boolean fileFound=warnOnMissingFile&&owner.audioCacheService!=null&&toUri!=null&&toUri.length()>0&&new File(owner.audioCacheService.getPath(toUri)).exists();
								if(!fileFound) {
									//	Forget downloaded files that are missing.
									owner.audioCacheService.setDownloaded(fromUri, false);
									updated=true;
								}
							}
							else {
								// An entry marked DOWNLOADED but not cached is confirmed when its
								// file exists, and reset to NONE when it does not.
								if(cacheItem.state==CacheItem.CacheState.DOWNLOADED) {
									String toUri=cacheItem.fileName;
									boolean fileFound=warnOnMissingFile&&owner.audioCacheService!=null&&toUri!=null&&toUri.length()>0&&new File(owner.audioCacheService.getPath(toUri)).exists();
									if(fileFound)
										owner.audioCacheService.setDownloaded(fromUri, true);
									else {
										//	Reset to "no cache exists" state.
										owner.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
									}
									updated=true;
								}
							}

							CacheItem.CacheState cacheState=cacheItem.state;
							// With auto-download on, QUEUED cacheable non-live items are
							// downloaded again; PLAYING or STREAMING markers on items that are not
							// really playing become STOPPED.
							if(recoverFailedDownload&&cacheState==CacheItem.CacheState.QUEUED) {
								if(item.isCacheable())
									if(!item.type.isLiveStream())
										owner.audioCacheService.download(item.uri);
							}
							else if(cacheState==CacheItem.CacheState.PLAYING||cacheState==CacheItem.CacheState.STREAMING)
								if(!playlistPlaying||!playingItem) {
									owner.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
									updated=true;
								}
						}

						// The current item's state is rewritten from the service (STREAMING,
						// PLAYING or PAUSED); any other service state skips to the next item
						// without marking a change.
						if(playlistPlaying&&playingItem) {
							if(audioService.isPlaying())
								owner.audioCacheService.setState(fromUri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							else if(audioService.isPaused())
								owner.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
							else
								continue;
							updated=true;
						}
					}
				}
				else {
					// Without a bound audio service only the file checks run; play states are not
					// touched.
					int size=playlist.size();
					for(int i=0; i<size&&!isCancelled(); ++i) {
						AudioItem item=playlist.getItem(i);
						if(item==null)
							continue;

						String fromUri=item.uri;
						if(owner.audioCacheService.hasItem(fromUri)) {
							CacheItem cacheItem=owner.audioCacheService.getItem(fromUri);
							if(cacheItem.cached) {
								String toUri=cacheItem.fileName;
								boolean fileFound=warnOnMissingFile&&owner.audioCacheService!=null&&toUri!=null&&toUri.length()>0&&new File(owner.audioCacheService.getPath(toUri)).exists();
								if(!fileFound) {
									//	Forget downloaded files that are missing.
									owner.audioCacheService.setDownloaded(fromUri, false);
									updated=true;
								}
							}
							else {
								if(cacheItem.state==CacheItem.CacheState.DOWNLOADED) {
									String toUri=cacheItem.fileName;
									boolean fileFound=warnOnMissingFile&&owner.audioCacheService!=null&&toUri!=null&&toUri.length()>0&&new File(owner.audioCacheService.getPath(toUri)).exists();
									if(fileFound)
										owner.audioCacheService.setDownloaded(fromUri, true);
									else {
										//	Reset to "no cache exists" state.
										owner.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
									}
									updated=true;
								}
							}
						}
					}
				}
			}
			else if(owner.playlist!=null) {
				AudioCacheService cacheService=owner.audioCacheService;
			}

			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The redraw is skipped when the task was cancelled or nothing changed.
			boolean updated=(Boolean)result;
			if(!isCancelled()) {
				if(updated&&owner.recyclerView!=null) {
					RecyclerView.Adapter adapter=owner.recyclerView.getAdapter();
					if(adapter!=null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Forwards a live-stream lookup to showTrackInfo. For error codes -3 and -1 only, the address
	 * is recorded in lastBadHtml, which makes isNewBadHtml refuse it next time.
	 */
	final class TrackInfoResultListener implements TrackInfoListener {
		final Radio40671 radio;
		final AudioItem item;

		TrackInfoResultListener(Radio40671 radio, AudioItem audioItem) {
			this.radio = radio;
			this.item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo2 info) {
			this.radio.showTrackInfo(this.item, info);
		}

		@Override
		public final void onError(String html, int code) {
			if (code == -3 || code == -1) {
				this.radio.lastBadHtml = html;
			}
		}
	}

	/**
	 * Fills dialog 2 from a file or stream tag lookup: a null result leaves artist, album and year
	 * blank, and the stream block is always blank. It clears the pending fetch and replaces the
	 * progress dialog.
	 */
	final class TrackInfoLoadedCallback implements TrackInfoCallback {
		final Radio40671 radio;
		final AudioItem item;

		TrackInfoLoadedCallback(Radio40671 radio, AudioItem audioItem) {
			this.radio = radio;
			this.item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			this.radio.removeDialog(3);
			this.radio.pendingInfoTask = null;
			this.radio.trackInfoTitle = this.item.title;
			if (trackInfo != null) {
				this.radio.trackInfoArtist = trackInfo.artist;
				this.radio.trackInfoAlbum = trackInfo.album;
				this.radio.trackInfoYear = trackInfo.year;
			} else {
				this.radio.trackInfoArtist = "";
				this.radio.trackInfoAlbum = "";
				this.radio.trackInfoYear = "";
			}
			this.radio.trackInfoShoutcast = "";
			this.radio.trackInfoDescription = this.item.description;
			this.radio.trackInfoScrollY = 0;
			this.radio.showingTrackInfo = true;
			this.radio.pendingTrackItem = null;
			this.radio.showDialog(2);
		}
	}

	/**
	 * Used when an asset cannot be opened: it replaces the progress dialog with dialog 2, showing
	 * only the track's title and description.
	 */
	final class ShowTrackInfoRunnable implements Runnable {
		final Radio40671 radio;
		final AudioItem item;

		ShowTrackInfoRunnable(Radio40671 radio, AudioItem audioItem) {
			this.radio = radio;
			this.item = audioItem;
		}

		@Override
		public final void run() {
			this.radio.removeDialog(3);
			this.radio.pendingInfoTask = null;
			this.radio.pendingTrackItem = null;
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
	 * Posted when dialog 3 is prepared without a pending track; it closes the progress dialog and
	 * shows an error toast.
	 */
	final class TrackInfoErrorRunnable implements Runnable {
		final Radio40671 radio;

		TrackInfoErrorRunnable(Radio40671 radio) {
			this.radio = radio;
		}

		@Override
		public final void run() {
			this.radio.removeDialog(3);
			Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
