package com.mivorio.dev130378.app196718;

import com.mivorio.dev130378.app196718.Downloader.DownloadListener2;

/**
 * Hands a download result back to the owner, tagged with the track it was created for.
 */
final class TrackDownloadListener implements DownloadListener2 {
	final Radio7835 owner;
	final AudioItem track;

	TrackDownloadListener(Radio7835 _owner, AudioItem _track) {
		owner = _owner;
		track = _track;
	}

	@Override
	public final void onDownloadComplete(TrackInfo2 trackInfo) {
		// The track captured at construction tells the owner which item the info belongs to.
		owner.onTrackInfoDownloaded(track, trackInfo);
	}

	@Override
	public final void onDownloadError(String webpageContent, int errorCode) {
		// the content is only kept for error codes -3 and -1
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = webpageContent;
		}
	}
}
