package com.mivorio.dev130378.app196718;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a remote file, given by its url. A file that cannot be read gives
 * TrackInfo2.empty(), or null tags.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

	public StreamInfoTask(TrackInfoListener listener) {
		super(listener, null);
	}

	public StreamInfoTask(TrackInfoCallback tags) {
		super(null, tags);
	}

	@Override
	protected Object doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readMetadata(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
