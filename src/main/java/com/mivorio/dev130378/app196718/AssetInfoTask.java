package com.mivorio.dev130378.app196718;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the metadata of an asset, given as the AssetFileDescriptor of its file, which the task
 * closes. A file that cannot be read gives TrackInfo2.empty(), or null tags.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	public AssetInfoTask(TrackInfoListener listener) {
		super(listener, null);
	}

	public AssetInfoTask(TrackInfoCallback tags) {
		super(null, tags);
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor fd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readMetadata(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
				fd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
