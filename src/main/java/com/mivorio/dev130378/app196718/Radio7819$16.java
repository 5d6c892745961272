package com.mivorio.dev130378.app196718;

final class Radio7819$16 implements TrackInfoCallback
{

	final Radio7819 radio;
	final AudioItem item;


	Radio7819$16(Radio7819 radio7819, AudioItem audioitem)
	{
		radio = radio7819;
		item = audioitem;
	}

	/**
	 * Title and description always come from the item, never from the lookup.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		Radio7819.clearTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		// A null result shows artist, album and year empty rather than keeping an earlier track's
		// values.
		if (trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio7819.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio7819.hideTrackInfoViews(radio);
		radio.showDialog(2);
	}
}
