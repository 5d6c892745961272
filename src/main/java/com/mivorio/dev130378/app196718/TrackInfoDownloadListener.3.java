package com.mivorio.dev130378.app196718;

/**
 * Passes the download results for one item on to its Radio7832 owner.
 */
final class TrackInfoDownloadListener implements com.mivorio.dev130378.app196718.Downloader.DownloadListener2
{
	final Radio7832 owner;
	final AudioItem item;

	TrackInfoDownloadListener(Radio7832 owner, AudioItem item)
	{
		this.owner = owner;
		this.item  = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo2)
	{
		owner.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onDownloadStatus(String html, int statusCode)
	{
		// Only status codes -3 and -1 store the response HTML. Other codes leave lastBadHtml
		// unchanged.
		if ( (statusCode == -3) || (statusCode == -1) )
			owner.lastBadHtml = html;
	}
}
