package com.mivorio.dev130378.app196718;

/**
 * Fills the track-info fields for one item and then shows dialog 2.
 */
final class Radio40674$16 implements TrackInfoCallback
{
	final Radio40674 radio;
	final AudioItem item;
	
	Radio40674$16(Radio40674 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		Radio40674.access$5200(radio);
		radio.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else
		{
			// With no track info, the fields are set to empty strings, so none is ever null after
			// this call.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Always cleared on this path, whatever trackinfo holds.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio40674.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio40674.access$5400(radio);
		radio.showDialog(2);
	}
}
