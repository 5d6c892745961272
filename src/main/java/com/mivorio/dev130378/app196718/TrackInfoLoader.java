package com.mivorio.dev130378.app196718;

/**
 * Marks a service that looks after the tracks' local data (AudioCacheService).
 */
public interface TrackInfoLoader {
}
