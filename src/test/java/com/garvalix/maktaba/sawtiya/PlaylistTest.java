/*
 * Exercises Playlist and AudioItem on small lists whose tracks are plain strings: shuffled play
 * that reaches every track once and then ends, advance and previous past both ends under each
 * repeat mode, three kinds of equality, a list built from resource arrays, and an AudioItem's
 * round trip through a Parcel.
 */
package com.garvalix.maktaba.sawtiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The Playlist rules the screens and AudioService rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Each string serves as the track's source, title and details at once, and every track gets
	 * the type "url"; the builder's second argument is left empty.
	 */
	private static Playlist list(String id, String... uris)
	{
		String[] types = new String[uris.length];
		java.util.Arrays.fill(types, "url");
		return new PlaylistBuilder(id, "").addTracks(uris, uris, uris, types).build();
	}

	@Test
	public void shufflePlaysEveryTrackOnce()
	{
		Playlist p = list("p", "a", "b", "c", "d", "e", "f");
		p.setPlaylistMode(PlaylistMode.SHUFFLE);
		p.shuffle();
		Set<Integer> played = new HashSet<Integer>();
		// The loop advances before the first read and stops once the index is -1, so a shuffled
		// list must end on its own; Set.add returns false on a repeat, which fails the assertion,
		// and six distinct indexes show that no track was skipped.
		for (p.advance(TrackAdvance.AUTOMATIC); p.getCurrentIndex() != -1; p.advance(TrackAdvance.AUTOMATIC))
		{
			assertTrue(played.add(p.getCurrentIndex()));
		}
		assertEquals(6, played.size());
	}

	@Test
	public void advanceAndPreviousAtBothEnds()
	{
		Playlist p = list("p", "a", "b", "c");
		// OFF: past either end there is no current track
		p.setCurrentIndex(2);
		p.advance(TrackAdvance.MANUAL);
		assertNull(p.getCurrentItem());
		p.setCurrentIndex(0);
		p.previous();
		assertEquals(-1, p.getCurrentIndex());
		// ALL_TRACKS wraps round both ways
		p.setRepeatMode(RepeatMode.ALL_TRACKS);
		p.setCurrentIndex(2);
		p.advance(TrackAdvance.AUTOMATIC);
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		// ONE_TRACK holds when a track ends, moves when the user skips, and stops at the end
		p.setRepeatMode(RepeatMode.ONE_TRACK);
		p.setCurrentIndex(1);
		p.advance(TrackAdvance.AUTOMATIC);
		assertEquals(1, p.getCurrentIndex());
		p.advance(TrackAdvance.MANUAL);
		assertEquals(2, p.getCurrentIndex());
		p.advance(TrackAdvance.MANUAL);
		assertEquals(-1, p.getCurrentIndex());
		p.setCurrentIndex(0);
		p.previous();
		assertEquals(-1, p.getCurrentIndex());
	}

	@Test
	public void matchesIsContentAndSameInstanceIsIdentity()
	{
		// Both lists share the id and the set of tracks but not their order, so matches() holds
		// while isSameOrder() and isSameInstance() do not; a different id or one different track
		// breaks matches(), and null does not match.
		Playlist p = list("Audio60410/x", "a", "b", "c");
		Playlist sameTracks = list("Audio60410/x", "c", "a", "b");
		assertTrue(p.matches(sameTracks));
		assertFalse(p.isSameInstance(sameTracks));
		assertTrue(p.isSameInstance(p));
		assertFalse(p.isSameOrder(sameTracks));
		assertTrue(p.isSameOrder(list("Audio60410/x", "a", "b", "c")));
		assertFalse(p.matches(list("Audio60893/x", "a", "b", "c")));
		assertFalse(p.matches(list("Audio60410/x", "a", "b", "d")));
		assertFalse(p.matches(null));

		assertTrue(AudioItem.isSameTrack(p.getItem(0), sameTracks.getItem(1)));
		// isSameTrack counts two nulls as the same track but two empty items as different ones,
		// and indexOf finds no position for an empty item.
		assertFalse(AudioItem.isSameTrack(AudioItem.empty(), AudioItem.empty()));
		assertTrue(AudioItem.isSameTrack(null, null));
		assertEquals(-1, p.indexOf(AudioItem.empty()));
	}

	@Test
	public void aPlaylistEntryNeedsTheManagerAndIsLeftOutOfABuiltList()
	{
		Context context = RuntimeEnvironment.getApplication();
		// isExpandable is true for these arrays, and the list built from them holds three items:
		// the first is an asset and the third is a live stream that cannot be downloaded.
		assertTrue(Playlist.isExpandable(context, R.array.Audio60410_track_types, R.array.Audio60410_track_files));
		Playlist p = new PlaylistBuilder(context).setPath("Audio60410/playlist_459540_503402_60410")
			.setTracks(context, R.array.Audio60410_track_files, R.array.Audio60410_track_titles,
				R.array.Audio60410_track_descriptions, R.array.Audio60410_track_types).build();
		assertEquals(3, p.size());
		assertTrue(p.getItem(0).isAsset());
		assertTrue(p.getItem(2).getSource().isLiveStream());
		assertFalse(p.getItem(2).isDownloadable());
	}

	@Test
	public void audioItemSurvivesAParcel()
	{
		AudioItem item = new AudioItem("http://h/a.mp3", "A", "about a", AudioItem.SourceType.URL);
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Reading starts where writing stopped unless the position is rewound to 0 first.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(AudioItem.isSameTrack(item, copy));
		assertEquals("about a", copy.getDetails());
		// A URL-type item reads back as both downloadable and remote.
		assertTrue(copy.isDownloadable() && copy.isRemote());
	}
}
