/*
 * Shows one fixed playlist, built from resource arrays, in a list with transport buttons, a seek
 * bar and shuffle and repeat indicators, and drives a bound AudioService by sending it intents
 * whose action strings the service itself supplies. When the track arrays mark the playlist as
 * expandable, the playlist is not built in place: the playlist manager service loads it from, or
 * expands it into, a JSON file. The answer comes back as a broadcast, and the manager receiver
 * swaps the new playlist in through syncServicePlaylist and updateListAdapter. Player state comes
 * back through receivers that are registered in onStart and removed in onStop, which also unbinds
 * the player. Shuffle and repeat modes live in a shared preferences file that getPlaylistMode and
 * getRepeatMode read back. The list scroll position and player state live in the activity's own
 * preferences.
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
import android.content.res.Resources;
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

public class Audio76572 extends SherlockListActivity implements View.OnClickListener
{
	private static boolean sEnableLogging = true;
	
	/**
	 * Shared by every instance; onCreate asks it for the "classic" style when setting up the
	 * action bar.
	 */
	private static ThemeHelper sThemeHelper = new ThemeHelper();
	/**
	 * -1 means the theme has not been read yet. onCreate fills it once from MenuHelper, and the
	 * value then themes the action bar and supplies the app title for share text.
	 */
	int themeIndex = -1;
	
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Decides whether the options menu keeps the refresh item. It is true for an expandable
	 * playlist and is carried across restarts in the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private Audio76572CacheSyncTask cacheSyncTask;
	private Audio76572AudioServiceReceiver audioServiceReceiver;
	private Audio76572SetRingtoneReceiver ringtoneReceiver;
	private Audio76572PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Computed from the track type and file arrays. It picks load-or-expand over a direct build in
	 * onCreate, and it also makes onStop save the playlist and onRestart reload it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next updateListAdapter call that finds both a playlist and a bound service
	 * may start track 0, then clears the flag. onCreate resets it to false.
	 */
	boolean playlistSyncPending;
	/**
	 * Created on first use by showToast and reused after that, so a later message replaces the
	 * text of the same toast.
	 */
	private Toast toast = null;
	boolean serviceConnected = false;
	/**
	 * Set as soon as bindService is called, before any connection arrives, so onStart and
	 * playTrack do not bind twice. onStop clears it together with serviceConnected when it
	 * unbinds.
	 */
	private boolean serviceBindRequested = false;
	
	/**
	 * Feature switches read by both onCreateContextMenu and onContextItemSelected. shareInMenu
	 * alone decides whether the options menu keeps its share action.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;
	
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int ABOUT_DIALOG = 0; 
	static final int TRACK_INFO_DIALOG = 2; 
	static final int TRACK_INFO_PROGRESS_DIALOG = 3; 
	/**
	 * Read from the default display at the end of onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	
	/**
	 * True while the track info dialog is up. It is saved in the instance state, and on restore it
	 * stops onCreate from using the one-day load age.
	 */
	boolean showingTrackInfo;
	boolean blinkVisible = false;
	private View trackInfoView;
	/**
	 * The vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
	 * read back in onCreate.
	 */
	int trackInfoScrollY;
	/**
	 * Values shown by onPrepareDialog; a null or empty value hides its heading, divider line and
	 * text together.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set before
	 * showDialog(TRACK_INFO_PROGRESS_DIALOG), read in onPrepareDialog and saved as a parcelable,
	 * so that a restart still knows a lookup was under way.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running metadata load, cancelled and cleared in onDestroy.
	 */
	InfoTask infoLoadTask;
	
	/**
	 * Posts the info-error and no-item runnables so that they run after onPrepareDialog has
	 * returned, not inside it.
	 */
	private final Handler uiHandler = new Handler();
	
	/**
	 * Null until the player connection supplies it, and cleared again in onDestroy; callers here
	 * check it before use.
	 */
	AudioService audioService;
	boolean cacheBound;

	AudioCacheService audioCacheService;
	
	private ServiceConnection playerConnection = new Audio76572ServiceConnection(this);
	
	private ServiceConnection cacheConnection = new Audio76572CacheServiceConnection(this);

	/**
	 * Started by the receivers when playback pauses, and stopped when it plays, stops or prepares.
	 */
	Blinker timeBlinker = new Blinker(new Audio76572BlinkRunnable(this));
	
	/**
	 * Posted one second ahead by updateSeekBar while the service is playing.
	 */
	Runnable progressUpdater = new Audio76572ProgressUpdateRunnable(this);
	
	/**
	 * The last text given to setTrackTitle, kept even when the title view is missing; it is saved
	 * in the instance state and restored in onCreate.
	 */
	String statusText;
	
	/**
	 * Replaced by the manager receiver after each load or expansion, so other code should not keep
	 * a reference to an older instance.
	 */
	Playlist playlist;
	
	AudioCacheStore cacheStore;
	
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	
	/**
	 * The list view's saved state, stored in onSaveInstanceState, read back in
	 * onRestoreInstanceState and applied once in onResume.
	 */
	private Parcelable listState;
	
	/**
	 * Looked up again on every updateSeekBar call and set to null in onStop, so the receivers must
	 * check it before use.
	 */
	SeekBar seekBar;
	/**
	 * Added to list positions to turn them into playlist indexes; with offset 0, row 3 is playlist
	 * index 3.
	 */
	private int trackIndexOffset;

	/**
	 * The views below are found lazily the first time they are needed and cached. trackTitleView
	 * is set back to null in playTrack and onStop so that the next lookup fetches it again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;

	private ImageView backgroundImage;

	/**
	 * Set in onCreateOptionsMenu only when needRefreshAction is true; otherwise null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when the progress indicator was asked for before the refresh item existed.
	 * onCreateOptionsMenu then shows it, and the flag survives restarts through the instance
	 * state.
	 */
	private boolean progressPending;
	
	/**
	 * Builds the share text for an item: the title, then the non-empty parts of artist,
	 * album and year in brackets, then the URL for remote items. Without a title, the
	 * bare file or URL is used instead. For example, title "Track 1", artist "Artist", no
	 * album and year "2001" give "Track 1 (Artist, 2001)". A non-empty result is passed
	 * through R.string.listening_to; an empty one stays empty.
	 */
	private String getTrackDescription(AudioItem item)
	{
		String trackDescription = "";
		
		if (item != null)
		{
			trackDescription = item.getTitle();
			
			if ((trackDescription != null) && (trackDescription.length() > 0))
			{
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
			
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				
				if (hasArtist || hasAlbum || hasYear)
				{
					trackDescription += " (";
					if (hasArtist)
					{
						trackDescription += artist;
						if (hasAlbum)
						{
							trackDescription += ", " + album;
						}
						if (hasYear)
						{
							trackDescription += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						trackDescription += album;
						if (hasYear)
						{
							trackDescription += ", " + year;
						}
					}
					else if (hasYear)
					{
						trackDescription += year;
					}
					trackDescription += ")";
				}
				
				// Only reached for an item with a title, so the URL follows the title and the
				// bracket part, separated by a space.
				if (item.isRemote())
				{
					if (trackDescription.length() > 0)
					{
						trackDescription += " ";
					}
					trackDescription += item.getUri();
				}
			}
			else
			{
				// No title: fall back to the file or URL, or to an empty string when that
				// is missing too.
				String filename = item.getUri();
				
				if ((filename != null) && (filename.length() > 0))
				{
					trackDescription = item.getUri();
				}
				else
				{
					trackDescription = "";
				}
			}
		}
		
		// Formatting is skipped for an empty result so that callers can test length() == 0 and
		// choose their own fallback.
		if (trackDescription.length() > 0)
		{
			trackDescription = getString(R.string.listening_to, trackDescription);
		}
		
		return trackDescription;
	}
	
	/**
	 * Works through the checks in order: external storage must be mounted, a playlist must exist,
	 * the position must be valid, the item must not be a live stream, and a ringtone needs
	 * telephony. Each failed check shows its own toast. On success SetRingtoneService receives the
	 * item, the playlist folder and the type. The failure messages name the type through
	 * getRingtoneTypeName, which throws for any type other than the three RingtoneManager
	 * constants.
	 */
	private void setRingtone(int position, int type)
	{
		String externalStorageState = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				
				// Don't allow position to become invalid
				position = ((playlist.isValidIndex(position)) ? position : -1);
				
				item = ((position != -1) ? playlist.getItem(position) : null);
				
				if (item != null)
				{
					if (item.getSource().isLiveStream())
					{
						// Can't set live stream as ringtone
						Toast.makeText(Audio76572.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!isTelephonyAvailable() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						// Can't set ringtone on WiFi-only device
						Toast.makeText(Audio76572.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The folder goes along with the item, presumably so the service can find
						// a track that sits inside the playlist's folder.
						Intent getServiceIntent = new Intent(this, SetRingtoneService.class);
						getServiceIntent.putExtra("com.garvalix.maktaba.sawtiya.SetRingtoneService.AUDIO_ITEM", item);
						getServiceIntent.putExtra("com.garvalix.maktaba.sawtiya.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						getServiceIntent.putExtra("com.garvalix.maktaba.sawtiya.SetRingtoneService.RINGTONE_TYPE", type);
						
						startService(getServiceIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks the manager to read the playlist file and passes maxAgeMillis along with it. The reply
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, after which the receiver expands the
	 * playlist instead.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent getServiceIntent = new Intent("com.garvalix.maktaba.sawtiya.Audio76572.PlaylistManager.action.LOAD", null, Audio76572.this, Audio76572_PlaylistManager.class);
		
		getServiceIntent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME", "Audio76572_playlist.json");
		getServiceIntent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		startService(getServiceIntent);
	}
	
	/**
	 * Creates the adapter the first time and only swaps the playlist in afterwards, so the list
	 * keeps its adapter. It then restores the scroll saved by savePlaybackState and may start a
	 * pending first track.
	 */
	void updateListAdapter(ListView listView)
	{
		if (listView != null)
		{
			if (getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio76572));
			}
			else
			{
				PlaylistAdapter adapter = ((PlaylistAdapter)getListAdapter());
				
				if (adapter != null)
				{
					adapter.setPlaylist(this.playlist);
				}
			}
	
			int listIndex = 0;
			int listTop = 0;
			
			SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
		    
			if (settings != null)
			{
				listIndex = settings.getInt("listIndex", 0);
				listTop = settings.getInt("listTop", 0);
		    	
	    		// The settings are read with a default of 0, so with nothing saved the list starts
	    		// at row 0 with no offset.
	    		getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			if (playlistSyncPending && (playlist != null) && (audioService != null))
			{
				boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
				
				// Track 0 starts only when the service is idle, or is paused on a
				// different playlist. This keeps a track of this playlist that is already playing
				// from being restarted.
				if (audioService.isIdle() || (audioService.isPaused() && !isPlayingPlaylist))
				{
					playTrack(0);
				}
				
				playlistSyncPending = false;
			}
		}
	}
	
	/**
	 * Any mode other than SHUFFLE shows the shuffle-off icon.
	 */
	void updateShuffleIndicator(PlaylistMode mode)
	{
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		
		if (shuffleIndicator != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				}
				case SHUFFLE:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				}
				default:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				}
			}
		}
	}
	
	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, updates the
	 * indicator and stores the mode name under PLAYLIST_MODE. The optional toast shows only for
	 * non-empty text.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.setPlaylistMode(mode);
			
			if (mode == PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
		
		if (servicePlaylist != null)
		{
			servicePlaylist.setPlaylistMode(mode);
			
			if (mode == PlaylistMode.SHUFFLE)
			{
				// The service list is shuffled only when its order differs from the activity
				// list's. When both are the same instance, that instance was just shuffled above,
				// and a second shuffle would scramble it again.
				boolean servicePlaylistIsSameOrder = ((playlist != null) ? servicePlaylist.isSameOrder(playlist) : false);
				
				if (!servicePlaylistIsSameOrder)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		
		SharedPreferences settings = getSharedPreferences("com.garvalix.maktaba.sawtiya.AudioActivity", MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = ((settings != null) ? settings.edit() : null);
		
		if (prefsEditor != null)
		{
			// Stored as the enum name, so getPlaylistMode can turn it back with valueOf.
			prefsEditor.putString("PLAYLIST_MODE", mode.name());

			prefsEditor.commit();
		}
		
		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}
	
	void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (repeatIndicator != null)
		{
			switch (mode)
			{
				case OFF:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				}
				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				}
				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				}
				default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				}
			}
		}
	}
	
	/**
	 * Applies the mode to the service and to the playlist separately, since either may be missing,
	 * then updates the indicator and stores the mode name under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(mode);
		}
		
		if (this.playlist != null)
		{
			this.playlist.setRepeatMode(mode);
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences settings = this.getSharedPreferences("com.garvalix.maktaba.sawtiya.AudioActivity", MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = ((settings != null) ? settings.edit() : null);
		
		if (prefsEditor != null)
		{
			prefsEditor.putString("REPEAT_MODE", mode.name());

			prefsEditor.commit();
		}
		
		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}
	
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(message);
				
				toast.show();
			}
		}
	}
	
	/**
	 * True only when a service is bound, a playlist exists, and the service's playlist matches it;
	 * prev, next, updateSeekBar and the receivers all depend on this test.
	 */
	final boolean isPlayingPlaylist()
	{
		return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
	}	
	
	/**
	 * Exactly one of the two buttons ends up visible. Pause shows only when the flag is true and
	 * the service is playing this playlist; in every other case play shows.
	 */
	void updatePlayPauseButtons(boolean changeVisibility)
	{
		boolean isPlaying = (changeVisibility && isPlayingPlaylist());
		
		if (this.playButton == null)
		{
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (this.playButton != null)
		{
			if (isPlaying)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (this.pauseButton != null)
		{
			if (isPlaying)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * True only when the cache service is bound, the key is non-empty and the cached file exists
	 * on disk.
	 */
	boolean isCachedFileAvailable(String fileOrUrl)
	{
		return ((audioCacheService != null) && (fileOrUrl != null) && (fileOrUrl.length() > 0) && new File(audioCacheService.getFilePath(fileOrUrl)).exists());
	}
	
	/**
	 * Marks the index as current, hands the playlist to the service with auto-resume off, and
	 * sends the service's play action with TRACK_INDEX. If the player is not connected yet it also
	 * binds; otherwise it refreshes the seek bar at once.
	 */
	void playTrack(int trackIndex)
	{	
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(trackIndex);
		}
		
		// Needs the list adapter to be set and trackIndex to lie within it, since the item is read
		// from the adapter, not from the playlist.
		AudioItem selectedItem = (AudioItem)getListAdapter().getItem(trackIndex);
		
		if (selectedItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(this.playlist);
				audioService.refresh();
				audioService.setAutoResume(false);
				
				String playAction = audioService.getPlayAction();
				Intent getServiceIntent = new Intent(playAction, null, Audio76572.this, audioService.getClass());
				getServiceIntent.putExtra("com.garvalix.maktaba.sawtiya.extra.TRACK_INDEX", trackIndex);
				
				startService(getServiceIntent);
				
				// Clearing the cached view makes updateSeekBar set the title again from the
				// service's now-playing text.
				trackTitleView = null;
				
				if (!serviceConnected)
				{
					serviceBindRequested = true;
					bindService(getServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}
	
	// Carries the service's current track and state over to the new playlist
	void syncServicePlaylist(Playlist newPlaylist)
	{
		// With no service or no new playlist nothing happens. With a service that has no playlist,
		// the new one is still handed over.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null)
			{
				Playlist.beginCompare();
				
				// When the service already holds this activity's playlist instance, the index is
				// not carried over and only the player state is copied.
				if (!servicePlaylist.isSameInstance(this.playlist))
				{
					// A different, non-matching playlist stays in the service untouched, because
					// of the early return.
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					
					int trackIndex = servicePlaylist.getCurrentIndex();
					
					// The service's index is trusted only if the item at that index is still its
					// current item. Otherwise the current item is looked up in the new list, first
					// by the item and then by its URI. For example, if the service says index 2
					// but its track now sits at index 5, indexOf returns 5.
					if ((trackIndex == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						
						if (item != null)
						{
							trackIndex = newPlaylist.indexOf(item);
							
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(item.getUri());
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					
					// An index of -1 (not found) leaves the new playlist's current index as it
					// was.
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				
				newPlaylist.setPlayerState(audioService.getState());
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	
	private void setTotalTimeText(String text)
	{
		if (this.timeTotalView == null)
		{
			this.timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		
		if (this.timeTotalView != null)
		{
			this.timeTotalView.setText(text);
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value.
	 */
	private String getRingtoneTypeName(int type)
	{
		String typeName = null;
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				typeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				typeName = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
			
		}
		
		return typeName;
	}
	
	void setCurrentTimeText(String text)
	{
		if (this.timeCurrentView == null)
		{
			this.timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		
		if (this.timeCurrentView != null)
		{
			this.timeCurrentView.setText(text);
		}
	}
	
	/**
	 * Stores statusText before touching the view, so the title survives a restart even if the view
	 * has not been inflated yet.
	 */
	final void setTrackTitle(String title)
	{
		this.statusText = title;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * The intent carries only resource ids and a filename, so the playlist shell, with its id,
	 * modes and activity class, goes to the manager through its static setCurrentPlaylist before EXPAND
	 * starts. The result arrives as a PLAYLIST_EXPANDED broadcast, and the progress indicator
	 * stays until that broadcast or an ERROR_EXPANDING status. If the shell cannot be built, the
	 * list is refreshed with the current playlist instead.
	 */
	final void expandPlaylist()
	{
		Intent getServiceIntent = new Intent("com.garvalix.maktaba.sawtiya.Audio76572.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio76572_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.setPath("Audio76572/playlist_459540_503402_76572");
		Playlist playlist = builder.setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setActivityClass(getClass().getName()).build();
		
		if (playlist != null)
		{
			Audio76572_PlaylistManager.setCurrentPlaylist(playlist);
			
			getServiceIntent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio76572_track_files);
			getServiceIntent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio76572_track_titles);
			getServiceIntent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio76572_track_descriptions);
			getServiceIntent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio76572_track_types);
			getServiceIntent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME", "Audio76572_playlist.json");
			getServiceIntent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
			startService(getServiceIntent);
			
			showProgressIndicator();
		}
		else
		{
			Toast.makeText(Audio76572.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			
			updateListAdapter(getListView());
		}
	}
	
	/**
	 * Reads the stored mode name, defaulting to OFF. valueOf throws on an unknown name instead of
	 * returning null, so the fallback to the playlist, the service or OFF runs only when no
	 * preferences object comes back.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences("com.garvalix.maktaba.sawtiya.AudioActivity", MODE_PRIVATE);
		
		if (settings != null)
		{
			repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.getRepeatMode();
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	/**
	 * Works like getRepeatMode, with SEQUENTIAL as the default.
	 */
	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode playlistMode = null;
		SharedPreferences settings = getSharedPreferences("com.garvalix.maktaba.sawtiya.AudioActivity", MODE_PRIVATE);
		
		if (settings != null)
		{
			playlistMode = PlaylistMode.valueOf(settings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		
		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.getPlaylistMode();
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getPlaylistMode();
			}
			else
			{
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		
		return playlistMode;
	}
	
	/**
	 * Stores the first visible row and that row's pixel offset from the top. For example, row 4
	 * scrolled up by 20 pixels gives listIndex 4 and listTop -20, which setSelectionFromTop in
	 * updateListAdapter restores. It also stores the playlist's player state and current track
	 * when a playlist exists.
	 */
	private void savePlaybackState()
	{
		int listIndex = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
	    int listTop = ((view == null) ? 0 : view.getTop());
	    
		SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
	    SharedPreferences.Editor prefsEditor = ((settings != null) ? settings.edit() : null);
	    
	    if (prefsEditor != null)
	    {
	    	prefsEditor.putInt("listIndex", listIndex);
	    	prefsEditor.putInt("listTop", listTop);

	    	if (playlist != null)
			{
		    	prefsEditor.putString("playerState", playlist.getPlayerState().name());
		    	prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
			}
	    	
	    	prefsEditor.commit();
	    }
	}
	
	/**
	 * Reports telephony as available when no TelephonyManager can be obtained, and as missing only
	 * when the phone type is NONE.
	 */
	private boolean isTelephonyAvailable()
	{
		boolean isTelephonyAvailable = true;
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		if (telMgr != null)
		{
			int phoneType = telMgr.getPhoneType();

			isTelephonyAvailable = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		
		return isTelephonyAvailable;
	}
	
	/**
	 * Prefers the service's now-playing text, unless it is empty or is the "no track" string, and
	 * adds the URL for a remote item. With no service track it describes the playlist's current
	 * item. With neither it falls back to the app title, so the text is never empty.
	 */
	private Intent createShareIntent()
	{
		String trackDescription = "";
		
		if ((audioService != null) && audioService.hasTrack())
		{
			String trackTitle = audioService.getNowPlayingText();
			
			if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
			{
				trackDescription = getString(R.string.listening_to, trackTitle);
			}
			
			AudioItem item = audioService.getCurrentItem();
			
			if ((item != null) && item.isRemote())
			{
				if (trackDescription.length() > 0)
				{
					trackDescription += " ";
				}
				
				trackDescription += item.getUri();
			}
		}
		else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
		{
			trackDescription = getTrackDescription(playlist.getCurrentItem());
		}
		
		if (trackDescription.length() == 0)
		{
			trackDescription = getString(R.string.listening_to, MenuHelper.getAppTitle(this, themeIndex));
		}
		
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
		
		return shareIntent;
	}
	
	/**
	 * Without a refresh item it only records the request; onCreateOptionsMenu shows the indicator
	 * once the item exists.
	 */
	private void showProgressIndicator()
	{
		if (this.refreshMenuItem != null)
		{
			this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}
	
	final void hideProgressIndicator()
	{
		if (this.refreshMenuItem != null)
		{
			this.refreshMenuItem.setActionView(null);
		}
		
		progressPending = false;
	}
	
	/**
	 * The bar is enabled only while the service is playing this playlist. Its maximum is the track
	 * duration, and a position or duration of -1 shows "0:00". Each call installs a new change
	 * listener and, while playing, posts progressUpdater one second ahead.
	 */
	final void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
			if ((audioService == null) || !isPlayingPlaylist())
			{
				seekBar.setEnabled(false);
			}
			else
			{
				seekBar.setEnabled(true);
		
				if (audioService.hasTrack())
				{
					// The bar works in the same units as getPosition and getDuration, so progress
					// can be set straight from the position.
					seekBar.setMax(audioService.getDuration());
					
					if (this.trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
				
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new Audio76572SeekBarListener(this));
		
				// Passing isPlaying means a paused service shows the play button.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	/**
	 * The playlist is handed over through the manager's static setCurrentPlaylist, because the SAVE
	 * intent carries only the filename.
	 */
	final void savePlaylist()
	{
		Intent getServiceIntent = new Intent("com.garvalix.maktaba.sawtiya.Audio76572.PlaylistManager.action.SAVE", null, Audio76572.this, Audio76572_PlaylistManager.class);
		
		getServiceIntent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME", "Audio76572_playlist.json");
		
		Audio76572_PlaylistManager.setCurrentPlaylist(this.playlist);
		
		startService(getServiceIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		ActivityHooks.onBackPressed(this);
		
		super.onBackPressed();
	}

	/**
	 * Transport buttons send service actions, while the indicator boxes toggle modes. Prev and
	 * next move the service only when it is playing this playlist; otherwise they only move the
	 * activity playlist's current index and redraw the list, without playing anything.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int buttonID = view.getId();
			
			if (buttonID == R.id.play)
			{
				if (audioService != null)
				{
					String playAction = audioService.getPlayAction();
					audioService.setPlaylist(this.playlist);
					audioService.refresh();
					Intent getServiceIntent = new Intent(playAction, null, Audio76572.this, audioService.getClass());
					// Resumes from the playlist's current index, or from 0 when there is no
					// playlist.
					getServiceIntent.putExtra("com.garvalix.maktaba.sawtiya.extra.TRACK_INDEX", ((this.playlist != null) ? this.playlist.getCurrentIndex() : 0));
					getServiceIntent.putExtra("com.garvalix.maktaba.sawtiya.extra.PLAYER_TYPE", 0);
			
					startService(getServiceIntent);
				}
			}
			else if (buttonID == R.id.pause)
			{
				if (audioService != null)
				{
					String pauseAction = audioService.getPauseAction();
					Intent getServiceIntent = new Intent(pauseAction, null, Audio76572.this, audioService.getClass());
			
					startService(getServiceIntent);
				}
			}
			else if (buttonID == R.id.stop)
			{
				if (audioService != null)
				{
					String stopAction = audioService.getStopAction();
					Intent getServiceIntent = new Intent(stopAction, null, Audio76572.this, audioService.getClass());
			
					startService(getServiceIntent);
				}
			}
			else if (buttonID == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
					String prevAction = audioService.getPreviousAction();
					Intent getServiceIntent = new Intent(prevAction, null, Audio76572.this, audioService.getClass());
			
					startService(getServiceIntent);
				}
				else if (this.playlist != null)
				{
					this.playlist.previous();
					
					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
					
					if (listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (buttonID == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					String nextAction = audioService.getNextAction();
					Intent getServiceIntent = new Intent(nextAction, null, Audio76572.this, audioService.getClass());
			
					startService(getServiceIntent);
				}
				else if (this.playlist != null)
				{
					this.playlist.advance(TrackAdvance.MANUAL);
					
					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
					
					if (listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (buttonID == R.id.indicator_shuffle_box)
			{
				// Shuffle toggles between its two states, and any state other than SEQUENTIAL
				// counts as on.
				PlaylistMode playlistMode = getPlaylistMode();
				
				if (playlistMode == PlaylistMode.SEQUENTIAL)
				{
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (buttonID == R.id.indicator_repeat_box)
			{
				// Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF, with a
				// toast for each step.
				RepeatMode repeatMode = getRepeatMode();
				
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * The item id is the list position set in onCreateContextMenu, and the group id picks the
	 * action. An id of -1, and any unknown group, goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = false;
		int index = item.getItemId();
		
		if (index != -1)
		{
			handled = true;
			// Turns the list position into a playlist index, the same way onListItemClick does.
			index = trackIndexOffset + index;
			int groupId = item.getGroupId();
			
			switch (groupId)
			{
				case 1: // Ringtone
				{
					if (ringtoneEnabled)
					{
						setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				}
				case 2: // Notification sound
				{
					if (notificationSoundEnabled)
					{
						setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				}
				case 3: // Alarm sound
				{
					if (alarmSoundEnabled)
					{
						setRingtone(index, RingtoneManager.TYPE_ALARM);
					}
					break;
				}
				case 4: // Share
				{
					if (shareEnabled)
					{
						Intent intent = null;
						
						if (playlist != null)
						{
							// Uses the item's own description instead of the now-playing text,
							// falling back to the app title when the description is empty.
							AudioItem audioItem = playlist.getItem(index);
							
							if (audioItem != null)
							{
								String trackDescription = getTrackDescription(audioItem);
								if (trackDescription.length() == 0)
								{
									trackDescription = getString(R.string.listening_to, MenuHelper.getAppTitle(this, themeIndex));
								}
									
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
							}
							else
							{
								Toast.makeText(Audio76572.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Audio76572.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}
				case 6: // Track Info
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						
						if (audioItem != null)
						{
							audioItem.getSource().isLiveStream();
							
							// The item is handed over through a field, since showDialog carries
							// only the id; onPrepareDialog for the progress dialog starts the
							// lookup.
							pendingInfoItem = audioItem;
							showDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
					break;
				}
				case 11: // Download and play
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						
						if (audioItem != null)
						{
							if (audioItem.isDownloadable())
							{
								boolean isLiveStream = audioItem.getSource().isLiveStream();
								
								if (!isLiveStream)
								{
									// When the cache service is bound it is called directly;
									// otherwise an intent starts it with the item's URI and the
									// same autoplay flag. Live streams and items that are not
									// downloadable are skipped.
									if (audioCacheService != null)
									{
										audioCacheService.downloadFile(audioItem.getUri(), false, true);
									}
									else
									{
										Intent getServiceIntent = new Intent("com.garvalix.maktaba.sawtiya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										getServiceIntent.putExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI", audioItem.getUri());
										getServiceIntent.putExtra("com.garvalix.maktaba.sawtiya.extra.AUTOPLAY", true);
					
										startService(getServiceIntent);
									}
								}
							}
						}
					}
					break;
				}
				case 12: // Download without playing
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						
						if (audioItem != null)
						{
							if (audioItem.isDownloadable())
							{
								boolean isLiveStream = audioItem.getSource().isLiveStream();
								
								if (!isLiveStream)
								{
									if (audioCacheService != null)
									{
										audioCacheService.downloadFile(audioItem.getUri(), false, false);
									}
									else
									{
										Intent getServiceIntent = new Intent("com.garvalix.maktaba.sawtiya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										getServiceIntent.putExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI", audioItem.getUri());
										getServiceIntent.putExtra("com.garvalix.maktaba.sawtiya.extra.AUTOPLAY", false);
					
										startService(getServiceIntent);
									}
								}
							}
						}
					}
					break;
				}
				case 13: // Cancel Download
				{
					// Cancelling needs the bound cache service; there is no intent fallback here.
					if ((playlist != null) && (audioCacheService != null))
					{
						AudioItem audioItem = playlist.getItem(index);
						
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;
				}
				case 14: // Play
				{
					playTrack(index);
					break;
				}
				case 15:
				{
					playTrack(index);
					break;
				}
				case 16: // Pause
				{
					// Acts only on the row that is the current track of the playlist the service
					// is playing; a pause or stop on any other row does nothing.
					if ((audioService != null) && (playlist != null))
					{
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.refresh();
							audioService.setAutoResume(false);
							
							String pauseAction = audioService.getPauseAction();
							Intent getServiceIntent = new Intent(pauseAction, null, Audio76572.this, audioService.getClass());
							
							startService(getServiceIntent);
						}
					}
					break;
				}
				case 17: // Stop
				{
					if ((audioService != null) && (playlist != null))
					{
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.refresh();
							audioService.setAutoResume(false);
							
							String stopAction = audioService.getStopAction();
							Intent getServiceIntent = new Intent(stopAction, null, Audio76572.this, audioService.getClass());
							
							startService(getServiceIntent);
						}
					}
					break;
				}
				// Sets the track's saved position back to 0. For the current track of the playing
				// list the service also seeks to 0; for any other row only the cache service's
				// stored progress is reset, and only when that service is bound.
				case 18:
				{
					if ((audioService != null) && (playlist != null))
					{
						boolean updateInterface = false;

						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.refresh();
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getTrackUri(index), 0);
							}

							updateInterface = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getTrackUri(index), 0);
							
							updateInterface = true;
						}
						
						if (updateInterface)
						{
							BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
							
							if (listAdapter != null)
							{
								listAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: // Delete cached file
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						
						if (audioItem != null)
						{
							// Deleting falls back to starting the cache service with a DELETE
							// intent when the service is not bound.
							if (audioCacheService != null)
							{
								audioCacheService.deleteCached(audioItem.getUri());
							}
							else
							{
								Intent getServiceIntent = new Intent("com.garvalix.maktaba.sawtiya.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								getServiceIntent.putExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI", audioItem.getUri());
				
								startService(getServiceIntent);
							}
						}
					}
					break;
				}
				default:
				{
					handled = super.onContextItemSelected(item);
				}
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

	/**
	 * Inflates the controls, wires the listeners and theme, restores the saved state, then either
	 * builds the playlist or asks the manager for it. Finally it records the display rotation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		
		// The controls come from a stub; if inflation returns nothing, the stub is hidden and the
		// findViewById lookups below simply find nothing.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps its own root id.
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			
			if (inflated == null)
			{
				musicControls.setVisibility(View.GONE);
			}
			else
			{
				TextView trackTitle = (TextView)inflated.findViewById(R.id.track_title);
				
				if (trackTitle != null)
				{
					try
					{
						// A parse failure leaves the theme's default title colour.
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException iae)
					{
						// Ignore
					}
				}
			}
		}
		
		if (this.playButton == null)
		{
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		View playlistIndicator = findViewById(R.id.indicator_shuffle_box);
		
		if (playlistIndicator != null)
		{
			playlistIndicator.setOnClickListener(this);
		}

		playlistIndicator = findViewById(R.id.indicator_repeat_box);
		
		if (playlistIndicator != null)
		{
			playlistIndicator.setOnClickListener(this);
		}

		if (themeIndex == -1)
		{
			themeIndex = MenuHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null)
		{
			MenuHelper.setupActionBar(actionBar, false, sThemeHelper.getThemeStyle(this, "classic"));
			MenuHelper.applyTheme(this, actionBar, themeIndex);
		}
		
		ListView listView = getListView();
		registerForContextMenu(listView);
		
		this.backgroundImage = (ImageView)findViewById(R.id.background_image);
		
		if (this.backgroundImage != null)
		{
			Resources resources = getResources();
			ImageLoader.loadImage(this.backgroundImage, resources, R.drawable.audio76572_background_image);
		}
		
		// True when the restored state carries a pending info item, or when a dialog was already
		// showing; it only decides the load age below.
		boolean gettingTrackInfo = false;
		
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = ((pendingInfoItem != null) ? true : this.showingTrackInfo);

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			
			if (this.statusText != null)
			{
				setTrackTitle(this.statusText);
			}
			
			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		playlistSyncPending = false;
		
		// While the manager is still loading or expanding from an earlier instance, no new request
		// is sent; the pending result arrives through the manager receiver.
		if (!Audio76572_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio76572_track_types, R.array.Audio76572_track_files);
	
			if (this.playlistExpandable)
			{
				// Starting the load with a one-day age means a file older than that is not
				// accepted, and the manager reports NOT_LOADED so that the receiver expands
				// instead.
				boolean needsExpanding = (!this.showingTrackInfo && !gettingTrackInfo);
				this.needRefreshAction = true;
	        	// 0 is passed instead of one day when a track info dialog is being
	        	// restored.
	        	loadPlaylist((needsExpanding ? DateUtils.DAY_IN_MILLIS : 0));
			}
			else
			{
		    	PlaylistBuilder builder = new PlaylistBuilder(this);
		    	// A playlist that is not expandable is built straight from the arrays with the
		    	// stored modes and shown at once.
		    	playlist = builder.setPath("Audio76572/playlist_459540_503402_76572").setTracks(this, R.array.Audio76572_track_files, R.array.Audio76572_track_titles, R.array.Audio76572_track_descriptions, R.array.Audio76572_track_types).setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setActivityClass(getClass().getName()).build();
	
		    	updateListAdapter(listView);
			}
		}
		else
		{
			// A fresh start computes the flags here; a restored start keeps the values read from
			// the bundle.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio76572_track_types, R.array.Audio76572_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			
			if (Audio76572_PlaylistManager.isExpanding(this))
			{
				showProgressIndicator();
			}
		}

	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    ActivityHooks.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

	    ActivityUtil.init(this);
	    
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = ((windowManager != null) ? windowManager.getDefaultDisplay() : null);
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// The menu items carry the raw list position as their id, and onContextItemSelected adds
		// the offset again.
		int index = info.position + trackIndexOffset;
		
		if ((playlist != null) && playlist.isValidIndex(index))
		{
			AudioItem audioItem = playlist.getItem(index);
			
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.getTitle());
				
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with telephony, matching the check in
			// setRingtone.
			if (ringtoneEnabled && isTelephonyAvailable())
			{
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled)
			{
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled)
			{
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		switch (id)
		{
			case ABOUT_DIALOG:
			{
				dialog = AboutDialogFactory.createAboutDialog(this);
				break;
			}
			// The view is kept in a field because onPrepareDialog fills it and onSaveInstanceState
			// reads its scroll view.
			case TRACK_INFO_DIALOG:
			{
				LayoutInflater factory = LayoutInflater.from(this);
		        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				
				dialog = new AlertDialog.Builder(this)
			        .setTitle(R.string.track_info_dialog_title)
			        .setView(trackInfoView)
			        .setPositiveButton(android.R.string.ok, new Audio76572TrackInfoOkListener(this))
			        .setOnCancelListener(new Audio76572TrackInfoCancelListener(this))
			        .create();	
				break;
			}
			// The cancel listener is how a lookup in progress gets stopped. The load itself is
			// started in onPrepareDialog, not here.
			case TRACK_INFO_PROGRESS_DIALOG:
		    {
				ProgressDialog progressDialog = new ProgressDialog(this);
				
				dialog = progressDialog;
				
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new GettingInfoCancelListener(this));
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareInMenu)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			
			if (shareMenuItem != null)
			{
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();

				if (shareActionProvider != null)
				{
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					// The intent is built once, when the menu is created, so it describes the
					// track as it was at that moment.
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// Keeps the refresh item only for an expandable playlist, and shows a progress indicator
		// that was requested before the menu existed.
		if (this.needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (this.progressPending)
			{
				showProgressIndicator();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		ActivityHooks.onDestroy(this);

		super.onDestroy();
		
		// Cancelling the info task stops its callback from reaching a destroyed activity.
		if (infoLoadTask != null)
		{
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}

		pendingInfoItem = null;
		audioService = null;
		
		if (this.backgroundImage != null)
		{
			this.backgroundImage.setImageDrawable(null);
			this.backgroundImage.setBackgroundDrawable(null);
			this.backgroundImage = null;
		}
	}
	
	@Override
    protected void onListItemClick(ListView listView, View view, int clickedIndex, long id)
	{
		int trackIndex = trackIndexOffset + clickedIndex;
		
		// Playback starts only for indexes of zero or more; the superclass still gets every click.
		if (trackIndex >= 0)
		{
			playTrack(trackIndex); 
		}
		
		super.onListItemClick(listView, view, clickedIndex, id);  
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
        switch (item.getItemId())
        {
	        case R.id.stop:
	        {
	        	if (audioService != null)
	    		{
	    			String stopAction = audioService.getStopAction();
	    			Intent getServiceIntent = new Intent(stopAction, null, Audio76572.this, audioService.getClass());
	    			
	    			startService(getServiceIntent);
	    		}
	        	
	        	handled = true;
	        	break;
	        }
	        case R.id.refresh:
	        {
	        	// The scroll position is saved first so that the adapter update after expansion
	        	// can restore it.
	        	savePlaybackState();
	        	
	        	expandPlaylist();
	        	
	        	handled = true;
	        	break;
	        }
	        case R.id.share:
	        {
				startActivity(createShareIntent());
	        	
	        	handled = true;
	        	break;
	        }
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
	        	if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);

					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
	        	if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);

					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
		    	if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);

					handled = true;
				}
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(Audio76572.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	            handled = true;
	            break;
			}
	    }
		
		if (!handled)
		{
    		// Handle item selection
        	handled = MenuHelper.handleOptionsItem(this, item);
		}
		
		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	@Override
	protected void onPause()
	{
		ActivityHooks.onPause(this);

		super.onPause();
		
		// Saving in onPause writes the scroll position and player state every time the activity
		// leaves the foreground.
		savePlaybackState();
		
		retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(int dialogID, Dialog dialog) // Restore data that was set after the dialog was created
	{
		super.onPrepareDialog(dialogID, dialog);
		
		if (dialogID == TRACK_INFO_DIALOG)
		{
			// Each of the five sections is shown only when its text is non-empty; the title
			// instead falls back to a "no title" string.
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				
				if (textView != null)
				{
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollview != null)
						{
							// The scroll is posted so that it runs after the dialog has laid out
							// its content.
							scrollview.post(new TrackInfoScrollRunnable(this, scrollview));
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (dialogID == TRACK_INFO_PROGRESS_DIALOG)
		{
			// Picks a loader by source: a live stream gets a download task with a metadata
			// callback, an asset gets a metadata task on the asset file descriptor, and anything
			// else gets a local info task on the URI. Each task is stored in infoLoadTask so that
			// it can be cancelled.
			AudioItem item = pendingInfoItem;
					
			if (item != null)
			{
				if (item.getSource().isLiveStream())
				{
					pendingInfoItem = item;
					DownloadTask downloadTask = new DownloadTask(new Audio76572MetadataCallback(this, item));
					infoLoadTask = downloadTask;
					downloadTask.execute(item.getUri());
				}
				else
				{
					pendingInfoItem = item;
					Audio76572TrackInfoCallback callback = new Audio76572TrackInfoCallback(this, item);
					
					if (item.isAsset())
					{
						MetadataLoadTask task = new MetadataLoadTask(callback);
						infoLoadTask = task;
						
						try
						{
							String fileOrUrl = item.getUri();
							
							// Until the playlist is back (a turn while it loads) its folder is the
							// path this screen builds it with. A non-empty folder becomes a prefix,
							// for example "audio" plus "track1.mp3" gives "audio/track1.mp3".
							String folder = (playlist != null) ? playlist.getFolder() : "Audio76572/playlist_459540_503402_76572";
							
							if ((folder != null) && (folder.equals("") == false))
							{
								fileOrUrl = folder + "/" + fileOrUrl;
							}
							
							// openFd throws IOException when the asset cannot be opened, including
							// when it is stored compressed; the catch below then reports the
							// error.
							task.execute(getAssets().openFd(fileOrUrl));
						}
						catch (IOException ioe)
						{
							// Both fields are cleared so that a later restart does not try the
							// same lookup again.
							ioe.printStackTrace();
							infoLoadTask = null;
							pendingInfoItem = null;
							
							if (uiHandler != null)
							{
								uiHandler.post(new Audio76572TrackInfoErrorRunnable(this, item));
							}
						}
					}
					else
					{
						LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
						infoLoadTask = task;
						
						task.execute(item.getUri());
					}
				}
			}
			else
			{
				// With no pending item, for example when the state was lost, the no-item runnable
				// is posted so that the progress dialog can be dealt with after this method
				// returns.
				if (uiHandler != null)
				{
					uiHandler.post(new TrackInfoNoItemRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
        // Marks the current shuffle and repeat choices as checked each time the menu is shown;
        // every mode other than SEQUENTIAL checks shuffle-on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
        	SubMenu playlistModeSubMenu = item.getSubMenu();
        	
        	if (playlistModeSubMenu != null)
        	{
        		item = playlistModeSubMenu.findItem((getPlaylistMode() == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        		
        		if (item != null)
        		{
    				item.setChecked(true);
        		}
        	}
        }
        
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
        	SubMenu repeatModeSubMenu = item.getSubMenu();
        	
        	if (repeatModeSubMenu != null)
        	{
	        	int repeatModeResource;
	        	RepeatMode repeatMode = getRepeatMode();
	    		switch (repeatMode)
	    		{
		        	case OFF:
		        	{
		        		repeatModeResource = R.id.repeat_mode_off;
		        		
		        		break;
		        	}
		        	case ONE_TRACK:
		        	{
		        		repeatModeResource = R.id.repeat_mode_single;
		        		
		        		break;
		        	}
		        	case ALL_TRACKS:
		        	{
		        		repeatModeResource = R.id.repeat_mode_all;
		        		
	        			break;
		        	}
		        	default:
		        	{
		        		repeatModeResource = R.id.repeat_mode_off;
		        	}
	    		}
	    		
	    		item = repeatModeSubMenu.findItem(repeatModeResource);
	    		
	    		if (item != null)
	    		{
					item.setChecked(true);
	    		}
        	}
        }
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// On return to an expandable playlist, the status the manager wrote decides the next step:
		// EXPANDED expands again and SAVED reloads the file with the one-day age.
		if (playlistExpandable)
		{
			ActivityHooks.onRestart();
			
			PlaylistStatus status = Audio76572_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
		
		this.listState = state.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{	
		super.onResume();
		
		// Applied once, then cleared, so a later resume without a fresh restore does not reset the
		// list.
		if (listState != null)
		{
    		getListView().onRestoreInstanceState(listState);
    		
    		listState = null;
		}
		
		ActivityHooks.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		this.retainingConfig = true;
		
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		listState = getListView().onSaveInstanceState();
		
		outState.putParcelable("listState", listState);
		
		if (pendingInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		
		// The scroll is read only while the info dialog is showing; otherwise the value from
		// before is kept in the field but not written.
		if (this.showingTrackInfo && (this.trackInfoView != null))
		{
			View view = this.trackInfoView.findViewById(R.id.scrollview);
			
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
	
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		ActivityHooks.onStart(this);

		MenuHelper.updateActionBar(getSupportActionBar(), themeIndex);

		playerType = PodcastPreferences.getPlayerType(this);
		
		// Binds only when neither connected nor already requested; the START intent also carries
		// PLAYER_TYPE 0.
		if (!serviceConnected && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent startServiceIntent = new Intent("com.garvalix.maktaba.sawtiya.audio.action.START", null, this, AudioService.class);
			startServiceIntent.putExtra("com.garvalix.maktaba.sawtiya.extra.PLAYER_TYPE", 0);
			
			bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only when its field is null, and onStop nulls the fields
		// after unregistering, so the registrations stay paired with the unregistrations.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garvalix.maktaba.sawtiya.broadcast.STATE_CHANGED");
			filter.addAction("com.garvalix.maktaba.sawtiya.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garvalix.maktaba.sawtiya.broadcast.POSITION_CHANGED");
			filter.addAction("com.garvalix.maktaba.sawtiya.broadcast.TRACK_CHANGED");
			filter.addAction("com.garvalix.maktaba.sawtiya.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.audioServiceReceiver = new Audio76572AudioServiceReceiver(this);
			
			if (this.audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garvalix.maktaba.sawtiya.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garvalix.maktaba.sawtiya.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.ringtoneReceiver = new Audio76572SetRingtoneReceiver(this);
			
			if (this.ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garvalix.maktaba.sawtiya.Audio76572.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garvalix.maktaba.sawtiya.Audio76572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garvalix.maktaba.sawtiya.Audio76572.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garvalix.maktaba.sawtiya.Audio76572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garvalix.maktaba.sawtiya.Audio76572.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.playlistManagerReceiver = new Audio76572PlaylistManagerReceiver(this);
			
			if (this.playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs after binding is requested, so it usually finds no service yet and disables the bar
		// until a later call.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless a save or an expansion is already running.
		if (this.playlistExpandable && !Audio76572_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinds whenever bindService has been called, even if the connection never arrived.
		if (serviceConnected || serviceBindRequested)
		{
			unbindService(playerConnection);
			serviceConnected = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so that the next start looks them up again.
		this.trackTitleView = null;
		this.seekBar = null;

		hideProgressIndicator();
		
		ActivityHooks.onStop(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
}
