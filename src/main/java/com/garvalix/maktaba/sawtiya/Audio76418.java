/*
 * Presents a playlist as a list with transport buttons, shuffle and repeat indicators, a seek bar,
 * and action-bar and context menus, and sends play, pause, stop, next and previous to AudioService
 * as started intents. A playlist that is not expandable is built in onCreate from four track
 * resource arrays. An expandable one goes through Audio76418_PlaylistManager, whose broadcasts put
 * it into the playlist field and reconcile it with the service through syncServicePlaylist.
 * Shuffle and repeat modes are stored in the shared AudioActivity preferences and read again by
 * getPlaylistMode and getRepeatMode on each use. Most controls first ask isPlaylistPlaying. They
 * act on the service only when it holds a matching playlist, and otherwise only move this list's
 * current index.
 */
package com.garvalix.maktaba.sawtiya;

import android.app.Activity;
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

/**
 * Activity that lists this playlist's tracks and drives playback through the bound AudioService.
 * The service binding and three broadcast receivers live from onStart to onStop.
 * Audio76418_PlaylistManager loads, expands and saves the playlist asynchronously, and its results
 * arrive through Audio76418PlaylistManagerReceiver.
 */
public class Audio76418 extends SherlockListActivity implements View.OnClickListener {
	private static boolean enabledByDefault = true;
	/**
	 * Stays -1 until onCreate fills it from MenuHelper.getThemeId. It is then passed to the
	 * theming helpers and to MenuHelper.getAppTitle.
	 */
	int themeId = -1;
	/**
	 * Static, so every instance of this activity shares it. onCreate asks it for the "classic"
	 * action bar style.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();
	/**
	 * Set by onCreateOptionsMenu only when the refresh item is kept, and null otherwise.
	 * showRefreshProgress and hideRefreshProgress put the spinner on it and take it off.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Every use is guarded by a null check, either directly or through isPlaylistPlaying.
	 * onDestroy clears it.
	 */
	AudioService audioService;
	private Audio76418AudioServiceReceiver audioServiceReceiver;
	private Audio76418SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Track whose info the GETTING_TRACK_INFO_DIALOG fetches. It is saved in the instance state,
	 * and when it comes back non-null, onCreate loads an expandable playlist with a max age of 0
	 * instead of one day.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Created on the first showToast and reused afterwards, so each new message replaces the text
	 * of the one toast.
	 */
	private Toast toast = null;
	TextView currentTimeView;
	private TextView totalTimeView;
	SeekBar seekBar;
	/**
	 * Started when the player pauses and stopped on every other state, so the current time blinks
	 * only while paused.
	 */
	Blinker timeBlinker = new Blinker(new Audio76418BlinkRunnable(this));
	/**
	 * updateSeekBar posts it on the seek bar one second later while the service is playing.
	 */
	Runnable seekUpdater = new Audio76418ProgressRunnable(this);
	private TextView trackTitleView;
	Playlist playlist;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog. onSaveInstanceState reads it from the scroll view
	 * only while the dialog is showing, and onCreate restores it with a default of 0.
	 */
	int trackInfoScrollY;
	/**
	 * True when a refresh spinner was requested before the refresh menu item existed, and cleared
	 * once the spinner is attached or hidden. It survives recreation under
	 * "StartProgressWhenActionReady".
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu. It is true only for expandable playlists, or
	 * when restored as true from the saved state.
	 */
	private boolean needsActionRefresh;
	/**
	 * Result of Playlist.isExpandable over the track types and files arrays. It decides whether
	 * the playlist is loaded in onCreate, reloaded in onRestart and saved in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * List scroll state held from onRestoreInstanceState until onResume applies it to the list
	 * view.
	 */
	private Parcelable savedListState;
	/**
	 * These six fields fill the track info dialog in onPrepareDialog and are written to and read
	 * back from the instance state. An empty or null value hides that field's rows.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * Added to an adapter position to get a playlist index in onListItemClick, onCreateContextMenu
	 * and onContextItemSelected.
	 */
	private int listOffset;
	/**
	 * Consumed by refreshList, which restarts playback from track 0 once when it is set. onCreate
	 * resets it to false.
	 */
	boolean needsListRefresh;
	/**
	 * Together with serviceBinding, this stops onStart from binding twice. onStop unbinds when
	 * either flag is set and then clears both.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;
	boolean cacheBound;
	/**
	 * When this is null, the download and delete menu actions start AudioCacheService with an
	 * intent instead of calling it directly.
	 */
	AudioCacheService audioCacheService;
	/**
	 * Fetch started by onPrepareDialog for the track info dialog. onDestroy cancels it.
	 */
	InfoTask trackInfoTask;
	AudioCacheStore cacheStore;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private Audio76418CacheSyncTask refreshTask;
	/**
	 * These four flags gate both the context menu entries and their handlers. The ringtone entry
	 * also needs telephony.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Decides whether onCreateOptionsMenu keeps the action bar share item or removes it.
	 */
	private boolean shareMenuVisible = true;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. The service
	 * receiver compares it with the no_track string before it blanks the title.
	 */
	String statusText;
	boolean blinkOn = false;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created when the activity is constructed, on the thread that builds it. onPrepareDialog
	 * posts the track-info failure and no-item runnables through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set to true in onRetainNonConfigurationInstance and reset to false in every onPause.
	 */
	private boolean retainedConfig;
	/**
	 * Display rotation recorded once at the end of onCreate, and -1 if no display was found.
	 */
	private int displayRotationIndex = -1;
	
	// Static helpers used by the receivers in this package.
	static String formatTime(int time) {
		return TimeFormatter.format(time);
	}
	
	static void refreshListFor(Audio76418 activity, ListView listView) {
		activity.refreshList(listView);
	}
	
