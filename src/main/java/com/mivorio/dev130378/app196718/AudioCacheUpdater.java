package com.mivorio.dev130378.app196718;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED records in the cache file AUDIO_CACHE_FILENAME that KEY (a uri) is downloaded to
 * PATH, and writes that file. The map registered under the name is updated in place; without one
 * the file is read first (or a new map started). It broadcasts SAVED, or ERROR when a parameter
 * is missing or the file cannot be read or written, with all the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/**
	 * Started with startForegroundService, so the service enters the foreground at once. It
	 * leaves it when it stops after its last request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.status_updating_cache))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setShowWhen(false)
				.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.PATH");
		if (!"com.mivorio.dev130378.app196718.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
				|| fileName == null || fileName.length() <= 0 || key == null || key.length() <= 0
				|| path == null || path.length() <= 0) {
			broadcast("com.mivorio.dev130378.app196718.AudioCacheUpdater.broadcast.ERROR", intent);
			return;
		}
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				map = new AudioCacheMap(null);
				File file = getFileStreamPath(fileName);
				if (file.exists()) {
					InputStream in = new FileInputStream(file);
					try {
						map.read(in);
					} finally {
						in.close();
					}
				}
			}
			// The map keeps names within the cache folder.
			map.setFileName(key, new File(path).getName());
			map.setDownloaded(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				map.write(out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			broadcast("com.mivorio.dev130378.app196718.AudioCacheUpdater.broadcast.ERROR", intent);
			return;
		}
		broadcast("com.mivorio.dev130378.app196718.AudioCacheUpdater.broadcast.SAVED", intent);
	}

	private void broadcast(String action, Intent request) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
