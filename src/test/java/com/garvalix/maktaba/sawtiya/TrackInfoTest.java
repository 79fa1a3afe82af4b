/*
 * Tests the background tasks behind track info. MetadataLoadTask and LocalTrackInfoTask read tags
 * that the fake metadata retriever was given for a data source, and DownloadTask reads a live
 * stream's SHOUTcast status from an in-process StreamServer. Each task reports through a listener,
 * so the tests wait for the background result and then run the main looper to deliver the call.
 */
package com.garvalix.maktaba.sawtiya;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addException;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

import android.content.res.AssetFileDescriptor;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private boolean called;
	private TrackInfo trackInfo;
	/**
	 * Records that the listener ran and what it got, so a null result can be told apart from no
	 * call at all.
	 */
	private final TrackInfoListener listener = info -> {
		called = true;
		trackInfo = info;
	};

	/** Waits for the background work, then runs onPostExecute on the main looper. */
	private static void finish(InfoTask<?, ?> task) throws Exception {
		task.get();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void metadataLoadTaskReadsTheTagsOfAnAsset() throws Exception {
		AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets()
				.openFd("Audio60410/playlist_459540_503402_60410/track_1.mp3");
		// The metadata is keyed by the same descriptor, offset and length the task is handed, so
		// the task's lookup finds it.
		DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		addMetadata(source, METADATA_KEY_ARTIST, "Artist");
		addMetadata(source, METADATA_KEY_ALBUM, "Album");
		addMetadata(source, METADATA_KEY_YEAR, "1999");
		MetadataLoadTask task = new MetadataLoadTask(listener);
		task.execute(file);
		finish(task);
		assertEquals("Artist", trackInfo.getArtist());
		assertEquals("Album", trackInfo.getAlbum());
		assertEquals("1999", trackInfo.getYear());
	}

	@Test
	public void localTrackInfoTaskReadsTagsGivesNullOnFailureAndNothingAfterCancel() throws Exception {
		addMetadata("/sdcard/Music/song.mp3", METADATA_KEY_ARTIST, "Artist");
		addMetadata("/sdcard/Music/song.mp3", METADATA_KEY_ALBUM, "Album");
		LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
		task.execute("/sdcard/Music/song.mp3");
		finish(task);
		assertEquals("Artist", trackInfo.getArtist());
		assertEquals("Album", trackInfo.getAlbum());
		// A tag that was not given comes back as an empty string, not null.
		assertEquals("", trackInfo.getYear());

		// The retriever throws for this source, and the listener receives null.
		addException(DataSource.toDataSource("http://localhost/gone.mp3"), new IllegalArgumentException());
		task = new LocalTrackInfoTask(listener);
		task.execute("http://localhost/gone.mp3");
		finish(task);
		assertNull(trackInfo);

		called = false;
		task = new LocalTrackInfoTask(listener);
		task.execute("/sdcard/Music/song.mp3");
		// get() lets the background work finish, but cancel() before the looper runs keeps the
		// result from reaching the listener.
		task.get();
		task.cancel(true);
		shadowOf(getMainLooper()).idle();
		assertFalse(called);
	}

	private static StreamInfo download(String streamUrl) throws Exception {
		StreamInfo[] result = new StreamInfo[1];
		DownloadTask task = new DownloadTask(info -> result[0] = info);
		task.execute(streamUrl);
		finish(task);
		return result[0];
	}

	@Test
	public void downloadTaskReadsTheStreamServersStatusAndGivesEmptyWhenItIsGone() throws Exception {
		StreamServer server = new StreamServer(0, StreamServer.defaultTrack()).start();
		String stream = "http://localhost:" + server.getPort() + "/stream";
		// Reading one byte from each connection makes sure the server has counted both as
		// listeners before the status is fetched. Two current listeners from one loopback address
		// count as one unique listener, 32 is the bitrate read from the track, and the title is
		// its file name without the extension.
		try (InputStream first = new URL(stream).openStream(); InputStream second = new URL(stream).openStream()) {
			assertTrue(first.read() != -1 && second.read() != -1);
			StreamInfo info = download(stream);
			assertEquals(1, info.getStatus());
			assertEquals(2, info.getCurrentListeners());
			assertEquals(1, info.getUniqueListeners());
			assertEquals(32, info.getBitrate());
			assertEquals("track_1", info.getSongTitle());
		} finally {
			// After stop(), a download from port 1, where nothing listens, must give back the
			// shared empty StreamInfo instance.
			server.stop();
		}
		// nothing listens on port 1: a server that is not there
		assertSame(StreamInfo.empty(), download("http://localhost:1/stream"));
	}
}
