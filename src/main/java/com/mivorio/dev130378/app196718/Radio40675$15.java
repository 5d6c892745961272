package com.mivorio.dev130378.app196718;

/**
 * Result listener for one item's remote lookup. Results are passed on together with that item.
 */
final class Radio40675$15 implements RemoteInfoTask.ResultListener {
	final Radio40675 radio;
	final AudioItem item;

	Radio40675$15(Radio40675 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(RemoteTrackInfo info) {
		Radio40675.access$3100(radio, item, info);
	}

	@Override
	public final void onError(String html, int error) {
		// only these error codes keep the received HTML
		if (error == -3 || error == -1) {
			radio.lastBadHtml = html;
		}
		return;
	}
}
