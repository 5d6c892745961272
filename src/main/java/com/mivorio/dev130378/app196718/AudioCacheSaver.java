package com.mivorio.dev130378.app196718;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files, then broadcasts SAVED. With no map registered there is nothing to save and
 * CANCELLED is sent; a missing name or a failed write gives ERROR. Every broadcast carries the
 * request's extras.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Started with startForegroundService, so the service enters the foreground at once. It
	 * leaves it when it stops after its last request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.status_updating_cache))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setShowWhen(false)
				.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.FILENAME");
		if (fileName == null || fileName.length() <= 0) {
			broadcast("com.mivorio.dev130378.app196718.AudioCacheSaver.broadcast.ERROR", intent);
			return;
		}
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		if (map == null) {
			broadcast("com.mivorio.dev130378.app196718.AudioCacheSaver.broadcast.CANCELLED", intent);
			return;
		}
		try {
			OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				map.write(out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			broadcast("com.mivorio.dev130378.app196718.AudioCacheSaver.broadcast.ERROR", intent);
			return;
		}
		broadcast("com.mivorio.dev130378.app196718.AudioCacheSaver.broadcast.SAVED", intent);
	}

	private void broadcast(String action, Intent request) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
