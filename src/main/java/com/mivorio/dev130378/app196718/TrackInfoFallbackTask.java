package com.mivorio.dev130378.app196718;

final class TrackInfoFallbackTask
	implements Runnable
{

	final Radio40672 owner;
	final AudioItem item;

	TrackInfoFallbackTask(Radio40672 dr, AudioItem ai)
	{
		owner = dr;
		item = ai;
	}


	@Override
	public final void run()
	{
        // Same sequence as the loaded callback, except that artist, album, year and shoutcast are
        // always empty because no lookup result exists.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.hideProgress();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
