package com.mivorio.dev130378.app196718;

/**
 * Receives the result of a track-info lookup as a TrackInfo2.
 */
public interface TrackInfoListener {

	/**
	 * Called on the main thread with the result, or with TrackInfo2.empty() when there is none.
	 */
	void onTrackInfo(TrackInfo2 info);

	/**
	 * Called before onTrackInfo when a live stream's status page could not be had: html is the
	 * stream url whose status page failed, code one of RemoteInfoTask's error codes.
	 */
	default void onError(String html, int code) {
	}
}
