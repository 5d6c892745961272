package com.mivorio.dev130378.app196718;

/**
 * Bound to one Radio7819 and AudioItem for a single lookup.
 */
final class Radio7819$15 implements Downloader.DownloadListener2
{

	final Radio7819 radio;
	final AudioItem item;


	Radio7819$15(Radio7819 radio7819, AudioItem audioitem)
	{
		radio = radio7819;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2)
	{
		Radio7819.showTrackInfo(radio, item, trackinfo2);
	}

	/**
	 * Other codes leave lastBadHtml holding its previous value.
	 */
	@Override
	public final void onError(String html, int errorCode)
	{
		// Only error codes -3 and -1 keep the response text.
		if (errorCode == -3 || errorCode == -1)
		{
			radio.lastBadHtml = html;
		}
	}
}
