/*
 * Plays soundboard audio on top of AudioService, driven by action strings in start intents that
 * onStartCommand maps to play, pause, skip, stop, rewind, URL and conditional pause or play calls.
 * While alive it listens for audio-becoming-noisy broadcasts and turns them into a pause by
 * calling onStartCommand itself. From API 26 audio focus uses one cached AudioFocusRequest; older
 * versions request focus for the music stream. When the player is prepared the status becomes
 * Playing, the notification updates and progress updates start; the other playback hooks are
 * empty.
 */
package com.mivorio.dev130378.app196718;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	protected AudioFocusRequest focusRequest = null;

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get a binder wrapping this service instance.
		return new ServiceBinder<SoundboardService>(this);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unmatched action does nothing, and the return value is the same
		// either way.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app196718.soundboard.action.PLAY".equals(action))
				play(intent);
			else if ("com.mivorio.dev130378.app196718.soundboard.action.PAUSE".equals(action))
				pause(true);
			else if ("com.mivorio.dev130378.app196718.soundboard.action.SKIP".equals(action))
				skip();
			else if ("com.mivorio.dev130378.app196718.soundboard.action.STOP".equals(action))
				stop();
			else if ("com.mivorio.dev130378.app196718.soundboard.action.REWIND".equals(action))
				rewind();
			else if ("com.mivorio.dev130378.app196718.soundboard.action.URL".equals(action))
				playUrl(intent);
			else if ("com.mivorio.dev130378.app196718.soundboard.action.PAUSE_IF_PLAYING".equals(action))
				pauseIfPlaying();
			else if ("com.mivorio.dev130378.app196718.soundboard.action.PLAY_IF_PAUSED".equals(action))
				playIfPaused(intent);
		}
		// Don't recreate the service after it has been killed.
		return START_NOT_STICKY;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Registered on the application context, which onDestroy also uses to unregister; a failed
		// registration is swallowed and leaves the service without noisy pauses.
		try {
			getApplicationContext().registerReceiver(this.noisyReceiver,
				new IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception e) {}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// An exception, for example when registration had failed, is ignored so destruction
			// continues.
			getApplicationContext().unregisterReceiver(this.noisyReceiver);
		} catch (Exception e) {}
	}
	@Override
	final void play(Intent intent) {
		// When already playing, the current helper is rewound to 0 if it supports seeking, before
		// the base class handles the new intent.
		if (status == PlaybackState.Playing && adHelper != null) {
			if (adHelper.supports(PlayerCapabilities.Capability.SEEK_TO))
				adHelper.seekTo(0);
		}
		super.play(intent);
	}
	@Override
	public void onPrepared(MediaPlayer player) {
		setStatus(PlaybackState.Playing);
		updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");

		startProgressUpdates();
	}
	/**
	 * These final hooks do nothing here, and subclasses cannot override them.
	 */
	@Override
	protected final void onPositionChanged(String previousSource, long previousPosition) {}
	@Override
	protected final void onSourceChanged(String previousSource) {}
	@Override
	protected final void onPlaybackReset() {}
	@Override
	protected final void onPlaybackPaused() {}
	@Override
	protected final void onPlaybackCompleted() {}
	@Override
	protected final void onPlaybackStopped() {}
	@Override
	public final String getPlayAction() {
		return "com.mivorio.dev130378.app196718.soundboard.action.PLAY";
	}
	@Override
	public final String getPauseAction() {
		return "com.mivorio.dev130378.app196718.soundboard.action.PAUSE";
	}
	@Override
	public final String getStopAction() {
		return "com.mivorio.dev130378.app196718.soundboard.action.STOP";
	}
	@Override
	public final String getSkipAction() {
		return "com.mivorio.dev130378.app196718.soundboard.action.SKIP";
	}
	@Override
	public final String getRewindAction() {
		return "com.mivorio.dev130378.app196718.soundboard.action.REWIND";
	}
	@Override
	final AudioFocusRequest getFocusRequest() {
		// Built once and reused, because abandoning focus on API 26+ passes the same request
		// object as the one used to gain it.
		if (focusRequest == null) {
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
			.setAudioAttributes(getAudioAttributes())
			.setAcceptsDelayedFocusGain(true)
			.setWillPauseWhenDucked(true)
			.setOnAudioFocusChangeListener(focusListener)
			.build();
		}
		return focusRequest;
	}
	@Override
	final void requestFocus() {
		// Skipped when already focused or without a listener; focusState changes only if the
		// request succeeds.
		if (Build.VERSION.SDK_INT >= 26) {
			if (focusState != FocusState.Focused && focusListener != null) {
				if (focusListener.requestFocus(getFocusRequest()))
					focusState = FocusState.Focused;
			}
		}
		else {
			if (focusState != FocusState.Focused && focusListener != null) {
				if (focusListener.requestFocus(AudioManager.STREAM_MUSIC))
					focusState = FocusState.Focused;
			}
		}
	}
	@Override
	final void onFocusRegained() {
		// Gives focus up only when currently focused; focusState becomes NoFocus only if
		// abandoning succeeds.
		if (Build.VERSION.SDK_INT >= 26) {
			if (focusState == FocusState.Focused && focusListener != null) {
				if (focusListener.abandonFocus(getFocusRequest()))
					focusState = FocusState.NoFocus;
			}
		}
		else {
			if (focusState == FocusState.Focused && focusListener != null) {
				if (focusListener.abandonFocus())
					focusState = FocusState.NoFocus;
			}
		}
	}
	@Override
	final int getUrlType() {
		return 1;
	}
	@Override
	final int getLocalType() {
		return 2;
	}

	/**
	 * Turns noisy-audio broadcasts into the PAUSE action, handled in process through
	 * onStartCommand instead of starting the component named on the intent.
	 */
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				Intent i = new Intent("com.mivorio.dev130378.app196718.soundboard.action.PAUSE", null, context, AudioService.class);
				i.putExtra("com.mivorio.dev130378.app196718.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(i, 0, 0);
			}
		}
	};
}
