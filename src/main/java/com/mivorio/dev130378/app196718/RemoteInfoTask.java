package com.mivorio.dev130378.app196718;

import android.text.Html;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's statistics on its server's status page, the Shoutcast "7.html" page:
 * for the stream url U the page is U/7.html, and its text, without the HTML tags, is the one line
 * <pre>currentListeners,online,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle</pre>
 * e.g. {@code <html><body>12,1,30,500,10,128,Artist - Song, live</body></html>}: six whole numbers
 * (online 1 = the source is on the air, 0 = off; bitrate in kbit/s), then the title now playing,
 * which takes the rest of the line, commas included.
 * <p>
 * When the page cannot be had, the listener's onError gets the stream url and one of the codes
 * below, and then onTrackInfo gets TrackInfo2.empty().
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

	/** The server could not be reached, or the page not read. */
	private static final int NO_CONNECTION = -1;
	/** The server answered with an HTTP status other than 200. */
	private static final int HTTP_ERROR = -2;
	/** The page is not a status line. */
	private static final int BAD_PAGE = -3;

	private static final int TIMEOUT_MILLIS = 15000;

	private String url;

	public RemoteInfoTask(TrackInfoListener listener) {
		super(listener, null);
	}

	@Override
	protected Object doInBackground(String... uris) {
		url = uris[0];
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(url.endsWith("/") ? url + "7.html" : url + "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Shoutcast servers answer the stream itself, not the page, to a client that is not a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return HTTP_ERROR;
			}
			TrackInfo2 info = parse(read(connection.getInputStream()));
			return (info != null) ? info : BAD_PAGE;
		} catch (IOException e) {
			return NO_CONNECTION;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if ((result instanceof Integer) && (listener != null)) {
			listener.onError(url, (Integer)result);
		}
		super.onPostExecute(result);
	}

	/**
	 * The statistics of a status page, or null when it is not a status line.
	 */
	static TrackInfo2 parse(String page) {
		String[] fields = Html.fromHtml(page, Html.FROM_HTML_MODE_LEGACY).toString().trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		TrackInfo2 info = new TrackInfo2();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.online = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		info.songTitle = fields[6].trim();
		return info;
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
