package com.mivorio.dev130378.app196718;

final class Radio7819$17
	implements Runnable
{

	final Radio7819 radio;
	final AudioItem item;


	Radio7819$17(Radio7819 radio7819, AudioItem audioitem)
	{
		radio = radio7819;
		item = audioitem;
	}

	/**
	 * Shows only the item's own title and description; every lookup field is blanked.
	 */
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio7819.clearTrackInfo(radio);
		Radio7819.hideTrackInfoViews(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio7819.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
