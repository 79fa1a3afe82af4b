/*
 * Runs a list screen that shows a playlist of audio tracks and controls playback through a bound
 * AudioService. When the track arrays can be expanded, the playlist comes from a playlist-manager
 * service that loads, expands and saves a JSON file and answers by broadcast. Otherwise it is
 * built at once from resource arrays. The activity keeps its own playlist and the service's
 * playlist in step (shuffle, repeat, current index, player state) and shares fields such as
 * audioService, playlist, seekBar and statusText with its receiver, connection and callback
 * classes. onStart binds the service and registers the receivers, and onStop saves the playlist,
 * unbinds and unregisters them.
 */
package com.garvalix.maktaba.sawtiya;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio60911 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Names the shared-preferences file that holds the shuffle and repeat modes. The list scroll
	 * position and player state go to the activity's own getPreferences file instead.
	 */
	private static final String AUDIOACTIVITY_PREFERENCE_FILE = "com.garvalix.maktaba.sawtiya.AudioActivity";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	/**
	 * Most of the keys below are Bundle keys, written in onSaveInstanceState and read back in
	 * onCreate or onRestoreInstanceState. The list index, list top, player state and current track
	 * keys are instead preference keys, used by saveListPosition and populateList.
	 */
	static final String GETTING_TRACK_INFO_ITEM_KEY = "GettingTrackInfo";
	static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	static final String TRACK_INFO_DESCR_KEY = "TrackInfoDescription";
	static final String LIST_INDEX_KEY = "listIndex";
	static final String LIST_TOP_KEY = "listTop";
	static final String LIST_PLAYER_STATE_KEY = "playerState";
	static final String LIST_CURRENT_TRACK_KEY = "currentTrack";
	static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	static final String STATUS_TEXT_KEY = "StatusText";
	static final String LIST_STATE_KEY = "listState";
	static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

	private static boolean flagEnabled = true;

	private static ThemeHelper themeHelper = new ThemeHelper();

	/**
	 * -1 means not yet resolved; onCreate asks MenuHelper for the theme only while it is still -1.
	 */
	int themeId = -1;

	private ImageView backgroundImage;

	/**
	 * Added to a list position to get the playlist index in the click and context-menu handlers.
	 */
	private int listOffset;

	private PlayerType playbackSource = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	/**
	 * ListView state taken from the saved Bundle in onRestoreInstanceState, then applied and
	 * cleared in onResume.
	 */
	private Parcelable listState;
	private boolean configRetained;
	/**
	 * serviceBindRequested stops onStart and playTrack from binding twice. onStop unbinds when
	 * either flag is set and then clears both.
	 */
	boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	AudioService audioService;
	AudioCacheService cacheService;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Records that the progress spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu replays it, and it survives recreation through the Bundle.
	 */
	private boolean progressPending;
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private boolean playlistExpandable;
	/**
	 * Item whose track info is being fetched for dialog 3. It is saved in the Bundle, and its
	 * presence after recreation stops onCreate from reloading the playlist by age.
	 */
	AudioItem pendingItem;
	private View trackInfoView;
	InfoTask loadTask;
	private Audio60911CacheSyncTask cacheSyncTask;
	AudioCacheStore cacheStore;
	boolean showingTrackInfo;
	boolean cacheBound;
	boolean blinkVisible = false;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
		trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;
	private Audio60911AudioServiceReceiver audioServiceReceiver;
	private Audio60911SetRingtoneReceiver ringtoneReceiver;
	private Audio60911PlaylistManagerReceiver playlistReceiver;
	/**
	 * While set, populateList may restart playback at track 0 once both a playlist and a bound
	 * service exist; onCreate clears it.
	 */
	boolean playlistRestorePending;
	/**
	 * Error notices from onPrepareDialog are posted here rather than run inline, so they run after
	 * the dialog preparation returns.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Rotation of the default display recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	private ServiceConnection audioConnection = new Audio60911AudioServiceConnection(this);

	private ServiceConnection cacheConnection = new Audio60911CacheServiceConnection(this);

	Playlist playlist;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	SeekBar seekBar;
	/**
	 * Blinks the current-time view while playback is paused: started on Paused broadcasts and
	 * stopped on Playing, Preparing and Stopped.
	 */
	Blinker timeBlinker = new Blinker(new Audio60911BlinkRunnable(this));

	/**
	 * Posted by updateSeekBar to run 1000 ms later while the service is playing.
	 */
	Runnable progressUpdater = new Audio60911ProgressUpdater(this);

	/**
	 * Last text passed to setTrackTitle. It is saved in the Bundle to restore the title after
	 * recreation, and the receivers compare it with the no_track string.
	 */
	String statusText;

	/**
	 * Builds the "listening to" text for an item. With a title, any non-empty artist, album and
	 * year follow in parentheses in that order, separated by commas. For example, title "T", no
	 * artist, album "S" and year "R" give "T (S, R)". Without a title only the filename is
	 * used. A null item, or one with no title and no filename, gives an empty string.
	 */
	private String describeItem(AudioItem item) {
		String msg = "";
		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				msg = title;
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				
				boolean hasArtist = (artist != null && artist.length() > 0),
						hasAlbum = (album != null && album.length() > 0),
						hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					msg += " (";
					if (hasArtist) {
						msg += artist;
						if (hasAlbum) {
							msg += ", " + album;
						}
						if (hasYear) {
							msg += ", " + year;
						}
					}
					else if (hasAlbum) {
						msg += album;
						if (hasYear) {
							msg += ", " + year;
						}
					}
					else if (hasYear) {
						msg += year;
					}
					msg += ")";
				}
				
				// A remote item with a title also gets its URI after a space; for example, title
				// "T" with URI "u" gives "T u".
				if (item.isRemote()) {
					if (msg.length() > 0)
						msg += " ";
					msg += item.getUri();
				}
			}
			else {
				String filename = item.getUri();
				if (filename != null && filename.length() > 0)
					msg = item.getUri();
			}
		}
		// Only a non-empty text is wrapped in the listening_to format, so callers can test for
		// length 0 and pick their own fallback.
		return (msg.length() > 0) ? getString(R.string.listening_to, msg) : msg;
	}

	/**
	 * Maps a RingtoneManager type to its localized name. Any other value throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String ringtoneTypeName(int type) {
		String typeDescr = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeDescr = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeDescr = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeDescr = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeDescr;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file. Callers pass one day,
	 * or 0 while track info is shown or being fetched.
	 * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent i = new Intent("com.garvalix.maktaba.sawtiya.Audio60911.PlaylistManager.action.LOAD", null, this,
				Audio60911_PlaylistManager.class);
		i.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME", "Audio60911_playlist.json");
		i.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(i);
	}

	/**
	 * The checks run in a fixed order: external storage mounted, playlist present, index valid
	 * with an item, item not a live stream, then phone or non-ringtone type. Each failure shows a
	 * long toast. On success the work goes to SetRingtoneService by intent, and its RINGTONE_SET
	 * or ERROR broadcast reaches the ringtone receiver.
	 */
	private void setRingtone(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.getSource().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
			   					ringtoneTypeName(type)),
				   					Toast.LENGTH_LONG).show();
					}
					else if (isPhone() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent i = new Intent(Audio60911.this, SetRingtoneService.class);
						i.putExtra("com.garvalix.maktaba.sawtiya.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("com.garvalix.maktaba.sawtiya.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						i.putExtra("com.garvalix.maktaba.sawtiya.SetRingtoneService.RINGTONE_TYPE", type);
						startService(i);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
			   					Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
		   					Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
	   					Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
   					ringtoneTypeName(type)),
   					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps the playlist into it. It
	 * then restores the scroll position that saveListPosition stored, and handles any pending
	 * restore. It is called again each time the manager delivers a new playlist.
	 */
	void populateList(ListView lv) {
		if (lv != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio60911);
				setListAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				int listIndex = 0;
				int listTop = 0;
				listIndex = pref.getInt(LIST_INDEX_KEY, 0);
				listTop = pref.getInt(LIST_TOP_KEY, 0);
				// With no saved values this is (0, 0), which scrolls to the top of the list.
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			// The pending restore is cleared only once both a playlist and a bound service exist;
			// otherwise it stays set for a later call. Playback restarts at track 0 when the
			// service is idle, or when it is paused on a different playlist.
			if (playlistRestorePending) {
				if (playlist != null) {
					if (audioService != null) {
						boolean isCurrent = playlist.matches(audioService.getPlaylist());
						if (audioService.isIdle() || (audioService.isPaused() && !isCurrent))
							playTrack(0);
						playlistRestorePending = false;
					}
				}
			}
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the shuffle-off icon.
	 */
	private void updateShuffleIndicator(PlaylistMode m) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			switch (m) {
				case SEQUENTIAL:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist, shuffling it when the mode is SHUFFLE, and then
	 * to the service's playlist. The indicator and the saved preference are updated whether or not
	 * either playlist exists.
	 */
	private void setPlaylistMode(PlaylistMode p, String toastMessage) {
		if (playlist != null) {
			playlist.setPlaylistMode(p);
			if (p == PlaylistMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(p);
			// The service playlist is shuffled again only when its order differs from the
			// activity's freshly shuffled list; when isSameOrder reports a match, that order is
			// kept, so both lists play in the same order.
			if (p == PlaylistMode.SHUFFLE) {
				boolean b = false;
				if (playlist != null) {
					b = servicePlaylist.isSameOrder(playlist);
				}
				if (!b)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(p);
		// Stored by enum name; getPlaylistMode reads it back with valueOf.
		SharedPreferences settings = getSharedPreferences(AUDIOACTIVITY_PREFERENCE_FILE, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, p.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private void updateRepeatIndicator(RepeatMode m) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (m) {
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service and on the playlist, each only if present, then updates the
	 * icon and stores the mode by name for getRepeatMode.
	 */
	private void setRepeatMode(RepeatMode m, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(m);
		}
		if (playlist != null) {
			playlist.setRepeatMode(m);
		}
		updateRepeatIndicator(m);
		SharedPreferences settings = getSharedPreferences(AUDIOACTIVITY_PREFERENCE_FILE, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, m.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Reuses one Toast, so a quick run of mode changes updates a single message instead of
	 * queueing several; null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text == null || text.length() == 0)
			return;

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * Pause is shown only when playing is true and the service holds this activity's playlist;
	 * otherwise Play is shown. For example, if the service is playing another playlist, Play stays
	 * visible here.
	 */
	void updatePlayPauseButtons(boolean playing) {
		boolean enable = playing && isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (enable)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (enable)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	static boolean isProgressRefreshEnabled() {
		return true;
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the cache file for that
	 * URI exists on disk.
	 */
	boolean isCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	void clearPendingItem() {
		pendingItem = null;
	}

	void clearLoadTask() {
		loadTask = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Moves the playlist cursor, hands the playlist to the service with auto-resume off, and
	 * starts the service's play action with the track index. If the service is not yet bound, the
	 * same intent is used to bind it; otherwise the seek bar is refreshed at once.
	 */
	void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// The item is read through the list adapter, so trackIndex is an adapter position; a null
		// item stops here without contacting the service.
		AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoResume(false);
		
				Intent i;
				i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.garvalix.maktaba.sawtiya.extra.TRACK_INDEX", trackIndex);
				startService(i);
		
				// Dropping the cached view makes updateSeekBar look it up again and show the
				// service's now-playing text.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}

	// Keeps the service's current track when the service switches to a reloaded playlist
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.beginCompare();
				// When the service already holds the activity's own playlist object, its index is
				// left alone and only the player state is copied. Otherwise the service playlist
				// must match the new one, or the method returns before setPlaylist is called.
				if (!current.isSameInstance(playlist)) {
					if (!current.matches(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// When the index is -1, or the playlist's current entry is not the track the
					// service is playing, the playing item is searched for in the new list, first
					// as an item and then by URI. If neither search finds it, or the service has
					// no current item, the index stays -1 and isValidIndex leaves the new list's
					// index unchanged.
					if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.getUri());
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's play state so the rows drawn from the new list show it.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// Also reached when the service has no playlist yet, so an idle bound service still
			// receives the reloaded list.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	static boolean isSeekBarFallbackEnabled() {
		return false;
	}

	void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	static boolean isNowPlayingRefreshEnabled() {
		return true;
	}

	/**
	 * statusText is stored even when the view cannot be found, so onSaveInstanceState can keep the
	 * title.
	 */
	final void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	static boolean isCacheRefreshEnabled() {
		return false;
	}

	/**
	 * Builds a new playlist with the saved shuffle and repeat modes and publishes it through the
	 * manager's static slot. It then sends EXPAND with the track resource arrays, the JSON file
	 * name and save-after-expanding set, and shows the spinner. The manager answers with
	 * PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and both hide the spinner.
	 */
	final void expandPlaylist() {
		Intent i = new Intent("com.garvalix.maktaba.sawtiya.Audio60911.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio60911_PlaylistManager.class);
		
		final Playlist pe = new PlaylistBuilder(this)
				.setPath("Audio60911/playlist_459540_503402_60911")
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setActivityClass(getClass().getName()).build();
		if (pe != null) {
			Audio60911_PlaylistManager.setCurrentPlaylist(pe);
			
			i.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio60911_track_files);
			i.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio60911_track_titles);
			i.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio60911_track_descriptions);
			i.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio60911_track_types);
			i.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME",
					"Audio60911_playlist.json");
			i.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);

			startService(i);
			
			showProgressAction();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			populateList(getListView());
		}
	}

	/**
	 * The saved preference wins, with OFF when no value has been stored. The playlist, then the
	 * service, then OFF are consulted only when no preferences object is returned.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences settings = getSharedPreferences(AUDIOACTIVITY_PREFERENCE_FILE, MODE_PRIVATE);
		if (settings != null)
			mode = RepeatMode.valueOf(settings.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			}
			else {
				if (audioService != null)
					mode = audioService.getRepeatMode();
				else
					mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;
		SharedPreferences settings = getSharedPreferences(AUDIOACTIVITY_PREFERENCE_FILE, MODE_PRIVATE);
		if (settings != null)
			mode = PlaylistMode.valueOf(settings.getString(PLAYLIST_MODE_KEY,
					PlaylistMode.SEQUENTIAL.name()));
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			}
			else {
				if (audioService != null)
					mode = audioService.getPlaylistMode();
				else
					mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void saveListPosition() {
		// Save the list scroll position and playlist state
		int listIndex = getListView().getFirstVisiblePosition();
		int listTop = 0;
		View v = getListView().getChildAt(0);
		if (v != null)
			listTop = v.getTop();
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putInt(LIST_INDEX_KEY, listIndex);
				editor.putInt(LIST_TOP_KEY, listTop);
				if (playlist != null) {
					editor.putString(LIST_PLAYER_STATE_KEY, playlist.getPlayerState().name());
					editor.putInt(LIST_CURRENT_TRACK_KEY, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Gates the transport buttons and every AudioService broadcast: true only when the service is
	 * bound and its playlist matches this activity's.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Makes the time view visible again after stopping, since the blinker may have left it hidden.
	 */
	void stopBlinking() {
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A device whose TelephonyManager is unavailable is treated as a phone.
	 */
	private boolean isPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Share text is chosen in this order. First comes the service's now-playing text (ignoring the
	 * no_track placeholder), plus the URI for a remote item. If the service has no track,
	 * describeItem of the playlist's current item is used. If the text is still empty, it is
	 * listening_to with the app title.
	 */
	private Intent createShareIntent() {
		String msg = "";
		boolean serviceStopped = true;
		if (audioService != null) {
			if (audioService.hasTrack()) {
				serviceStopped = false;
				String ppTrackTitle = audioService.getNowPlayingText();
				if (ppTrackTitle != null && ppTrackTitle.length() > 0 &&
						!ppTrackTitle.equals(getString(R.string.no_track)))
					msg = getString(R.string.listening_to, ppTrackTitle);
				AudioItem item = audioService.getCurrentItem();
				if (item != null) {
					if (item.isRemote()) {
						if (msg.length() > 0)
							msg += " ";
						msg += item.getUri();
					}
				}
			}
		}
		if (serviceStopped && playlist != null) {
			int trackIndex = playlist.getCurrentIndex();
			if (trackIndex != -1) {
				AudioItem item = playlist.getCurrentItem();
				msg = describeItem(item);
			}
		}
		if (msg.length() == 0)
			msg = getString(R.string.listening_to, MenuHelper.getAppTitle(this, themeId));

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, msg);
		return share;
	}

	/**
	 * If the options menu has not been built yet, the request is only remembered and
	 * onCreateOptionsMenu shows the spinner later.
	 */
	private void showProgressAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Clears the pending flag as well, so a recreated menu does not bring the spinner back.
	 */
	final void hideProgressAction() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		progressPending = false;
	}

	/**
	 * Looks the seek bar up again on every call, since onStop drops it. The bar is enabled only
	 * when the service plays this playlist, and its maximum is the track duration. A position or
	 * duration of -1 shows "0:00". While playing, progressUpdater is scheduled one second later,
	 * and a new SeekListener is attached each time.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					
					// Show the track title if it has not been shown yet
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					
					int p = audioService.getPosition();
					if (p != -1) {
						seekBar.setProgress(p);
						setCurrentTime(TimeFormatter.format(p));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					p = audioService.getDuration();
					if (p != -1) {
						setTotalTime(TimeFormatter.format(p));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist is put in the manager's static slot before the SAVE request is sent.
	 */
	final void savePlaylist() {
		Intent i = new Intent("com.garvalix.maktaba.sawtiya.Audio60911.PlaylistManager.action.SAVE", null, this,
				Audio60911_PlaylistManager.class);
		i.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME", "Audio60911_playlist.json");
		Audio60911_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	void startBlinking() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	void updateIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play sends the playlist's current index, or 0 without a playlist. When the service is not on
	 * this playlist, Prev and Next only move the local cursor and redraw the rows, without
	 * starting playback. The shuffle box toggles between the two modes, and the repeat box cycles
	 * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			Intent i;
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
			
					i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					i.putExtra("com.garvalix.maktaba.sawtiya.extra.TRACK_INDEX", trackIndex);
					i.putExtra("com.garvalix.maktaba.sawtiya.extra.PLAYER_TYPE", 0);
					startService(i);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(i);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null)
							listAdapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
			   					Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
				}
				else {
					if (playlist != null) {
						playlist.advance(TrackAdvance.MANUAL);
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null)
							listAdapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
			   					Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				PlaylistMode m = getPlaylistMode();
				if (m == PlaylistMode.SEQUENTIAL)
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat_box) {
				RepeatMode m = getRepeatMode();
				switch (m) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * The item id is the list position set in onCreateContextMenu, and the group id picks the
	 * action. Groups 1 to 3 set a ringtone, notification or alarm sound, and 4 shares. 6 opens the
	 * track-info progress dialog, and 11 and 12 download with and without autoplay. 13 cancels a
	 * download, 14 and 15 play, 16 pauses and 17 stops. 18 rewinds and resets the saved progress,
	 * and 19 deletes the cached file.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;

		int id = item.getItemId();
		if (id != -1) {
			int index = id + listOffset;
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1:
					if (ringtoneEnabled)
						setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					if (notificationEnabled)
						setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					if (alarmEnabled)
						setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				case 4:
					if (shareEnabled) {
						AudioItem audioItem;
						Intent share = null;
						if (playlist != null) {
							audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String msg = describeItem(audioItem);
								if (msg.length() == 0)
									msg = getString(R.string.listening_to,
											MenuHelper.getAppTitle(this, themeId));
			
								share = new Intent(Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, msg);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
					   					Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist,
				   					Toast.LENGTH_LONG).show();
						}
						if (share != null)
							startActivity(share);
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.getSource().isLiveStream();
							pendingItem = audioItem;
							// Showing dialog 3 makes onPrepareDialog start the info loader for
							// pendingItem.
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioItem.isDownloadable()) {
								if (!audioItem.getSource().isLiveStream()) {
									if (cacheService != null) {
										cacheService.downloadFile(audioItem.getUri(), false, true);
									}
									else {
										// Without a bound cache service, the download is requested
										// by intent instead, carrying the same URI and autoplay
										// choice.
										Intent i = new Intent("com.garvalix.maktaba.sawtiya.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
										i.putExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI", audioItem.getUri());
										i.putExtra("com.garvalix.maktaba.sawtiya.extra.AUTOPLAY", true);
										startService(i);
									}
								}
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioItem.isDownloadable()) {
								if (!audioItem.getSource().isLiveStream()) {
									if (cacheService != null) {
										cacheService.downloadFile(audioItem.getUri(), false, false);
									}
									else {
										Intent i = new Intent("com.garvalix.maktaba.sawtiya.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
										i.putExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI", audioItem.getUri());
										i.putExtra("com.garvalix.maktaba.sawtiya.extra.AUTOPLAY", false);
										startService(i);
									}
								}
							}
						}
					}
					break;
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;
				case 14:
					playTrack(index);
					break;
				case 15:
					playTrack(index);
					break;
				case 16:
					if (audioService != null) {
						if (playlist != null) {
							boolean b = playlist.matches(audioService.getPlaylist());
							// Pause and stop act only when the chosen row is the service's current
							// track on this playlist; any other row does nothing.
							if (b && playlist.isCurrentIndex(index)) {
								audioService.refresh();
								audioService.setAutoResume(false);
		
								Intent i = new Intent(audioService.getPauseAction(), null, this,
										audioService.getClass());
								startService(i);
							}
						}
					}
					break;
				case 17:
					if (audioService != null) {
						if (playlist != null) {
							boolean b = playlist.matches(audioService.getPlaylist());
							if (b && playlist.isCurrentIndex(index)) {
								audioService.refresh();
								audioService.setAutoResume(false);
		
								Intent i = new Intent(audioService.getStopAction(), null, this,
										audioService.getClass());
								startService(i);
							}
						}
					}
					break;
				case 18:
					if (audioService != null) {
						if (playlist != null) {
							boolean b = playlist.matches(audioService.getPlaylist());
							// For the current track, playback seeks to 0 and the cached progress
							// is reset. For any other row, only the cached progress is reset, and
							// only when the cache service is bound. The rows are redrawn only if
							// one of these happened.
							if (b && playlist.isCurrentIndex(index)) {
								audioService.refresh();
								audioService.setAutoResume(false);
								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.setProgress(playlist.getTrackUri(index), 0);
								}
							}
							else {
								if (cacheService != null) {
									cacheService.setProgress(playlist.getTrackUri(index), 0);
									b = true;
								}
								else {
									b = false;
								}
							}
							if (b) {
								BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
								if (listAdapter != null)
									listAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCached(audioItem.getUri());
							}
							else {
								Intent i = new Intent("com.garvalix.maktaba.sawtiya.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI", audioItem.getUri());
								startService(i);
							}
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		}
		else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Inflates the music controls and wires up the buttons and theme. It then restores the
		// Bundle state and decides where the playlist comes from: a direct build, a load request
		// to the manager, or waiting for a request already running.
		setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
			else {
				TextView tv = (TextView) inflated.findViewById(R.id.track_title);
				if (tv != null) {
					try {
						// If the color string cannot be parsed, the layout's own text color stays.
						tv.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException iae) {
						// Keep the default text color
					}
				}
			}
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		View shuffleIndicator =
			findViewById(R.id.indicator_shuffle_box);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		View repeatIndicator =
			findViewById(R.id.indicator_repeat_box);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);
		if (themeId == -1)
			themeId = MenuHelper.getThemeId(this);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			MenuHelper.setupActionBar(ab, false, themeHelper.getThemeStyle(this, "classic"));
			MenuHelper.applyTheme(this, ab, themeId);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);

		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio60911_background_image);
		}

		// Determine whether this activity has previously been started
		boolean reloaded = savedInstanceState != null;
		
		boolean gettingSavedInfoItem = false;
		// Track-info fields, title text, spinner and refresh flags come back from the Bundle, so a
		// rotation keeps an open info dialog and any running expansion.
		if (reloaded) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			
			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_ITEM_KEY);
			if (pendingItem != null)
				gettingSavedInfoItem = true;
			
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCR_KEY);

			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean(START_PROGRESS_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);		
		}

		// Suppress playlist reloading if showing track info or if getting track info
		boolean suppressReload = showingTrackInfo || gettingSavedInfoItem;
		
		playlistRestorePending = false;
		// When the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist, and only the spinner is restored.
		if (!Audio60911_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio60911_track_types, R.array.Audio60911_track_files);
			// An expandable playlist is loaded from the saved JSON file; a PLAYLIST_NOT_LOADED
			// answer makes the receiver call expandPlaylist.
			if (playlistExpandable) {
				needRefreshAction = true;
				// A suppressed reload passes 0 instead of one day.
				loadPlaylist(suppressReload ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else {
				// A non-expandable playlist is built at once from the resource arrays, and the
				// list is filled right away.
				Playlist p =
						new PlaylistBuilder(this)
					.setPath("Audio60911/playlist_459540_503402_60911")
					.setTracks(this, R.array.Audio60911_track_files,
						R.array.Audio60911_track_titles,
						R.array.Audio60911_track_descriptions,
						R.array.Audio60911_track_types)
					.setExpandMode(ExpandMode.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setActivityClass(getClass().getName()).build();
				playlist = p;
				populateList(listView);
			}
		}
		else {
			// After recreation these flags already came from the Bundle; on a fresh start during a
			// load they are computed again.
			if (!reloaded) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio60911_track_types, R.array.Audio60911_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio60911_PlaylistManager.isExpanding(this))
				showProgressAction();
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		ActivityHooks.onCreate(this, contentLayout);

		ActivityUtil.init(this);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Items get the list position as their id, not the playlist index; onContextItemSelected
		// adds listOffset back. Track info is offered only when the item exists, and the ringtone
		// entry also requires a phone.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhone())
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
				
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog 2 keeps its inflated view in trackInfoView, for onPrepareDialog and for saving its
	 * scroll offset. Dialog 3 is an indeterminate progress dialog shown while track info loads.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder = null;

		switch (id) {
			case 0:
				dialog = AboutDialogFactory.createAboutDialog(this);
				break;

			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new OkClickListener(this))
					.setOnCancelListener(new DismissListener(this));
				dialog = builder.create();
				break;
				
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new CancelListener(this));
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share provider is given an intent built now, so it reflects the track at the time
		// the menu is created.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider =
						(ShareActionProvider) shareItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept only for an expandable playlist, and a spinner requested before
		// the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showProgressAction();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();

		// Cancels any running info task and drops references to the service, the pending item and
		// the background drawables.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		pendingItem = null;

		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A negative playlist index is ignored.
		int index = listOffset + position;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();
		// The stop, refresh, share, repeat and go-to-current items set result to true when
		// handled. The shuffle items leave it false, so the item is also passed on to MenuHelper
		// and then to super.
		if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			result = true;
		}
		else if (id == R.id.refresh) {
			// The scroll position is saved before expanding, so populateList can restore it when
			// the expanded list arrives.
			saveListPosition();
			expandPlaylist();
			result = true;
		}
		else if (id == R.id.share) {
			Intent share = createShareIntent();
			startActivity(share);
			result = true;
		}
		else if (id == R.id.shuffle_mode_on) {
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
		}
		else if (id == R.id.shuffle_mode_off) {
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
		}
		else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
		}
		else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
		}
		else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
		}
		else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			result = true;
		}
		if (!result) {
			result = MenuHelper.handleOptionsItem(this, item);
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();

		// Saving here means populateList can restore the scroll position the next time a playlist
		// is delivered.
		saveListPosition();

		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Each field's heading, rule line and text are shown together when the value is non-empty,
		// and all hidden otherwise. A missing title shows the track_has_no_title text instead.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleTextView =
							(TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							titleTextView.setText(trackInfoTitle);
						else
							titleTextView.setText(getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView =
							(TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView =
							(TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView =
							(TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}
							
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView =
							(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}

					// Description: visible if not null or ""
					View descriptionHeading =
							trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine =
							trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView =
							(TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null &&
							trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							
							// The scroll restore is posted, so it runs after the dialog has laid
							// out its text.
							ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								Audio60911ScrollRunnable stb = new Audio60911ScrollRunnable(this, sv);
								sv.post(stb);
							}
						}
					}
					else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Picks the loader by source: DownloadTask on the URI for a live stream,
			// MetadataLoadTask on an asset file descriptor for an asset, and LocalTrackInfoTask on
			// the URI otherwise. loadTask is kept so onDestroy can cancel it.
			AudioItem item = pendingItem;
			if (item != null) {
				if (item.getSource().isLiveStream()) {
					pendingItem = item; 
					// Create and execute background thread to load remote stream info
					StreamTaskCallback callback;
					callback = new StreamTaskCallback(this, item);
					DownloadTask dt = new DownloadTask(callback);
					loadTask = dt;
					dt.execute(item.getUri());
				}
				else {
					Audio60911TrackInfoCallback callback;
					pendingItem = item;
					callback = new Audio60911TrackInfoCallback(this, item);
					if (item.isAsset()) {
						MetadataLoadTask metadataTask = new MetadataLoadTask(callback);
						loadTask = metadataTask;
						try {
							AssetFileDescriptor fd;
							String assetPath = item.getUri();
							String folder = (playlist != null) ? playlist.getFolder() : "Audio60911/playlist_459540_503402_60911";
							// Until the playlist is back (a turn while it loads) the folder is the
							// path this screen builds it with.
							// The asset path is folder/filename, or just the filename when the
							// folder is null or empty. For example, folder "a" and file "b.mp3"
							// give "a/b.mp3".
							if (folder != null && !"".equals(folder))
								assetPath = folder + "/" + assetPath;
							fd = getAssets().openFd(assetPath);
							metadataTask.execute(fd);
						}
						catch (IOException e) {
							e.printStackTrace();
							loadTask = null;
							pendingItem = null;
							if (uiHandler != null) {
								ShowTrackErrorRunnable r = new ShowTrackErrorRunnable(this, item);
								uiHandler.post(r);
							}
						}
					}
					else {
						LocalTrackInfoTask localtask = new LocalTrackInfoTask(callback);
						loadTask = localtask;
						localtask.execute(item.getUri());
					}
				}
			}
			else {
				// Alert the user :
				if (uiHandler != null) {
					ShowNoItemRunnable r = new ShowNoItemRunnable(this);
					uiHandler.post(r);
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the saved shuffle and repeat modes; any other
		// repeat value checks the off entry.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				int id = getPlaylistMode() == PlaylistMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = sub.findItem(id);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				int id = R.id.repeat_mode_off;
				RepeatMode m = getRepeatMode();
				switch (m) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem subItem = sub.findItem(id);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only an expandable playlist reacts on restart: EXPANDED status expands again, and SAVED
		// reloads with a one-day age limit. Any other status leaves the playlist as it is.
		if (playlistExpandable) {
			ActivityHooks.onRestart();
			PlaylistStatus status = Audio60911_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		// Applied in onResume rather than here, so the list already has its adapter.
		listState = savedState.getParcelable(LIST_STATE_KEY);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainNonConfigurationInstance();

	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		
		listState = getListView().onSaveInstanceState();
		savedState.putParcelable(LIST_STATE_KEY, listState);
		
		if (pendingItem != null)
			savedState.putParcelable(GETTING_TRACK_INFO_ITEM_KEY, pendingItem);
		savedState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The scroll offset is taken only while the info dialog is showing; otherwise the value
		// already held is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				savedState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		savedState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedState.putString(TRACK_INFO_DESCR_KEY, trackInfoDescription);

		savedState.putBoolean(START_PROGRESS_KEY, progressPending);
		savedState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		savedState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		
		savedState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityHooks.onStart(this);
		
		MenuHelper.updateActionBar(getSupportActionBar(), themeId);

		// Reads the player type chosen in the podcast preferences.
		playbackSource = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent i;
			i = new Intent("com.garvalix.maktaba.sawtiya.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.garvalix.maktaba.sawtiya.extra.PLAYER_TYPE", 0);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter f =
				new IntentFilter("com.garvalix.maktaba.sawtiya.broadcast.STATE_CHANGED");
			f.addAction("com.garvalix.maktaba.sawtiya.broadcast.NOW_PLAYING_TEXT_CHANGED");
			f.addAction("com.garvalix.maktaba.sawtiya.broadcast.POSITION_CHANGED");
			f.addAction("com.garvalix.maktaba.sawtiya.broadcast.TRACK_CHANGED");
			f.addAction("com.garvalix.maktaba.sawtiya.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio60911AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, f);
		}

		if (ringtoneReceiver == null) {
			IntentFilter f =
				new IntentFilter("com.garvalix.maktaba.sawtiya.SetRingtoneService.RINGTONE_SET");
			f.addAction("com.garvalix.maktaba.sawtiya.SetRingtoneService.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio60911SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, f);
		}

		if (playlistReceiver == null) {
			IntentFilter f =
				new IntentFilter("com.garvalix.maktaba.sawtiya.Audio60911.PlaylistManager.broadcast.PLAYLIST_LOADED");
			f.addAction("com.garvalix.maktaba.sawtiya.Audio60911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			f.addAction("com.garvalix.maktaba.sawtiya.Audio60911.PlaylistManager.broadcast.PLAYLIST_SAVED");
			f.addAction("com.garvalix.maktaba.sawtiya.Audio60911.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			f.addAction("com.garvalix.maktaba.sawtiya.Audio60911.PlaylistManager.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio60911PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, f);
			}
		}

		// Brings the seek bar, times and buttons up to date with whatever the service is doing
		// now.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Save the current playlist if it can be rebuilt and saving is not already in progress :
		if (playlistExpandable && !Audio60911_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		
		hideProgressAction();
		
		ActivityHooks.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
