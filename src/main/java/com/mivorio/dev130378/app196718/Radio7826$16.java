package com.mivorio.dev130378.app196718;

final class Radio7826$16
	implements TrackInfoCallback
{	
	final Radio7826 activity;
	final AudioItem item;

	Radio7826$16(Radio7826 radio, AudioItem audioitem)
	{
		activity = radio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		Radio7826.access$5200(activity);
		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier track are not
		// shown. Title and description always come from the item.
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Radio7826.access$5000(activity);
		activity.showingTrackInfo = true;
		Radio7826.access$5400(activity);
		activity.showDialog(2);
	}
}
