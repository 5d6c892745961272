package com.mivorio.dev130378.app196718;

/**
 * Statistics of a live stream as its server reports them, or what the metadata of a file gives
 * (bitrate and title). A status of 0 counts as offline.
 */
public class TrackInfo2 {

	/** Shared result for "no information"; callers compare with it by reference. */
	private static final TrackInfo2 EMPTY = new TrackInfo2();

	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbit/s. */
	public int bitrate;

	String songTitle = "";

	/**
	 * The title now playing; empty, never null, when there is none.
	 */
	public String getSongTitle() {
		return songTitle;
	}

	public static TrackInfo2 empty() {
		return EMPTY;
	}
}
