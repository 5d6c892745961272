package com.mivorio.dev130378.app196718;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the shared playlist through a MediaPlayer, by its action intents and by its bound methods,
 * and reports its state, position, track and errors by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	public enum FocusState { Focused, NoFocus }

	static final String PREFIX = "com.mivorio.dev130378.app196718.";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL = "audio";

	// The service that runs now, for the playlist managers' static calls.
	private static AudioService running;

	// 3 is a playlist handed over by a screen.
	public int playerType;
	PlaybackState status = PlaybackState.Stopped;
	FocusState focusState = FocusState.NoFocus;
	final FocusListener focusListener = new FocusListener();
	PlayerHelper adHelper;

	private Playlist playlist;
	// Waiting for a manager to load the list autoPlayId, then to play its track autoPlayIndex.
	private boolean autoPlay;
	private String autoPlayId;
	private int autoPlayIndex;
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;

	private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			pause(true);
		}
	};

	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (status == PlaybackState.Playing) {
				broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", getPosition()));
				handler.postDelayed(this, 1000L);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(noisyReceiver);
		handler.removeCallbacks(progressUpdater);
		release();
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			play(intent);
		} else if (getPauseAction().equals(action)) {
			pause(true);
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			skip();
		} else if (getPrevAction().equals(action)) {
			rewind();
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	public String getNextAction() {
		return PREFIX + "audio.action.NEXT";
	}

	public String getPrevAction() {
		return PREFIX + "audio.action.PREVIOUS";
	}

	public String getSkipAction() {
		return getNextAction();
	}

	public String getRewindAction() {
		return getPrevAction();
	}

	int getUrlType() {
		return 1;
	}

	int getLocalType() {
		return 2;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getSavedRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public AudioItem getCurrentItem() {
		return (playlist != null) ? playlist.getCurrentItem() : null;
	}

	// The current track's title, or no_track when there is none.
	public String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		return (item != null && item.title != null) ? item.title : getString(R.string.no_track);
	}

	// A track is loaded: preparing, playing or paused.
	public boolean hasTrack() {
		return status != PlaybackState.Stopped && getCurrentItem() != null;
	}

	public PlaybackState getState() {
		return status;
	}

	public boolean isPlaying() {
		return status == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return status == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return status == PlaybackState.Stopped;
	}

	public boolean isPreparing() {
		return status == PlaybackState.Preparing;
	}

	public boolean isPlayingOrPreparing() {
		return status == PlaybackState.Playing || status == PlaybackState.Preparing;
	}

	// A track is under way: playing or preparing.
	public boolean isActive() {
		return isPlayingOrPreparing();
	}

	// Still loading the track it was asked to play.
	public boolean isLoading() {
		return isPreparing();
	}

	// Playing from the network rather than from a file here.
	public boolean isStreaming() {
		AudioItem item = getCurrentItem();
		return isPlaying() && item != null && item.isRemote() && getCachedPath(item) == null;
	}

	/**
	 * The item's downloaded file in the shared cache map ("audio_cache.dat", which every screen
	 * makes the cache service's current file), or null when it has none that still exists.
	 */
	private static String getCachedPath(AudioItem item) {
		AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
		if (map != null && map.isDownloaded(item.uri)) {
			String path = map.getPath(item.uri);
			if (new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	// ms; -1 when no track is loaded.
	public int getPosition() {
		return (adHelper != null && (status == PlaybackState.Playing || status == PlaybackState.Paused))
				? adHelper.player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return (adHelper != null && status != PlaybackState.Preparing) ? adHelper.player.getDuration() : -1;
	}

	public void seekTo(int ms) {
		if (adHelper != null && adHelper.supports(PlayerCapabilities.Capability.SEEK_TO)) {
			adHelper.seekTo(ms);
			broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
		}
	}

	/**
	 * Plays the TRACK_INDEX track, or the current one without it. The paused track that the player
	 * holds resumes, a playing one goes on; an index the playlist lacks is refused. A play intent
	 * for another list that brings the intent loading it (a download's autoplay) loads that list
	 * first and plays the track once it is loaded.
	 */
	void play(Intent intent) {
		PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
		String id = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
		if (load != null && (playlist == null || !TextUtils.equals(playlist.id, id))) {
			autoPlay = true;
			autoPlayId = id;
			autoPlayIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
			try {
				load.send();
			} catch (PendingIntent.CanceledException e) {
				autoPlay = false;
			}
			return;
		}
		if (playlist == null) {
			return;
		}
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
		if (index == -1 && playlist.size() > 0) {
			index = 0;
		}
		if (!playlist.isValidIndex(index)) {
			return;
		}
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		// The screens set the list's index before they ask to play, so the player's own track tells.
		boolean loaded = adHelper != null && adHelper.item == playlist.getItem(index);
		if (loaded && status == PlaybackState.Paused) {
			requestFocus();
			adHelper.player.start();
			setStatus(PlaybackState.Playing);
			updateNotification(getNowPlayingText());
			startProgressUpdates();
		} else if (!loaded || status == PlaybackState.Stopped) {
			playlist.setCurrentIndex(index);
			startTrack();
		}
	}

	// Plays the url of the intent's data on its own, outside any playlist.
	void playUrl(Intent intent) {
		AudioItem item = new AudioItem();
		item.uri = intent.getDataString();
		item.title = item.uri;
		Playlist single = new Playlist();
		single.id = item.uri;
		single.items.add(item);
		single.setCurrentIndex(0);
		playlist = single;
		playerType = item.isRemote() ? getUrlType() : getLocalType();
		startTrack();
	}

	// true also gives up audio focus: the user paused. A transient loss of focus keeps it.
	void pause(boolean abandonFocus) {
		if (status == PlaybackState.Playing) {
			adHelper.player.pause();
			setStatus(PlaybackState.Paused);
			onPlaybackPaused();
			updateNotification(getNowPlayingText());
		}
		if (abandonFocus) {
			onFocusRegained();
		}
	}

	void pauseIfPlaying() {
		if (status == PlaybackState.Playing) {
			pause(true);
		}
	}

	void playIfPaused(Intent intent) {
		if (status == PlaybackState.Paused) {
			play(intent);
		}
	}

	void stop() {
		boolean wasActive = status != PlaybackState.Stopped;
		release();
		setStatus(PlaybackState.Stopped);
		onFocusRegained();
		if (wasActive) {
			onPlaybackStopped();
		}
		stopForeground(true);
		stopSelf();
	}

	// Next track; it plays if a track was loaded.
	void skip() {
		if (playlist != null) {
			playlist.advance(Playlist.AdvanceMode.MANUAL);
			changeTrack();
		}
	}

	// Previous track; it plays if a track was loaded.
	void rewind() {
		if (playlist != null) {
			playlist.previous();
			changeTrack();
		}
	}

	private void changeTrack() {
		if (status != PlaybackState.Stopped) {
			startTrack();
		} else {
			broadcastTrack();
		}
	}

	private void startTrack() {
		AudioItem item = getCurrentItem();
		String previousSource = (adHelper != null) ? adHelper.source : null;
		release();
		if (item == null) {
			stop();
			return;
		}
		MediaPlayer player = new MediaPlayer();
		player.setAudioAttributes(getAudioAttributes());
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer player) {
				player.start();
				AudioService.this.onPrepared(player);
			}
		});
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		adHelper = new PlayerHelper(player, item);
		try {
			if (item.isAsset()) {
				String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				// A downloaded track plays from its file in the cache, without the network.
				String cached = getCachedPath(item);
				player.setDataSource(cached != null ? cached : item.uri);
			}
			onSourceChanged(previousSource);
			setStatus(PlaybackState.Preparing);
			broadcastTrack();
			requestFocus();
			updateNotification(getNowPlayingText());
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void release() {
		handler.removeCallbacks(progressUpdater);
		if (adHelper != null) {
			adHelper.player.release();
			adHelper = null;
			onPlaybackReset();
		}
	}

	// The player has started its prepared track.
	@Override
	public void onPrepared(MediaPlayer player) {
		setStatus(PlaybackState.Playing);
		updateNotification(getNowPlayingText());
		startProgressUpdates();
	}

	// At the end of a track the list moves on; past its end playback stops.
	@Override
	public void onCompletion(MediaPlayer player) {
		onPlaybackCompleted();
		playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
		if (playlist.getCurrentIndex() != -1) {
			startTrack();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
				getString(R.string.error_playing_track, getNowPlayingText())));
		stop();
		return true;
	}

	void setStatus(PlaybackState state) {
		status = state;
		if (playlist != null) {
			playlist.playerState = state;
		}
		broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void broadcastTrack() {
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
	}

	private void broadcast(Intent intent) {
		broadcastManager.sendBroadcast(intent);
	}

	void startProgressUpdates() {
		handler.removeCallbacks(progressUpdater);
		handler.post(progressUpdater);
	}

	// The now-playing notification, with previous, pause or play, and next.
	void updateNotification(String text) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.audio_notification_channel),
					NotificationManager.IMPORTANCE_LOW));
		}
		boolean playing = status == PlaybackState.Playing || status == PlaybackState.Preparing;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(text)
				.setOngoing(playing)
				.addAction(android.R.drawable.ic_media_previous, getString(R.string.previous), action(getRewindAction()))
				.addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
						getString(playing ? R.string.pause : R.string.play), action(playing ? getPauseAction() : getPlayAction()))
				.addAction(android.R.drawable.ic_media_next, getString(R.string.next), action(getSkipAction()));
		startForeground(NOTIFICATION_ID, builder.build());
	}

	private PendingIntent action(String action) {
		return PendingIntent.getService(this, IdGenerator.next(), new Intent(action, null, this, getClass()), 0);
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
	}

	AudioFocusRequest getFocusRequest() {
		return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(getAudioAttributes())
				.setOnAudioFocusChangeListener(focusListener).build();
	}

	void requestFocus() {
		if (focusState != FocusState.Focused && focusListener.requestFocus(getFocusRequest())) {
			focusState = FocusState.Focused;
		}
	}

	// Focus is given up once playback no longer needs it.
	void onFocusRegained() {
		if (focusState == FocusState.Focused && focusListener.abandonFocus()) {
			focusState = FocusState.NoFocus;
		}
	}

	protected void onPositionChanged(String previousSource, long previousPosition) {
	}

	protected void onSourceChanged(String previousSource) {
	}

	protected void onPlaybackReset() {
	}

	protected void onPlaybackPaused() {
	}

	protected void onPlaybackCompleted() {
	}

	protected void onPlaybackStopped() {
	}

	/**
	 * A manager has loaded a playlist: a service waiting for that list (auto-play) takes it and
	 * plays the track it was asked for. Managers call this from their worker thread.
	 */
	public static void onPlaylistLoaded(final Playlist playlist) {
		final AudioService service = running;
		if (service != null && playlist != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					if (service.autoPlay && TextUtils.equals(service.autoPlayId, playlist.id)) {
						service.autoPlay = false;
						service.playlist = playlist;
						service.playerType = 3;
						playlist.setCurrentIndex(service.autoPlayIndex);
						service.startTrack();
					}
				}
			});
		}
	}

	public static void onPlaylistExpanded(Playlist playlist) {
		onPlaylistLoaded(playlist);
	}

	/**
	 * Gains and gives up audio focus for the service, and pauses it while another app has it.
	 */
	final class FocusListener implements AudioManager.OnAudioFocusChangeListener {
		private AudioManager audioManager() {
			return (AudioManager) getSystemService(AUDIO_SERVICE);
		}

		boolean requestFocus(AudioFocusRequest request) {
			return audioManager().requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean requestFocus(int streamType) {
			return audioManager().requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
					== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus(AudioFocusRequest request) {
			return audioManager().abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus() {
			return audioManager().abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		// The track was playing when another app took focus for a while.
		private boolean resumeOnGain;

		@Override
		public void onAudioFocusChange(int change) {
			if (change == AudioManager.AUDIOFOCUS_LOSS) {
				resumeOnGain = false;
				focusState = FocusState.NoFocus;
				pause(false);
			} else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				resumeOnGain = status == PlaybackState.Playing;
				pause(false);
			} else if (change == AudioManager.AUDIOFOCUS_GAIN) {
				if (resumeOnGain && status == PlaybackState.Paused && adHelper != null) {
					adHelper.player.start();
					setStatus(PlaybackState.Playing);
					updateNotification(getNowPlayingText());
					startProgressUpdates();
				}
				resumeOnGain = false;
			}
		}
	}

	/**
	 * The MediaPlayer of the current track and what it can do: a live stream cannot seek.
	 */
	final class PlayerHelper {
		final MediaPlayer player;
		final String source;
		final AudioItem item;

		PlayerHelper(MediaPlayer player, AudioItem item) {
			this.player = player;
			this.item = item;
			this.source = item.uri;
		}

		boolean supports(PlayerCapabilities.Capability capability) {
			return capability == PlayerCapabilities.Capability.SEEK_TO && !item.type.isLiveStream();
		}

		void seekTo(int ms) {
			long previousPosition = player.getCurrentPosition();
			player.seekTo(ms);
			onPositionChanged(source, previousPosition);
		}
	}
}
