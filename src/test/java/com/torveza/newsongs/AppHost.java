package com.torveza.newsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The system's part that Robolectric leaves out, shared by the start and the tests: the sample
 * tracks' server on localhost, playable media, bound services, and started service intents
 * handed to one live instance of each service.
 */
final class AppHost {

	/**
	 * The port is fixed, so only one host can be open at a time; a test closes its host before
	 * making another.
	 */
	static final int PORT = 18539;
	static final String BASE = "http://localhost:" + PORT;
	/**
	 * Every source reports this length, so the tests expect "0:04" and a seek bar max of 4000.
	 */
	static final int DURATION_MS = 4000;

	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private final Map<String, String[]> routes = new HashMap<>();
	private final Map<String, Integer> delays = new HashMap<>();
	private final HttpServer server;
	/**
	 * A cached pool is a ThreadPoolExecutor; the cast lets drain() read its active count and
	 * queue.
	 */
	private final ThreadPoolExecutor tasks = (ThreadPoolExecutor) Executors.newCachedThreadPool();
	private int startId;

	AppHost() throws IOException {
		// 22 bytes repeated 200 times: 4400 bytes, which CacheTest checks against the downloaded
		// file's size.
		route("/song.mp3", "audio/mpeg", "ID3 remote song bytes ".repeat(200));
		route("/live", "audio/mpeg", "live stream bytes");
		// In UrlInfoTask's order: current 12, status 1, peak 40, max 100, unique 30, bitrate 128,
		// then the title.
		route("/7.html", "text/html", "<html><body>12,1,40,100,30,128,Morning Song</body></html>");
		// /one and /two have no route. They still play, because the media info provider accepts
		// every source.
		route("/radio.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Station One\n" + BASE + "/one\n#EXTINF:-1,Station Two\n" + BASE + "/two\n");
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		// A separate pool, so one slow, delayed response doesn't hold up the others.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String[] route = routes.get(exchange.getRequestURI().getPath());
			Integer delay = delays.get(exchange.getRequestURI().getPath());
			byte[] body = route == null ? new byte[0] : route[1].getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", route == null ? "text/plain" : route[0]);
			// Length -1 sends a 404 with no body. Otherwise the length is fixed up front.
			exchange.sendResponseHeaders(route == null ? 404 : 200, route == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// A delayed route sends its body slowly, a tenth at a time.
				for (int i = 0; i < body.length; i += Math.max(1, body.length / 10)) {
					// Chunks are max(1, length/10) bytes. For 4400 bytes that is 10 chunks of 440.
					// A 5000 ms delay sleeps 500 ms after each, about 5 s in all.
					out.write(body, i, Math.min(Math.max(1, body.length / 10), body.length - i));
					out.flush();
					if (delay != null) {
						Thread.sleep(delay / 10);
					}
				}
			} catch (InterruptedException | IOException e) {
				// The client went away.
			}
		});
		server.start();
		// Every data source plays, as on a device with the codec: the host's part, not the app's.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
		// AsyncTasks run on a pool that drain() can see.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// Bound before any launch, so the activity's first bindService calls connect. AudioService
		// is bound under both actions and AudioCacheService under none, matching the intents
		// drain() skips.
		bind(AudioService.class, Audio539349.ACTION_START_AUDIO);
		bind(AudioService.class, Audio539349.ACTION_PLAY_AUDIO);
		bind(AudioCacheService.class, null);
	}

	/**
	 * Serves body at path with the given type; a null body makes the path answer 404.
	 */
	void route(String path, String type, String body) {
		if (body == null) {
			routes.remove(path);
		} else {
			routes.put(path, new String[] {type, body});
		}
	}

	/**
	 * The time is spread over the ten chunks; 0 sends with no pause.
	 */
	void delay(String path, int millis) {
		delays.put(path, millis);
	}

	void close() {
		// stop(0) doesn't wait for open exchanges, so the fixed port is free for the next host.
		server.stop(0);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> controller = services.get(cls);
		if (controller == null) {
			// Only created. onStartCommand runs when drain() hands it an intent.
			controller = Robolectric.buildService(cls, new Intent(app, cls)).create();
			services.put(cls, controller);
		}
		return (T) controller.get();
	}

	/**
	 * Connects bindService for the intent the app binds the service with.
	 */
	private void bind(Class<? extends Service> cls, String action) {
		Intent intent = new Intent(action, null, app, cls);
		// onBind is called once here, on the instance the tests later read.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service(cls).onBind(intent));
	}

	ActivityController<Audio539349> launch() {
		Intent launchIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() takes the activity to resumed; drain() then lets the services and the playlist
		// load settle.
		ActivityController<Audio539349> controller = Robolectric.buildActivity(Audio539349.class, launchIntent).setup();
		drain();
		return controller;
	}

	/**
	 * Runs the main looper and every started service intent until nothing is left to do: what
	 * the system does between a user's steps. Bounded to 15 s.
	 */
	void drain() {
		// After 15 s drain() returns even if work is still going.
		long end = System.currentTimeMillis() + 15000;
		int quiet = 0;
		// Three quiet passes in a row are needed, since one pass can post work that only shows on
		// the next.
		while (quiet < 3 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = false;
			Intent intent;
			Intent last = null;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				busy = true;
				// Robolectric records each bindService intent as started too: the app binds with
				// these and never starts them, and playTrack binds with the intent it just started.
				boolean bound = intent == last || Audio539349.ACTION_START_AUDIO.equals(intent.getAction())
						|| (intent.getAction() == null && AudioCacheService.class.getName().equals(intent.getComponent().getClassName()));
				// Compared by reference, to catch playTrack's bind of the intent it just started.
				last = intent;
				if (bound) {
					continue;
				}
				service(classOf(intent));
				@SuppressWarnings("unchecked")
				ServiceController<Service> controller = (ServiceController<Service>) services.get(classOf(intent));
				// Start ids rise over the host's life, as the system's do.
				controller.withIntent(intent).startCommand(0, ++startId);
			}
			// Busy while any AsyncTask runs or waits in the queue.
			if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) {
				busy = true;
			}
			for (ServiceController<? extends Service> controller : services.values()) {
				// An IntentService handles intents on its own looper; a looper with pending work
				// means an intent is still in progress.
				Looper looper = workerLooper(controller.get());
				if (looper != null && !shadowOf(looper).isIdle()) {
					busy = true;
				}
			}
			quiet = busy ? 0 : quiet + 1;
			try {
				// Short sleeps while busy give background threads time to run.
				Thread.sleep(busy ? 5 : 30);
			} catch (InterruptedException e) {
				return;
			}
		}
		// A last pass delivers results posted during the final sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Class<? extends Service> classOf(Intent intent) {
		try {
			// Started intents must name their component; an intent without one fails here.
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Looper workerLooper(Service service) {
		if (!(service instanceof IntentService)) {
			return null;
		}
		try {
			// IntentService keeps its worker looper in this private field, read through
			// reflection.
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			return (Looper) field.get(service);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
