package com.garvalix.maktaba.sawtiya;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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
 * Screen for one fixed playlist with transport controls. Playback runs in the bound AudioService,
 * while loading, expanding and saving the playlist run in Audio60410_PlaylistManager. Both report
 * back through the broadcast receivers registered in onStart and unregistered in onStop.
 */
public class Audio60410 extends SherlockListActivity implements View.OnClickListener
{
	
	// the media player service
	AudioService audioService = null;
	// a flag indicating whether the AudioCache service is bound
	boolean cacheBound = false;
	// the AudioCache service, if it is active
	AudioCacheService cacheService = null;
	// the current playlist
	Playlist playlist = null;
	AudioCacheStore cacheStore = null;
	
	// used for live stream retrieval etc.
	private final Handler handler = new Handler();

	/**
	 * Stays -1 until onCreate replaces it with MenuHelper's default index. It selects the
	 * navigation item in onStart and supplies the title used when share text would otherwise be
	 * empty.
	 */
	int selectedID = -1; 
	
	/**
	 * Reloaded from PodcastPreferences on every onStart, so a value set here does not outlive a
	 * stop and start.
	 */
	private PlayerType mode = PlayerType.STREAM;
	/**
	 * One Toast is kept and reused by showToast, so quick repeated taps replace the text of the
	 * visible toast instead of queuing new ones.
	 */
	private Toast toast = null;
	
	// the total offset in the overall playlist of the part that is loaded
	private int listOffset;
	
	/**
	 * Cleared in onStop right after unbindService, together with bindingRequested, so the next
	 * onStart binds again.
	 */
	boolean serviceConnected = false;
	
	/**
	 * The last text given to setTrackTitle. It is kept even when the title view is missing and
	 * goes into the saved instance state. The receivers compare it with the no_track string.
	 */
	String statusText;
	
	/**
	 * Each flag gates both the context menu entry in onCreateContextMenu and its action in
	 * onContextItemSelected. All start true here.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareProviderEnabled = true;
		
	boolean blinkVisible = false;
	
	// these are "package level" because they need to be used by
	// the receiver classes
	TextView timeCurrentView;
	SeekBar seekbar;
	private TextView timeTotalView;
	private TextView trackTitleView;
	
	// whether the refresh progress indicator is to be shown once
	// the options menu has been created
	private boolean progressPending;
	/**
	 * Whether the options menu keeps its refresh item. onCreate sets it only for an expandable
	 * playlist, and it survives recreation through the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Null while the menu has not been created or has no refresh item. showProgressIndicator then
	 * records the request in progressPending instead.
	 */
	private MenuItem refreshMenuItem;
	
	// references to the play and pause buttons
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Bound from onStart or playTrack and unbound in onStop. The connection objects keep a
	 * reference to this activity.
	 */
	private ServiceConnection mConnection = new Audio60410AudioServiceConnection(this);
	private ServiceConnection mCacheConnection = new Audio60410CacheServiceConnection(this);
	
	// the display rotation when the activity was created
	private int rotation = -1;
	/**
	 * Set before each bindService so onStart does not bind a second time while a bind is still
	 * pending. It is reset only in onStop, after unbinding.
	 */
	private boolean bindingRequested = false;
	
	private static ThemeHelper th = new ThemeHelper();
	
	// the saved state of the list view
	private Parcelable listViewState;
	/**
	 * When true, the next refreshList may start track 0 and then clears it. onCreate always resets
	 * it to false.
	 */
	boolean needListPosition;
	
	private ImageView backgroundImage;
	
	// makes the current time blink while playback is paused
	Blinker timeBlinker = new Blinker(new BlinkTask(this));
	
	/**
	 * Posted on the seek bar with a 1000 ms delay from updateSeekBar, only while the service is
	 * playing.
	 */
	Runnable mUpdateTimeTask = new UpdateTimeTask(this);
    
	// the view that shows the track info
	View trackInfoView;

	// used to store the current track info
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	
	/**
	 * Item whose details dialog 3 is loading. It is saved and restored with the instance state. A
	 * non-null value at creation makes loadPlaylist use a maximum age of 0.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Restored from the saved state. onPrepareDialog fills dialog 2 only while this is true.
	 */
	boolean showingTrackInfo;
	
	/**
	 * The task started by onPrepareDialog for dialog 3, kept so onDestroy can cancel it.
	 */
	InfoTask trackInfoLoader;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheRefreshTask cacheRefreshTask;
	
	// this flag indicates whether the activity is
	// stopping because of a configuration change
	private boolean orientationChanging = false;

	// whether or not this playlist can be expanded
	private boolean playlistExpandable;

