package com.mivorio.dev130378.app196718;

/**
 * Told of every change of a cache entry's state.
 */
public interface CacheEventCallback {

	void onStatusChanged(String file, CacheItem.CacheState state);
}
