package com.mivorio.dev130378.app196718;

final class Radio40673$15 implements RemoteInfoTask.ResultListener {
	final Radio40673 radio;
	final AudioItem item;

	Radio40673$15(Radio40673 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

   @Override
   public final void onResult(TrackInfo2 info) {
		// Track information read successfully is passed on with the item it belongs to.
		Radio40673.access$3100(radio, item, info);
	}

	/**
	 * Called when reading track information from a remote source fails.
	 */
	@Override
	public final void onError(String error, int wlcode) {
		// Only codes -3 and -1 record the error text as lastBadUrl. Other codes are ignored.
		switch (wlcode) {
		case -3:
		case -1:
			radio.lastBadUrl = error;
			break;
		};
	}

}
