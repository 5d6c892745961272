package com.mivorio.dev130378.app196718;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files into a new AudioCacheMap, registers it with
 * AudioCacheService.putCacheMap under the file name and then broadcasts LOADED. A missing file
 * gives FILE_NOT_FOUND, an unreadable one ERROR. Every broadcast carries the request's extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.FILENAME");
		if (fileName == null || fileName.length() <= 0) {
			broadcast("com.mivorio.dev130378.app196718.AudioCacheLoader.broadcast.ERROR", intent);
			return;
		}
		File file = getFileStreamPath(fileName);
		if (!file.exists()) {
			broadcast("com.mivorio.dev130378.app196718.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
			return;
		}
		AudioCacheMap map = new AudioCacheMap(null);
		try {
			InputStream in = new FileInputStream(file);
			try {
				map.read(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			broadcast("com.mivorio.dev130378.app196718.AudioCacheLoader.broadcast.ERROR", intent);
			return;
		}
		// The service finds the loaded map in the registry when LOADED arrives.
		AudioCacheService.putCacheMap(fileName, map);
		broadcast("com.mivorio.dev130378.app196718.AudioCacheLoader.broadcast.LOADED", intent);
	}

	private void broadcast(String action, Intent request) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
