package com.mivorio.dev130378.app196718;

/**
 * Receives the tags of a file, on the main thread; null when they could not be read.
 */
public interface TrackInfoCallback {

	void onTrackInfo(TrackInfo info);
}
