/*
 * Checks the two lookup tasks directly, without a screen. RemoteInfoTask reads a station's status
 * page from a local StreamStatusServer, and StreamInfoTask reads file tags from the metadata
 * retriever shadow. Each task is executed and waited on, then the main looper is idled so its
 * listener or callback has been called before the asserts. Failures are told apart by the code
 * passed to onError: -1 when the server is down, -2 for an error status, and -3 for a page that is
 * no status line. In each case the info is the shared TrackInfo2.empty().
 */
package com.mivorio.dev130378.app196718;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info lookups: the status page's rules and error codes, and the file lookups. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private StreamStatusServer server;
	private String base;

	/** What a lookup hands its listener. */
	static class Delivered implements TrackInfoListener {
		TrackInfo2 info;
		String html;
		/**
		 * Stays 0 unless onError is called, so 0 means no error was reported.
		 */
		int code;

		@Override
		public void onTrackInfo(TrackInfo2 info) {
			this.info = info;
		}

		@Override
		public void onError(String html, int code) {
			this.html = html;
			this.code = code;
		}
	}

	@Before
	public void startServer() throws Exception {
		// base follows the port the server reports, so the tests need no fixed port.
		server = new StreamStatusServer(0);
		server.start();
		base = "http://localhost:" + server.getPort();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/** Waits for the started task, then lets the main thread deliver its result. */
	static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// The background work is capped at ten seconds; the idle then runs the result delivery
		// that AsyncTask posts to the main looper.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	Delivered lookUp(String url) throws Exception {
		Delivered delivered = new Delivered();
		finish(new RemoteInfoTask(delivered).execute(url));
		return delivered;
	}

	/**
	 * Stores the text as HTML at the station path plus /7.html; a lookup of base + path in these
	 * tests then gets this page.
	 */
	void page(String path, String text) {
		server.put(path + "/7.html", "text/html", text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void statusPageGivesEveryStatisticAndTheWholeTitle() throws Exception {
		// The arguments come in the order the asserts read them: 12 current, online 1, peak 30,
		// max 500, 10 unique and 128 kbps, then a title holding an ampersand and a comma that must
		// come back whole.
		server.putStation("/one", 12, 1, 30, 500, 10, 128, "Tom & Jerry - Song, live");

		Delivered d = lookUp(base + "/one");

		assertEquals(0, d.code);
		assertEquals(12, d.info.currentListeners);
		assertEquals(1, d.info.online);
		assertEquals(30, d.info.peakListeners);
		assertEquals(500, d.info.maxListeners);
		assertEquals(10, d.info.uniqueListeners);
		assertEquals(128, d.info.bitrate);
		assertEquals("Tom & Jerry - Song, live", d.info.getSongTitle());
	}

	@Test
	public void serverDownGivesMinusOneWithTheUrlThenNoInfo() throws Exception {
		server.stop();

		Delivered d = lookUp(base + "/one");

		assertEquals(-1, d.code);
		assertEquals(base + "/one", d.html);
		assertSame(TrackInfo2.empty(), d.info);
	}

	@Test
	public void pageThatIsNoStatusLineGivesMinusThree() throws Exception {
		page("/web", "<html><body><h1>Welcome</h1></body></html>");
		// "/web" is a plain page, and "/word" has the comma-separated shape but "many" where a
		// number belongs; both give -3.
		page("/word", "<html><body>12,1,many,500,10,128,Song</body></html>");

		for (String station : new String[] {"/web", "/word"}) {
			Delivered d = lookUp(base + station);
			assertEquals(station, -3, d.code);
			assertEquals(base + station, d.html);
			assertSame(TrackInfo2.empty(), d.info);
		}
	}

	@Test
	public void errorStatusGivesMinusTwo() throws Exception {
		// Nothing is stored under /nothing, so the server answers with an error status and the
		// lookup reports -2.
		Delivered d = lookUp(base + "/nothing");

		assertEquals(-2, d.code);
		assertSame(TrackInfo2.empty(), d.info);
	}

	@Test
	public void fileLookUpGivesTagsOrBitrateAndTitle() throws Exception {
		String url = base + "/files/a.mp3";
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// The retriever's bitrate is in bits per second, so 192000 comes back as 192.
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
		String broken = base + "/files/broken.mp3";
		// Reading this URL's metadata throws IllegalArgumentException.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());

		// The same task class serves either a TrackInfoCallback, which gets artist, album and
		// year, or a TrackInfoListener, which gets bitrate, title and online 1.
		final TrackInfo[] tags = new TrackInfo[1];
		finish(new StreamInfoTask(new TrackInfoCallback() {
			@Override
			public void onTrackInfo(TrackInfo info) {
				tags[0] = info;
			}
		}).execute(url));
		assertEquals("Band", tags[0].artist);
		assertEquals("Album", tags[0].album);
		assertEquals("1999", tags[0].year);

		Delivered d = new Delivered();
		finish(new StreamInfoTask(d).execute(url));
		assertEquals(192, d.info.bitrate);
		assertEquals("Song", d.info.getSongTitle());
		assertEquals(1, d.info.online);

		Delivered failed = new Delivered();
		finish(new StreamInfoTask(failed).execute(broken));
		assertSame(TrackInfo2.empty(), failed.info);
		// tags[0] is first set to a non-null value, so the null below proves the callback ran with
		// null for the broken file.
		tags[0] = new TrackInfo();
		finish(new StreamInfoTask(new TrackInfoCallback() {
			@Override
			public void onTrackInfo(TrackInfo info) {
				tags[0] = info;
			}
		}).execute(broken));
		assertNull(tags[0]);
	}
}
