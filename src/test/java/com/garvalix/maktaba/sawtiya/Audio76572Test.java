/*
 * Robolectric tests that drive the Audio76572 screen through ScreenTestSupport against the service
 * and the playlist manager. Each test performs user actions such as row taps, button clicks and
 * option or context menu items, then checks the views, the service state, the AudioActivity
 * preferences and the Audio76572 playlist file. Every test calls open itself, and tests that need
 * a second start finish the screen and open again. The final test covers another section taking
 * over the service while this screen is stopped, and checks that this screen then steers only its
 * own list.
 */
package com.garvalix.maktaba.sawtiya;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.util.Arrays;
import java.net.BindException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio76572 joined to the real AudioService and its playlist manager: rows 0, 1 assets, 2 the live stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio76572Test {

	/**
	 * Prefix for the extra names on the SetRingtoneService intent; AUDIO_ITEM, AUDIO_FOLDER and
	 * RINGTONE_TYPE are appended to it.
	 */
	private static final String TONE = "com.garvalix.maktaba.sawtiya.SetRingtoneService.";

	private ScreenTestSupport<Audio76572> s;
	private Audio76572 a;

	/**
	 * Starts a screen through the harness and points s and a at it; tests call this again after
	 * finish to see what a second start loads.
	 */
	private void open() {
		s = ScreenTestSupport.start(Audio76572.class, Audio76572_PlaylistManager.class);
		a = s.activity;
	}

	/**
	 * Clicks the row through the list view, with the row as both position and id, and settles so
	 * the service's reply has reached the screen.
	 */
	private void tapRow(int row) {
		a.getListView().performItemClick(null, row, row);
		s.settle();
	}

	/** The stream track's address names port 8000; another test run may hold it for a moment. */
	private static StreamServer streamServer() throws Exception {
		// Retries only a BindException, with i counting 0 to 300; after 300 waits of 100 ms, about
		// 30 seconds, the next failure is thrown.
		for (int i = 0; ; i++) {
			try {
				return new StreamServer(8000, StreamServer.defaultTrack()).start();
			} catch (BindException e) {
				if (i == 300) throw e;
				Thread.sleep(100);
			}
		}
	}

	/**
	 * Returns the resource id the indicator's drawable was created from, so icon checks compare
	 * resource ids.
	 */
	private int indicator(int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String dialogText(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * The first start must report not found, expanded and saved in that order; the second must
	 * load, build a new object with three rows and give that same object to the service.
	 */
	@Test
	public void openingExpandsAndSavesThePlaylistAndTheNextStartLoadsIt() {
		open();
		// The adapter builds row 2's view directly, so its title and details can be read without
		// laying out the list.
		View row = a.getListAdapter().getView(2, null, a.getListView());
		assertEquals(3, a.getListAdapter().getCount());
		assertEquals("Live stream", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
		assertEquals("Live from the stream server", ((TextView) row.findViewById(R.id.row_details)).getText().toString());
		assertSame(a.playlist, s.audio.getPlaylist());
		// first start: the manager finds no saved list, expands the arrays (the m3u entry is left out
		// while its server is down) and saves them
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), s.managerAnswers());
		assertTrue(new File(a.getFilesDir(), "Audio76572_playlist.json").exists());
		s.finish();

		// next start: the saved list is loaded
		Playlist first = a.playlist;
		open();
		assertEquals("PLAYLIST_LOADED", s.managerAnswers().get(0));
		assertNotSame(first, a.playlist);
		assertEquals(3, a.getListAdapter().getCount());
		assertEquals("Falling tones", ((AudioItem) a.getListAdapter().getItem(1)).getTitle());
		assertSame(a.playlist, s.audio.getPlaylist());
	}

	/**
	 * Tapping row 1 must start that item in the service and swap the buttons to pause shown and
	 * play gone.
	 */
	@Test
	public void tappingARowPlaysThatTrackAndShowsItsTitle() {
		open();
		tapRow(1);
		assertTrue(s.audio.isPlaying());
		assertEquals("Falling tones", s.audio.getCurrentItem().getTitle());
		assertEquals("Falling tones", s.text(R.id.track_title));
		assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
	}

	/**
	 * With nothing playing, play starts row 0's Rising tones; next and prev then go from 0 to 1
	 * and back to 0.
	 */
	@Test
	public void playPausePreviousAndNextDriveTheService() {
		open();
		s.click(R.id.play);
		assertTrue(s.audio.isPlaying());
		assertEquals("Rising tones", s.text(R.id.track_title));

		s.click(R.id.pause);
		assertTrue(s.audio.isPaused());
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
		s.click(R.id.play);
		assertTrue(s.audio.isPlaying());

		s.click(R.id.next);
		assertEquals("Falling tones", s.text(R.id.track_title));
		s.click(R.id.prev);
		assertEquals("Rising tones", s.text(R.id.track_title));
		assertEquals(0, a.playlist.getCurrentIndex());
	}

	/**
	 * The seek bar stays disabled until a track plays, and then its maximum must equal the
	 * harness's duration, which the total shows as 1:00.
	 */
	@Test
	public void seekBarAndTimesFollowPlaybackAndTheUsersSeek() {
		open();
		SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
		assertFalse(bar.isEnabled());
		tapRow(0);
		assertTrue(bar.isEnabled());
		assertEquals(ScreenTestSupport.DURATION, bar.getMax());
		assertEquals("1:00", s.text(R.id.time_total));
		// the time is set once a second from when playing began; the clock may have moved on a little since
		s.idleFor(2500);
		assertEquals("0:02", s.text(R.id.time_current));

		// The listener is called with fromUser true, so 30000 ms counts as a user seek; the
		// service position, the bar and the 0:30 label must all match.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		s.settle();
		assertEquals(30000, s.audio.getPosition());
		assertEquals(30000, bar.getProgress());
		assertEquals("0:30", s.text(R.id.time_current));
	}

	/**
	 * At the pause the time label hides, then shows and hides again every 500 ms; play shows it at
	 * once and it stays shown for a full second.
	 */
	@Test
	public void theTimeBlinksWhilePausedAndStaysWhilePlaying() {
		open();
		tapRow(0);
		View time = a.findViewById(R.id.time_current);
		s.click(R.id.pause);
		assertEquals(View.INVISIBLE, time.getVisibility());
		s.idleFor(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		s.idleFor(500);
		assertEquals(View.INVISIBLE, time.getVisibility());

		s.click(R.id.play);
		assertEquals(View.VISIBLE, time.getVisibility());
		s.idleFor(1000);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	/**
	 * Indicator taps save SHUFFLE and then ALL_TRACKS, which takes two repeat taps, and menu items
	 * overwrite both; the restarted screen must show SEQUENTIAL and ONE_TRACK on its playlist and
	 * its icons.
	 */
	@Test
	public void shuffleAndRepeatByIndicatorsAndOptionsAreRemembered() {
		open();
		SharedPreferences prefs = a.getSharedPreferences("com.garvalix.maktaba.sawtiya.AudioActivity", Context.MODE_PRIVATE);
		s.click(R.id.indicator_shuffle_box);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(PlaylistMode.SHUFFLE, s.audio.getPlaylist().getPlaylistMode());
		assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
		assertEquals(a.getString(R.string.audio_shuffle_is_on), toast());
		s.click(R.id.indicator_repeat_box);
		s.click(R.id.indicator_repeat_box);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));
		assertEquals(a.getString(R.string.repeating_all_songs), toast());

		s.menu(R.id.shuffle_mode_off);
		s.menu(R.id.repeat_mode_single);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(RepeatMode.ONE_TRACK, s.audio.getRepeatMode());
		s.finish();

		open();
		assertEquals(RepeatMode.ONE_TRACK, a.playlist.getRepeatMode());
		assertEquals(PlaylistMode.SEQUENTIAL, a.playlist.getPlaylistMode());
		assertEquals(R.drawable.ic_indicator_shuffle_off, indicator(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_one, indicator(R.id.indicator_repeat));
	}

	/**
	 * A freshly built menu must show refresh and give share a ShareActionProvider; with row 0
	 * playing, sharing sends "Listening to" followed by that title.
	 */
	@Test
	public void optionsShareStopAndGoToCurrentTrack() {
		open();
		MenuBuilder menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.refresh).isVisible());
		assertTrue(menu.findItem(R.id.share).getActionProvider() instanceof ShareActionProvider);

		tapRow(0);
		s.menu(R.id.share);
		Intent share = s.nextActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Rising tones", share.getStringExtra(Intent.EXTRA_TEXT));

		// In this state goto_current_track answers with the no_current_track toast.
		s.menu(R.id.goto_current_track);
		assertEquals(a.getString(R.string.no_current_track), toast());

		// Stop must leave the service idle, the time at 0:00, the title empty and play showing.
		s.menu(R.id.stop);
		assertTrue(s.audio.isIdle());
		assertEquals("0:00", s.text(R.id.time_current));
		assertEquals("", s.text(R.id.track_title));
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
	}

	/**
	 * Refresh while row 1 plays must swap in a new playlist object that the service also holds,
	 * keep index 1, keep playing, and store SAVED with the file on disk.
	 */
	@Test
	public void refreshExpandsAndSavesThePlaylistKeepingTheTrackPlaying() {
		open();
		MenuBuilder menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.refresh).isVisible());
		tapRow(1);
		Playlist built = a.playlist;
		s.menu(R.id.refresh);
		assertNotSame(built, a.playlist);
		assertSame(a.playlist, s.audio.getPlaylist());
		assertEquals(1, a.playlist.getCurrentIndex());
		assertTrue(s.audio.isPlaying());
		assertEquals(3, a.getListAdapter().getCount());
		assertEquals(PlaylistStatus.SAVED, Audio76572_PlaylistManager.readStatus(a));
		assertTrue(new File(a.getFilesDir(), "Audio76572_playlist.json").exists());
	}

	@Test
	public void trackInfoShowsAnAssetsTagsAndTheLiveStreamsStatus() throws Exception {
		// the screen opens its own descriptor: key the tags by the asset's offset in the apk
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Opens the asset the screen will open, so the offset-based key matches the key the
		// screen's retriever looks up and the registered tags are found.
		AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets()
				.openFd("Audio76572/playlist_459540_503402_76572/track_2.mp3");
		DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
		open();

		// Entry 6 on row 1 asks for track info, and the dialog is read once showingTrackInfo is
		// true.
		s.contextItem(6, 1);
		s.settleUntil(() -> a.showingTrackInfo);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Falling tones", dialogText(dialog, R.id.title_text));
		assertEquals("Artist", dialogText(dialog, R.id.artist_text));
		assertEquals("Album", dialogText(dialog, R.id.album_text));
		// No year tag was registered, so that view is gone.
		assertEquals(View.GONE, dialog.findViewById(R.id.year_text).getVisibility());
		assertEquals("Four more notes, two seconds", dialogText(dialog, R.id.description_text));
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		s.settle();
		assertFalse(a.showingTrackInfo);
		// Robolectric prepares a managed dialog only when it creates it; Android does on every showDialog
		a.removeDialog(2);

		// The server runs only around the stream's info request; the finally block frees port 8000
		// even if the wait throws.
		StreamServer server = streamServer();
		try {
			s.contextItem(6, 2);
			s.settleUntil(() -> a.showingTrackInfo);
		} finally {
			server.stop();
		}
		dialog = ShadowDialog.getLatestDialog();
		// The expected title joins parts with the JVM's separator so it holds on any host; track_1
		// comes from the running stream.
		String nl = System.getProperty("line.separator");
		assertEquals("Live stream" + nl + nl + "track_1", dialogText(dialog, R.id.title_text));
		assertTrue(dialogText(dialog, R.id.shoutcast_text).startsWith(a.getString(R.string.metadata_status_online) + nl));
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
		// After the dialog shows, the screen must no longer hold a pending info item.
		assertNull(a.pendingInfoItem);
	}

	/**
	 * The info for row 1 is requested and the screen turned while it loads; the new screen must
	 * still show row 1's title.
	 */
	@Test
	public void turningWhileAnAssetsInfoLoadsAndTheListIsNotBackShowsTheInfo() throws Exception {
		open();
		Audio76572 turned = s.turnWhileTrackInfoLoads(1);
		s.settleUntil(() -> turned.showingTrackInfo);
		assertEquals("Falling tones", dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	/**
	 * Storage is mounted first; entry 2 on row 1 starts the service for a notification tone
	 * carrying Falling tones and the screen's folder.
	 */
	@Test
	public void setAsToneStartsTheServiceOrRefuses() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
		s.contextItem(2, 1);
		Intent tone = s.started.get(0);
		assertEquals(SetRingtoneService.class.getName(), tone.getComponent().getClassName());
		assertEquals("Falling tones", ((AudioItem) tone.getParcelableExtra(TONE + "AUDIO_ITEM")).getTitle());
		assertEquals("Audio76572/playlist_459540_503402_76572", tone.getStringExtra(TONE + "AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, tone.getIntExtra(TONE + "RINGTONE_TYPE", -1));

		// Entry 3 on the stream is refused with the alarm_sound wording, and row 7 lies past the
		// three rows.
		s.contextItem(3, 2);
		assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.alarm_sound)), toast());
		s.contextItem(1, 7);
		assertEquals(a.getString(R.string.error_could_not_get_selected_item), toast());
		// With no phone radio, entry 1 is refused with the wifi message.
		shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		s.contextItem(1, 0);
		assertEquals(a.getString(R.string.unable_to_set_ringtone_on_wifi), toast());
		// Unmounted storage makes entry 2 refuse with the notification_sound wording; only the
		// first request started the service.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		s.contextItem(2, 0);
		assertEquals(a.getString(R.string.unable_to_set_no_external_storage, a.getString(R.string.notification_sound)), toast());
		assertEquals(1, s.started.size());
	}

	/**
	 * Sharing row 2 puts the stream's address on port 8000 into the text, as text/plain.
	 */
	@Test
	public void contextMenuSharesATrackWithTheStreamsAddress() {
		open();
		s.contextItem(4, 2);
		Intent share = s.nextActivity();
		assertEquals("text/plain", share.getType());
		assertEquals("Listening to Live stream http://localhost:8000/stream", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * The about dialog's title is formatted with the app name.
	 */
	@Test
	public void aboutFromTheOptionsMenu() {
		open();
		s.menu(R.id.about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals(a.getString(R.string.about_dialog_title, a.getString(R.string.app_name)),
				shadowOf((AlertDialog) about).getTitle().toString());
	}

	/**
	 * This screen sits at navigation index 8; choosing 0 opens Audio60410 with REORDER_TO_FRONT
	 * while row 0 is still playing here.
	 */
	@Test
	public void navigatesToAnotherSectionAndBackKeepingItsOwnList() {
		open();
		tapRow(0);
		ActionBar bar = a.getSupportActionBar();
		assertEquals(8, bar.getSelectedNavigationIndex());
		bar.setSelectedNavigationItem(0);
		s.settle();
		Intent section = s.nextActivity();
		assertEquals("com.garvalix.maktaba.sawtiya.Audio60410", section.getComponent().getClassName());
		assertTrue((section.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		s.controller.pause().stop();
		s.settle();

		// meanwhile the other section hands its own list to the service and plays it
		Playlist other = new PlaylistBuilder(a).setPath("Audio60410/playlist_459540_503402_60410")
				.setTracks(a, R.array.Audio60410_track_files, R.array.Audio60410_track_titles,
						R.array.Audio60410_track_descriptions, R.array.Audio60410_track_types).build();
		// The service now holds the other list and is told to play its index 1, so this screen's
		// playlist is no longer the one playing.
		s.audio.setPlaylist(other);
		a.startService(new Intent(s.audio.getPlayAction(), null, a, AudioService.class)
				.putExtra("com.garvalix.maktaba.sawtiya.extra.TRACK_INDEX", 1));
		s.settle();

		// The playlist object is kept from before the restart, so afterwards matches can tell
		// whether the reload gave an equal list.
		Playlist own = a.playlist;
		s.controller.restart().resume();
		s.settle();
		assertEquals(8, bar.getSelectedNavigationIndex());
		// on start the screen loads its own saved list again
		assertTrue(own.matches(a.playlist));
		assertSame(other, s.audio.getPlaylist());
		// Because the service plays another list, the screen must not count itself as playing and
		// must disable its seek bar.
		assertFalse(a.isPlayingPlaylist());
		assertFalse(a.findViewById(R.id.seekbar).isEnabled());
		assertEquals(3, a.getListAdapter().getCount());
		// next then only moves this list's cursor and leaves the other list playing
		s.click(R.id.next);
		assertEquals(1, a.playlist.getCurrentIndex());
		// After next, this list's cursor is at 1 while the service still plays item 1 of the other
		// list.
		assertSame(other.getItem(1), s.audio.getCurrentItem());
		assertTrue(s.audio.isPlaying());
	}
}
