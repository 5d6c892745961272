package com.mivorio.dev130378.app196718;

/**
 * Passes a remote lookup result to Radio7825 for the item given at construction.
 */
final class TrackInfoResultListener
		implements RemoteInfoTask.ResultListener
	{

	@Override
	public final void onResult(RemoteTrackInfo trackinfo) {
		Radio7825.showTrackInfo(radio, item, trackinfo);
	}

	@Override
	public final void onError(String lastResponse, int errorCode) {

		// Only codes -3 and -1 keep the response on radio; every other code is ignored.
		switch(errorCode){
			case -3:
			case -1:
				radio.lastBadHtml = lastResponse;
				break;
		}
	}

		final Radio7825 radio;
		final AudioItem item;

		TrackInfoResultListener(Radio7825 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

	}
