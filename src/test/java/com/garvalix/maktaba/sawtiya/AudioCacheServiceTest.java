/*
 * Tests AudioCacheService against a local HTTP server that answers /track.mp3 with 200 and any
 * other path with 404, always sending the same short body. Each test sends a command straight to
 * onStartCommand. It then runs whichever FileDownloader, AudioCacheSaver or AudioCacheLoader start
 * the cache recorded, and checks the cache's index along with the last broadcast of each name.
 * Results that arrive after the helper returns are awaited by waitFor, which polls for up to about
 * 5 s and idles the main looper between checks. A new server is started before each test and
 * stopped after it.
 */
package com.garvalix.maktaba.sawtiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Drives AudioCacheService and the services it starts the way Android would: Robolectric only
 * records startService, so each recorded start is run here; broadcasts reach the receivers when
 * the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Package prefix that command and broadcast append to, to form full action, extra and
	 * broadcast names.
	 */
	private static final String P = "com.garvalix.maktaba.sawtiya.";
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which base reads back once the server is
		// running.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "ID3 audio".getBytes();
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Only the status code tells success from failure, because a 404 still carries the
			// same body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/track.mp3") ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// A delay of 0 stops the server at once, freeing its port before the next test.
		server.stop(0);
	}

	@Test
	public void downloadStoresTrackInCacheFolder() throws Exception {
		String uri = base + "/track.mp3";
		// create() only runs onCreate, so the commands below reach the service through command().
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		command(cache, "DOWNLOAD", "FROM_URI", uri);
		// The DOWNLOAD command only records a start of FileDownloader, so the download does not
		// begin until this call runs it.
		runDownloader();
		waitFor(() -> cache.isCached(uri));
		File file = new File(cache.getFilePath(uri));
		// The finished file sits directly in the cache folder, not in a subfolder.
		assertEquals(cache.getCachePath(), file.getParent());
		assertEquals("ID3 audio", new String(Files.readAllBytes(file.toPath())));
		assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
		// DOWNLOADING already names the final path the file ends up at.
		assertEquals(file.getPath(), broadcast("DOWNLOADING").getStringExtra(P + "extra.TO_PATH"));
		assertEquals(uri, broadcast("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
		// asked again, the file is found in the cache
		command(cache, "DOWNLOAD", "FROM_URI", uri);
		assertEquals(file.getPath(), broadcast("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
	}

	@Test
	public void failedDownloadReportsErrorWithItemId() throws Exception {
		String uri = base + "/missing.mp3";
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		command(cache, "DOWNLOAD", "FROM_URI", uri);
		runDownloader();
		// A 404 answer must end in the ERROR status rather than leave the item pending.
		waitFor(() -> cache.getStatus(uri) == CacheState.ERROR);
		Intent error = broadcast("ERROR");
		assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
		// No leftover file is kept at the item's path plus .part after the failure.
		assertFalse(new File(cache.getFilePath(uri) + ".part").exists());
	}

	@Test
	public void deleteRemovesCachedFile() throws Exception {
		String uri = base + "/track.mp3";
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// Plants an empty file at the temp path and marks it completed, so the index treats it as
		// cached without a download.
		File file = new File(cache.getTempPath(uri));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		cache.setFilePath(uri, file.getPath());
		cache.setCompleted(uri, true);
		command(cache, "DELETE", "FROM_URI", uri);
		// Polled because the delete may finish after the command returns.
		waitFor(() -> !cache.isCached(uri));
		assertFalse(file.exists());
		// A deleted item goes back to READY, so it can be downloaded again.
		assertEquals(CacheState.READY, cache.getStatus(uri));
		assertEquals(uri, broadcast("DELETED").getStringExtra(P + "extra.FROM_URI"));
	}

	@Test
	public void savedCacheLoadsInNewService() {
		String uri = base + "/track.mp3";
		// The controller is kept so that this service can be destroyed before the second one is
		// built.
		ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
		first.get().setFilePath(uri, "/sdcard/track.mp3");
		first.get().setCompleted(uri, true);
		first.get().setStatus(uri, CacheState.READY);
		// SAVE_CACHE records a start of AudioCacheSaver that carries the index to write.
		command(first.get(), "SAVE_CACHE", "FILENAME", "test_cache.dat");
		// on a device the index reaches the saver parcelled
		Parcel parcel = Parcel.obtain();
		// Writing the recorded intent to a parcel and reading it back makes the saver see the
		// extras after a Parcelable round trip, not the same objects.
		shadowOf(app).getNextStartedService().writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Robolectric.buildIntentService(AudioCacheSaver.class, Intent.CREATOR.createFromParcel(parcel)).create().handleIntent();
		// Idling delivers the queued broadcasts before SAVED is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("test_cache.dat", broadcast("SAVED").getStringExtra(P + "extra.FILENAME"));
		// Destroying the first service leaves the second with only what it loads from the file.
		first.destroy();

		AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
		command(second, "LOAD_CACHE", "FILENAME", "test_cache.dat");
		runLoader();
		assertEquals("/sdcard/track.mp3", second.getFilePath(uri));
		// The completed flag and status survive the save and load, along with the path.
		assertTrue(second.isCached(uri));
		assertEquals(CacheState.READY, second.getStatus(uri));
	}

	@Test
	public void missingIndexLoadsEmpty() {
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// No file of this name was ever written, so this is the missing-index case.
		command(cache, "LOAD_CACHE", "FILENAME", "absent_cache.dat");
		runLoader();
		assertEquals("absent_cache.dat", broadcast("LOADED").getStringExtra(P + "extra.FILENAME"));
		// the loaded index is saved back later
		assertEquals("absent_cache.dat", cache.pendingSaveFile);
	}

	private void command(AudioCacheService cache, String action, String extra, String value) {
		// Fixed flags 0 and start id 1, with one string extra under the shared prefix.
		cache.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
	}

	private void runDownloader() {
		// Builds FileDownloader from the intent the cache started and runs its onStartCommand.
		Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	private void runLoader() {
		// handleIntent runs the loader on the test thread, and idling then lets its broadcasts
		// reach the receivers.
		Robolectric.buildIntentService(AudioCacheLoader.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitFor(BooleanSupplier done) throws InterruptedException {
		// 500 tries of 10 ms gives a ceiling of about 5 s.
		for(int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if the condition never held, instead of letting later asserts run on a
		// half-done state.
		assertTrue(done.getAsBoolean());
	}

	/** The last AudioCache broadcast of this name. */
	private Intent broadcast(String name) {
		// Keeps the last match, so repeated broadcasts of one name report the newest; the name is
		// the failure message when none was sent.
		Intent found = null;
		for(Intent intent : shadowOf(app).getBroadcastIntents()) {
			if((P + "AudioCache.broadcast." + name).equals(intent.getAction())) {
				found = intent;
			}
		}
		assertNotNull(name, found);
		return found;
	}
}
