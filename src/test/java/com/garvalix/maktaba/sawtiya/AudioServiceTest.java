/*
 * Tests AudioService playback on Robolectric's ShadowMediaPlayer, which is told that every source
 * lasts 5000 ms. A receiver registered with the same actions the screens listen for records every
 * broadcast in order. states() and last() read that record, and tests clear it to look at just the
 * next step. send() delivers each command through the service controller and then idles the main
 * looper, so the player's prepare and completion callbacks, and the broadcasts they cause, run
 * before the asserts. setUp gives a fresh service a two-track asset playlist.
 */
package com.garvalix.maktaba.sawtiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String P = "com.garvalix.maktaba.sawtiya.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast the receiver got, in delivery order.
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// the host's media framework: every source lasts 5 s
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// filtered as the screens' AudioServiceReceivers are
		IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		// The other four broadcasts the tests read, besides STATE_CHANGED.
		for (String action : new String[] { "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" }) {
			filter.addAction(P + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// The controller is kept so that send can start the same service again with a new intent.
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
		playlist = twoTracks();
		service.setPlaylist(playlist);
	}

	private static Playlist twoTracks() {
		// Two asset items whose titles, One and Two, show up in the now-playing text.
		return new Playlist("Audio60893/playlist_459540_503402_60893", Arrays.asList(
				new AudioItem("track_1.mp3", "One", "", AudioItem.SourceType.ASSET),
				new AudioItem("track_2.mp3", "Two", "", AudioItem.SourceType.ASSET)));
	}

	private void send(String action, int index) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		// Passing -1 sends no TRACK_INDEX, leaving the service to choose the track itself, as for
		// resume and next.
		if (index >= 0) {
			intent.putExtra(P + "extra.TRACK_INDEX", index);
		}
		controller.withIntent(intent).startCommand(0, 1);
		// Without idling, the shadow player's asynchronous prepare and its broadcasts would not
		// have run yet.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> states() {
		List<String> states = new ArrayList<String>();
		for (Intent intent : received) {
			// Keeps only the STATE extra of STATE_CHANGED broadcasts, such as "Preparing" or
			// "Playing".
			if (intent.getAction().equals(P + "broadcast.STATE_CHANGED")) {
				states.add(intent.getStringExtra(P + "extra.STATE"));
			}
		}
		return states;
	}

	/**
	 * Returns null when no broadcast of that name was received.
	 */
	private Intent last(String broadcast) {
		Intent found = null;
		for (Intent intent : received) {
			if (intent.getAction().equals(P + "broadcast." + broadcast)) {
				found = intent;
			}
		}
		return found;
	}

	@Test
	public void playsTheGivenIndexThenTheNextTrack() {
		send(service.getPlayAction(), 0);
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertTrue(last("TRACK_CHANGED") != null);
		assertEquals("One", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
		assertSame(playlist.getItem(0), service.getCurrentItem());
		// The 5000 ms comes from the media info provider set in setUp.
		assertEquals(5000, service.getDuration());

		received.clear();
		send(service.getNextAction(), -1);
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		// The service writes the current index and player state back into the playlist object it
		// was given.
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(PlayerState.Playing, playlist.getPlayerState());
	}

	@Test
	public void pauseThenPlayResumesAndSeekReportsThePosition() {
		send(service.getPlayAction(), 0);
		received.clear();
		send(service.getPauseAction(), -1);
		assertEquals(Arrays.asList("Paused"), states());
		assertTrue(service.isPaused());

		send(service.getPlayAction(), -1);
		// "Paused" is still listed because received was not cleared; the resume adds only
		// "Playing", with no "Preparing", so the track is not reopened.
		assertEquals(Arrays.asList("Paused", "Playing"), states());
		assertSame(playlist.getItem(0), service.getCurrentItem());

		// Called directly rather than through send, so the looper has to be idled here.
		service.seekTo(1200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1200, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
		assertEquals(1200, service.getPosition());
	}

	@Test
	public void theEndOfTheLastTrackFollowsTheRepeatMode() {
		// Each row holds a repeat mode, the states expected once the last track ends, and the item
		// expected afterwards (null meaning none).
		Object[][] cases = {
				{ RepeatMode.OFF, Arrays.asList("Stopped"), null },
				{ RepeatMode.ALL_TRACKS, Arrays.asList("Preparing", "Playing"), playlist.getItem(0) },
				{ RepeatMode.ONE_TRACK, Arrays.asList("Preparing", "Playing"), playlist.getItem(1) } };
		for (Object[] c : cases) {
			service.setRepeatMode((RepeatMode) c[0]);
			// Each case starts again from track index 1, the last track, on the same service.
			send(service.getPlayAction(), 1);
			received.clear();
			// Advancing 5000 ms, one track's length, reaches the end of track two: OFF stops with
			// no item, ALL_TRACKS wraps to item 0, and ONE_TRACK replays item 1.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
			assertEquals(c[0].toString(), c[1], states());
			assertSame(c[0].toString(), c[2], service.getCurrentItem());
		}
	}

	@Test
	public void refreshPointsAMatchingListAtTheTrackPlaying() {
		send(service.getPlayAction(), 1);
		// A second list built the same way, but a different object, whose index starts at 0.
		Playlist copy = twoTracks();
		copy.setCurrentIndex(0);
		service.setPlaylist(copy);
		service.refresh();
		// refresh moved the new list's index from 0 to 1 and set its state to Playing.
		assertEquals(1, copy.getCurrentIndex());
		assertEquals(PlayerState.Playing, copy.getPlayerState());
	}

	@Test
	public void aTrackThatCannotBeOpenedIsReportedAsAnError() {
		// The same id, but a single asset that cannot be opened.
		service.setPlaylist(new Playlist(playlist.getId(), Arrays.asList(
				new AudioItem("missing.mp3", "Missing", "", AudioItem.SourceType.ASSET))));
		send(service.getPlayAction(), 0);
		// Only "Stopped" appears, with no "Preparing", because playback never began.
		assertEquals(Arrays.asList("Stopped"), states());
		// The message is built from the item's title, here "Missing".
		assertEquals("Unable to play Missing", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertFalse(service.hasTrack());
		assertNull(service.getCurrentItem());
	}
}
