package com.mivorio.dev130378.app196718;

final class Radio40678$15 implements RemoteInfoTask.ResultListener {
	final Radio40678 radio;

	final AudioItem item;

	Radio40678$15(Radio40678 radio$value, AudioItem audioItem) {
		radio = radio$value;
		item = audioItem;
	}

	@Override
	public final void onResolved(TrackInfo2 trackInfo) {
		Radio40678.access$3100(radio, item, trackInfo);
	}

	@Override
	public final void onUrlResult(String responseBodyPart, int contentLength) {
		// Only lengths -3 and -1 store the body part in lastBadHtml. Any other value leaves the
		// previously stored one unchanged.
		switch (contentLength) {
			case -3:
			case -1:
				radio.lastBadHtml = responseBodyPart;
				break;
		}
	}
}
