/*
 * Exercises the track cache under Robolectric against a local HttpServer that setUp starts with
 * three routes: a 3000-byte song, an HTML page and a slow 6 MB body. Each test drives
 * AudioCacheService, FileDownloader, AudioCacheMap or SetRingtoneService and checks the outcome
 * through files on disk and through local broadcasts, which record() captures as short names.
 * await() pumps the main looper and hands each started service intent to one instance per service
 * class until its condition holds. The slow route stalls on the resume latch after its first
 * quarter, so cancel tests can act mid-download. tearDown releases that latch, stops the server
 * and empties the static cache-map registry, so no test sees another's state.
 */
package com.mivorio.dev130378.app196718;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.mivorio.dev130378.app196718.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** The track cache: the cache map, the cache service with its file services, FileDownloader, SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * Prefix of the app's action and extra names: the package plus a dot.
	 */
	static final String X = "com.mivorio.dev130378.app196718.";
	/**
	 * setUp fills byte i with (byte) i, so values cycle every 256, and a byte-for-byte compare
	 * catches truncation or reordering.
	 */
	static final byte[] SONG = new byte[3000];
	/**
	 * Declared length of /slow.mp3, 6291456 bytes; the first quarter sent before the pause is
	 * 1572864 bytes.
	 */
	static final int SLOW_SIZE = 6 * 1024 * 1024;

	Application app;
	HttpServer server;
	String base;
	/**
	 * Opened by the slow handler once its first quarter is flushed, so a test can wait until the
	 * download is really under way before it cancels.
	 */
	CountDownLatch firstPartSent = new CountDownLatch(1);
	/**
	 * Holds the slow handler after its first part until a test counts it down; the handler stops
	 * waiting on its own after 10 seconds.
	 */
	CountDownLatch resume = new CountDownLatch(1);
	/**
	 * Kept so tearDown can unregister each receiver from the shared LocalBroadcastManager.
	 */
	List<BroadcastReceiver> receivers = new ArrayList<>();
	/**
	 * One service instance per class name across all await calls in a test, so queued requests for
	 * a class reach the same instance.
	 */
	Map<String, Service> running = new HashMap<>();
	/**
	 * Raised before each delivery, so every onStartCommand gets a new start id.
	 */
	int startId;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		// Reports external storage as mounted to any code that checks its state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (int i = 0; i < SONG.length; i++) {
			SONG[i] = (byte) i;
		}
		// Port 0 lets the system pick a free port, and a backlog of 0 takes the system default;
		// base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", ex -> send(ex, "audio/mpeg", SONG));
		server.createContext("/page.html", ex -> send(ex, "text/html; charset=UTF-8", "<html></html>".getBytes()));
		server.createContext("/slow.mp3", ex -> {
			// A quarter of the file, less than the 2 MB progress step, so the download cannot end
			// on a cancel before the rest comes; then a pause until the test lets it go on.
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Announces the full 6 MB length, so the client keeps reading while the handler waits
			// between the two writes.
			ex.sendResponseHeaders(200, SLOW_SIZE);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(new byte[SLOW_SIZE / 4]);
				out.flush();
				firstPartSent.countDown();
				// After a release or a 10-second timeout the rest is written; if the client has
				// closed, the write throws and is ignored.
				resume.await(10, TimeUnit.SECONDS);
				out.write(new byte[SLOW_SIZE - SLOW_SIZE / 4]);
			} catch (InterruptedException | IOException e) {
				// The client went away.
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		// Frees a slow handler that may still be waiting, before the server stops.
		resume.countDown();
		server.stop(0);
		for (BroadcastReceiver r : receivers) {
			LocalBroadcastManager.getInstance(app).unregisterReceiver(r);
		}
		// The registry of cache maps is static: leave none to the next test.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		AudioCacheService.putCacheMap("Audio70448_cache.dat", null);
	}

	/**
	 * Sends a complete 200 response; the fixed length tells the client where the body ends.
	 */
	static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Records the local broadcasts with these actions (the part after the last dot), as they arrive. */
	List<String> record(String... actions) {
		// Synchronized, so the test's reads and the receiver's adds cannot race if they run on
		// different threads.
		List<String> heard = Collections.synchronizedList(new ArrayList<>());
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// An intent that carries the default category matches only a filter that lists it; an
		// intent with no categories matches either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				String status = intent.getStringExtra(X + "extra.STATUS");
				// For example, an action ending in .STATUS_CHANGE whose status extra is DOWNLOADED
				// is stored as "STATUS_CHANGE DOWNLOADED"; with no status extra, only the last
				// segment, such as "SAVED", is stored.
				heard.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		receivers.add(receiver);
		return heard;
	}

	/**
	 * Runs the main looper and the services the code starts (one instance per class, so each
	 * IntentService works through its requests in order on its own thread) until done holds.
	 */
	void await(BooleanSupplier done) throws Exception {
		// At most 1000 rounds with a 10 ms sleep each, about ten seconds of waiting, then the
		// assertion below fails if done still does not hold.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next;
			// Drains every service start queued so far, including starts made by services handled
			// in this same round.
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				String name = next.getComponent().getClassName();
				if (!running.containsKey(name)) {
					Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
					// Built and created only once per class; later intents reuse it, so an
					// IntentService keeps its requests in order.
					running.put(name, Robolectric.buildService(type, next).create().get());
				}
				running.get(name).onStartCommand(next, 0, ++startId);
			}
			// Gives the services' worker threads time to move before done is checked again.
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	Intent request(String url, File to) {
		return new Intent(app, FileDownloader.class)
				.putExtra(FileDownloader.EXTRA_FROM_URI, url)
				.putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath())
				.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*")
				.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")))
				.putExtra(X + "extra.TIMESTAMP", 1000L);
	}

	@Test
	public void cacheServiceMergesAScreensFileThenDownloadsSavesAndDeletesATrack() throws Exception {
		// The screen's own cache file, left from an earlier run.
		String other = "http://127.0.0.1/other.mp3";
		AudioCacheMap old = new AudioCacheMap(null);
		old.setState(other, CacheState.STOPPED);
		// Mode 0 is MODE_PRIVATE, so any earlier file of that name is overwritten.
		try (OutputStream out = app.openFileOutput("Audio70448_cache.dat", 0)) {
			old.write(out);
		}
		List<String> heard = record(X + "AudioCache.broadcast.STATUS_CHANGE", X + "AudioCache.broadcast.DOWNLOADED",
				X + "AudioCache.broadcast.DELETED", X + "AudioCache.broadcast.SAVED", X + "FileDownloader.broadcast.PROGRESS");
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService cache = controller.get();

		// As a screen does when bound: the shared file, then its own file merged into it and retired.
		cache.setCacheFile("audio_cache.dat");
		cache.mergeCache("Audio70448_cache.dat");
		// Done once the merged entry is visible and the screen's own file is gone from internal
		// storage.
		await(() -> cache.hasItem(other) && !app.getFileStreamPath("Audio70448_cache.dat").exists());

		String url = base + "/song.mp3";
		// download returns true when the cache takes the request.
		assertTrue(cache.download(url));
		// SAVED comes after the map is written, so the shared file can be read back below.
		await(() -> heard.contains("SAVED"));
		CacheItem item = cache.getItem(url);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertTrue(item.cached);
		// getPath turns the stored file name into the file's full path.
		File file = new File(cache.getPath(item.fileName));
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
		List<String> states = new ArrayList<>(heard);
		// Keeps only the status changes, in the order they arrived.
		states.removeIf(b -> !b.startsWith("STATUS_CHANGE"));
		assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED"), states);
		// At least one PROGRESS, heard with no status extra, must come before DOWNLOADED.
		assertTrue(heard.indexOf("PROGRESS") >= 0 && heard.indexOf("PROGRESS") < heard.indexOf("DOWNLOADED"));
		// The saved shared file holds the download and the merged entry.
		AudioCacheMap saved = new AudioCacheMap(null);
		// Read back through a fresh map, so the check covers what was written to disk, not the
		// live map.
		saved.read(new ByteArrayInputStream(Files.readAllBytes(app.getFileStreamPath("audio_cache.dat").toPath())));
		assertTrue(saved.isDownloaded(url));
		assertEquals(CacheState.STOPPED, saved.getState(other));

		heard.clear();
		assertTrue(cache.delete(url));
		await(() -> heard.contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(cache.isDownloaded(url));
		// A delete reports exactly two broadcasts: the item back at READY, then DELETED.
		assertEquals(Arrays.asList("STATUS_CHANGE READY", "DELETED"), heard);
		controller.destroy();
	}

	@Test
	public void downloadOfARejectedMimeTypeEndsInErrorAndLeavesNoFile() throws Exception {
		List<String> heard = record(FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_DOWNLOADED);
		File to = new File(app.getCacheDir(), "page.mp3");
		FileDownloader downloader = Robolectric.setupService(FileDownloader.class);
		// Handled synchronously on the test thread; await then idles the main looper so the
		// broadcasts are delivered.
		downloader.onHandleIntent(request(base + "/page.html", to));
		await(() -> !heard.isEmpty());
		// The page comes back as text/html, a listed unacceptable type, so only ERROR is heard.
		assertEquals(Arrays.asList("ERROR"), heard);
		assertFalse(to.exists());
	}

	@Test
	public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
		List<String> heard = record(FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_DOWNLOADED);
		File to = new File(app.getCacheDir(), "slow.mp3");
		String url = base + "/slow.mp3";
		FileDownloader downloader = Robolectric.setupService(FileDownloader.class);
		// Runs on its own thread, because onHandleIntent blocks while the slow handler is held.
		Thread worker = new Thread(() -> downloader.onHandleIntent(request(url, to)));
		worker.start();
		assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));
		// The cancel is delivered on the test thread while the worker's download is under way,
		// with a later timestamp than the request's.
		downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, url)
				.putExtra(X + "extra.TIMESTAMP", 2000L), 0, 2);
		// Lets the rest of the body flow, so the worker's download can go on and end.
		resume.countDown();
		worker.join(10000);
		await(() -> heard.contains("CANCELLED"));
		assertFalse(heard.contains("DOWNLOADED"));
		// No partial file is left after the cancel.
		assertFalse(to.exists());
	}

	@Test
	public void cancellingTheRunningDownloadLeavesTheQueuedOnesToDownload() throws Exception {
		List<String> heard = record(FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_DOWNLOADED);
		String url = base + "/slow.mp3";
		ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class).create();
		FileDownloader downloader = controller.get();
		// First request: the slow download, which stalls after its first part.
		downloader.onStartCommand(request(url, new File(app.getCacheDir(), "slow.mp3")), 0, 1);
		assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));
		// Queued behind the slow one; this one must still complete after the cancel.
		downloader.onStartCommand(request(base + "/song.mp3", new File(app.getCacheDir(), "song.mp3")), 0, 2);
		downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, url)
				.putExtra(X + "extra.TIMESTAMP", 2000L), 0, 3);
		// As Android does with a service that stops itself while its first request still runs.
		if (shadowOf(downloader).isStoppedBySelf()) {
			controller.destroy();
		}
		resume.countDown();
		await(() -> heard.contains("DOWNLOADED"));
		// The cancel is reported twice, then the queued song completes.
		assertEquals(Arrays.asList("CANCELLED", "CANCELLED", "DOWNLOADED"), heard);
	}

	@Test
	public void aCancelWithNothingRunningIsNotTakenForARequest() throws Exception {
		List<String> heard = record(FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_DOWNLOADED);
		String url = base + "/song.mp3";
		FileDownloader downloader = Robolectric.setupService(FileDownloader.class);
		// A cancel with no download running and no timestamp, sent before the request for the same
		// url.
		downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, url), 0, 1);
		downloader.onStartCommand(request(url, new File(app.getCacheDir(), "song.mp3")), 0, 2);
		await(() -> heard.contains("DOWNLOADED"));
		// Only DOWNLOADED is heard: the earlier cancel neither stopped the request nor produced an
		// error.
		assertEquals(Arrays.asList("DOWNLOADED"), heard);
	}

	@Test
	public void cacheMapRules() throws Exception {
		String a = "http://127.0.0.1/a/song.mp3";
		String b = "http://127.0.0.1/b/song.mp3";
		List<String> changes = new ArrayList<>();
		List<String> deleted = new ArrayList<>();
		// The callback records each deletion as "uri success".
		AudioCacheMap map = new AudioCacheMap((uri, path, success) -> deleted.add(uri + " " + success));
		map.statusCallback = (uri, state) -> changes.add(state.name());

		// Only real changes are reported.
		map.setState(a, CacheState.QUEUED);
		// Setting the same state again adds no entry.
		map.setState(a, CacheState.QUEUED);
		map.setState(a, CacheState.DOWNLOADED);
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADED"), changes);

		// Two uris ending alike get two files; a file is found by its uri or by its stored name.
		assertNotEquals(map.makeFileName(a), map.makeFileName(b));
		map.setFileName(a, map.makeFileName(a));
		map.setDownloaded(a, true);
		// A downloaded entry's path is its stored file name inside the map's cache directory.
		assertEquals(new File(map.getCacheDir(), map.getItem(a).fileName).getPath(), map.getPath(a));
		assertEquals(map.getPath(a), map.getPath(map.getItem(a).fileName));

		// Save and load keep every entry.
		map.setState(b, CacheState.ERROR);
		// Written to memory and read into a fresh map, so only what write serialises survives.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		map.write(bytes);
		AudioCacheMap loaded = new AudioCacheMap(null);
		loaded.read(new ByteArrayInputStream(bytes.toByteArray()));
		assertTrue(loaded.isDownloaded(a));
		assertEquals(map.getPath(a), loaded.getPath(a));
		assertEquals(CacheState.DOWNLOADED, loaded.getState(a));
		assertEquals(CacheState.ERROR, loaded.getState(b));

		// A merge adds the other map's entries and lets them win over this map's.
		AudioCacheMap newer = new AudioCacheMap(null);
		newer.setState(b, CacheState.READY);
		newer.setState("http://127.0.0.1/c.mp3", CacheState.QUEUED);
		loaded.mergeFrom(newer);
		assertEquals(CacheState.DOWNLOADED, loaded.getState(a));
		assertEquals(CacheState.READY, loaded.getState(b));
		assertEquals(CacheState.QUEUED, loaded.getState("http://127.0.0.1/c.mp3"));

		// Releasing a download whose file is still there deletes the file and says so.
		File file = new File(map.getPath(a));
		// The cache directory may not exist yet in a fresh test environment.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), SONG);
		map.setDownloaded(a, false);
		assertFalse(file.exists());
		assertEquals(Arrays.asList(a + " true"), deleted);
	}

	@Test
	public void ringtoneIsCopiedFromTheCacheAndATrackNeverDownloadedIsRefused() throws Exception {
		// Built by hand and registered below under the shared file name, so SetRingtoneService
		// finds the track as downloaded.
		AudioCacheMap map = new AudioCacheMap(null);
		AudioItem track = new AudioItem();
		track.uri = "http://127.0.0.1/files/tone.mp3";
		track.title = "Tone";
		map.setFileName(track.uri, map.makeFileName(track.uri));
		map.setDownloaded(track.uri, true);
		File cached = new File(map.getPath(track.uri));
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), SONG);
		AudioCacheService.putCacheMap("audio_cache.dat", map);
		List<String> heard = record(X + "SetRingtoneService.RINGTONE_SET", X + "SetRingtoneService.ERROR");

		setAs(track, RingtoneManager.TYPE_ALARM);
		// Waits for the first of RINGTONE_SET or ERROR.
		await(() -> heard.size() == 1);
		assertEquals(Arrays.asList("RINGTONE_SET"), heard);
		// The default alarm sound is a MediaStore copy of the downloaded file.
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		try (InputStream in = app.getContentResolver().openInputStream(alarm)) {
			assertArrayEquals(SONG, readAll(in));
		}
		// The first insert into the content resolver is the alarm's MediaStore row.
		ContentValues row = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("Alarms/", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));

		AudioItem remote = new AudioItem();
		remote.uri = "http://127.0.0.1/files/never.mp3";
		// This uri has no entry in the map, so it has no cached file.
		setAs(remote, RingtoneManager.TYPE_NOTIFICATION);
		await(() -> heard.size() == 2);
		assertEquals("ERROR", heard.get(1));
		// The refused request leaves the default notification sound unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	/**
	 * Copies the stream in 8 KB chunks until read returns -1.
	 */
	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Passes the track, an empty folder and the ringtone type, then runs onHandleIntent directly
	 * on the test thread, so the work is done by the time setAs returns.
	 */
	void setAs(AudioItem track, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(X + "SetRingtoneService.AUDIO_ITEM", track)
				.putExtra(X + "SetRingtoneService.AUDIO_FOLDER", "")
				.putExtra(X + "SetRingtoneService.RINGTONE_TYPE", type);
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
	}
}
