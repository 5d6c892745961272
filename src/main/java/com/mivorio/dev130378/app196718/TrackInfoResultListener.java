package com.mivorio.dev130378.app196718;

final class TrackInfoResultListener implements TrackInfoFetcher.ResultListener {
	final Radio241257 radio;
	final AudioItem item;

	TrackInfoResultListener(Radio241257 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		radio.showTrackInfoDialog(item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the html in radio.lastBadHtml; other codes are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

}
