package com.mivorio.dev130378.app196718;

/**
 * The tags of an audio file. A tag the file does not have is null.
 */
public class TrackInfo {

	public String title;
	public String artist;
	public String album;
	public String year;
}