	/**
	 * True only when the cache service is present, the URI is non-empty and a file exists at the
	 * path the service gives for that URI. A null or empty URI never reaches getFilePath.
	 */
	static boolean isCached(Audio76418 activity, String uri) {
		return activity.audioCacheService != null && uri != null && uri.length() > 0 
				&& new File(activity.audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Reconciles the service with a newly installed playlist before handing it over. If the
	 * service holds a different instance whose contents do not match, it returns without changing
	 * the service. If it holds no playlist, the new one is set directly. Otherwise the new
	 * playlist gets the service's player state and, when it is not the same instance, the
	 * service's current index is carried over.
	 */
	static void syncServicePlaylist(Audio76418 activity, Playlist playlist) {
		if (activity.audioService != null && playlist != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.beginCompare();
				if (!servicePlaylist.isSameInstance(activity.playlist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it still points at the item being
					// played. For example, index 3 still holding the playing track stays 3.
					// Otherwise the playing item is looked up in the new playlist, first as an
					// item and then by URI, and -1 is used when nothing plays.
					if (servicePlaylistIndex == -1 
							|| !AudioItem.isSameTrack(servicePlaylist.getItem(servicePlaylistIndex), 
									activity.audioService.getCurrentItem())) {
						AudioItem currentItem = activity.audioService.getCurrentItem();
						if (currentItem != null) {
							servicePlaylistIndex = playlist.indexOf(currentItem);
							if (servicePlaylistIndex == -1) {
								servicePlaylistIndex = playlist.indexOfUri(currentItem.getUri());
							}
						} else {
							servicePlaylistIndex = -1;
						}
					}
					// A lookup that found nothing (-1) fails isValidIndex, so the new playlist
					// keeps its own current index.
					if (playlist.isValidIndex(servicePlaylistIndex)) {
						playlist.setCurrentIndex(servicePlaylistIndex);
					}
				}
				playlist.setPlayerState(activity.audioService.getState());
			}
			// Reached both after a match and when the service had no playlist, followed by refresh
			// so the service picks up the change.
			activity.audioService.setPlaylist(playlist);
			activity.audioService.refresh();
		}
	}
	
	static void updatePlayButtonsFor(Audio76418 activity, boolean playing) {
		activity.updatePlayButtons(playing);
	}
	
	/**
	 * Each clear helper below resets one field of the activity and returns the value it just
	 * stored.
	 */
	static AudioItem clearGettingTrackItem(Audio76418 activity) {
		activity.gettingTrackItem = null;
		return null;
	}
	
	static int clearTrackInfoScrollY(Audio76418 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}
	
	static InfoTask clearTrackInfoTask(Audio76418 activity) {
		activity.trackInfoTask = null;
		return null;
	}
	
	static void setCurrentTimeFor(Audio76418 activity, String currentTime) {
		activity.setCurrentTime(currentTime);
	}
	
	/**
	 * Needs both the blinker and the time view. The blinking stops and the view is forced visible,
	 * so the time shows steady.
	 */
	static void stopBlinking(Audio76418 activity) {
		if (activity.timeBlinker != null && activity.currentTimeView != null) {
			activity.timeBlinker.stop();
			activity.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Looks the bar up again when onStop has dropped it, and always resets the time text, even
	 * without a bar.
	 */
	static void resetSeekBar(Audio76418 activity) {
		if (activity.seekBar == null) {
			activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
		}
		if (activity.seekBar != null) {
			activity.seekBar.setProgress(0);
		}
		activity.setCurrentTime("0:00");
	}
	
	static void startBlinking(Audio76418 activity) {
		if (activity.timeBlinker != null) {
			activity.timeBlinker.start();
		}
	}
	
	/**
	 * Uses the persisted modes rather than the playlist's own, so the indicators show what the
	 * preferences hold.
	 */
	static void updateModeIndicators(Audio76418 activity) {
		activity.updateShuffleIndicator(activity.getPlaylistMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}
	
	static void playFirstTrack(Audio76418 activity) {
		activity.playTrack(0);
	}
	
	static boolean clearNeedsListRefresh(Audio76418 activity) {
		activity.needsListRefresh = false;
		return false;
	}
	
	static AudioCacheStore clearCacheStore(Audio76418 activity) {
		activity.cacheStore = null;
		return null;
	}
	
	/**
	 * Builds the "listening to" text. It is the title, followed in brackets by whichever of the
	 * artist, album and year are non-empty, comma-separated, plus the URI when the
	 * item is remote. Title "T" with artist "P" and year "X" gives "T (P, X)". Without a
	 * title only the URI is used. A non-empty label passes through R.string.listening_to; a null
	 * item, or one with neither title nor URI, yields an empty string.
	 */
	private String getTrackLabel(AudioItem audioItem) {
		String trackLabel = "";
		
		if (audioItem != null) {
			String trackTitle = audioItem.getTitle();
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String year = audioItem.getYear();
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				trackLabel = trackTitle;
				if (hasArtist || hasAlbum || hasYear) {
					trackLabel += " (";
					if (hasArtist) {
						trackLabel += artist;
						if (hasAlbum) {
							trackLabel += ", " + album;
						}
						if (hasYear) {
							trackLabel += ", " + year;
						}
					} else if (hasAlbum) {
						trackLabel += album;
						if (hasYear) {
							trackLabel += ", " + year;
						}
					} else if (hasYear) {
						trackLabel += year;
					}
					
					trackLabel += ")";
				}
				
				// For a remote item the URI follows the label after a space, for example "T (P)"
				// becomes "T (P) " followed by the URI.
				if (audioItem.isRemote()) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}
					trackLabel += audioItem.getUri();
				}
			} else {
				String uri = audioItem.getUri();
				if (uri != null && uri.length() > 0) {
					trackLabel = audioItem.getUri();
				}
			}
		}
		
		return (trackLabel.length() > 0) ? getString(R.string.listening_to, trackLabel) : trackLabel;
	}
	
	/**
	 * Checks before handing the item to SetRingtoneService: external storage must be mounted, a
	 * playlist present, the index valid, the track not a live stream, and the device able to make
	 * calls when setting TYPE_RINGTONE. Each failed check shows its own long toast. Only the three
	 * RingtoneManager types reach it, so getRingtoneTypeName never throws here.
	 */
	private void setRingtone(int listPosition, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem audioItem = null;
				if (this.playlist.isValidIndex(listPosition)) {
					audioItem = this.playlist.getItem(listPosition);
				}
				
				if (audioItem != null) {
					if (audioItem.getSource().isLiveStream()) {
						Toast.makeText(this, 
								getString(
										R.string.unable_to_set_live_stream, 
										getRingtoneTypeName(ringtoneType)), 
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && 
							ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, 
								R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.garvalix.maktaba.sawtiya.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.garvalix.maktaba.sawtiya.SetRingtoneService.AUDIO_FOLDER", 
								this.playlist.getFolder());
						intent.putExtra("com.garvalix.maktaba.sawtiya.SetRingtoneService.RINGTONE_TYPE", 
								ringtoneType);
						// The receiver registered in onStart listens for this service's
						// RINGTONE_SET and ERROR broadcasts.
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), 
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks the manager service to load the saved JSON playlist. The answer comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass either one day or 0.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.garvalix.maktaba.sawtiya.Audio76418.PlaylistManager.action.LOAD", 
				null, this, Audio76418_PlaylistManager.class);
		// The same file name is used by savePlaylist and expandPlaylist, so a load reads what they
		// wrote.
		intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME", "Audio76418_playlist.json");
		intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}
	
	/**
	 * Creates the adapter on the first call and afterwards only swaps the current playlist into
	 * it. It then restores the scroll position written by saveListPosition, which is row 0 with
	 * offset 0 when nothing was saved. A null list view skips everything.
	 */
	private void refreshList(ListView lv) {
		if (lv != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, 
						this.playlist, R.layout.audio_list_row_audio76418));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			
			SharedPreferences sharedPreferences = getPreferences(Activity.MODE_PRIVATE);
			if (sharedPreferences != null) {
				int listIndex = sharedPreferences.getInt("listIndex", 0);
				int listTop = sharedPreferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			// Runs only when a refresh was requested. It restarts from the first track if the
			// service is idle, or if it is paused on a different playlist. The flag is then
			// cleared so this runs once per request.
			if (needsListRefresh && this.playlist != null && audioService != null) {
				boolean matches = this.playlist.matches(audioService.getPlaylist());
				if (audioService.isIdle() || (audioService.isPaused() && !matches)) {
					playTrack(0);
				}
				needsListRefresh = false;
			}
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the off drawable.
	 */
	private void updateShuffleIndicator(PlaylistMode playlistMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (playlistMode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}
	
	/**
	 * Applies the mode to this activity's playlist and to the service's playlist, persists it for
	 * getPlaylistMode, and refreshes the indicator. Switching to SHUFFLE reshuffles this
	 * activity's copy every time. The service's copy is shuffled only when isSameOrder reports
	 * that it differs from this activity's playlist. A null or empty message shows no toast.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String toastMessage) {
		if (this.playlist != null) {
			this.playlist.setPlaylistMode(playlistMode);
			if (playlistMode == PlaylistMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		
		Playlist sp = null;
		if (audioService != null) {
			sp = audioService.getPlaylist();
		}
		if (sp != null) {
			sp.setPlaylistMode(playlistMode);
			if (playlistMode == PlaylistMode.SHUFFLE) {
				boolean shuffle = true;
				if (this.playlist != null) {
					// When the service's copy already has this activity's order, for example
					// because it is the same instance just shuffled, it is left alone so the two
					// stay in the same order.
					shuffle = sp.isSameOrder(this.playlist) == false;
				}
				if (shuffle) {
					sp.shuffle();
				}
			}
		}

		updateShuffleIndicator(playlistMode);
		
		// This preferences file is shared with getPlaylistMode and getRepeatMode. commit writes it
		// synchronously, so the next read sees the new mode.
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.garvalix.maktaba.sawtiya.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	
	/**
	 * Unlike setPlaylistMode, this sets the mode on the service itself rather than on the
	 * service's playlist. It then persists it under REPEAT_MODE for getRepeatMode. A null or empty
	 * message shows no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.garvalix.maktaba.sawtiya.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Ignores null or empty text. The single toast is created with empty text and then updated on
	 * each call.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Shows exactly one of play and pause. Pause appears only when the caller reports playing and
	 * the service holds this playlist, so a service playing another playlist leaves play visible
	 * here.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean showPause = playing && isPlaylistPlaying();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		
		switch (view.getId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), 
						null, this, audioService.getClass()));
			}
			break;
		// Hands this playlist to the service before asking it to play from the playlist's current
		// index, or 0 when there is no playlist. The player type extra is always 0.
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				Intent play = new Intent(audioService.getPlayAction(), 
						null, this, audioService.getClass());
				play.putExtra("com.garvalix.maktaba.sawtiya.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				play.putExtra("com.garvalix.maktaba.sawtiya.extra.PLAYER_TYPE", 0);
				startService(play);
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), 
						null, this, audioService.getClass()));
			}
			break;
		case R.id.prev:
			// With the service on this playlist, the service moves playback. Otherwise only this
			// list's current index steps back and the rows are redrawn, and nothing plays.
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), 
						null, this, audioService.getClass()));
			} else {
				if (this.playlist != null) {
					this.playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.next:
			// Same split as prev: the service advances when it is on this playlist, and otherwise
			// the local index advances as a MANUAL step.
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), 
						null, this, audioService.getClass()));
			} else {
				if (this.playlist != null) {
					this.playlist.advance(TrackAdvance.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.indicator_shuffle_box:
			// Toggles between SEQUENTIAL and SHUFFLE, and any mode other than SEQUENTIAL turns
			// shuffle off.
			if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
				setPlaylistMode(PlaylistMode.SHUFFLE, 
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(PlaylistMode.SEQUENTIAL, 
						getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat_box:
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, 
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, 
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, 
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to their display names and throws
	 * IllegalArgumentException for any other value.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;
		
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeName = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeName = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return ringtoneTypeName;
	}
	
	/**
	 * Looks the view up on first use and silently does nothing if the layout has none.
	 */
	void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}
	
	/**
	 * statusText is recorded even when no title view exists, so the text still reaches
	 * onSaveInstanceState. onStop and playTrack drop the cached view, and the next call looks it
	 * up again.
	 */
	final void setTrackTitle(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}
	
	/**
	 * Builds the playlist from the folder path and the persisted modes without tracks. It gives
	 * the playlist to the manager through the static setCurrentPlaylist, then starts the EXPAND
	 * action with the four track array ids and a save-after-expanding flag. PLAYLIST_EXPANDED, or
	 * an ERROR with status ERROR_EXPANDING, hides the spinner started here.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.garvalix.maktaba.sawtiya.Audio76418.PlaylistManager.action.EXPAND", 
				null, getApplicationContext(), Audio76418_PlaylistManager.class);
		PlaylistBuilder expander = new PlaylistBuilder(this);
		Playlist playlist = expander
			.setPath("Audio76418/playlist_459540_503402_76418")
			.setExpandMode(ExpandMode.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setActivityClass(getClass().getName())
			.build();
		if (playlist != null) {
			Audio76418_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILES_RES_ID", 
					R.array.Audio76418_track_files);
			intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.TITLES_RES_ID", 
					R.array.Audio76418_track_titles);
			intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
					R.array.Audio76418_track_descriptions);
			intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
					R.array.Audio76418_track_types);
			intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME", 
					"Audio76418_playlist.json");
			intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, 
					Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Prefers the mode persisted by setRepeatMode and defaults to OFF when none is stored. A
	 * stored name that is not a RepeatMode constant makes valueOf throw. The playlist and service
	 * fallbacks run only when getSharedPreferences returns null.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.garvalix.maktaba.sawtiya.AudioActivity", 
				MODE_PRIVATE);
		if (sharedPreferences != null) {
			repeatMode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", 
					RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = RepeatMode.OFF;
				}
			}
		}
		
		return repeatMode;
	}

	/**
	 * Same rules as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.garvalix.maktaba.sawtiya.AudioActivity", 
				MODE_PRIVATE);
		if (sharedPreferences != null) {
			playlistMode = PlaylistMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", 
					PlaylistMode.SEQUENTIAL.name()));
		}
		
		if (playlistMode == null) {
			if (this.playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			} else {
				if (audioService != null) {
					playlistMode = audioService.getPlaylistMode();
				} else {
					playlistMode = PlaylistMode.SEQUENTIAL;
				}
			}
		}
		
		return playlistMode;
	}
	
	/**
	 * Records the first visible row and its pixel offset from the list top, or 0 when the list has
	 * no children, for refreshList to restore. With a playlist it also stores the player state and
	 * current index. It writes to the activity's own preferences, not the shared AudioActivity
	 * file.
	 */
	private void saveListPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int listTop = view == null ? 0 : view.getTop();

		SharedPreferences sharedPreferences = getPreferences(Activity.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				
				if (playlist != null) {
					PlayerState playerState = playlist.getPlayerState();
					editor.putString("playerState", playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}
	
	/**
	 * True whenever the service's playlist matches this one, whatever the player state. The
	 * controls use it to choose between commanding the service and only moving the local list.
	 */
	final boolean isPlaylistPlaying() {
		boolean playlistPlaying = false;
		if (audioService != null && playlist != null) {
			playlistPlaying = playlist.matches(audioService.getPlaylist());
		}
		return playlistPlaying;
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE hides the
	 * ringtone entry and refuses TYPE_RINGTONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = 
			(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null 
			|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * With the service holding a track, it uses the service's now-playing text, skipping the
	 * no_track placeholder, and appends the URI when the item is remote. Without a service track,
	 * it uses getTrackLabel on this playlist's current item. If both give nothing, the app title
	 * is used instead. Example: now playing "T" on a remote item gives listening_to("T") followed
	 * by a space and the URI.
	 */
	private Intent createShareIntent() {
		String shareText = "";
		
		if (audioService != null && audioService.hasTrack()) {
			String trackTitle = audioService.getNowPlayingText(); 
			if (trackTitle != null && trackTitle.length() > 0 
					&& !trackTitle.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, trackTitle);
			}
			AudioItem audioItem = audioService.getCurrentItem(); 
			if (audioItem != null && audioItem.isRemote()) {
				if (shareText.length() > 0) {
					shareText += " ";
				}
				shareText += audioItem.getUri();
			}
		} else {
			if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				shareText = getTrackLabel(playlist.getCurrentItem());
			}
		}
		
		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to, 
					MenuHelper.getAppTitle(this, themeId));
		}
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		
		return shareIntent;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share intent is computed once, when the menu is built, so it describes the track
		// playing at that moment.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
    		if (shareItem != null) {
    			ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
    			if (shareActionProvider != null) {
    				shareActionProvider.setShareHistoryFileName("share_history.xml");
    				shareActionProvider.setShareIntent(createShareIntent());
    			}
    		}
		} else {
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		
		// The refresh item exists only when needsActionRefresh is set, which onCreate ties to an
		// expandable playlist. A refresh requested before the menu existed left progressPending
		// set, so the spinner is attached here.
		if (needsActionRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Without the menu item it only records the request, and onCreateOptionsMenu attaches the
	 * spinner later.
	 */
	private void showRefreshProgress() {
    	if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		progressPending = false;
    	} else {
    		progressPending = true;
    	}
	}
	
	/**
	 * progressPending is cleared even when there is no item, so an early request that is already
	 * finished does not start a spinner later.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(null);
    	}
		progressPending = false;
	}
	
	/**
	 * Looks the seek bar up afresh every time. The bar is enabled only while the service holds
	 * this playlist. Position or duration values of -1 show 0:00, and seekUpdater is posted while
	 * the service plays. The seek listener is reinstalled and the play/pause buttons are synced.
	 * Otherwise the bar is only disabled.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// A null title view means onStop or playTrack dropped it, so the title is
					// reread from the service.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new Audio76418SeekBarListener(this));
				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Items not marked handled here fall through to MenuHelper and then to the superclass. The
	 * shuffle items change the mode but still fall through. The repeat items count as handled only
	 * when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		
		switch (itemId) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), 
							null, this, audioService.getClass()));
				}
				handled = true;
				break;
				case R.id.refresh:
					// The position is saved first so the redrawn list can return to the same row
					// once the expansion arrives.
					saveListPosition();
					expandPlaylist();
					handled = true;
					break;
				case R.id.share:
					startActivity(createShareIntent());
					handled = true;
					break;
				case R.id.shuffle_mode_on:
					setPlaylistMode(PlaylistMode.SHUFFLE, null);
					break;
				case R.id.shuffle_mode_off:
					setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
					break;
				case R.id.repeat_mode_off:
					if (this.playlist != null) {
						handled = true;
						setRepeatMode(RepeatMode.OFF, null);
					}
					break;
				case R.id.repeat_mode_single:
					if (this.playlist != null) {
						handled = true;
						setRepeatMode(RepeatMode.ONE_TRACK, null);
					}
					break;
				case R.id.repeat_mode_all:
					if (this.playlist != null) {
						handled = true;
						setRepeatMode(RepeatMode.ALL_TRACKS, null);
					}
					break;
				case R.id.goto_current_track:
					handled = true;
					Toast.makeText(this, R.string.no_current_track, 
							Toast.LENGTH_LONG).show();
					break;
				default:
					break;
		}
		
		if (!handled) {
			handled = MenuHelper.handleOptionsItem(this, item);
		}
		
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * The playlist travels through the manager's static slot, not the intent. The manager answers
	 * with PLAYLIST_SAVED, which the receiver ignores.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.garvalix.maktaba.sawtiya.Audio76418.PlaylistManager.action.SAVE", null, this, 
				Audio76418_PlaylistManager.class);
		intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME", 
				"Audio76418_playlist.json");
		Audio76418_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Inflates the controls stub, wires the click listeners, applies the theme and restores the
	 * track-info and menu state from a saved bundle. If the manager is idle, a playlist that is
	 * not expandable is built straight from the track arrays, and an expandable one is loaded from
	 * its saved file. If the manager is busy, its broadcast delivers the playlist later, and only
	 * the flags and spinner are set here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			View musicControls = stub.inflate();
			
			if (musicControls == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView)musicControls.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						// A colour string the parser rejects leaves the title with its layout
						// colour.
						int c = ColorParser.parse("#bebebe");
						titleView.setTextColor(c);
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		View repeatIndicator = findViewById(R.id.indicator_repeat_box);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Kept when already set, so a themeId set before onCreate is not overwritten.
		if (themeId == -1) {
			themeId = MenuHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
    	if (actionBar != null) {
    		int themeStyle = themeHelper.getThemeStyle(this, "classic");
    		MenuHelper.setupActionBar(actionBar, false, themeStyle);
    		MenuHelper.applyTheme(this, actionBar, themeId);
    	}
		
		ListView listView = getListView();
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), 
				R.drawable.audio76418_background_image);
		}
		
		boolean mustGetTrackInfo = false;
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) {
				mustGetTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
	        statusText = savedInstanceState.getString("StatusText");
	        if (statusText != null) {
	        	setTrackTitle(statusText);
	        }
	        
	        progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needsActionRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		needsListRefresh = false;
		if (!Audio76418_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio76418_track_types, 
					R.array.Audio76418_track_files);
			if (!playlistExpandable) {
				PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
				playlist = playlistBuilder
					.setPath("Audio76418/playlist_459540_503402_76418")
					.setTracks(this, R.array.Audio76418_track_files, R.array.Audio76418_track_titles, 
						R.array.Audio76418_track_descriptions, R.array.Audio76418_track_types)
					.setExpandMode(ExpandMode.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setActivityClass(getClass().getName())
					.build();
				refreshList(listView);
			} else {
				needsActionRefresh = true;
				// The max age is 0 when track info is wanted after recreation and one day
				// otherwise.
				loadPlaylist(showingTrackInfo || mustGetTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			}
		} else {
			// With a saved bundle these flags were already restored above, so they are only
			// computed on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Audio76418_track_types, 
						R.array.Audio76418_track_files);
				needsActionRefresh = playlistExpandable;
			}
			
			if (Audio76418_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityHooks.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		
		ActivityUtil.init(this);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotationIndex = display.getRotation();
		}
	}

	/**
	 * Only rows that map to a valid playlist index get entries. Each entry's item id is the
	 * adapter position and its group is the action, which onContextItemSelected decodes. The
	 * header is the track title, or a generic title when the item is null.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, 
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = 
			(AdapterView.AdapterContextMenuInfo)menuInfo;
		
		AudioItem audioItem = null;
		int listPosition = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(listPosition)) {
			audioItem = playlist.getItem(listPosition);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(MENU_TRACK_INFO, info.position, Menu.NONE, 
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_RINGTONE_SET, info.position, Menu.NONE, 
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_NOTIFICATION_SET, info.position, Menu.NONE, 
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_ALARM_SET, info.position, Menu.NONE, 
						R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled) {
				menu.add(MENU_SHARE, info.position, Menu.NONE, 
						R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Context menu group ids. onContextItemSelected switches on them, while the item id carries
	 * the row position.
	 */
	private static final int MENU_RINGTONE_SET = 1;
	private static final int MENU_NOTIFICATION_SET = 2;
	private static final int MENU_ALARM_SET = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_DOWNLOAD_CANCEL = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PLAY_SELECTED = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESTART = 18;
	private static final int MENU_DELETE = 19;
	/**
	 * Dialog ids for onCreateDialog and onPrepareDialog. The last two are package-visible.
	 */
	private static final int ABOUT_DIALOG = 0;
	static final int TRACK_INFO_DIALOG = 2;
	static final int GETTING_TRACK_INFO_DIALOG = 3;
	
	/**
	 * Item id -1 goes straight to the superclass. Any other id is taken as a row position and
	 * shifted by listOffset into a playlist index, and the group selects the action. Unknown
	 * groups also go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
			case -1:
				handled = super.onContextItemSelected(item);
				break;
			default:
				handled = true;
				int listIndex = listOffset + item.getItemId();
				AudioService p;
				AudioItem audioItem;
				Intent intent;
				boolean currentTrack;
				boolean done;
				
				switch (item.getGroupId()) {
					case MENU_RINGTONE_SET:
						if (this.ringtoneEnabled) {
							setRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
						}
						break;
					case MENU_NOTIFICATION_SET:
						if (this.notificationEnabled) {
							setRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
						}
						break;
					case MENU_ALARM_SET:
						if (this.alarmEnabled) {
							setRingtone(listIndex, RingtoneManager.TYPE_ALARM);
						}
						break;
					case MENU_SHARE:
						if (this.shareEnabled) {
							Intent shareIntent = null;
							if (this.playlist != null) {
								AudioItem trackItem = this.playlist.getItem(listIndex);
								if (trackItem != null) {
									String shareText = getTrackLabel(trackItem);
									if (shareText.length() == 0) {
										shareText = getString(R.string.listening_to, 
												MenuHelper.getAppTitle(this, this.themeId));
									}
									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, 
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, 
										Toast.LENGTH_LONG).show();
							}
							if (shareIntent != null) {
								startActivity(shareIntent);
							}
						}
						break;
					case MENU_TRACK_INFO:
						if (playlist != null) {
							audioItem = playlist.getItem(listIndex);
							if (audioItem != null) {
								audioItem.getSource().isLiveStream();
								// The item is stored before showDialog because onPrepareDialog
								// reads it to start the fetch.
								gettingTrackItem = audioItem;
								showDialog(GETTING_TRACK_INFO_DIALOG);
							}
						}
						break;
					case MENU_DOWNLOAD_AND_PLAY:
						// Live streams and items that cannot be downloaded are skipped. With the
						// cache service present, the download is requested directly with autoplay
						// on. Otherwise AudioCacheService is started with the URI and AUTOPLAY set
						// to true.
						if (playlist != null) {
							audioItem = playlist.getItem(listIndex);
							if (audioItem != null && audioItem.isDownloadable() 
									&& !audioItem.getSource().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.downloadFile(audioItem.getUri(), false, true);
								} else {
									intent = new Intent(
											"com.garvalix.maktaba.sawtiya.AudioCache.action.DOWNLOAD", 
											null, 
											getApplicationContext(), 
											AudioCacheService.class);
									intent
										.putExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI", audioItem.getUri())
										.putExtra("com.garvalix.maktaba.sawtiya.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
						break;
					case MENU_DOWNLOAD:
						// Same as download-and-play but with autoplay off on both paths.
						if (playlist != null) {
							audioItem = playlist.getItem(listIndex);
							if (audioItem != null && audioItem.isDownloadable() 
									&& !audioItem.getSource().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.downloadFile(audioItem.getUri(), false, 
											false);
								} else {
									intent = new Intent("com.garvalix.maktaba.sawtiya.AudioCache.action.DOWNLOAD", 
											null, getApplicationContext(), 
											AudioCacheService.class);
									intent
										.putExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI", audioItem.getUri())
										.putExtra("com.garvalix.maktaba.sawtiya.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
						break;
					case MENU_DOWNLOAD_CANCEL:
						if (playlist != null && audioCacheService != null) {
							AudioItem cancelItem = 
								playlist.getItem(listIndex);
							if (cancelItem != null) {
								audioCacheService.cancelDownload(cancelItem.getUri());
							}
						}
						break;
					case MENU_PLAY:
						playTrack(listIndex);
						break;
					case MENU_PLAY_SELECTED:
						playTrack(listIndex);
						break;
					case MENU_PAUSE:
						// Acts only when the service holds this playlist and the row is its
						// current track. Autoresume is turned off before the pause action is sent.
						p = this.audioService;
						if (p != null && this.playlist != null) {
							currentTrack = this.playlist.matches(p.getPlaylist()) 
									&& this.playlist.isCurrentIndex(listIndex);
							if (currentTrack) {
								p.refresh();
								p.setAutoResume(false);
								startService(new Intent(p.getPauseAction(), 
										null, this, p.getClass()));
							}
						}
						break;
					case MENU_STOP:
						p = this.audioService;
						if (p != null && this.playlist != null) {
							currentTrack = this.playlist.matches(p.getPlaylist()) 
									&& this.playlist.isCurrentIndex(listIndex);
							if (currentTrack) {
								p.refresh();
								p.setAutoResume(false);
								startService(new Intent(p.getStopAction(), 
										null, this, p.getClass()));
							}
						}
						break;
					case MENU_RESTART:
						// For the current track it seeks the service to 0. For any row, the cached
						// progress for its URI is reset when the cache service exists. The rows
						// are redrawn only if one of these happened.
						p = this.audioService;
						if (p != null && this.playlist != null) {
							currentTrack = this.playlist.matches(p.getPlaylist()) 
									&& this.playlist.isCurrentIndex(listIndex);
							done = false;
							if (currentTrack) {
								done = true;
								p.refresh();
								p.setAutoResume(false);
								p.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setProgress(
											this.playlist.getTrackUri(listIndex), 0);
								}
							} else {
								if (audioCacheService != null) {
									done = true;
									audioCacheService.setProgress(
											this.playlist.getTrackUri(listIndex), 0);
								}
							}
							if (done) {
								BaseAdapter adapter = 
									(BaseAdapter)getListAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					case MENU_DELETE:
						// Deletes the cached file for the row's URI, directly or through an
						// AudioCacheService DELETE intent.
						if (playlist != null) {
							audioItem = playlist.getItem(listIndex);
							if (audioItem != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteCached(audioItem.getUri());
								} else {
									intent = new Intent("com.garvalix.maktaba.sawtiya.AudioCache.action.DELETE", 
											null, getApplicationContext(), 
											AudioCacheService.class);
									intent.putExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI", audioItem.getUri());
									startService(intent);
								}
							}
						}
						break;
		            default:
		            	handled = super.onContextItemSelected(item);
		                break;
		         }
				break;
		}
		
		return handled;
	}
	
	/**
	 * Cancels a running info fetch and drops the service and image references. Clearing the
	 * background drawables lets the bitmap be released with the activity.
	 */
	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		this.audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position,
			long id) {
		// A negative index, possible only with a negative listOffset, plays nothing.
		int listIndex = listOffset + position;
		if (listIndex >= 0) {
			playTrack(listIndex);
		}
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Sets the current index, then reads the item from the adapter, so an adapter must already be
	 * set. With a service, it hands over this playlist, turns autoresume off and starts the play
	 * action for the index. If the service is not bound yet, it binds with that same intent.
	 * Otherwise it refreshes the seek bar.
	 */
	private void playTrack(int listIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(listIndex);
		}
		
		AudioItem audioItem = 
			(AudioItem)getListAdapter().getItem(listIndex);
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoResume(false);
				
				Intent intent = new Intent(audioService.getPlayAction(), 
						null, this, audioService.getClass());
				intent.putExtra("com.garvalix.maktaba.sawtiya.extra.TRACK_INDEX", listIndex);
				startService(intent);
				
				// Dropping the view makes updateSeekBar read the title from the service for the
				// new track.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}
	
	private ServiceConnection audioServiceConnection = 
		new Audio76418ServiceConnection(this);
	private ServiceConnection cacheServiceConnection = 
		new Audio76418CacheServiceConnection(this);
	
	@Override
	protected Dialog onCreateDialog(int ID) {
		Dialog dialog = null;
		
		switch (ID) {
		case ABOUT_DIALOG:
			dialog = AboutDialogFactory
				.createAboutDialog(this);
			break;
		case TRACK_INFO_DIALOG:
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll offset.
			trackInfoView = LayoutInflater.from(this)
				.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new Audio76418ClickListener(this))
				.setOnCancelListener(new Audio76418CancelListener(this))
				.create();
			break;
		case GETTING_TRACK_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new Audio76418TaskCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(ID);
			break;
		}
		
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		// Each optional field (artist, album, year, shoutcast, description) shows its heading,
		// line and text together when non-empty and hides all three otherwise. An empty title
		// shows track_has_no_title instead.
		case TRACK_INFO_DIALOG:
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View headingView;
				View lineView;
				
				textView = 
					(TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = 
					(TextView)trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = 
					(TextView)trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = 
					(TextView)trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = 
					(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = 
					(TextView)trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
							
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted to the scroll view's queue so it runs after this preparation
							// pass, with this activity and the scroll view.
							scrollView.post(new Audio76418ScrollRunnable(this, scrollView));
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case GETTING_TRACK_INFO_DIALOG:
			// Starts a new fetch every time the dialog is prepared. Live streams go to
			// DownloadTask, bundled assets to MetadataLoadTask, and anything else to
			// LocalTrackInfoTask. The task is kept in trackInfoTask so onDestroy can cancel it.
			AudioItem trackItem = gettingTrackItem;
			if (trackItem != null) {
				boolean live = trackItem.getSource().isLiveStream();
				if (live) {
					gettingTrackItem = trackItem;
					Audio76418MetadataCallback metadataCallback = 
						new Audio76418MetadataCallback(this, trackItem);
					DownloadTask downloadTask = new DownloadTask(metadataCallback);
					trackInfoTask = downloadTask;
					String[] urls = new String[] {trackItem.getUri()};
					downloadTask.execute(urls);
				} else {
					gettingTrackItem = trackItem;
					Audio76418TrackInfoCallback trackInfoCallback =
						new Audio76418TrackInfoCallback(this, trackItem);
					if (trackItem.isAsset()) {
						MetadataLoadTask metadataTask = new MetadataLoadTask(trackInfoCallback);
						trackInfoTask = metadataTask;
						AssetFileDescriptor afd[] = new AssetFileDescriptor[1];
						try {
							String trackPath = trackItem.getUri();
							String currentFolder = (playlist != null) ? playlist.getFolder() : "Audio76418/playlist_459540_503402_76418";
							// Asset paths are relative to the playlist folder (while it still
							// loads, the path this screen builds it with): folder "audio" with
							// URI "t1.mp3" opens "audio/t1.mp3". An empty folder uses the URI
							// alone.
							if (currentFolder != null && !"".equals(currentFolder)) {
								trackPath = currentFolder + "/" + trackPath;
							}
							// openFd resolves the path inside the APK assets and throws
							// IOException when no such entry exists.
							afd[0] = getAssets().openFd(trackPath);
							metadataTask.execute(afd);
						} catch (IOException e) {
							// On failure the fetch state is cleared and
							// Audio76418TrackInfoRunnable is posted for the item instead of
							// running the task.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio76418TrackInfoRunnable(this, trackItem));
							}
						}
					} else {
						LocalTrackInfoTask loadTask = new LocalTrackInfoTask(trackInfoCallback);
						trackInfoTask = loadTask;
						String[] urls = new String[] {trackItem.getUri()};
						loadTask.execute(urls);
					}
				}
			} else {
				// With no item to fetch, a toast runnable is posted instead.
				if (handler != null) {
					handler.post(new Audio76418ToastRunnable(this));
				}
			}
			break;
		default:
		}
	}

	/**
	 * Checks the shuffle and repeat submenu items that match the persisted modes each time the
	 * menu opens. Any shuffle mode other than SEQUENTIAL checks the on item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleSubmenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleSubmenu != null) {
			SubMenu submenu = shuffleSubmenu.getSubMenu();
			if (submenu != null) {
				MenuItem selectedShuffle = null;
				PlaylistMode playlistMode = getPlaylistMode();
				if (playlistMode == PlaylistMode.SEQUENTIAL) {
					selectedShuffle = submenu.findItem(
							R.id.shuffle_mode_off);
				} else {
					selectedShuffle = submenu.findItem(
							R.id.shuffle_mode_on);
				}
				if (selectedShuffle != null) {
					selectedShuffle.setChecked(true);
				}
			}
		}
		
		MenuItem repeatSubmenu = menu.findItem(R.id.repeat_mode);
		if (repeatSubmenu != null) {
			SubMenu submenu = repeatSubmenu.getSubMenu();
			if (submenu != null) {
				MenuItem selectedRepeat = null;
				RepeatMode repeatMode = getRepeatMode();
				int menuItemId;
				switch (repeatMode) {
				case OFF:
					menuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				default:
					menuItemId = R.id.repeat_mode_off;
					break;
				}
				selectedRepeat = submenu.findItem(menuItemId);
				if (selectedRepeat != null) {
					selectedRepeat.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
		
		// The position is saved on every pause so refreshList can restore it after a reload or
		// recreation.
		saveListPosition();
		this.retainedConfig = false;
	}

	/**
	 * For expandable playlists, status EXPANDED runs the expansion again and SAVED reloads with a
	 * one-day max age. Any other status leaves the current playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityHooks.onRestart();
			PlaylistStatus status = Audio76418_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept until onResume, which applies it to the list view.
		savedListState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}
		ActivityHooks.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		this.retainedConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Writes the keys that onCreate reads back. TrackInfoScrollY is written only while the info
	 * dialog is showing, because it is read from that dialog's scroll view.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);
		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null) {
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needsActionRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the service with the START action unless it is already bound or binding. It
	 * registers each of the three receivers only if it is not already registered, then syncs the
	 * seek bar with whatever the service holds.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		
		MenuHelper.updateActionBar(getSupportActionBar(), themeId);
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent initIntent = new Intent("com.garvalix.maktaba.sawtiya.audio.action.START", 
					null, this, AudioService.class);
			initIntent.putExtra("com.garvalix.maktaba.sawtiya.extra.PLAYER_TYPE", 0);
			bindService(initIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = 
				new IntentFilter("com.garvalix.maktaba.sawtiya.broadcast.STATE_CHANGED");
			filter.addAction("com.garvalix.maktaba.sawtiya.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garvalix.maktaba.sawtiya.broadcast.POSITION_CHANGED");
			filter.addAction("com.garvalix.maktaba.sawtiya.broadcast.TRACK_CHANGED");
			filter.addAction("com.garvalix.maktaba.sawtiya.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new Audio76418AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = 
				new IntentFilter("com.garvalix.maktaba.sawtiya.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garvalix.maktaba.sawtiya.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new Audio76418SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = 
				new IntentFilter("com.garvalix.maktaba.sawtiya.Audio76418.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garvalix.maktaba.sawtiya.Audio76418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garvalix.maktaba.sawtiya.Audio76418.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garvalix.maktaba.sawtiya.Audio76418.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garvalix.maktaba.sawtiya.Audio76418.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new Audio76418PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		updateSeekBar();
	}
	
	private Audio76418PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It unbinds
	 * when bound or still binding, and unregisters and drops each receiver so the next onStart
	 * registers fresh ones.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable) {
			if (!Audio76418_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}
		
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cached views are dropped so the next uses look them up again, and any spinner is removed
		// before the menu may be rebuilt.
		trackTitleView = null;
		seekBar = null;
		
        hideRefreshProgress();
		
		ActivityHooks.onStop(this);
	}
	
	// Intentionally does not call through to the superclass.
	@Override
	protected void onUserLeaveHint() {
	}
	
}
