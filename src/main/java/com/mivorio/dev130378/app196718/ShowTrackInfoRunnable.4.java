package com.mivorio.dev130378.app196718;

/**
 * Shows the item's own title and description without a lookup. All other fields are blank.
 */
final class ShowTrackInfoRunnable implements Runnable
{
	final Radio7832 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio7832 owner, AudioItem item)
	{
		this.owner = owner;
		this.item  = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.dismissTrackInfoProgress();
		owner.updateTrackInfoUi();
		// Every field is reset so nothing from the previously shown track remains.
		owner.trackTitle = item.title;
		owner.trackArtist  = "";
		owner.trackAlbum   = "";
		owner.trackYear    = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
