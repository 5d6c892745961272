package com.mivorio.dev130378.app196718;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Radio7832 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(Radio7832 owner, AudioItem item)
	{
		this.owner = owner;
		this.item  = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		// Dialog 3 is removed first, and showDialog(2) comes last, so the dialog opens with the
		// fields already filled.
		owner.removeDialog(3);
		owner.dismissTrackInfoProgress();
		owner.trackTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackArtist  = trackInfo.artist;
			owner.trackAlbum   = trackInfo.album;
			owner.trackYear    = trackInfo.year;
		}
		else
				owner.trackArtist = owner.trackAlbum = owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.updateTrackInfoUi();
		owner.showDialog(2);
	}
}
