/*
 * Runs Audio60410 and then Audio76418 on one shared AudioService. The first section plays its
 * second row, then the second section either taps a row or presses play, and the service must
 * switch to the second section's own track and playlist.
 */
package com.garvalix.maktaba.sawtiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Two sections of the running app on one AudioService: their asset tracks share file names. */
@RunWith(RobolectricTestRunner.class)
public class SectionsTest {

	/**
	 * This is a field initializer, so each test starts from a fresh first section.
	 */
	private final ScreenTestSupport<Audio60410> first = ScreenTestSupport.start(Audio60410.class, Audio60410_PlaylistManager.class);

	private ScreenTestSupport<Audio76418> openSecond() {
		first.activity.getListView().performItemClick(null, 1, 1);
		first.settle();
		assertEquals("Falling tones", first.audio.getCurrentItem().getTitle());
		return first.open(Audio76418.class, Audio76418_PlaylistManager.class);
	}

	@Test
	public void tappingARowPlaysThisSectionsAssetWhileAnotherSectionsPlays() throws Exception {
		ScreenTestSupport<Audio76418> second = openSecond();
		List<DataSource> sources = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			sources.add(ds);
			return new ShadowMediaPlayer.MediaInfo(ScreenTestSupport.DURATION, 0);
		});
		// Keys a file-descriptor source by its start offset alone, so the recorded source can be
		// compared with the one built from the second section's own track_2.mp3.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		second.activity.getListView().performItemClick(null, 1, 1);
		second.settle();

		AssetFileDescriptor file = second.activity.getAssets().openFd(second.activity.playlist.getFolder() + "/track_2.mp3");
		assertEquals(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()),
				sources.get(sources.size() - 1));
		assertTrue(second.audio.isPlaying());
	}

	@Test
	public void playInAnotherSectionStartsItsFirstTrack() {
		ScreenTestSupport<Audio76418> second = openSecond();
		second.click(R.id.play);

		// Play starts item 0 of the second screen's own playlist object, not the list of the first
		// section.
		assertSame(second.activity.playlist, second.audio.getPlaylist());
		assertSame(second.activity.playlist.getItem(0), second.audio.getCurrentItem());
		assertTrue(second.audio.isPlaying());
		assertEquals("Rising tones", second.text(R.id.track_title));
	}
}
