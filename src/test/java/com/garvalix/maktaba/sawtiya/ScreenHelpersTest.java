/*
 * Checks the small helpers the screens share: time text from milliseconds, a blinker driven by the
 * main looper, the state icon and title fallback of the playlist row adapter, and action-bar
 * navigation through MenuHelper on a bare host activity.
 */
package com.garvalix.maktaba.sawtiya;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {

	/**
	 * This empty SherlockActivity gives MenuHelper a real action bar without any screen's own
	 * setup.
	 */
	public static class NavActivity extends SherlockActivity {
	}

	@Test
	public void timeIsMinutesSecondsThenHoursAndNegativeIsZero() {
		assertEquals("0:00", TimeFormatter.format(-1));
		// 65999 ms is cut down to 65 s and shown as 1:05. An hour or more adds an hours field, so
		// 3607000 ms becomes 1:00:07 while 3599000 ms stays 59:59.
		assertEquals("1:05", TimeFormatter.format(65999));
		assertEquals("59:59", TimeFormatter.format(3599000));
		assertEquals("1:00:07", TimeFormatter.format(3607000));
	}

	@Test
	public void blinkerBlinksEveryHalfSecondUntilStopped() {
		final int[] blinks = {0};
		Blinker blinker = new Blinker(new Runnable() {
			public void run() { blinks[0]++; }
		});
		blinker.start();
		// The second start() must not run the action again, so only the immediate first blink
		// counts.
		blinker.start();
		assertEquals(1, blinks[0]);
		// One second of looper time brings two more blinks, one every 500 ms. After stop(), the
		// next second brings none.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(3, blinks[0]);
		blinker.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(3, blinks[0]);
	}

	@Test
	public void onlyTheCurrentRowShowsThePlayerState() {
		Playlist playlist = new Playlist("p", Arrays.asList(
				new AudioItem("a.mp3", "", "first", AudioItem.SourceType.ASSET),
				new AudioItem("b.mp3", "Two", "second", AudioItem.SourceType.ASSET)));
		playlist.setCurrentIndex(1);
		playlist.setPlayerState(PlayerState.Paused);
		PlaylistAdapter adapter = new PlaylistAdapter(RuntimeEnvironment.getApplication(), playlist,
				R.layout.audio_list_row_audio60410);
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

		View row = adapter.getView(0, null, parent);
		// The first row's empty title falls back to the track_has_no_title string. Its state icon
		// is hidden because only index 1 is current.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.track_has_no_title),
				((TextView) row.findViewById(R.id.row_title)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.row_state).getVisibility());

		row = adapter.getView(1, null, parent);
		ImageView state = (ImageView) row.findViewById(R.id.row_state);
		assertEquals(View.VISIBLE, state.getVisibility());
		assertEquals(android.R.drawable.ic_media_pause, shadowOf(state.getDrawable()).getCreatedFromResId());
		// A fresh getView after the change shows the play icon in place of the pause icon.
		playlist.setPlayerState(PlayerState.Playing);
		state = (ImageView) adapter.getView(1, null, parent).findViewById(R.id.row_state);
		assertEquals(android.R.drawable.ic_media_play, shadowOf(state.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void navigationStartsScreensAndOpensMarketEntries() {
		NavActivity activity = Robolectric.setupActivity(NavActivity.class);
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(0, MenuHelper.getThemeId(activity));
		// Index 2 is this screen's own navigation entry: selecting entry 5 opens the market page
		// and leaves the bar back on 2.
		MenuHelper.applyTheme(activity, bar, 2);

		bar.setSelectedNavigationItem(3);
		// Idling runs any work the selection left on the main looper before the started activity
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.garvalix.maktaba.sawtiya.Audio60911", intent.getComponent().getClassName());
		// Masking checks this one flag, whatever other flags the intent carries.
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		bar.setSelectedNavigationItem(5);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.garvalix.maktaba.sawtiya",
				shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals(2, bar.getSelectedNavigationIndex());
	}
}
