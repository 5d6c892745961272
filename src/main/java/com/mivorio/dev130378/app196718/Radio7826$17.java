package com.mivorio.dev130378.app196718;

final class Radio7826$17
	implements Runnable
{	
	final Radio7826 activity;
	final AudioItem item;

	Radio7826$17(Radio7826 radio, AudioItem audioitem)
	{
		activity = radio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Same display as a lookup without a result: artist, album and year are blanked, and title
		// and description come from the item.
		activity.removeDialog(3);
		Radio7826.access$5200(activity);
		Radio7826.access$5400(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Radio7826.access$5000(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
