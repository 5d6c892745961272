package com.mivorio.dev130378.app196718;

final class TrackResultListener implements RemoteInfoTask.ResultListener {
  final Radio7836 radio;
  final AudioItem item;
  
  TrackResultListener(Radio7836 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackInfo2 result)
  {
    radio.showTrackInfo(this.item, result);
  }
	
	/**
	 * Other codes are ignored, leaving lastBadHtml at its previous value.
	 */
	@Override
	public final void onError(String error, int code)
	{
		// Only error codes -3 and -1 keep the error text.
		switch (code)
		{
		case -3:
		case -1:
			radio.lastBadHtml = error;
			break;
		}
	}
}
