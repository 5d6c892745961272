package com.mivorio.dev130378.app196718;

/**
 * The cache entry of one uri: its state, the name of its file in the cache folder and whether
 * that file is downloaded and kept.
 */
public class CacheItem {

	/**
	 * QUEUED to CANCELLED follow a download; NONE, STREAMING, PLAYING, PAUSED and STOPPED are set
	 * by the player screens to match the audio service.
	 */
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, READY, ERROR, CANCELLED
	}

	public CacheState state = CacheState.NONE;
	public String fileName = "";
	public boolean cached;

	/**
	 * A new entry with no state and no file, for uris the cache does not know.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
