package com.mivorio.dev130378.app196718;

final class Audio70448$16 implements RemoteInfoTask.ResultListener {
	final AudioItem audioItem;
final Audio70448 outer;

	Audio70448$16(Audio70448 paramAudio70448, AudioItem paramAudioItem) {
		this.outer = paramAudio70448;
		this.audioItem = paramAudioItem;
	}

	@Override
	public final void onResult(TrackInfo2 paramTrackInfo2) {
		Audio70448.access$3300(this.outer, this.audioItem, paramTrackInfo2);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		switch (paramInt) {
		default:
			return;
		case -3:
		case -1:
		}
		// Only error codes -1 and -3 store the response text in lastBadHtml; every other code is
		// ignored.
		this.outer.lastBadHtml = paramString;
	}
}
