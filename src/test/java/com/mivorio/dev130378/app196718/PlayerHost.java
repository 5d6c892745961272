package com.mivorio.dev130378.app196718;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part in the player tests: it runs the AudioService that the screens bind and start and
 * the playlist managers they start, as Android would, tells the fake MediaPlayer about the media,
 * and runs the stand-in stream server at the port the playlists name.
 */
final class PlayerHost {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audio;
	final AudioCacheService cache;
	final StreamStatusServer server;
	private final Map<String, Service> services = new HashMap<>();

	PlayerHost(String... media) throws Exception {
		// The support library keeps one LocalBroadcastManager for the process: the screens of
		// earlier tests would go on receiving this test's broadcasts.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		audio = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		server = StreamStatusServer.app(8765);
		server.start();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		for (String uri : media) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(180000, 0));
		}
	}

	/**
	 * Delivers the started intents to AudioService and to the playlist managers (their work runs
	 * here, in order), then lets the main looper run.
	 */
	void run() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			String name = intent.getComponent().getClassName();
			if (AudioService.class.getName().equals(name)) {
				audio.onStartCommand(intent, 0, 0);
			} else if (name.endsWith("_PlaylistManager")) {
				handle(manager(name), intent);
			} else if (AudioCacheService.class.getName().equals(name)) {
				// Robolectric lists a bind among the started services: the screens bind with no action.
				if (intent.getAction() != null) {
					cache.onStartCommand(intent, 0, 0);
				}
			} else if (FileDownloader.class.getName().equals(name)) {
				// As Android runs it: a request on the service's own thread, a cancel here at once.
				// The service stops itself when its request ends, so each request gets a new one;
				// a cancel goes to the one running and ends its download.
				boolean cancel = FileDownloader.ACTION_CANCEL.equals(intent.getAction());
				if (!cancel) {
					services.remove(name);
				}
				IntentService downloader = manager(name);
				downloader.onStartCommand(intent, 0, 0);
				if (cancel && shadowOf(downloader).isStoppedBySelf()) {
					downloader.onDestroy();
				}
			} else if (IntentService.class.isAssignableFrom(Class.forName(name))) {
				// the cache's workers and SetRingtoneService
				handle(manager(name), intent);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	IntentService manager(String name) throws Exception {
		if (!services.containsKey(name)) {
			services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
		}
		return (IntentService) services.get(name);
	}

	static void handle(IntentService service, Intent intent) throws Exception {
		Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		work.setAccessible(true);
		work.invoke(service, intent);
	}

	void close() throws IOException {
		server.stop();
		// The cache's receivers and the static registry of cache maps outlive the test otherwise.
		cache.onDestroy();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	/** The row of the list at position. */
	static View row(Activity screen, int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** The item with that title in the context menu that a long press on the view builds, its adapter's items included. */
	static MenuItem longPressItem(View row, String title) {
		ContextMenu menu = new ContextMenuBuilder(row.getContext());
		row.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				return menu.getItem(i);
			}
		}
		return null;
	}
}
