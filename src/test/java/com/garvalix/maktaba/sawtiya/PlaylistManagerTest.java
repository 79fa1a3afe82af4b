/*
 * Tests the playlist managers of seven screens, each a class named "Audio<screen>_PlaylistManager"
 * that is found by reflection. Through reflection the tests also call the static methods that set
 * and get the current playlist, and readStatus. run() sends one action through handleIntent and
 * returns the last broadcast it caused, and answer() strips that broadcast's name down to its
 * final word. The first three tests loop over every screen with the same inputs. The last test
 * checks, against a local HTTP server, how PlaylistBuilder expands m3u, pls and rss items into
 * tracks.
 */
package com.garvalix.maktaba.sawtiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The jobs of the seven playlist managers, each run through onHandleIntent. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String P = "com.garvalix.maktaba.sawtiya.";
	/**
	 * Prefix shared by every manager extra, whatever the screen.
	 */
	private static final String X = P + "PlaylistManager.extra.";
	/**
	 * Each number names both a manager class and its action and broadcast prefix.
	 */
	private static final String[] SCREENS = {"60410", "60893", "60910", "60911", "60912", "76418", "76572"};

	private final Application app = RuntimeEnvironment.getApplication();

	private static Class<? extends IntentService> manager(String screen) throws Exception
	{
		// asSubclass throws if the class found is not an IntentService.
		return Class.forName(P + "Audio" + screen + "_PlaylistManager").asSubclass(IntentService.class);
	}

	private static Object call(String screen, String method, Class<?> type, Object arg) throws Exception
	{
		// Invoking on null works only for a static method whose one parameter is declared with
		// exactly this type.
		return manager(screen).getDeclaredMethod(method, type).invoke(null, arg);
	}

	private static Playlist current(String screen) throws Exception
	{
		return (Playlist) manager(screen).getDeclaredMethod("getCurrentPlaylist").invoke(null);
	}

	/** runs one request and returns the broadcast it answers with (the last one) */
	private Intent run(String screen, String action, Intent extras)
	{
		// Clearing first makes the last broadcast belong to this request alone.
		shadowOf(app).clearBroadcastIntents();
		Intent intent = new Intent(P + "Audio" + screen + ".PlaylistManager.action." + action).putExtras(extras);
		try
		{
			// handleIntent runs onHandleIntent synchronously; reflection's checked exceptions are
			// rethrown as AssertionError so callers need not declare them.
			Robolectric.buildIntentService(manager(screen), intent).create().handleIntent();
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Throws if the request sent no broadcast at all.
		return sent.get(sent.size() - 1);
	}

	private static String answer(String screen, Intent broadcast)
	{
		// E.g. "...Audio60893.PlaylistManager.broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
		return broadcast.getAction().replace(P + "Audio" + screen + ".PlaylistManager.broadcast.", "");
	}

	private static List<String> uris(Playlist p)
	{
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < p.size(); i++)
		{
			list.add(p.getTrackUri(i));
		}
		return list;
	}

	@Test
	public void expandSavesAndLoadGivesTheSameTracks() throws Exception
	{
		for (String screen : SCREENS)
		{
			String file = "Audio" + screen + "_playlist.json";
			// Every screen uses the 60410 template and resource arrays; only the manager and the
			// file name differ.
			Playlist template = new PlaylistBuilder(app).setPath("Audio60410/playlist_459540_503402_60410").build();
			call(screen, "setCurrentPlaylist", Playlist.class, template);
			Intent expand = new Intent()
				.putExtra(X + "FILES_RES_ID", R.array.Audio60410_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio60410_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio60410_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio60410_track_types)
				.putExtra(X + "FILENAME", file).putExtra(X + "SAVE_AFTER_EXPANDING", true);
			// With SAVE_AFTER_EXPANDING, PLAYLIST_EXPANDED comes first and PLAYLIST_SAVED last.
			assertEquals(screen, "PLAYLIST_SAVED", answer(screen, run(screen, "EXPAND", expand)));
			assertEquals(screen, "PLAYLIST_EXPANDED", answer(screen, shadowOf(app).getBroadcastIntents().get(0)));
			Playlist expanded = current(screen);
			// Three tracks, one for each entry of the resource arrays.
			assertEquals(3, expanded.size());
			assertTrue(app.getFileStreamPath(file).isFile());

			// Clearing the current playlist makes LOAD fill it from the file alone.
			call(screen, "setCurrentPlaylist", Playlist.class, null);
			// 86400000 ms is one day, so the file written moments ago is fresh.
			Intent load = new Intent().putExtra(X + "FILENAME", file).putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
			assertEquals(screen, "PLAYLIST_LOADED", answer(screen, run(screen, "LOAD", load)));
			Playlist loaded = current(screen);
			// LOAD yields a new object holding the same tracks in the same order.
			assertNotSame(expanded, loaded);
			assertTrue(screen, loaded.isSameOrder(expanded));
			assertEquals(uris(expanded), uris(loaded));
			assertEquals(PlaylistStatus.FRESH, call(screen, "readStatus", android.content.ContextWrapper.class, app));
		}
	}

	@Test
	public void loadOfAMissingOrStaleFileIsNotLoaded() throws Exception
	{
		String file = "old.json";
		new PlaylistFileStore(new PlaylistBuilder("id", "").addTracks(new String[] {"a.mp3"},
			new String[] {"A"}, new String[] {""}, new String[] {"asset"}).build()).save(app, file);
		// Backdating the file by two days makes it older than the one-day limit used below.
		app.getFileStreamPath(file).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		for (String screen : SCREENS)
		{
			// A missing file answers NOT_FOUND, and no age limit is given here.
			Intent missing = run(screen, "LOAD", new Intent().putExtra(X + "FILENAME", "none.json"));
			assertEquals(screen, "PLAYLIST_NOT_LOADED", answer(screen, missing));
			assertEquals("NOT_FOUND", missing.getStringExtra(X + "STATUS"));
			Intent stale = run(screen, "LOAD", new Intent().putExtra(X + "FILENAME", file)
				.putExtra(X + "MAX_AGE_MILLISECS", 86400000L));
			assertEquals(screen, "PLAYLIST_NOT_LOADED", answer(screen, stale));
			assertEquals("STALE", stale.getStringExtra(X + "STATUS"));
			// readStatus is called with the application as its ContextWrapper argument.
			assertEquals(PlaylistStatus.STALE, call(screen, "readStatus", android.content.ContextWrapper.class, app));
		}
	}

	@Test
	public void cancelStopsTheRequestInHand() throws Exception
	{
		for (String screen : SCREENS)
		{
			shadowOf(app).clearBroadcastIntents();
			Intent load = new Intent(P + "Audio" + screen + ".PlaylistManager.action.LOAD").putExtra(X + "FILENAME", "none.json");
			org.robolectric.android.controller.IntentServiceController<? extends IntentService> controller =
				Robolectric.buildIntentService(manager(screen), load).create();
			// CANCEL arrives through onStartCommand before handleIntent runs the queued LOAD, so
			// the first broadcast is ERROR with CANCELLED_LOADING.
			controller.get().onStartCommand(new Intent(P + "Audio" + screen + ".PlaylistManager.action.CANCEL"), 0, 1);
			controller.handleIntent();
			Intent error = shadowOf(app).getBroadcastIntents().get(0);
			assertEquals(screen, "ERROR", answer(screen, error));
			assertEquals("CANCELLED_LOADING", error.getStringExtra(X + "STATUS"));
		}
	}

	@Test
	public void expandDownloadsPlaylistsAndFeedsIntoUrlAndLiveStreamItems() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The m3u page has a relative and an absolute entry, the pls page one entry of length -1,
		// and the rss page one enclosure; gone.m3u has no context, so the server answers 404.
		String[][] pages = {
			{"/a.m3u", "#EXTM3U\n#EXTINF:-1,One\none.mp3\nhttp://127.0.0.1:1/two.mp3?x=1\n"},
			{"/b.pls", "[playlist]\nFile1=three.mp3\nTitle1=Three\nLength1=-1\nNumberOfEntries=1\n"},
			{"/c.rss", "<rss><channel><title>C</title><item><title>Four</title>"
				+ "<enclosure url=\"http://127.0.0.1:1/four.mp3\" type=\"audio/mpeg\"/></item></channel></rss>"}};
		for (String[] page : pages)
		{
			// Every page is served with status 200 as UTF-8.
			server.createContext(page[0], exchange -> {
				byte[] body = page[1].getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
		}
		server.start();
		try
		{
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// Five input items: an asset, an m3u playlist, a pls url, an rss feed and a playlist
			// that cannot be fetched.
			Playlist p = new PlaylistBuilder("id", "").addTracks(
				new String[] {"t.mp3", base + "/a.m3u", base + "/b.pls", base + "/c.rss", base + "/gone.m3u"},
				new String[] {"T", "A", "B", "C", "G"}, new String[] {"", "", "", "", ""},
				new String[] {"asset", "playlist", "url", "feed", "playlist"}).build();
			// Relative entries are resolved against the page's server, absolute ones are kept with
			// their query, and the unreachable playlist leaves no track.
			assertEquals(java.util.Arrays.asList("t.mp3", base + "/one.mp3", "http://127.0.0.1:1/two.mp3?x=1",
				base + "/three.mp3", "http://127.0.0.1:1/four.mp3"), uris(p));
			assertEquals("One", p.getItem(1).getTitle());
			// The absolute m3u entry has no EXTINF line, so it keeps the input item's title A.
			assertEquals("A", p.getItem(2).getTitle());
			assertEquals("Three", p.getItem(3).getTitle());
			assertEquals("Four", p.getItem(4).getTitle());
			// The rss enclosure becomes a downloadable item.
			assertTrue(p.getItem(4).isDownloadable());
			// an entry of length -1 is a live stream; the entry after it is a url item again
			assertTrue(p.getItem(1).getSource().isLiveStream());
			assertTrue(p.getItem(2).isDownloadable());
			assertTrue(p.getItem(3).getSource().isLiveStream());
			// A list made only of an unreachable playlist builds to null rather than to an empty
			// list.
			assertNull(new PlaylistBuilder("id", "").addTracks(new String[] {base + "/gone.m3u"},
				new String[] {"G"}, new String[] {""}, new String[] {"playlist"}).build());
		}
		finally
		{
			server.stop(0);
		}
	}
}