	// a broadcast receiver to handle state changes from the AudioService
	private Audio60410AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver reference is non-null exactly while it is registered. onStop unregisters and
	 * nulls it, so onStart can register a fresh one without registering twice.
	 */
	private Audio60410SetRingtoneReceiver ringtoneReceiver;
	private Audio60410PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Builds the share text for an item. It starts with the title, then adds the non-empty ones of
	 * artist, album and year in brackets, then the item URI when it has a link. An item with no
	 * title is described by its URI alone, and a null item by an empty string. Example: title "T",
	 * no artist, album "B", year "Y" gives "T (B, Y)".
	 */
	private String describeItem(AudioItem item)
	{
		String description = "";
		if (item != null)
		{
			description = item.getTitle();
			if ((description != null) && (description.length() > 0))
			{
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasArtist || hasAlbum || hasYear)
				{
					description += " (";
					if (hasArtist)
					{
						description += artist;
						if (hasAlbum) description += ", " + album;
						if (hasYear) description += ", " + year;
					}
					else if (hasAlbum)
					{
						description += album;
						if (hasYear) description += ", " + year;
					}
					else if (hasYear)
					{
						description += year;
					}
					description += ")";
				}
				// The link follows after a space, e.g. "T (B, Y)" then a space and the URI.
				if (item.isRemote())
				{
					if (description.length() > 0) description += " ";
					description += item.getUri();
				}
			}
			else
			{
				// Without a title the URI stands in for it. A null or empty URI leaves an empty
				// description.
				description = item.getUri();
				if ((description != null) && (description.length() > 0))
				{
					description = item.getUri();
				}
				else
				{
					description = "";
				}
			}
		}
		// A non-empty description is passed through the listening_to format; an empty one stays
		// empty, so the callers fall back to the app title.
		return (description.length() > 0) ? getString(R.string.listening_to, new Object[] {description}) : description;
	}
	
	/**
	 * Sets the selected track as one of the device ringtones
	 * @param index the index of the track in the list
	 * @param type the type of ringtone to set
	 */
	private void setAsRingtone(int index, int type)
	{
		// check that external storage is available
		String state = Environment.getExternalStorageState();
	    // Setting a tone needs mounted external storage. Any other state stops here with a toast
	    // naming the tone type.
	    if (! Environment.MEDIA_MOUNTED.equals(state) )
	    {
	    	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(type) } ), Toast.LENGTH_LONG).show();
			return;
	    }
	    
	    if (playlist != null)
	    {
		    AudioItem selected = null;
		    // An index outside the playlist leaves selected null and ends in the
		    // could-not-get-selected-item toast rather than an exception.
		    if (playlist.isValidIndex(index)) selected = playlist.getItem(index);
		    
			if (selected != null)
			{
				
				// check that the selected item is not a live stream
				if (selected.getSource().isLiveStream())
				{
					// Live streams are refused before any intent is sent.
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(type) } ), Toast.LENGTH_LONG).show();
					return;
				}
				
				// do not allow the Telephony ringtone on devices with no telephone
				if ((! hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
				{
					// hasTelephony treats a missing TelephonyManager as a phone, so only devices
					// reporting PHONE_TYPE_NONE are refused the call ringtone. Notification and
					// alarm sounds are still allowed.
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				
				// The work is done by SetRingtoneService. Its RINGTONE_SET and ERROR broadcasts go
				// to SetRingtoneReceiver.
				Intent intent = new Intent(this, SetRingtoneService.class);
					
				intent.putExtra("com.garvalix.maktaba.sawtiya.SetRingtoneService.AUDIO_ITEM", selected);
				intent.putExtra("com.garvalix.maktaba.sawtiya.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
				intent.putExtra("com.garvalix.maktaba.sawtiya.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
	
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
	    }
	    else
	    {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    }
	}
	
	/**
	 * Loads a playlist from the JSON file
	 * @param maxAgeMilliseconds the age in milliseconds of the oldest playlist file that is used
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// Asks Audio60410_PlaylistManager to read the saved JSON file. The result comes back as a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to the playlist receiver, not as a
		// return value.
		Intent intent = new Intent("com.garvalix.maktaba.sawtiya.Audio60410.PlaylistManager.action.LOAD", null,
				Audio60410.this, Audio60410_PlaylistManager.class);
		intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME", "Audio60410_playlist.json");
		intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Refreshes the list of track names
	 * @param listView the list view to refresh
	 */
	void refreshList(ListView listView)
	{
		// The first call creates the adapter. Later calls hand the new playlist to the existing
		// adapter, so the list view keeps the same adapter. A null list view does nothing.
		if (listView != null)
		{
			// set up the list adapter with the new items list
			if (getListAdapter() == null)
			{
				// first time, so create new list adapter
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio60410));
			}
			else
			{
				// not first time, so update the list adapter with the new tracks list
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			
			// scroll to the original position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			// Restores the scroll position that savePlaybackPosition stored: the first visible
			// index and that row's top offset in pixels.
			if (prefs != null)
			{
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			if ((needListPosition) && (playlist != null) && (audioService != null))
			{
				boolean same_list = playlist.matches(audioService.getPlaylist());
				
				// Playback restarts at track 0 only when the service is idle or is busy with a
				// different list. A service already on this list is left as it is.
				if (audioService.isIdle() || ((audioService.isPaused()) && (! same_list)))
				{
					// new playlist, so move to beginning
					playTrack(0);
				}
				
				needListPosition = false;
			}
		}
	}

	/**
	 * Updates the shuffle mode indicator graphic
	 * @param mode the selected mode
	 */
	void updateShuffleIndicator(PlaylistMode mode)
	{
		// set the indicator
		ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			// mode must not be null, because a switch on a null enum throws NullPointerException.
			// Any mode other than SHUFFLE shows the off icon.
			switch (mode)
			{
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
			}
		}
	}

	/**
	 * Sets the selected playlist mode
	 * @param mode the selected mode
	 * @param message a message to display in the toast (if null, do not display toast)
	 */
	private void setPlaylistMode(PlaylistMode mode, String message)
	{
		// The mode is applied to both this activity's playlist and the one held by the service,
		// since they can be separate objects.
		if (playlist != null)
		{
			// set the playlist mode and reshuffle if needed
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE)
			{
				// The service list gets its own shuffle only when there is no playlist here or its
				// order differs from the one just shuffled. A matching order is kept.
				if ((playlist == null) || ((! servicePlaylist.isSameOrder(playlist))))
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		
		// The mode is stored as its enum name, and getPlaylistMode reads it back with valueOf.
		// Renaming a PlaylistMode constant therefore makes a stored value throw
		// IllegalArgumentException.
		SharedPreferences prefs = getSharedPreferences("com.garvalix.maktaba.sawtiya.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		// Menu paths pass null, so only the indicator taps show a toast.
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Updates the repeat mode indicator graphic
	 * @param mode the selected mode
	 */
	void updateRepeatIndicator(RepeatMode mode)
	{
		// set the indicator
		ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (mode)
			{
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
			}
		}
	}

	/**
	 * Sets the selected repeat mode
	 * @param mode the selected mode
	 * @param message a message to display in the toast (if null, do not display toast)
	 */
	private void setRepeatMode(RepeatMode mode, String message)
	{
		// Applied to the service and the playlist alike, then shown and persisted. This mirrors
		// setPlaylistMode but without any reshuffle.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getSharedPreferences("com.garvalix.maktaba.sawtiya.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Same storage rule as PLAYLIST_MODE: the RepeatMode constant name is written, and
				// getRepeatMode parses it with valueOf.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}
	
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			// Created once with empty text and reused. Null or empty messages never create or show
			// it.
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
	 * Sets the Play and Pause buttons to the correct state for the current playlist
	 * @param playing whether the player is playing
	 */
	void updatePlayPauseButtons(boolean playing)
	{
		// Pause appears only while this activity's own playlist is playing, and exactly one of the
		// two buttons is visible afterwards. The buttons are looked up lazily because they live in
		// the inflated music controls.
		boolean show_pause = playing && isPlayingPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (show_pause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (show_pause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Plays the selected track    
	 * @param index the index of the selected track
	 */
	void playTrack(int index)
	{
		// index is a position in the whole playlist. refreshList must already have set the list
		// adapter, or the lookup below throws NullPointerException.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        
        if ((item != null) && (audioService != null))
		{
        	// set playlist
        	audioService.setPlaylist(playlist);
        	audioService.refresh();
        	audioService.setAutoResume(false);
        	
        	Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
        			Audio60410.this, audioService.getClass());
        	serviceIntent.putExtra("com.garvalix.maktaba.sawtiya.extra.TRACK_INDEX", index);
        	// The service is started as well as bound, so playback does not depend on the binding
        	// that onStop releases.
        	startService(serviceIntent);
        	
        	// Clearing the view reference makes updateSeekBar refresh the title from the
        	// now-playing text. It also makes setTrackTitle look the view up again.
        	trackTitleView = null;
            // Only one bind is requested. If already connected, the seek bar is refreshed straight
            // away.
            if (! serviceConnected)
            {
                bindingRequested = true;
                bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
            	updateSeekBar();
            }
	
		}
	}

	/**
	 * Set the totalTime TextView
	 * @param timeText the formatted duration of the audio
	 */
	private void setTotalTime(String timeText)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(timeText);
		}
	}

	/**
	 * Converts the Ringtone type to the localised name
	 * @param type the RingtoneManager type
	 * @return the localised name for that type
	 */
	private String getRingtoneTypeName(int type)
	{
		String ringtoneType = "";
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneType = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneType = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneType = getString(R.string.alarm_sound);
			break;
		default:
			// Only the three RingtoneManager types are named; any other type throws
			// IllegalArgumentException. setAsRingtone must therefore be called with one of them.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return ringtoneType;
	}

	/**
	 * Set the currentTime TextView
	 * @param timeText the formatted seek position
	 */
	void setCurrentTime(String timeText)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Set the currentTrack TextView from the current
	 * track name from the audio service
	 * @param trackTitle the name of the current track
	 */
	final void setTrackTitle(String trackTitle)
	{
		// Stored first so the text survives even when the view cannot be found.
		statusText = trackTitle;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}
	
	/**
	 * Expands the playlist
	 */
	final void expandPlaylist()
	{
		// The playlist built here has a path, modes and an owner but no tracks. The manager fills
		// it from the four resource arrays, and SAVE_AFTER_EXPANDING asks it to save the result.
		// It answers with PLAYLIST_EXPANDED or an ERROR broadcast.
		Intent intent = new Intent("com.garvalix.maktaba.sawtiya.Audio60410.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio60410_PlaylistManager.class);
		Playlist tempPlaylist = new PlaylistBuilder(this)
			.setPath("Audio60410/playlist_459540_503402_60410")
			.setExpandMode(ExpandMode.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setActivityClass(getClass().getName()).build();
		if (tempPlaylist != null)
		{
			// The playlist travels through a static slot on the manager, not in the intent, so it
			// must be set before startService.
			Audio60410_PlaylistManager.setCurrentPlaylist(tempPlaylist);
			
			// send intent to service to expand playlist
			intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio60410_track_files);
			intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio60410_track_titles);
			intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio60410_track_descriptions);
			intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio60410_track_types);
			intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME", "Audio60410_playlist.json");
			intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			
			// show progress indicator
			showProgressIndicator();
		}
		else
		{
			// When the builder yields nothing, the list is redrawn from the current playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// recreate original list
			refreshList(getListView());

		}
	}
	
	/**
	 * Gets the repeat mode from preferences
	 * @return the selected mode
	 */
	final RepeatMode getRepeatMode()
	{
		// Preferences hold the RepeatMode name, defaulting to OFF. An unknown stored name throws
		// IllegalArgumentException from valueOf. The fallbacks below run only when preferences are
		// unavailable.
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.garvalix.maktaba.sawtiya.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			repeatMode = RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
	 * Gets the shuffle mode from preferences
	 * @return the selected mode
	 */
	final PlaylistMode getPlaylistMode()
	{
		// Same rules for PlaylistMode, defaulting to SEQUENTIAL.
		PlaylistMode playlistMode = null;
		SharedPreferences prefs = getSharedPreferences("com.garvalix.maktaba.sawtiya.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			playlistMode = PlaylistMode.valueOf(
				prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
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
	 * Store the current ListView position
	 */
	private void savePlaybackPosition()
	{

		// capture the original list position
		int index = getListView().getFirstVisiblePosition();
		// The first child's top offset lets the list return to the same pixel position, not just
		// the same row. An empty list stores 0. Player state and current track are stored only
		// when a playlist exists.
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putInt("listIndex", index);
				ed.putInt("listTop", top);
				if (playlist != null)
				{
					ed.putString("playerState", playlist.getPlayerState().name());
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}
				ed.commit();
			}
		}

	}

	/**
	 * Tests whether the active player is playing this playlist
	 * @return true if playing, otherwise false
	 */
	final boolean isPlayingPlaylist()
	{
		// True only when the service holds this same list. Most UI updates, and all
		// AudioServiceReceiver handling, depend on this test.
		return ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())));
	}

	/**
	 * Tests whether this is a telephone
	 * @return true if it might be a telephone, otherwise false
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone, so only PHONE_TYPE_NONE rules telephony
		// out.
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Creates an Intent to share the item that is currently playing
	 * @return the created Intent
	 */
	private Intent createShareIntent()
	{
		// set us up for sharing the selected item   
		String intentContent = "";
		// When the service is prepared, the share text is its now-playing text plus any link, but
		// now-playing text equal to no_track is not shared. Otherwise the text comes from the
		// playlist's current item. If both give nothing, the menu title of selectedID is used.
		if ((audioService != null) && (audioService.hasTrack()))
		{
			// populate the share intent
			String desc = audioService.getNowPlayingText();
			if ((desc != null) && (desc.length() > 0) && (! desc.equals(getString(R.string.no_track))))
			{
				intentContent = getString(R.string.listening_to, new Object[] {desc});
			}
			AudioItem item = audioService.getCurrentItem();
			if ((item != null) && (item.isRemote()))
			{
				// if there is a link associated
				// with this track, then add that too
				if (intentContent.length() > 0) intentContent += " ";
				intentContent += item.getUri();
			}
		}
		else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
		{
			intentContent = describeItem(playlist.getCurrentItem());
		}
		if (intentContent.length() == 0)
		{
			intentContent = getString(R.string.listening_to, new Object[] {MenuHelper.getAppTitle(this, selectedID)});
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, intentContent);
		return intent;
	}
	
	/**
	 * Shows the refresh menu action progress indicator
	 */
	private void showProgressIndicator()
	{
		// Before the options menu exists, the request is remembered in progressPending and applied
		// by onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}
	
	/**
	 * Hides the refresh menu action progress indicator
	 */
	final void hideProgressIndicator()
	{
		// Always clears the pending request as well, so a later menu creation does not show the
		// indicator.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}
	
	/**
	 * Updates the seekbar position to exactly match the audio
	 */
	final void updateSeekBar()
	{
		// Looked up on every call because onStop clears the reference.
		seekbar = (SeekBar) findViewById(R.id.seekbar);
		if (seekbar != null)
		{
			// The bar is enabled only while the service plays this playlist. Otherwise it stays
			// disabled and no listener is installed.
			if ((audioService != null) && (isPlayingPlaylist()))
			{
				seekbar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// max and progress use the units returned by getDuration and getPosition. A
					// value of -1 for either is shown as "0:00".
					seekbar.setMax(audioService.getDuration());
					
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int t = audioService.getPosition();
					if (t != -1)
					{
						seekbar.setProgress(t);
						setCurrentTime(TimeFormatter.format(t));
					}
					else
					{
						seekbar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						// Time updates are scheduled only while playing, so a paused or stopped
						// player leaves the bar still.
						seekbar.postDelayed(mUpdateTimeTask, 1000);
					}
					
				}
				else
				{
					seekbar.setProgress(0);
				}
				// A new listener is set on each call, replacing the previous one.
				seekbar.setOnSeekBarChangeListener(new SeekBarListener(this));
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekbar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Saves the playlist to the JSON file
	 */
	final void savePlaylist()
	{
		Intent intent = new Intent("com.garvalix.maktaba.sawtiya.Audio60410.PlaylistManager.action.SAVE", null,
			Audio60410.this, Audio60410_PlaylistManager.class);
		intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME", "Audio60410_playlist.json");
		// Same static handoff as in expandPlaylist: the playlist must be set on the manager before
		// the SAVE intent is sent.
		Audio60410_PlaylistManager.setCurrentPlaylist(playlist);
		// send intent to service to save the playlist
		startService(intent);
	}
	
	/**
	 * Hands a newly loaded playlist to the audio service, keeping the
	 * current track selected if the service holds the same list
	 * @param newPlaylist the loaded playlist
	 */
	void updateServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens unless both the service and the new playlist exist.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist originalPlaylist = audioService.getPlaylist();
			if (originalPlaylist != null)
			{
				Playlist.beginCompare();
				
				// If the service already holds exactly this activity's playlist, no index matching
				// is needed and only the player state is copied.
				if (! originalPlaylist.isSameInstance(playlist))
				{
					// A service playing some unrelated list keeps it, and the new playlist is not
					// handed over.
					if (! originalPlaylist.matches(newPlaylist))
					{
						// the original playlist is unrelated to this one
						return;
					}
					int index = originalPlaylist.getCurrentIndex();
					
					// When the recorded index no longer points at the item the service is playing,
					// the new list is searched. It is searched first for the item itself, then for
					// its URI; -1 means not found.
					if ((index == -1) || (! AudioItem.isSameTrack(originalPlaylist.getItem(index), audioService.getCurrentItem())))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index that was not found, or is out of range, leaves the new playlist's
					// current index untouched.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied into the new list before the list is handed
				// over.
				newPlaylist.setPlayerState(audioService.getState());
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	
	/**
	 * Stops the current time from blinking and shows it
	 */
	void stopBlinking()
	{
		// The time is forced visible because the blinker may have hidden it mid-blink.
		if ((timeBlinker != null) && (timeCurrentView != null))
		{
			timeBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Tests whether the given track has been cached
	 * @param path the path of the track
	 * @return true if the cached file exists, otherwise false
	 */
	boolean isCached(String path)
	{
		// Without a cache service, or with a null or empty path, this returns false without
		// touching the file system.
		return (cacheService != null) && (path != null) && (path.length() > 0)
				&& new File(cacheService.getFilePath(path)).exists();
	}
	
	void clearGettingTrackInfo() { gettingTrackInfo = null; }
	
	void clearTrackInfoLoader() { trackInfoLoader = null; }
	
	void resetTrackInfoScroll() { trackInfoScrollY = 0; }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		// The hook runs before super, which may finish the activity.
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			// Play re-hands this playlist to the service and starts its current index, or index 0
			// when there is no playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);    					
					audioService.refresh();
					
		            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
		            		Audio60410.this, audioService.getClass());
		            serviceIntent.putExtra("com.garvalix.maktaba.sawtiya.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
		            serviceIntent.putExtra("com.garvalix.maktaba.sawtiya.extra.PLAYER_TYPE", 0);
		            startService(serviceIntent);
					
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
		            Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
		            		Audio60410.this, audioService.getClass());
		            startService(serviceIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
		            Intent serviceIntent = new Intent(audioService.getStopAction(), null,
		            		Audio60410.this, audioService.getClass());
		            startService(serviceIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is on another list, prev and next only move the selection in
				// this playlist and redraw the rows. No playback starts.
				if (isPlayingPlaylist())
				{
	                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
	                		Audio60410.this, audioService.getClass());
	                startService(serviceIntent);
				}
				else if (playlist != null)
				{
					// move to the previous item in the current list
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
	                Intent serviceIntent = new Intent(audioService.getNextAction(), null,
	                		Audio60410.this, audioService.getClass());
	                startService(serviceIntent);
				}
				else if (playlist != null)
				{
					// move to the next item in the current list
					playlist.advance(TrackAdvance.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				PlaylistMode pm = getPlaylistMode();
				// Any mode other than SEQUENTIAL counts as shuffle on, so the tap turns it off.
				if (pm == PlaylistMode.SEQUENTIAL)
				{
					// set shuffle on
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					// set shuffle off
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				
			}
			else if (id == R.id.indicator_repeat_box)
			{
				RepeatMode mode = getRepeatMode();
				
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (mode)
				{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean result = true;

		// The item id holds the row position given to menu.add in onCreateContextMenu. Adding
		// listOffset turns it into a playlist index, and the group id selects the action.
		int index = item.getItemId();
        if (index != -1)
        {
        	index += listOffset;
			switch (item.getGroupId())
			{
			case 1:
				if (ringtoneEnabled)
				{
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled)
				{
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled)
				{
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				Intent intent = null;
				// Share builds its text from the chosen row, not from the playing track.
				if (shareEnabled)
				{
					// set us up for sharing the selected item
					if (playlist != null)
					{
						AudioItem selected = playlist.getItem(index);
															
						if (selected != null)
						{
							String content = describeItem(selected);
							if (content.length() == 0)
							{
								content = getString(R.string.listening_to, new Object[] {MenuHelper.getAppTitle(this, selectedID)});
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, content);
						}
						else
						{
							intent = null;
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						intent = null;
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			case 6:
				// Dialog 3 is shown here. Its onPrepareDialog starts loading the details of
				// gettingTrackInfo.
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(index);
										
					if (selected != null)
					{
						selected.getSource().isLiveStream();
						gettingTrackInfo = selected;
						this.showDialog(3);
					}
				}
				break;
			case 11:
			{
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(index);
					// Only downloadable items that are not live streams are fetched. A bound cache
					// service is called directly; otherwise a DOWNLOAD intent starts it. Group 11
					// sends AUTOPLAY true and group 12 sends false, and their direct calls differ
					// only in the last argument.
					if ((selected != null) && (selected.isDownloadable()) && (!(selected.getSource().isLiveStream())))
					{
						if (cacheService != null)
						{
							cacheService.downloadFile(selected.getUri(), false, true);
						}
						else
						{
							Intent downloadIntent = new Intent("com.garvalix.maktaba.sawtiya.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI", selected.getUri());
			    			downloadIntent.putExtra("com.garvalix.maktaba.sawtiya.extra.AUTOPLAY", true);
			    			startService(downloadIntent);
						}
					}
				}
				break;
			}
			case 12:
			{
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(index);
					if ((selected != null) && (selected.isDownloadable()) && (!(selected.getSource().isLiveStream())))
					{
						if (cacheService != null)
						{
							cacheService.downloadFile(selected.getUri(), false, false);
						}
						else
						{
							Intent downloadIntent = new Intent("com.garvalix.maktaba.sawtiya.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI", selected.getUri());
			    			downloadIntent.putExtra("com.garvalix.maktaba.sawtiya.extra.AUTOPLAY", false);
			    			startService(downloadIntent);
						}
					}
				}
				break;
			}
			case 13:
			{
				// Cancelling needs the bound cache service; there is no intent fallback.
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem selected = playlist.getItem(index);
					if (selected != null)
					{
						cacheService.cancelDownload(selected.getUri());
					}
				}
				break;
			}
			// Both groups simply play the chosen row.
			case 14:
			case 15:
			{
				playTrack(index);
				break;
			}
			case 16:
			{
				if ((audioService != null) && (playlist != null))
				{
					// Pause and stop act only when the chosen row is the current track of the list
					// the service is playing.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.refresh();
						audioService.setAutoResume(false);
		    			Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
								Audio60410.this, audioService.getClass());
		    			startService(pauseIntent);
					}
				}
				break;
			}
			case 17:
			{
				if ((audioService != null) && (playlist != null))
				{
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.refresh();
						audioService.setAutoResume(false);
		    			Intent stopIntent = new Intent(audioService.getStopAction(), null,
								Audio60410.this, audioService.getClass());
		    			startService(stopIntent);
					}
				}
				break;
			}
			case 18:
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean refresh_list = false;
					
					// For the playing row, the player seeks to 0 and the cached position is reset.
					// For any other row only the cached position is reset, which needs the cache
					// service. The rows are redrawn only if something changed.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
		    			if (cacheService != null)
		    			{
		    				cacheService.setProgress(playlist.getTrackUri(index), 0);
		    			}
						refresh_list = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getTrackUri(index), 0);
						refresh_list = true;
					}
					
					if (refresh_list)
					{
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					
				}
				
				break;
			}
			case 19:
			{
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(index);
					if (selected != null)
					{
						if (cacheService != null)
						{
							// Deletion goes through the bound service, or through a DELETE intent
							// when it is not bound.
							cacheService.deleteCached(selected.getUri());
						}
						else
						{
							Intent deleteIntent = new Intent("com.garvalix.maktaba.sawtiya.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI", selected.getUri());
			    			startService(deleteIntent);
						}
					}
				}
				break;
			}
			default:
				// Unknown groups go to super, and its result is returned directly.
				return super.onContextItemSelected(item);
			}
        }
        else
        {
        	result = super.onContextItemSelected(item);
        }
        
        return result;
	}		

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		
		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (vs != null)
		{
			// set which resource to load
			vs.setLayoutResource(R.layout.music_controls);
			// changing the id to View.NO_ID stops this (populated) ViewStub
			// from being used again following the call to inflate()
			vs.setInflatedId(View.NO_ID);
			// returns the inflated resource
			View v = vs.inflate();
			if (v == null)
			{
				// if inflation failed for whatever reason,
				// then hide the ViewStub
				vs.setVisibility(View.GONE);
			}
			else
			{
				// set the text colour
				
				TextView trackTitle = (TextView) v.findViewById(R.id.track_title);
				if (trackTitle != null)
				{
					try
					{
						// A parse failure is ignored, leaving the layout's own colour.
						int colour = ColorParser.parse("#ffffff");
						trackTitle.setTextColor(colour);
					}
					catch (IllegalArgumentException ex)
					{
					}
				}
				
			}
		}
		
		// The buttons exist only after the stub above has been inflated.
		if (playButton == null)
		{
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton button = (ImageButton) this.findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		
		button = (ImageButton) this.findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		
		// Set click listener for Shuffle indicator
		View view = this.findViewById(R.id.indicator_shuffle_box);
		if (view != null)
		{
			view.setOnClickListener(this);
		}
		
		// Set click listener for Repeat indicator
		view = this.findViewById(R.id.indicator_repeat_box);
		if (view != null)
		{
			view.setOnClickListener(this);
		}
		
		// Fields start at -1 in every new instance, so this runs on each onCreate.
		if (selectedID == -1)
		{
			// first time activity has been created
			selectedID = MenuHelper.getThemeId(this);
			
		}

		ActionBar bar = getSupportActionBar();
		if (bar != null)
		{
			MenuHelper.setupActionBar(bar, false, th.getThemeStyle(this, "classic"));
			MenuHelper.applyTheme(this, bar, selectedID);
		}
		
		ListView list = getListView();
		this.registerForContextMenu(list);

		backgroundImage = (ImageView) this.findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio60410_background_image);
		}

		// Restores the track info dialog data, the status text and the refresh indicator state
		// saved by onSaveInstanceState.
		if (savedInstanceState != null)
		{
			// check whether the Track Info dialog was being
			// shown when the activity was recreated
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// restore status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			// refresh action menu item
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			
		}
		
		needListPosition = false;
		
		// If the manager is already running, no new load is started, and its broadcast delivers
		// the playlist. Expandability is recomputed only on a fresh start, since saved state
		// carries it otherwise.
		if (Audio60410_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio60410_track_types, R.array.Audio60410_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio60410_PlaylistManager.isExpanding(this))
			{
				// already expanding, so show progress indicator
				// if and when the necessary UI is ready
				showProgressIndicator();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio60410_track_types, R.array.Audio60410_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				// load the saved playlist in the background
				loadPlaylist(((showingTrackInfo) || (gettingTrackInfo != null)) ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// A playlist that cannot expand is built straight from the resource arrays and
				// shown at once.
				playlist = new PlaylistBuilder(this)
					.setPath("Audio60410/playlist_459540_503402_60410")
					.setTracks(this, R.array.Audio60410_track_files, R.array.Audio60410_track_titles, R.array.Audio60410_track_descriptions, R.array.Audio60410_track_types)
					.setExpandMode(ExpandMode.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setActivityClass(getClass().getName()).build();
				refreshList(list);
			}
		}
		
		// set the volume buttons to control music
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// change background colours
		LinearLayout contentView = (LinearLayout) this.findViewById(R.id.contentLayout);
		ActivityHooks.onCreate(this, contentView);

		ActivityUtil.init(this);

		// remember the current display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
	}

	/**
	 * Called when a context menu for the {@code view} is about to be shown.
	 * Unlike {@link #onCreateOptionsMenu(Menu)}, this will be called every
	 * time the context menu is about to be shown and should be populated for
	 * the view (or item inside the view for {@link AdapterView} subclasses,
	 * this can be found in the {@code menuInfo})).
	 * <p>
	 * It is not safe to hold onto the context menu after this method returns.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// This local shadows the selectedID field. Menu items use the row position as their item
		// id, and onContextItemSelected adds listOffset again.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int selectedID = info.position + listOffset;
		if (playlist != null)
		{
			if (playlist.isValidIndex(selectedID))
			{
				AudioItem selectedItem = playlist.getItem(selectedID);
				
				if (selectedItem != null)
				{
					menu.setHeaderTitle(selectedItem.getTitle());
					// The track info entry is offered only when the item exists.
					menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled)
				{
					// The call ringtone entry is hidden on devices without telephony.
					if (hasTelephony())
					{
						menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled)
				{
					menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled)
				{
					menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled)
				{
					menu.add(4, info.position, 0, R.string.audio_context_menu_share);
				}
				
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		// Dialog ids: 0 is the about dialog, 2 the track info dialog, 3 the loading progress.
		case 0:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
		case 2:
			{
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// fields and scroll view.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new ClickFlagListener(this))
				.setOnCancelListener(new CancelFlagListener(this))
				.create();
			}
			break;
		case 3:
			// Cancelling the progress dialog goes to CancelTaskListener.
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setOnCancelListener(new CancelTaskListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Initialize the contents of the Activity's options menu
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		MenuInflater mi = getSupportMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);
    
		// When the share provider is disabled, the share item is removed from the menu.
		if (shareProviderEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				ShareActionProvider shareAction = (ShareActionProvider) shareItem.getActionProvider();
				if (shareAction != null)
				{
					shareAction.setShareHistoryFileName("share_history.xml");
					shareAction.setShareIntent(createShareIntent());
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// The default menu is inflated second, so its items follow the audio ones.
		mi.inflate(R.menu.default_options_menu, menu);
		
		// The refresh item exists only for an expandable playlist. A progress request made earlier
		// is applied now that the item exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showProgressIndicator();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
	    return super.onCreateOptionsMenu(menu);
    }
    
	@Override
	protected void onDestroy()
	{
		
		ActivityHooks.onDestroy(this);
		
		super.onDestroy();
		
		// A pending details load is cancelled and the dialog state cleared.
		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		gettingTrackInfo = null;
		
		audioService = null;
		
		// Releases the background drawables with the activity.
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}

	}

	/**
	 * Called when a list item is clicked
	 * @param l
	 * @param v
	 * @param position
	 * @param id
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		
		// position is relative to the loaded part of the list, and listOffset makes it an overall
		// index.
		int index = listOffset + position;
		
		if (index >= 0)
		{
			playTrack(index);
		}
		
		super.onListItemClick(l, v, position, id);
	}
	
    /**
     * Called when a menu item is selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		            
        // Items that set result false still go on to MenuHelper and super in the return
        // expression.
        int itemID = item.getItemId();
        
        boolean result = true;
        switch (itemID)
        {
		case R.id.repeat_mode_off:
			// Repeat items do nothing without a playlist and return false.
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
			}
			else result = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			else result = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			else result = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			result = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			result = false;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.stop:
			if (audioService != null)
			{
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                		Audio60410.this, audioService.getClass());
                startService(stopIntent);
			}
			break;
		case R.id.share:
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			result = true;
			break;
		case R.id.refresh:
		{
			// The list position is saved before expanding replaces the list.
			savePlaybackPosition();
			expandPlaylist();
			break;
		}
		default:
			result = false;
        }
		
        return result || MenuHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause()
	{
		ActivityHooks.onPause(this);
		
		super.onPause();
		
		// Saving the list position on every pause lets refreshList restore it later.
		savePlaybackPosition();

		// Cleared here; only onRetainNonConfigurationInstance sets it.
		orientationChanging = false;
	}
	
	@Override
	protected void onPrepareDialog(int dialogID, Dialog dialog)
	{
		
		super.onPrepareDialog(dialogID, dialog);
		// For dialog 2, every section with no text hides its heading, line and text view.
		if (dialogID == 2)
		{
			if ((showingTrackInfo) && (trackInfoView != null))
			{
				TextView textView;
				
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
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
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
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
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the text has been laid out.
							scrollView.post(new ScrollRunnable(this, scrollView));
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
		else if (dialogID == 3)
		{
			// The loader is chosen by item kind: live streams use DownloadTask, assets use
			// MetadataLoadTask and other items use LocalTrackInfoTask. Each is kept in
			// trackInfoLoader for cancellation.
			if (gettingTrackInfo != null)
			{
				if (gettingTrackInfo.getSource().isLiveStream())
				{
					AudioItem originalItem = gettingTrackInfo;
					gettingTrackInfo = originalItem;
					
					StatusUpdateCallback callback = new StatusUpdateCallback(
							this, originalItem);
					DownloadTask downloadTask = new DownloadTask(callback);
					trackInfoLoader = downloadTask;
					downloadTask.execute(new String[] { originalItem.getUri() });
				}
				else
				{
					AudioItem originalItem = gettingTrackInfo;
					gettingTrackInfo = originalItem;
					TrackInfoCallback trackInfoCallback = new TrackInfoCallback(this, originalItem);
					if (originalItem.isAsset())
					{
						MetadataLoadTask metadataTask = new MetadataLoadTask(trackInfoCallback);
						trackInfoLoader = metadataTask;
						try
						{
							String fileName = originalItem.getUri();
							// Until the playlist is back (a turn while it loads) its folder is the
							// path this screen builds it with. A non-empty folder prefixes the
							// asset name, e.g. folder "f" and URI "a.mp3" open "f/a.mp3".
							String assetDir = (playlist != null) ? playlist.getFolder() : "Audio60410/playlist_459540_503402_60410";
							if ((assetDir != null) && (!("".equals(assetDir))))
							{
								fileName = assetDir + "/" + fileName;
							}
							metadataTask.execute(getAssets().openFd(fileName));
						}
						catch (IOException ex)
						{
							// On failure the loading state is cleared, and TrackInfoRunnable is
							// posted rather than run during dialog preparation.
							ex.printStackTrace();
							trackInfoLoader = null;
							gettingTrackInfo = null;
							if (handler != null)
							{
								handler.post(new TrackInfoRunnable(this, originalItem));
							}
						}
					}
					else
					{
						LocalTrackInfoTask localTask = new LocalTrackInfoTask(trackInfoCallback);
						trackInfoLoader = localTask;
						localTask.execute(new String[] { originalItem.getUri() });
					}
				}
			}
			else if (handler != null)
			{
				// With nothing to load, the error runnable is posted instead.
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}
	
    /**
     * Called when the options menu is preparing to be shown
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		
        // set the checkboxes for the shuffle and repeat modes
        MenuItem topMenuItem = menu.findItem(R.id.shuffle_mode);
        if (topMenuItem != null)
        {
            SubMenu subMenu = topMenuItem.getSubMenu();
            if (subMenu != null)
            {
                PlaylistMode mode = getPlaylistMode();
                MenuItem item;
                // Checks the menu items that match the stored modes.
                if (mode == PlaylistMode.SEQUENTIAL)
                {
                	item = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else
                {
                	item = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) item.setChecked(true);
            }
        }

        topMenuItem = menu.findItem(R.id.repeat_mode);
        if (topMenuItem != null)
        {
            SubMenu subMenu = topMenuItem.getSubMenu();
            if (subMenu != null)
            {
                RepeatMode mode = getRepeatMode();
                int resourceID;
                switch (mode)
                {
                case OFF:
                	resourceID = R.id.repeat_mode_off;
                	break;
                case ONE_TRACK:
                	resourceID = R.id.repeat_mode_single;
                	break;
                case ALL_TRACKS:
                	resourceID = R.id.repeat_mode_all;
                	break;
                default:
                	resourceID = R.id.repeat_mode_off;
                	break;
                }
                MenuItem item = subMenu.findItem(resourceID);
                if (item != null) item.setChecked(true);
            }
        }
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable playlists are reloaded. EXPANDED expands again, and SAVED reloads the
		// file, accepting one up to 24 hours old.
		if (playlistExpandable)
		{
			ActivityHooks.onRestart();
			PlaylistStatus status = Audio60410_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// reload the saved playlist in the background
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
		
	}
	
	/**
	 * Restores the saved list view state
	 * @param savedInstanceState a Bundle containing the instance state
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		// Kept until onResume, where it is applied to the list view.
		listViewState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume()
	{
		
		super.onResume();
        
        if (listViewState != null)
        {
        	getListView().onRestoreInstanceState(listViewState);
        	listViewState = null;
        }
        
		ActivityHooks.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// we are stopping because of a configuration change
		
		orientationChanging = true;
		
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Called when the activity is about to be interrupted
	 * @param outState a Bundle to contain the instance state
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// save the list view state
		listViewState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listViewState);

		// save values related to the Track Info dialog
		if (gettingTrackInfo != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					// The scroll offset is stored only while the dialog is shown and its view
					// exists.
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		// preserve the progress of refresh
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
				
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
		
	}
	
	/**
	 * Called when the activity is about to become visible
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		ActivityHooks.onStart(this);
		MenuHelper.updateActionBar(getSupportActionBar(), selectedID);

		mode = PodcastPreferences.getPlayerType(this);
		
		// Binding happens only when the service is neither connected nor already requested.
		if ((! serviceConnected) && (! bindingRequested))
		{
    		// need to set up service in order to populate list data while not playing
            bindingRequested = true;
            Intent serviceIntent = new Intent("com.garvalix.maktaba.sawtiya.audio.action.START", null,
            		Audio60410.this, AudioService.class);
            // PLAYER_TYPE 0 is the same value the play button sends.
            serviceIntent.putExtra("com.garvalix.maktaba.sawtiya.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
		}

		// start up the audio receiver
    	if (audioServiceReceiver == null)
    	{
    		// Each receiver is registered only when its reference is null, so repeated onStart
    		// calls never register it twice.
    		IntentFilter audioFilter = new IntentFilter("com.garvalix.maktaba.sawtiya.broadcast.STATE_CHANGED");
    		audioFilter.addAction("com.garvalix.maktaba.sawtiya.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		audioFilter.addAction("com.garvalix.maktaba.sawtiya.broadcast.POSITION_CHANGED");
    		audioFilter.addAction("com.garvalix.maktaba.sawtiya.broadcast.TRACK_CHANGED");
    		audioFilter.addAction("com.garvalix.maktaba.sawtiya.broadcast.ERROR");
    		audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		audioServiceReceiver = new Audio60410AudioServiceReceiver(this);
    		if (audioServiceReceiver != null)
    		{
        		registerReceiver(audioServiceReceiver, audioFilter);
    		}
    	}
    	
		// start up the ringtone set receiver
    	if (ringtoneReceiver == null)
    	{
    		IntentFilter ringtoneFilter = new IntentFilter("com.garvalix.maktaba.sawtiya.SetRingtoneService.RINGTONE_SET");
    		ringtoneFilter.addAction("com.garvalix.maktaba.sawtiya.SetRingtoneService.ERROR");
    		ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		ringtoneReceiver = new Audio60410SetRingtoneReceiver(this);
    		if (ringtoneReceiver != null)
    		{
    			registerReceiver(ringtoneReceiver, ringtoneFilter);
    		}
    	}
    	
		// start up the playlist manager service receiver
    	if (playlistReceiver == null)
    	{
    		IntentFilter playlistFilter = new IntentFilter("com.garvalix.maktaba.sawtiya.Audio60410.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		playlistFilter.addAction("com.garvalix.maktaba.sawtiya.Audio60410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		playlistFilter.addAction("com.garvalix.maktaba.sawtiya.Audio60410.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		playlistFilter.addAction("com.garvalix.maktaba.sawtiya.Audio60410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		playlistFilter.addAction("com.garvalix.maktaba.sawtiya.Audio60410.PlaylistManager.broadcast.ERROR");
    		playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		playlistReceiver = new Audio60410PlaylistManagerReceiver(this);
    		if (playlistReceiver != null)
    		{
    			registerReceiver(playlistReceiver, playlistFilter);
    		}
    	}

        // Brings the seek bar and buttons up to date after returning to the screen.
        updateSeekBar();
		
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist, unless the PlaylistManager is busy with it
		if ((playlistExpandable) && (! (Audio60410_PlaylistManager.isSavingOrExpanding(this))))
		{
			savePlaylist();
		}
		
		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		
        // Unbinds if connected or a bind is still pending. bindingRequested is reset with it so
        // onStart binds again.
        if (serviceConnected || bindingRequested)
        {
            unbindService(mConnection);
            serviceConnected = false;
            bindingRequested = false;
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
        if (playlistReceiver != null)
        {
        	unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }

        // Cleared so the next use looks the views up again.
        trackTitleView = null;
        seekbar = null;
        
        // Also drops any pending progress request.
        this.hideProgressIndicator();
        
		ActivityHooks.onStop(this);
				
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
	
}
