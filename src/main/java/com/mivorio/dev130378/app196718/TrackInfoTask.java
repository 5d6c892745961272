package com.mivorio.dev130378.app196718;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info lookup. Its result goes, on the main thread, to the TrackInfoListener or the
 * TrackInfoCallback (tags) it was made with. A cancelled task delivers nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

	final TrackInfoListener listener;
	final TrackInfoCallback tags;

	TrackInfoTask(TrackInfoListener listener, TrackInfoCallback tags) {
		this.listener = listener;
		this.tags = tags;
	}

	/**
	 * What the retriever, set to a file, tells: its tags for a tag lookup, else a TrackInfo2 with
	 * its bitrate and title, online since the file is there.
	 */
	Object readMetadata(MediaMetadataRetriever retriever) {
		if (tags != null) {
			TrackInfo info = new TrackInfo();
			info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return info;
		}
		TrackInfo2 info = new TrackInfo2();
		info.online = 1;
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		if (bitrate != null) {
			// The retriever gives bit/s.
			info.bitrate = Integer.parseInt(bitrate) / 1000;
		}
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		if (title != null) {
			info.songTitle = title;
		}
		return info;
	}

	/**
	 * The result is a TrackInfo2, a TrackInfo for a tag lookup, or anything else (null, an error
	 * code) when there is none.
	 */
	@Override
	protected void onPostExecute(Object result) {
		if (tags != null) {
			tags.onTrackInfo((result instanceof TrackInfo) ? (TrackInfo)result : null);
			return;
		}
		if (listener != null) {
			listener.onTrackInfo((result instanceof TrackInfo2) ? (TrackInfo2)result : TrackInfo2.empty());
		}
	}
}
