package com.mivorio.dev130378.app196718;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads one URL into a file with an HTTP GET.
 */
public class FileDownloadTask {

	/**
	 * Told the size, then the bytes downloaded so far about every getUpdateInterval() bytes and
	 * once at the end. onProgress returns true to cancel the download.
	 */
	public interface DownloadCallback {
		int getUpdateInterval();

		boolean onProgress(long downloadedBytes);

		void setTotalBytes(long totalBytes);
	}

	/**
	 * Sends the Accept header when one is given. A response other than 200, or one whose MIME type
	 * is in rejectedMimeTypes (for example text/html for an audio request), throws IOException.
	 * The total is 0 when the server does not tell it. A cancelled or failed download leaves no
	 * file behind, so a partial file is never taken for a finished one.
	 */
	public static void download(String url, File to, String accept, Collection<String> rejectedMimeTypes, DownloadCallback callback) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (accept != null && accept.length() > 0)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
			String contentType = connection.getContentType();
			if (contentType != null && rejectedMimeTypes != null) {
				// "text/html; charset=UTF-8" is checked as "text/html".
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (rejectedMimeTypes.contains(mimeType))
					throw new IOException("Unacceptable MIME type " + mimeType + ": " + url);
			}
			long total = Math.max(connection.getContentLengthLong(), 0);
			callback.setTotalBytes(total);
			int interval = callback.getUpdateInterval();

			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(to);
			boolean cancelled = false;
			boolean complete = false;
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				long reported = 0;
				int n;
				while (!cancelled && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					if (done - reported >= interval) {
						reported = done;
						cancelled = callback.onProgress(done);
					}
				}
				// The last bytes are reported too, so even a small file shows its progress once.
				if (!cancelled && done > reported)
					cancelled = callback.onProgress(done);
				complete = !cancelled;
			} finally {
				out.close();
				in.close();
				if (!complete)
					to.delete();
			}
		} finally {
			connection.disconnect();
		}
	}
}
