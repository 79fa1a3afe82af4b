/*
 * Runs SetRingtoneService synchronously for one track and reads its answer as the action of the
 * last broadcast. A fake MediaStore provider takes the inserted row. The tests then check the
 * copied file named in its DATA column, the ringtone flag, the MIME type and the default ringtone
 * URI, for an asset, for a URL served by a local HTTP server, and for a missing asset.
 */
package com.garvalix.maktaba.sawtiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Prefix of the service's extra keys and of the actions it answers with.
	 */
	private static final String P = "com.garvalix.maktaba.sawtiya.SetRingtoneService.";
	private static final String FOLDER = "Audio60893/playlist_459540_503402_60893";
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Stands in for the device's MediaStore provider as it serves this app (target SDK 17): it takes
	 * the _data path of a file the app wrote, which Robolectric's own fake provider refuses.
	 */
	public static class LegacyMediaStore extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Every insert answers with row id 1 appended, which is why the default ringtone is
		 * expected to end in /1.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		@Override public String getType(Uri uri) { return null; }
	}

	@Before
	public void setUp() {
		// Registered under the MediaStore authority before each test so that the service's inserts
		// reach this provider.
		Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
	}

	private String setRingtone(String asset) {
		return setRingtone(new AudioItem(asset, "Ring", "", AudioItem.SourceType.ASSET));
	}

	private String setRingtone(AudioItem item) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(P + "AUDIO_ITEM", item);
		intent.putExtra(P + "AUDIO_FOLDER", FOLDER);
		intent.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The service's answer is the newest broadcast; if none was sent, get(-1) throws.
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void setsAnAssetTrackAsTheRingtone() throws Exception {
		assertEquals(P + "RINGTONE_SET", setRingtone("track_1.mp3"));
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
		ContentValues values = inserts.get(0).getContentValues();
		assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		// The asset is copied into a folder named Ringtones with the same byte length as the
		// asset, and that path is what goes into the DATA column.
		File copy = new File(values.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("Ringtones", copy.getParentFile().getName());
		assertEquals(app.getAssets().openFd(FOLDER + "/track_1.mp3").getLength(), copy.length());
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		assertEquals(inserts.get(0).getUri() + "/1", String.valueOf(ringtone));
	}

	@Test
	public void aUrlWithAQueryIsCopiedUnderItsFileName() throws Exception {
		byte[] track = "ID3 not really a track".getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system pick a free loopback port, which is read back through
		// getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tones/ding.mp3", exchange -> {
			exchange.sendResponseHeaders(200, track.length);
			exchange.getResponseBody().write(track);
			exchange.close();
		});
		server.start();
		try {
			// The query string must not end up in the copied file's name, which is asserted to be
			// ding.mp3.
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tones/ding.mp3?session=42";
			assertEquals(P + "RINGTONE_SET", setRingtone(new AudioItem(url, "Ding", "", AudioItem.SourceType.URL)));
		} finally {
			// Stopped in finally so that a failed assertion does not leave the server's port open.
			server.stop(0);
		}
		ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
		File copy = new File(values.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("ding.mp3", copy.getName());
		assertEquals(track.length, copy.length());
		// The served bytes are text, not audio, yet the row still gets audio/mpeg.
		assertEquals("audio/mpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
	}

	@Test
	public void answersErrorForATrackThatDoesNotExist() {
		assertEquals(P + "ERROR", setRingtone("missing.mp3"));
		// A failed copy sets no default ringtone at all.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
