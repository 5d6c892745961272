package com.mivorio.dev130378.app196718;

final class TrackInfoLoadedCallback
	implements TrackInfoCallback
{

	final AudioItem item;

	final Radio40672 owner;

	TrackInfoLoadedCallback(Radio40672 dr, AudioItem ai)
	{
		owner = dr;
		item = ai;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo track_info)
	{
        // Dialog 3 is removed before dialog 2 is shown. A null track_info leaves artist, album and
        // year empty, and the title and description always come from the item.
        owner.removeDialog(3);
        owner.resetTrackInfo();

        owner.trackInfoTitle = item.title;
        if(track_info != null)
        {
            owner.trackInfoArtist = track_info.artist;
            owner.trackInfoAlbum = track_info.album;
            owner.trackInfoYear = track_info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // The flag is set only after the views are updated, and before the progress is hidden and
        // the dialog is shown.
        owner.showingTrackInfo = true;
        owner.hideProgress();
        owner.showDialog(2);
	}
}
