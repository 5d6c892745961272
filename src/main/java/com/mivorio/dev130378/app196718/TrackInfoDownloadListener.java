package com.mivorio.dev130378.app196718;

final class TrackInfoDownloadListener implements DownloadController.DownloadListener2
{
	final Radio7821 radio;
	final AudioItem item;
	
	TrackInfoDownloadListener(Radio7821 r, AudioItem i) {
		radio = r;
		item = i;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
	{
		radio.showTrackInfoDialog(item, trackInfo);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only codes -3 and -1 record the URL in lastBadUrl. All other codes leave it unchanged.
		switch (errorCode) {
		// Remember the URL as bad for these error codes.
		case -3:
		case -1:
			radio.lastBadUrl = url;
			break;

		default:
			break;
		}
	}
}
