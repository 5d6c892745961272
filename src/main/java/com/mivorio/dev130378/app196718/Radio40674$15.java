package com.mivorio.dev130378.app196718;

/**
 * Receives the outcome of a TrackInfo2Fetcher request for one audio item.
 */
final class Radio40674$15 implements TrackInfo2Fetcher.ResultListener
{
	final Radio40674 radio;
	final AudioItem item;
	
	Radio40674$15(Radio40674 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStatus(String html, int code)
	{
		switch(code)
		{
		// Only codes -3 and -1 record the returned HTML; all other codes are ignored.
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}

	@Override
	public final void onResult(TrackInfo2 trackinfo2)
	{
		radio.showTrackInfo(item, trackinfo2);
	}
}
