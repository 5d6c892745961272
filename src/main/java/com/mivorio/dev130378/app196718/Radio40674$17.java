package com.mivorio.dev130378.app196718;

/**
 * Shows dialog 2 with only the item's title and description; all other fields are cleared.
 */
final class Radio40674$17 implements Runnable
{
	final Radio40674 radio;
	final AudioItem item;
	
	Radio40674$17(Radio40674 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio40674.access$5200(radio);
		// Called here before the fields are set, unlike the callback that receives track info.
		Radio40674.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio40674.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
