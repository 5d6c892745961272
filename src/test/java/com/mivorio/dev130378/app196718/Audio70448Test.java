/*
 * Robolectric tests that drive the Audio70448 screen end to end through a shared PlayerHost, which
 * exposes the app, the audio service, the cache and a local server. Each test opens the screen
 * through the home chooser, acts on list rows through their long-press menus, and calls host.run()
 * after every action before checking rows, player state, dialogs, toasts or the default sounds.
 * Work on other threads (downloads, file tasks, info lookups) is waited for with await or with the
 * task's future. The ringtone steps depend on permissions being set on the shadow app and app-ops
 * manager in a fixed order.
 */
package com.mivorio.dev130378.app196718;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio70448Test {
	/**
	 * The remote track's url is also the key for the cache lookups (isDownloaded, getPath), and
	 * its port and path are the ones the slow server below binds and serves.
	 */
	static final String MORNING = "http://localhost:8765/files/morning.mp3";

	PlayerHost host;
	Audio70448 screen;
	HttpServer slow;

	@Before
	public void setUp() throws Exception {
		// Storage is reported as mounted for every test, so the steps that write into public
		// folders see a usable medium.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The fake player plays any source; an asset's source is known by its offset in the package.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		// Paired with tell: the info check rebuilds the same "asset@" plus start offset key
		// through openFd, so the tags it adds land on exactly the source the player opened.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		host = new PlayerHost();
	}

	@After
	public void tearDown() throws Exception {
		host.close();
		// Only the first test creates the slow server, so it is stopped just when it was made;
		// stop(0) returns without waiting for an exchange that may still sit on its latch.
		if (slow != null) {
			slow.stop(0);
		}
	}

	/**
	 * setup() takes the activity through create, start and resume, so the screen's service
	 * bindings are made before host.run().
	 */
	void open() throws Exception {
		Intent open = HomeTest.choose(HomeTest.launch(), "Audio 70448");
		screen = Robolectric.buildActivity(Audio70448.class, open).setup().get();
		host.run();
	}

	String row(int position) {
		return ((TextView) PlayerHost.row(screen, position)).getText().toString();
	}

	/**
	 * Stands in for a long-press on the row followed by choosing the menu entry with this title.
	 */
	void choose(int position, String title) throws Exception {
		screen.onContextItemSelected(PlayerHost.longPressItem(PlayerHost.row(screen, position), title));
		host.run();
	}

	/** Runs the host until done holds (the downloader and the file tasks work on threads of their own). */
	void await(BooleanSupplier done) throws Exception {
		// At most 500 rounds of run plus a 10 ms sleep, about five seconds, before the closing
		// assertTrue fails the test.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			host.run();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Only artist, album and year are registered, so the title the info dialog shows does not come
	 * from these tags.
	 */
	static void tell(String source, String artist, String album, String year) {
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	@Test
	public void tracksPlayShowTagsDownloadPlayFromTheCacheAndBecomeRingtones() throws Exception {
		open();
		assertEquals("Sunrise", row(0));
		assertEquals("Sunset", row(1));
		assertEquals("Morning Show", row(2));

		// An asset track plays.
		PlayerHost.row(screen, 0).performClick();
		host.run();
		assertTrue(host.audio.isPlaying());
		assertEquals("Sunrise", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		// The provider in setUp gives every source 180000 ms: 180 s is 3 minutes and 0 seconds,
		// shown as 3:00.
		assertEquals("3:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());

		// A call takes the sound away for a while: the track pauses and goes on when the call ends.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(host.audio.isPaused());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(host.audio.isPlaying());

		// Its track info shows the tags of its file.
		tell("asset@" + host.app.getAssets().openFd("Audio70448/sunrise.mp3").getStartOffset(), "The Early Birds", "Daybreak", "2021");
		screen.onContextItemSelected(PlayerHost.longPressItem(PlayerHost.row(screen, 0), "Track info"));
		// Waits up to ten seconds for the lookup, then idles the main looper so its result is
		// delivered and the dialog is shown.
		screen.infoTask.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("Sunrise", Radio172956Test.text(info, R.id.title_text));
		assertEquals("The Early Birds", Radio172956Test.text(info, R.id.artist_text));
		assertEquals("Daybreak", Radio172956Test.text(info, R.id.album_text));
		assertEquals("2021", Radio172956Test.text(info, R.id.year_text));
		assertEquals("Birdsong at dawn", Radio172956Test.text(info, R.id.description_text));
		ShadowDialog.getLatestDialog().dismiss();

		// The remote file downloads with progress, is marked downloaded and then plays.
		List<String> progress = new ArrayList<>();
		IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				progress.add(intent.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0) + "/" + intent.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
			}
		}, filter);
		choose(2, "Download and play");
		await(() -> host.cache.isDownloaded(MORNING) && host.audio.isPlaying() && host.audio.getCurrentItem().uri.equals(MORNING));
		// The receiver records each progress broadcast as sent/total; 16680/16680 shows a report
		// for the whole file.
		assertTrue(progress.contains("16680/16680"));
		assertEquals("Morning Show (downloaded)", row(2));
		File cached = new File(host.cache.getPath(MORNING));

		// With the server gone it plays from the cache.
		host.server.stop();
		screen.findViewById(R.id.pause).performClick();
		host.run();
		PlayerHost.row(screen, 2).performClick();
		host.run();
		assertTrue(host.audio.isPlaying());
		// The player's source being the cached file's path shows playback no longer needs the
		// stopped server.
		assertEquals(DataSource.toDataSource(cached.getPath()), shadowOf(host.audio.adHelper.player).getDataSource());

		// Delete takes the file and the downloaded mark away.
		choose(2, "Delete download");
		await(() -> !host.cache.isDownloaded(MORNING));
		assertFalse(cached.exists());
		assertEquals("Morning Show", row(2));

		// From the row menu another track plays; the current one plays from the start, pauses and stops.
		choose(0, "Play");
		assertTrue(host.audio.isPlaying());
		assertEquals("Sunrise", host.audio.getCurrentItem().title);
		// Moves the fake clock 30 s, so the position grows without real waiting; the next choice
		// must bring it back under one second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(host.audio.getPosition() >= 30000);
		choose(0, "Play from the start");
		assertTrue(host.audio.isPlaying());
		assertTrue(host.audio.getPosition() < 1000);
		choose(0, "Pause");
		assertTrue(host.audio.isPaused());
		choose(0, "Stop");
		assertTrue(host.audio.isStopped());

		// A download cancelled while it runs keeps no file; a plain download does not play.
		CountDownLatch halfSent = new CountDownLatch(1);
		CountDownLatch resume = new CountDownLatch(1);
		// Binding port 8765 again works only because host.server was stopped above; the handler
		// sends 8340 of the 16680 announced bytes, then waits for resume.
		slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		slow.createContext("/files/morning.mp3", exchange -> {
			exchange.sendResponseHeaders(200, 16680);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[8340]);
				out.flush();
				halfSent.countDown();
				resume.await(10, TimeUnit.SECONDS);
				out.write(new byte[8340]);
			} catch (IOException | InterruptedException e) {
				// the cancelled download has gone
			}
		});
		slow.start();
		choose(2, "Download");
		assertTrue(halfSent.await(10, TimeUnit.SECONDS));
		File partial = new File(host.cache.getPath(MORNING));
		// The partial file appearing shows the downloader has begun writing before the cancel is
		// chosen.
		await(partial::exists);
		assertEquals("Morning Show (downloading…)", row(2));
		choose(2, "Cancel download");
		await(() -> row(2).equals("Morning Show"));
		// Released only after the row has lost its downloading mark, so the second half goes to a
		// download already cancelled; the handler's catch absorbs the failed write.
		resume.countDown();
		await(() -> !partial.exists());
		choose(2, "Download");
		await(() -> host.cache.isDownloaded(MORNING));
		assertEquals("Morning Show (downloaded)", row(2));
		// The plain Download leaves the stopped Sunrise track current and does not start the
		// downloaded one.
		assertTrue(host.audio.isStopped());
		assertEquals("Sunrise", host.audio.getCurrentItem().title);

		// Setting a sound first asks for the right to change system settings, then for storage.
		AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		// MODE_ERRORED denies the write-settings right, which makes the screen show its request
		// dialog before anything else.
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		choose(0, "Set as ringtone");
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.write_settings_permission_request), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Granting the right and returning the result from the settings screen moves on to the
		// storage request.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
		// No ringtone is set while storage is still only requested.
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		host.run();
		// The default ringtone's content, read back through the resolver, matches the asset byte
		// for byte.
		assertArrayEquals(bytes(host.app.getAssets().open("Audio70448/sunrise.mp3")), sound(RingtoneManager.TYPE_RINGTONE));

		// With both granted, the notification and the alarm sound are set at once.
		choose(1, "Set as notification sound");
		assertArrayEquals(bytes(host.app.getAssets().open("Audio70448/sunset.mp3")), sound(RingtoneManager.TYPE_NOTIFICATION));
		choose(0, "Set as alarm sound");
		assertArrayEquals(bytes(host.app.getAssets().open("Audio70448/sunrise.mp3")), sound(RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void turningWhileAnAssetsInfoIsLookedUpAndTheListLoadsShowsItsTitle() throws Exception {
		ActivityController<Audio70448> controller = Robolectric.buildActivity(Audio70448.class, HomeTest.choose(HomeTest.launch(), "Audio 70448")).setup();
		host.run();
		controller.get().onContextItemSelected(PlayerHost.longPressItem(PlayerHost.row(controller.get(), 0), "Track info"));
		// The screen turns while its manager loads the list; Android then prepares the restored
		// wait dialog anew, which Robolectric leaves to the test.
		host.app.getSharedPreferences("com.mivorio.dev130378.app196718.Audio70448.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
		// commit() writes the status before recreate, so the recreated screen reads it on
		// creation.
		controller.recreate();
		controller.get().showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("Sunrise", Radio172956Test.text(info, R.id.title_text));
		assertEquals("Birdsong at dawn", Radio172956Test.text(info, R.id.description_text));
	}

	/**
	 * Reads the content behind the current default uri of the given type.
	 */
	byte[] sound(int type) throws Exception {
		return bytes(host.app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(host.app, type)));
	}

	static byte[] bytes(InputStream in) throws Exception {
		try (InputStream stream = in) {
			// The try-with-resources closes the given stream once read.
			return AudioCacheTest.readAll(stream);
		}
	}

	@Test
	public void aLiveStreamIsNotSetAsASound() throws Exception {
		// The service already plays this list, in a version with a live stream in it.
		Playlist list = new Playlist();
		list.id = "Audio70448/playlist_196718_130378_70448";
		AudioItem live = new AudioItem();
		live.title = "Station One";
		live.uri = "http://localhost:8765/one";
		live.type = AudioItem.Kind.LIVE_STREAM;
		list.items.add(live);
		// The playlist is set before the screen opens, so its first row is the live stream rather
		// than an asset.
		host.audio.setPlaylist(list);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		open();
		assertEquals("Station One", row(0));
		choose(0, "Set as alarm sound");
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
		// The toast alone is the outcome: the alarm default stays unset.
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void aScreenLeftBeforeItsServicesConnectUnbindsThemAndBindsAgainOnReturn() throws Exception {
		ActivityController<Audio70448> controller = Robolectric.buildActivity(Audio70448.class).create().start().stop();
		// Stopped before any connection arrived, the screen holds no bindings; after restart it
		// holds two.
		assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
		controller.restart();
		assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
	}
}
