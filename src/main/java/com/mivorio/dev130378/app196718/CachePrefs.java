package com.mivorio.dev130378.app196718;

import android.os.Environment;

/**
 * The cache settings. The app has no settings screen, so downloads are always kept and queued
 * downloads are always resumed; the cache itself needs the external storage.
 */
public class CachePrefs {

	/**
	 * Downloaded files are kept while they exist.
	 */
	public static boolean isCachingEnabled() {
		return true;
	}

	/**
	 * Entries left QUEUED are downloaded again.
	 */
	public static boolean isAutoDownloadEnabled() {
		return true;
	}

	/**
	 * The cache folder lies on the external storage, so it is usable only while that is mounted.
	 */
	public static boolean isCacheAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
