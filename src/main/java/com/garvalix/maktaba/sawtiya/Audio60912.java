/*
 * This activity shows the track list for one audio collection. It provides play, pause, previous
 * and next controls, a seek bar, shuffle and repeat indicators, and an action-bar menu. Playback
 * runs through a bound AudioService: button, list and menu handlers give the service the
 * activity's Playlist and send it action intents with startService. The three receivers registered
 * in onStart push player state, position, now-playing text and playlist results back into the
 * views. When the track resources are expandable, a separate playlist-manager service loads or
 * expands the list and hands it back through its static current-playlist slot; otherwise onCreate
 * builds the list directly from resource arrays. Shuffle and repeat modes persist in a named
 * preferences file, list scroll position in the activity's own preferences, and track-info dialog
 * state in the saved-instance bundle.
 */
package com.garvalix.maktaba.sawtiya;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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

public class Audio60912 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog; any
	 * other id falls through to the superclass in both.
	 */
	private static final int DIALOG_ABOUT = 0;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Context-menu group ids. onCreateContextMenu puts the action in the group id and the list row
	 * position in the item id, so onContextItemSelected switches on the group and reads the row
	 * from the item id. The values must stay distinct; a group with no case here goes to the
	 * superclass handler.
	 */
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_SET_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_GET_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_TRACK = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_DELETE_CACHED = 19;
	
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate and
	 * onRestoreInstanceState; a key missing from the bundle reads as null, false or the given
	 * default.
	 */
	private static final String STATE_LIST_SELECTION = "listState";
	private static final String STATE_TRACK_INFO_ITEM = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_SHOWING = "ShowingTrackInfo";
	
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_LITERAL_STATUS_TEXT = "StatusText";

	/**
	 * The first four keys live in the activity's private preferences and hold list scroll position
	 * and playback state. The two mode keys live in the separately named preferences file used by
	 * getPlaylistMode and getRepeatMode.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_LIST_TOP = "listTop";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    
    private static boolean autoStartEnabled = true;
    
	/**
	 * One ThemeHelper shared by every instance. themeId stays -1 until onCreate resolves it
	 * through MenuHelper, and the -1 check means it is resolved only once per instance.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();
	int themeId = -1;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private ImageView backgroundImage;
	private TextView trackTitleView;
	/**
	 * Last text given to setTrackTitle, even when no title view exists yet. It is saved in the
	 * bundle, and the receivers compare it with the no_track string to decide whether a stopped
	 * player should blank the title.
	 */
	String statusText;
	
	/**
	 * A single Toast, created lazily by showToast and reused, so a new shuffle or repeat message
	 * replaces the text of the current one.
	 */
	private Toast toast = null;
	
	/**
	 * Each receiver is non-null only between its registration in onStart and its unregistration in
	 * onStop; the null checks in onStart stop a second registration.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Null until a service connection provides them; audioService is also nulled in onDestroy, so
	 * the code guards these before use.
	 */
	AudioService audioService;
	AudioCacheService cacheService;
	/**
	 * List view state captured by onRestoreInstanceState and applied once in onResume, then
	 * cleared so a later resume does not reapply a stale position.
	 */
	private Parcelable listState;
	/**
	 * When true, the next updateListAdapter may start track 0 and then clears it; onCreate always
	 * starts it as false.
	 */
	boolean selectionPending;
	/**
	 * bindRequested is set as soon as bindService is called, so a second onStart before the
	 * connection reports does not bind again; onStop clears both flags together.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	boolean cacheBound;
	/**
	 * Set true in onRetainNonConfigurationInstance and reset to false at the end of onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Item whose details the track-info dialog is fetching. It is saved as a Parcelable so the
	 * fetch can resume after recreation, and cleared when the asset cannot be opened or the
	 * activity is destroyed.
	 */
	AudioItem gettingTrackInfo;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * playlistExpandable decides whether the manager service supplies the list. progressPending
	 * remembers a spinner request made before the refresh item existed. needRefreshAction decides
	 * whether the refresh item stays in the menu.
	 */
	private boolean playlistExpandable;
	private boolean progressPending;
	private boolean needRefreshAction;
	/**
	 * Null before the menu is built or when the refresh item was removed; showRefreshProgress and
	 * hideRefreshProgress both check it.
	 */
	private MenuItem refreshMenuItem;
	private Audio60912CacheSyncTask cacheSyncTask;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Vertical scroll of the track-info description, kept across recreation and restored by the
	 * scroll runnable posted from onPrepareDialog.
	 */
	int trackInfoScrollY;
	boolean blinkVisible = false;
	/**
	 * Created with the no-argument constructor during activity construction, so it is tied to the
	 * main thread's looper. onPrepareDialog uses it to post error runnables that run after the
	 * dialog has been prepared.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * seekUpdater is posted on the seek bar one second after updateSeekBar sees the service
	 * playing.
	 */
	Runnable seekUpdater;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	
	/**
	 * Started when the player pauses, and stopped on Preparing, Playing and Stopped, which also
	 * make the current-time view visible again.
	 */
	Blinker timeBlinker;
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;
	
	private View trackInfoView;
	/**
	 * Fetched track details read by onPrepareDialog to fill the info dialog; each null or empty
	 * field hides its heading, line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * Background fetch started from onPrepareDialog; onDestroy cancels it with interruption
	 * allowed.
	 */
	InfoTask trackInfoTask;
	
	Playlist playlist;
	AudioCacheStore cacheStore;
	/**
	 * Added to every adapter position to get a playlist index. With offset 0, tapping row 3 plays
	 * index 3.
	 */
	private int listOffset;
    
	/**
	 * Connection objects are built once per activity instance and reused, because onStop must pass
	 * the same object to unbindService that onStart passed to bindService.
	 */
	private ServiceConnection playerConnection = new Audio60912PlayerServiceConnection(this);
	
    private ServiceConnection cacheConnection = new Audio60912CacheServiceConnection(this);
    
    /**
     * The seek updater and blinker receive this activity before onCreate runs, so their runnables
     * must not touch views until those exist.
     */
    public Audio60912() {
		seekUpdater = new SeekUpdater(this);
		timeBlinker = new Blinker(new Audio60912BlinkRunnable(this));
    }
    
    /**
     * The text is stored before any view lookup, so the bundle keeps it even when no title view
     * has been inflated. The view is found lazily and cached; onStop and playTrack drop the cache
     * so the next call finds the view again.
     */
    final void setTrackTitle(final String text) {
		statusText = text;		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
    }
    
    /**
     * Does nothing for a null list view. The first call installs a PlaylistAdapter; later calls
     * swap the playlist into the existing adapter, which keeps the adapter instance and its
     * context menu registration.
     */
    private void updateListAdapter(final ListView listView) {
    	if (listView != null) {
        	if (getListAdapter() == null) {
        		setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio60912));
        	} else {
        		PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
        		if (adapter != null) {
        			adapter.setPlaylist(playlist);
        		}
        	}
        	
			// Restores the scroll position that savePlaybackState wrote; with nothing saved, index
			// 0 and offset 0 put the list at its top.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt(KEY_LIST_INDEX, 0);
				int top = prefs.getInt(KEY_LIST_TOP, 0);
				getListView().setSelectionFromTop(index, top);
			}
			
			// A pending selection starts track 0 only when the service is idle, or paused on a
			// list that does not match this one; a matching paused list is left alone so it can
			// resume where it was.
			if (selectionPending && playlist != null && audioService != null) {
				boolean isSame = playlist.matches(audioService.getPlaylist());
				if (audioService.isIdle() ||
						(audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
				selectionPending = false;
			}
    	}
    }

    /**
     * Hands the newly loaded playlist to the audio service, carrying over the
     * service's current track and player state when it plays the same list.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.beginCompare();
				// When the service holds a list object other than the activity's, that list must
				// match the new one or the handover is abandoned. If it matches, the current index
				// is carried over.
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is kept when its item at that index is the track being
					// played. Otherwise the playing item is looked up in the new list, first as an
					// item and then by URI, with -1 when nothing is playing. Example: the service
					// reports index 4 but its playing item now sits at 7 in the new list, so 7 is
					// used.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1
							|| !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex),
									audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The player state is copied whenever the service already had a playlist,
				// including when the index was not recovered.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// refresh follows setPlaylist so the service acts on the list it was just given.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the cache service maps the URI to; while the service is unbound every URI reads as not
     * cached.
     */
    boolean isCached(final String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Builds a playlist with the usual path and modes but no tracks, parks it in the manager's
     * static slot and sends EXPAND with the four track resource arrays. The manager's
     * PLAYLIST_EXPANDED or ERROR broadcast later replaces the list and hides the spinner started
     * here. When the build returns null, a toast is shown and the current list is redrawn instead.
     */
    final void expandPlaylist() {
		Intent intent = new Intent("com.garvalix.maktaba.sawtiya.Audio60912.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Audio60912_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this)
			.setPath("Audio60912/playlist_459540_503402_60912")
			.setExpandMode(ExpandMode.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setActivityClass(getClass().getName())
			.build();
		if ( newPlaylist != null ) {
			Audio60912_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio60912_track_files);
			intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio60912_track_titles);
			intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio60912_track_descriptions);
			intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio60912_track_types);
			intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME", "Audio60912_playlist.json");
			intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			ListView listView = getListView();
			updateListAdapter(listView);
		}
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAge milliseconds.
     * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the list instead.
     */
    private void loadPlaylist(final long maxAge) {
		Intent intent = new Intent("com.garvalix.maktaba.sawtiya.Audio60912.PlaylistManager.action.LOAD", null,
				this, Audio60912_PlaylistManager.class);
		intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME", "Audio60912_playlist.json");
		intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
    }

    /**
     * Builds "title (artist, album, year)" with absent parts left out, e.g. title "A", album "B",
     * year "C" gives "A (B, C)"; remote items get their URI appended, and an untitled item
     * shows its URI. A non-empty result goes through the listening_to format.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
    	// Starts empty, so a null item or an item with neither title nor URI returns "" and skips
    	// the format below.
    	String nowPlayingText = "";
    	if (audioItem != null) {
    		String title = audioItem.getTitle();
    		if (title != null && title.length() > 0) {
    			nowPlayingText = title;
    			
    			String artist = audioItem.getArtist();
    			String album = audioItem.getAlbum();
    			String year = audioItem.getYear();
    			
    			boolean haveArtist = (artist != null && artist.length() > 0);
    			boolean haveAlbum = (album != null && album.length() > 0);
    			boolean haveYear = (year != null && year.length() > 0);
    			
    			// Parts are joined with ", " inside one pair of parentheses. Example: title "T",
    			// artist "X", no album, year "Y" gives "T (X, Y)"; title "T" with only album "B"
    			// gives "T (B)".
    			if (haveArtist || haveAlbum || haveYear) {
    				nowPlayingText += " (";
    				if (haveArtist) {
    					nowPlayingText += artist;
    					if (haveAlbum) {
    						nowPlayingText += ", " + album;
    					}
    					if (haveYear) {
    						nowPlayingText += ", " + year;
    					}
    				} else {
    					if (haveAlbum) {
    						nowPlayingText += album;
    						if (haveYear) {
    							nowPlayingText += ", " + year;
    						}
    					} else {
    						if (haveYear) {
    							nowPlayingText += year;
    						}
    					}
    				}
    				nowPlayingText += ")";
    			}
    			// The URI follows after a single space, giving for example "T (X) " and then the
    			// URI.
    			if (audioItem.isRemote()) {
    				if (nowPlayingText.length() > 0) {
    					nowPlayingText += " ";
    				}
    				nowPlayingText += audioItem.getUri();
    			}
    		} else {
    			String uri = audioItem.getUri();
    			if (uri != null && uri.length() > 0) {
    				nowPlayingText = audioItem.getUri();
    			}
    		}
    	}
    	// An empty result is returned unformatted so callers can test its length and fall back to
    	// the app title.
    	return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
    }
    
	/**
	 * Reports false only when the telephony manager exists and its phone type is PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		boolean telephony = true;
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr != null) {
			int type = telMgr.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE) {
				telephony = false;
			}
		}
		// devices without a telephony manager are treated as having telephony
		return telephony;
	}
	
	/**
	 * Checks run in a fixed order, each failure ending in its own toast: external storage mounted,
	 * a playlist present, a valid index with an item, not a live stream, and telephony present
	 * when a ringtone (not a notification or alarm) is requested. Only then does
	 * SetRingtoneService receive the item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtone(final int position, final int type) {
		if (android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// send intent to setRingtoneService
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
		        if (audioItem != null) {
		        	if (audioItem.getSource().isLiveStream()) {
		    			Toast.makeText(this,
		    					getString(R.string.unable_to_set_live_stream, 
		    							getRingtoneTypeName(type)),
		    					Toast.LENGTH_LONG).show();
		        	} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
		    			Toast.makeText(this,
		    					R.string.unable_to_set_ringtone_on_wifi,
		    					Toast.LENGTH_LONG).show();
		        	} else {
		        		Intent intent = new Intent(this, SetRingtoneService.class);
		        		intent.putExtra("com.garvalix.maktaba.sawtiya.SetRingtoneService.AUDIO_ITEM", audioItem);
		        		intent.putExtra("com.garvalix.maktaba.sawtiya.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
		        		intent.putExtra("com.garvalix.maktaba.sawtiya.SetRingtoneService.RINGTONE_TYPE", type);
		        		startService(intent);
		        	}
	            } else {
	            	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            }
			} else {
            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException, including when it is called only to build a toast message.
	 */
	private String getRingtoneTypeName(final int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * The hook runs before the superclass handles the back press, while the activity is still
     * intact.
     */
    @Override
    public void onBackPressed() {
    	ActivityHooks.onBackPressed(this);
    	super.onBackPressed();
    }
	
	@Override
	public void onClick(final View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// The play button always gives the service the activity's playlist before the PLAY
				// intent. The service therefore starts from this list's current index, or 0 when
				// there is no playlist, even if it was playing another list.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.garvalix.maktaba.sawtiya.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.garvalix.maktaba.sawtiya.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the service plays this list, previous and next go to the service.
				// Otherwise only the local cursor moves and the list is redrawn, so the
				// highlighted row changes without starting playback.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(TrackAdvance.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL counts as shuffled, so the toggle always lands on
				// one of the two modes.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,  getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}
	
	/**
	 * Null or empty messages are dropped. Otherwise the shared toast is created once and its text
	 * replaced, so rapid taps update one toast instead of stacking several.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
        	if (toast != null) {
            	toast.setText(message);
	        	toast.show();
	        }
		}
	}

	@Override
    public boolean onContextItemSelected(final android.view.MenuItem menuItem) {
    	// handled stays 0 for every recognised group; -1 marks an item id of -1 or an unknown
    	// group, and only those are passed to the superclass.
    	int handled = 0;
    	int listIndex = menuItem.getItemId();
    	if (listIndex != -1) {
    		// The item id holds the row position set in onCreateContextMenu, so adding listOffset
    		// turns it into a playlist index.
    		int position = listOffset + listIndex;
    		switch (menuItem.getGroupId()) {
			case CONTEXT_MENU_SET_RINGTONE:
				if (ringtoneEnabled) {
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_MENU_SET_NOTIFICATION:
				if (notificationEnabled) {
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_MENU_SET_ALARM:
				if (alarmEnabled) {
					setRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			// The share text comes from the chosen row rather than the playing track. An item with
			// neither title nor URI falls back to "listening to" plus the app title, and no intent
			// is sent when the item or playlist is missing.
			case CONTEXT_MENU_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
				        AudioItem audioItem = playlist.getItem(position);
				        if (audioItem != null) {
			        		String shareText = buildNowPlayingText(audioItem);

			        		if (shareText.length() == 0) {
			        			shareText = getString(R.string.listening_to, MenuHelper.getAppTitle(this, themeId));
			        		}
							intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
				        } else {
				        	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				        }
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Only records the item and shows the progress dialog; onPrepareDialog for that dialog
			// starts the actual fetch.
			case CONTEXT_MENU_GET_TRACK_INFO:
				if (playlist != null) {
			        AudioItem item = playlist.getItem(position);
			        if (item != null) {
			        	item.getSource().isLiveStream();
			        	gettingTrackInfo = item;
			        	showDialog(DIALOG_GETTING_TRACK_INFO);
			        }
				}
				break;
			// Downloads only downloadable items that are not live streams. A bound cache service
			// is called directly; otherwise an intent starts the cache service with the same URI
			// and AUTOPLAY false, so both paths ask for the same download.
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
			        AudioItem item = playlist.getItem(position);
			        if (item != null && item.isDownloadable()
			        		&& !item.getSource().isLiveStream()) {
			        	if (cacheService != null) {
			        		cacheService.downloadFile(item.getUri(), false, false);
			        	} else {
							Intent intent = new Intent("com.garvalix.maktaba.sawtiya.AudioCache.action.DOWNLOAD", null,
			        				getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI", item.getUri());
			    			intent.putExtra("com.garvalix.maktaba.sawtiya.extra.AUTOPLAY", false);
							startService(intent);
			        	}
			        }
				}
				break;
			// Same as the plain download, except AUTOPLAY is true on both paths.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
			        AudioItem item = playlist.getItem(position);
			        if (item != null && item.isDownloadable()
			        		&& !item.getSource().isLiveStream()) {
			        	if (cacheService != null) {
			        		cacheService.downloadFile(item.getUri(), false, true);
			        	} else {
							Intent intent = new Intent("com.garvalix.maktaba.sawtiya.AudioCache.action.DOWNLOAD", null,
			        				getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI", item.getUri());
			    			intent.putExtra("com.garvalix.maktaba.sawtiya.extra.AUTOPLAY", true);
							startService(intent);
			        	}
			        }
				}
				break;
			// Cancelling needs the bound cache service; without it the choice does nothing.
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
			        AudioItem item = playlist.getItem(position);
		        	if (item != null ) {
						cacheService.cancelDownload(item.getUri());
					}
				}
				break;
			// Deletes the cached copy directly through a bound service, or through a DELETE intent
			// when the service is unbound.
			case CONTEXT_MENU_DELETE_CACHED:
				if (playlist != null) {
			        AudioItem item = playlist.getItem(position);
			        if (item != null) {
			        	if (cacheService != null) {
			        		cacheService.deleteCached(item.getUri());
			        	} else {
							Intent intent = new Intent("com.garvalix.maktaba.sawtiya.AudioCache.action.DELETE", null,
			        				getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI", item.getUri());
							startService(intent);
			        	}
			        }
				}
				break;
			case CONTEXT_MENU_PLAY:
				playTrack(position);
				break;
			case CONTEXT_MENU_PLAY_TRACK:
				playTrack(position);
				break;
			// Pause and stop act only when the row is the current track of the list the service is
			// playing. Auto-resume is switched off first so the service does not restart the track
			// by itself.
			case CONTEXT_MENU_PAUSE:
				if (audioService != null
						&& playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.refresh();
			        audioService.setAutoResume(false);
			        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case CONTEXT_MENU_STOP:
				if (audioService != null
						&& playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.refresh();
			        audioService.setAutoResume(false);
			        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// For the playing row, the service seeks to 0 and the cache's saved progress is reset.
			// For any other row, only the saved progress is reset, which needs the cache service.
			// The list is redrawn only when one of these ran, so that progress shown in the rows
			// updates.
			case CONTEXT_MENU_REWIND:
				boolean updatePosition = false;
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						updatePosition = true;
						if (cacheService != null) {
							cacheService.setProgress(playlist.getTrackUri(position), 0);
						}
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getTrackUri(position), 0);
						updatePosition = true;
					}
				}
				if (updatePosition) {
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			default:
				handled = -1;
				break;
			}
    	} else {
			handled = -1;
    	}
		if (handled == -1) {
			return super.onContextItemSelected(menuItem);
		}
    	return true;
    }

	@Override
    public void onCreate(final Bundle savedInstanceState) {
    	// The layout is set first; every lookup below depends on it, and the music controls exist
    	// only after the ViewStub is inflated.
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.audio_list);
    	
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
        	controls.setLayoutResource(R.layout.music_controls);
        	// With View.NO_ID the inflated controls keep the ids given in their own layout.
        	controls.setInflatedId(View.NO_ID);
        	View inflated = controls.inflate();
        	// A null inflation hides the stub, and the listener setup below then finds no buttons
        	// and skips them.
        	if (inflated == null) {
        		controls.setVisibility(View.GONE);
        	} else {
         		TextView titleView = (TextView)inflated.findViewById(R.id.track_title);
        		if (titleView != null) {
             		// A parse failure leaves the title's colour as the layout defines it.
             		try {
             			titleView.setTextColor(ColorParser.parse("#bebebe"));
             		} catch (IllegalArgumentException e) {
             			// ignore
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
        
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
        	prev.setOnClickListener(this);
        }
        
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
        	next.setOnClickListener(this);
        }
        
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
    		shuffleBox.setOnClickListener(this);
    	}
        
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
    		repeatBox.setOnClickListener(this);
        }
        
    	if (themeId == -1) {
    		themeId = MenuHelper.getThemeId(this);
    	}

		// Without a support action bar, theming is skipped and the rest of setup continues.
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			MenuHelper.setupActionBar(bar, false, themeHelper.getThemeStyle(this, "classic"));
			MenuHelper.applyTheme(this, bar, themeId);
		}
		
		ListView listView = getListView();
		// Long presses on list rows open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio60912_background_image);
		}

    	// The bundle restores the track-info dialog state, the status text and the refresh flags.
    	// restoringTrackInfo is true when a fetch was running or the dialog was open, which
    	// changes the age limit of the playlist load below.
    	boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean(STATE_TRACK_INFO_SHOWING);
        	gettingTrackInfo = savedInstanceState.getParcelable(STATE_TRACK_INFO_ITEM);
        	restoringTrackInfo = (gettingTrackInfo != null) || showingTrackInfo;
        	trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
        	trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
        	trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
        	trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
        	trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
        	trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
        	trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
        	statusText = savedInstanceState.getString(STATE_LITERAL_STATUS_TEXT);
    		if (statusText != null) {
    			setTrackTitle(statusText);
    		}
    		progressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
    		needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
    		playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }
        selectionPending = false;
        // When the manager is idle, the list comes either from the manager (expandable resources,
        // refresh action on) or from the resource arrays built here and bound to the list at once.
        // In the second case no broadcast will follow.
        if (!Audio60912_PlaylistManager.isLoadingOrExpanding(this)) {
    		playlistExpandable = Playlist.isExpandable(this,
    				R.array.Audio60912_track_types, R.array.Audio60912_track_files);
    		if (playlistExpandable) {
    			needRefreshAction = true;
    			// a saved playlist up to one day old is reused unless track info is being restored
				loadPlaylist((showingTrackInfo || restoringTrackInfo)
						? 0L
						: DateUtils.DAY_IN_MILLIS);
    		} else {
    			playlist = new PlaylistBuilder(this)
		    		.setPath("Audio60912/playlist_459540_503402_60912")
		    		.setTracks(this,
    						R.array.Audio60912_track_files, R.array.Audio60912_track_titles,
    						R.array.Audio60912_track_descriptions, R.array.Audio60912_track_types)
		    		.setExpandMode(ExpandMode.AUTOMATIC)
		    		.setPlaylistMode(getPlaylistMode())
		    		.setRepeatMode(getRepeatMode())
		    		.setActivityClass(getClass().getName())
		    		.build();		
    			updateListAdapter(listView);
    		}
        } else {
        	// While the manager is already busy, no new request is sent and the broadcast from the
        	// running job fills the list. A fresh start recomputes the refresh flags, and a
        	// recreated activity keeps those read from the bundle.
        	if (savedInstanceState == null) {
	    		playlistExpandable = Playlist.isExpandable(this,
	    				R.array.Audio60912_track_types, R.array.Audio60912_track_files);
	    		needRefreshAction = playlistExpandable;
        	}
        	if (Audio60912_PlaylistManager.isExpanding(this)) {
            	showRefreshProgress();
        	}
        }
        
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityHooks.onCreate(this,
        		(LinearLayout)findViewById(R.id.contentLayout));
    	ActivityUtil.init(this);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
			getDefaultDisplay();
        if (display != null) {
        	lastRotation = display.getRotation();
        }
    }
    
    /**
     * Each added item uses the action as its group and the raw row position as its id, which
     * onContextItemSelected turns back into a playlist index. An invalid index leaves the menu
     * empty. The track-info entry needs a non-null item, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view,
    		final ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, view, menuInfo);
    	AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
    	int position = adapterMenuInfo.position + listOffset;
    	if (playlist != null && playlist.isValidIndex(position)) {
	    	AudioItem item = playlist.getItem(position);
	    	if (item != null) {
	    		menu.setHeaderTitle(item.getTitle());
	    		menu.add(CONTEXT_MENU_GET_TRACK_INFO, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
	    	} else {
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	}
	    	if (ringtoneEnabled) {
		    	if (hasTelephony()) {
		    		menu.add(CONTEXT_MENU_SET_RINGTONE, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
		    	}
	    	}
	    	if (notificationEnabled) {
	    		menu.add(CONTEXT_MENU_SET_NOTIFICATION, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
	    	}
	    	if (alarmEnabled) {
	    		menu.add(CONTEXT_MENU_SET_ALARM, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
	    	}
	    	if (shareEnabled) {
	    		menu.add(CONTEXT_MENU_SHARE, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
	    	}
    	}
    }
    
	/**
	 * Each dialog is created once per id and then reused; onPrepareDialog refreshes it before
	 * every showing. The inflated track-info view is kept in a field so onPrepareDialog and
	 * onSaveInstanceState can reach its children.
	 */
	@Override
    protected Dialog onCreateDialog(final int id) {
    	Dialog dialog;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
		        ProgressDialog progressDialog = new ProgressDialog(this);
		        progressDialog.setMessage(getString(R.string.getting_track_info));
		        progressDialog.setIndeterminate(true);
		        progressDialog.setOnCancelListener(new TrackInfoProgressCancelListener(this));
		        dialog = progressDialog;
		        break;
			case DIALOG_ABOUT:
				dialog = AboutDialogFactory.createAboutDialog(this);
				break;
			case DIALOG_TRACK_INFO:
    	        LayoutInflater inflater = LayoutInflater.from(this);
    	        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
    	        dialog = new AlertDialog.Builder(this)
    		        .setTitle(R.string.track_info_dialog_title)
    		    	.setView(trackInfoView)
    		    	.setPositiveButton(android.R.string.ok,
    		    			new TrackInfoOkListener(this))
    			    .setOnCancelListener(new TrackInfoCancelListener(this))
    		    	.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
    }

    /**
     * The audio menu is inflated before the default menu. The share provider receives an intent
     * built from the playback state at the moment the menu is created. The refresh item is kept
     * only when needRefreshAction is set, and a spinner requested earlier is started now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();

    	inflater.inflate(R.menu.audio_list_options_menu, menu);
    	
    	if (shareMenuEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				ShareActionProvider shareProvider =
					(ShareActionProvider)share.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(createShareIntent());
				}
			}
    	} else {
    		menu.removeItem(R.id.share);
    	}
    	
    	inflater.inflate(R.menu.default_options_menu, menu);

    	if (needRefreshAction) {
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
     * Three sources in turn: the service's now-playing text (ignored when empty or equal to
     * no_track) with a remote item's URI appended; the local list's current item when the service
     * has no track; and finally "listening to" plus the app title when both give nothing.
     */
    private Intent createShareIntent() {
		String shareText = "";
		boolean hasTrack = (audioService != null && audioService.hasTrack());
		if (hasTrack) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && 
					!title.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, title);
			}
			
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null) {
				if (audioItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.getUri();
				}
			}
		} else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
		        AudioItem audioItem = playlist.getCurrentItem();
	        	shareText = buildNowPlayingText(audioItem);
			}
		}
		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to, MenuHelper.getAppTitle(this, themeId));
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
    }
    
	/**
	 * Before the options menu exists there is no refresh item; progressPending remembers the
	 * request so onCreateOptionsMenu can start the spinner once the item is there.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(
					R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	/**
	 * Clears progressPending even when no item exists, so a later onCreateOptionsMenu does not
	 * restart a spinner for finished work.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * The running info fetch is cancelled and the references are dropped. The background drawables
	 * are detached so the view no longer holds on to the image.
	 */
	@Override
    protected void onDestroy() {
    	ActivityHooks.onDestroy(this);
    	super.onDestroy();
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	gettingTrackInfo = null;
    	this.audioService = null;
        if (backgroundImage != null) {
        	backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
        	backgroundImage = null;
        }
    }
	
	/**
	 * A negative index is skipped; the superclass is called either way.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int trackIndex = listOffset + position;
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
		super.onListItemClick(l, v, position, id);
	}

    /**
     * consumed short-circuits the final expression, so only unconsumed items reach MenuHelper and
     * then the superclass. Shuffle choices report false on purpose-free grounds of the code: they
     * are applied here and still passed on. Repeat choices count as consumed only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
		boolean consumed;
		switch (item.getItemId()) {
		case R.id.stop:
	        if (audioService != null) {
	            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	        }
        	consumed = true;
        	break;
		// The scroll position is saved before expanding, so updateListAdapter can restore it once
		// the expanded list arrives.
		case R.id.refresh:
			savePlaybackState();
    		expandPlaylist();
		    consumed = true;
		    break;
		case R.id.share:
    		Intent shareIntent =
    			createShareIntent();
			startActivity(shareIntent);
			consumed = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			consumed = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			consumed = false;
			break;
		case R.id.repeat_mode_off:
			consumed = false;
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				consumed = true;
			}
	    	break;
		case R.id.repeat_mode_single:
			consumed = false;
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_all:
			consumed = false;
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
			break;
    	default:
			consumed = false;
			break;
		}
		return (consumed || MenuHelper.handleOptionsItem(this, item)
    			|| super.onOptionsItemSelected(item));
    }
	
   /**
    * Runs on every pause, so the scroll position and the current track survive leaving the screen
    * by any route.
    */
   @Override
    protected void onPause() {
		ActivityHooks.onPause(this);
        super.onPause();
		savePlaybackState();
		retainingConfig = false;
    }

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Fills only a dialog that is showing and inflated. Each of artist, album, year,
			// shoutcast and description shows or hides its heading, separator line and text
			// together, and an empty title shows a placeholder instead of hiding.
			if (showingTrackInfo && trackInfoView != null) {
		        TextView titleText =
		        	(TextView)trackInfoView.findViewById(R.id.title_text);
		        if (titleText != null) {
		        	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
		        		titleText.setText(trackInfoTitle);
		        	} else {
		        		titleText.setText(getString(R.string.track_has_no_title));
		        	}
		        }
		        View artistHeading =
		        	trackInfoView.findViewById(R.id.artist_heading);
		        View artistLine =
		        	trackInfoView.findViewById(R.id.artist_line);
		        TextView artistText =
		        	(TextView)trackInfoView.findViewById(R.id.artist_text);
		        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		        	if (artistHeading != null) {
		        		artistHeading.setVisibility(View.VISIBLE);
		        	}
		        	if (artistLine != null) {
		        		artistLine.setVisibility(View.VISIBLE);
		        	}
		        	if (artistText != null) {
			        	artistText.setText(trackInfoArtist);
		            	artistText.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (artistHeading != null) {
		        		artistHeading.setVisibility(View.GONE);
		        	}
		        	if (artistLine != null) {
		        		artistLine.setVisibility(View.GONE);
		        	}
		        	if (artistText != null) {
		            	artistText.setVisibility(View.GONE);
		        	}
		        }
		        View albumHeading =
		        	trackInfoView.findViewById(R.id.album_heading);
		        View albumLine =
		        	trackInfoView.findViewById(R.id.album_line);
		        TextView albumText =
		        	(TextView)trackInfoView.findViewById(R.id.album_text);
		        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		        	if (albumHeading != null) {
		        		albumHeading.setVisibility(View.VISIBLE);
		        	}
		        	if (albumLine != null) {
		        		albumLine.setVisibility(View.VISIBLE);
		        	}
		        	if (albumText != null) {
			        	albumText.setText(trackInfoAlbum);
		            	albumText.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (albumHeading != null) {
		        		albumHeading.setVisibility(View.GONE);
		        	}
		        	if (albumLine != null) {
		        		albumLine.setVisibility(View.GONE);
		        	}
		        	if (albumText != null) {
		            	albumText.setVisibility(View.GONE);
		        	}
		        }
		        View yearHeading =
		        	trackInfoView.findViewById(R.id.year_heading);
		        View yearLine =
		        	trackInfoView.findViewById(R.id.year_line);
		        TextView yearText =
		        	(TextView)trackInfoView.findViewById(R.id.year_text);
		        if (trackInfoYear != null && trackInfoYear.length() > 0) {
		        	if (yearHeading != null) {
		        		yearHeading.setVisibility(View.VISIBLE);
		        	}
		        	if (yearLine != null) {
		        		yearLine.setVisibility(View.VISIBLE);
		        	}
		        	if (yearText != null) {
		        		yearText.setText(trackInfoYear);
		            	yearText.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (yearHeading != null) {
		        		yearHeading.setVisibility(View.GONE);
		        	}
		        	if (yearLine != null) {
		        		yearLine.setVisibility(View.GONE);
		        	}
		        	if (yearText != null) {
		            	yearText.setVisibility(View.GONE);
		        	}
		        }
		        View shoutcastHeading =
		        	trackInfoView.findViewById(R.id.shoutcast_heading);
		        View shoutcastLine =
		        	trackInfoView.findViewById(R.id.shoutcast_line);
		        TextView shoutcastText =
		        	(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		        	if (shoutcastHeading != null) {
		        		shoutcastHeading.setVisibility(View.VISIBLE);
		        	}
		        	if (shoutcastLine != null) {
		        		shoutcastLine.setVisibility(View.VISIBLE);
		        	}
		        	if (shoutcastText != null) {
		        		shoutcastText.setText(trackInfoShoutcast);
		            	shoutcastText.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (shoutcastHeading != null) {
		        		shoutcastHeading.setVisibility(View.GONE);
		        	}
		        	if (shoutcastLine != null) {
		        		shoutcastLine.setVisibility(View.GONE);
		        	}
		        	if (shoutcastText != null) {
		        		shoutcastText.setVisibility(View.GONE);
		        	}
		        }
		        View descriptionHeading =
		        	trackInfoView.findViewById(R.id.description_heading);
		        View descriptionLine =
		        	trackInfoView.findViewById(R.id.description_line);
		        TextView descriptionText =
		        	(TextView)trackInfoView.findViewById(R.id.description_text);
		        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		        	if (descriptionHeading != null) {
		        		descriptionHeading.setVisibility(View.VISIBLE);
		        	}
		        	if (descriptionLine != null) {
		        		descriptionLine.setVisibility(View.VISIBLE);
		        	}
		        	if (descriptionText != null) {
		        		descriptionText.setText(trackInfoDescription);
		        		descriptionText.setVisibility(View.VISIBLE);
		            	// The scroll runnable is posted so it runs after the dialog has laid out
		            	// the description; scrolling before layout would have no height to scroll
		            	// into.
		            	ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		            	if (scroller != null) {
		        			scroller.post(new Audio60912ScrollRunnable(this, scroller));
		            	}
		        	}
		        } else {
		        	if (descriptionHeading != null) {
		        		descriptionHeading.setVisibility(View.GONE);
		        	}
		        	if (descriptionLine != null) {
		        		descriptionLine.setVisibility(View.GONE);
		        	}
		        	if (descriptionText != null) {
		        		descriptionText.setVisibility(View.GONE);
		        	}
		        }
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The fetch is chosen by source: live streams use DownloadTask on the URI, assets use
            // MetadataLoadTask on an asset descriptor, and other local items use
            // LocalTrackInfoTask on the URI. Each task is stored so onDestroy can cancel it.
            AudioItem item = gettingTrackInfo;
            if (item != null) {
            	if (item.getSource().isLiveStream()) {
    	        	gettingTrackInfo = item;
    				RemoteTrackInfoCallback callback = new RemoteTrackInfoCallback(this, item);
    	        	DownloadTask task = new DownloadTask(callback);
    	        	trackInfoTask = task;
    	        	task.execute(item.getUri());
                } else {
		        	gettingTrackInfo = item;
		        	LocalTrackInfoCallback callback = new LocalTrackInfoCallback(this, item);
                	if (item.isAsset()) {
		        		MetadataLoadTask task = new MetadataLoadTask(callback);
		        		trackInfoTask = task;
        				try {
		        		String uri = item.getUri();
		        		String folder = (playlist != null) ? playlist.getFolder() : "Audio60912/playlist_459540_503402_60912";
		        		String fileName = uri;
		        		// Asset path is the playlist folder (while it still loads, the path this
		        		// screen builds it with) joined with the URI, e.g. folder
		        		// "audio" and URI "a.mp3" give "audio/a.mp3"; an empty or null folder uses
		        		// the URI alone.
		        		if (folder != null && !"".equals(folder)) {
		        			fileName = folder + "/" + fileName;
		        		}
	        			task.execute(getAssets().openFd(fileName));
        				} catch (IOException e) {
        					e.printStackTrace();
		        			trackInfoTask = null;
		        			gettingTrackInfo = null;
		        			if (handler != null) {
		        				handler.post(new ShowTrackInfoErrorRunnable(this, item));
		        			}
        				}
		        	} else {
		        		LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
		        		trackInfoTask = task;
		        		task.execute(item.getUri());
		        	}
                }
            } else {
    			// Without an item, a posted runnable reports that there is no track.
    			if (handler != null) {
    				handler.post(new ShowNoTrackRunnable(this));
    			}
            }
		}
	}

    /**
     * Checks the submenu entry that matches the stored modes, so the radio state reflects the
     * preferences and not the previous selection.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menu_shuffle_mode = menu.findItem(R.id.shuffle_mode);
		if (menu_shuffle_mode != null) {
			SubMenu shuffleSubmenu = menu_shuffle_mode.getSubMenu();
			if (shuffleSubmenu != null) {
				int id = getPlaylistMode() == PlaylistMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem menuItem = shuffleSubmenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		
		MenuItem menu_repeat_mode = menu.findItem(R.id.repeat_mode);
		if (menu_repeat_mode != null) {
			SubMenu repeatSubmenu = menu_repeat_mode.getSubMenu();
			if (repeatSubmenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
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
				MenuItem menuItem = repeatSubmenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only expandable playlists are refreshed on restart. An EXPANDED status expands again and
	 * SAVED reloads the file; any other status leaves the list as it is.
	 */
	@Override
    protected void onRestart() {
    	super.onRestart();
		if (playlistExpandable) {
			ActivityHooks.onRestart();
			PlaylistStatus status =
				Audio60912_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// reuse a saved playlist up to one day old
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
    }

    /**
     * Kept until onResume, once the list view can take it.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable(STATE_LIST_SELECTION);        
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
    
    /**
     * retainingConfig marks a configuration change in progress until the next onPause clears it.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    /**
     * The description scroll is read from the live scroller only while the dialog shows. Otherwise
     * the key is not written and a restore reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable(STATE_LIST_SELECTION, listState);
        if (gettingTrackInfo != null) {
        	outState.putParcelable(STATE_TRACK_INFO_ITEM, gettingTrackInfo);
        }
        outState.putBoolean(STATE_TRACK_INFO_SHOWING, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
        	View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_LITERAL_STATUS_TEXT, statusText);
    }
    
   /**
    * Each start binds to the audio service at most once. It registers the three receivers that
    * onStop removes, reads the preferred player type, and updates the seek bar from whatever the
    * service already reports.
    */
   @Override
    protected void onStart() {
        super.onStart();
        ActivityHooks.onStart(this);
		MenuHelper.updateActionBar(getSupportActionBar(), themeId);
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
        	bindRequested = true;
        	Intent intent = new Intent("com.garvalix.maktaba.sawtiya.audio.action.START", null, this, AudioService.class);
        	intent.putExtra("com.garvalix.maktaba.sawtiya.extra.PLAYER_TYPE", 0);
        	bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.garvalix.maktaba.sawtiya.broadcast.STATE_CHANGED");
        	filter.addAction("com.garvalix.maktaba.sawtiya.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.garvalix.maktaba.sawtiya.broadcast.POSITION_CHANGED");
        	filter.addAction("com.garvalix.maktaba.sawtiya.broadcast.TRACK_CHANGED");
        	filter.addAction("com.garvalix.maktaba.sawtiya.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
            	registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.garvalix.maktaba.sawtiya.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("com.garvalix.maktaba.sawtiya.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
            	registerReceiver(setRingtoneReceiver, filter);
            }
        }
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvalix.maktaba.sawtiya.Audio60912.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garvalix.maktaba.sawtiya.Audio60912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garvalix.maktaba.sawtiya.Audio60912.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garvalix.maktaba.sawtiya.Audio60912.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garvalix.maktaba.sawtiya.Audio60912.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		updateSeekBar();
    }
    
    /**
     * The playlist is saved on stop unless the manager is already saving or expanding, which would
     * write it anyway. Cached views are dropped so the next start finds them again, and the
     * spinner is cleared, since no broadcast reaches this activity while its receivers are
     * unregistered.
     */
    @Override
    protected void onStop() {
    	super.onStop();
		if (playlistExpandable
				&& !Audio60912_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
        // Also unbinds a bind still pending. Both flags are cleared together so the next onStart
        // binds again.
        if (serviceBound || bindRequested) {
        	unbindService(playerConnection);
        	serviceBound = false;
        	bindRequested = false;
        }
        if (audioServiceReceiver != null) {
        	unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
        	unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
        trackTitleView = null;
        seekBar = null;
		hideRefreshProgress();
		ActivityHooks.onStop(this);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Stores the first visible row and its top offset in pixels, so updateListAdapter can restore
     * the same scroll. Example: row 5 scrolled 20 px above the edge stores 5 and -20. The player
     * state and current index are stored only when a playlist exists.
     */
    private void savePlaybackState() {
		int pos = getListView().getFirstVisiblePosition();
		int top = 0;
        View v = getListView().getChildAt(0);
        if (v != null) {
        	top = v.getTop();
        }
  		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
				editor.putInt(KEY_LIST_INDEX, pos);
				editor.putInt(KEY_LIST_TOP, top);
				if (playlist != null) {
					editor.putString(KEY_PLAYER_STATE, playlist.getPlayerState().name());
					editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
	        }
		}
    }
    
    /**
     * Playlist.matches decides whether the two lists count as the same; identity is not required.
     */
    final boolean isPlayingThisPlaylist() {
    	return audioService != null
    			&& playlist != null
    			&& playlist.matches(audioService.getPlaylist());
    }
    
    /**
     * Reads from a named preferences file rather than getPreferences, so the mode is not tied to
     * this activity's own preferences. A stored name that is not a PlaylistMode makes valueOf
     * throw. The playlist and service fallbacks apply only when no preferences object is returned.
     */
    final PlaylistMode getPlaylistMode() {
    	PlaylistMode playlistMode = null;
  		SharedPreferences prefs = getSharedPreferences("com.garvalix.maktaba.sawtiya.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			playlistMode = PlaylistMode.valueOf(
					prefs.getString(KEY_PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			} else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
    }

    /**
     * The local list is reshuffled every time SHUFFLE is set, even when it was already shuffled.
     * The service's list gets the same mode, then the indicator, the stored preference and an
     * optional toast follow; menu choices pass null and stay silent.
     */
    private void setPlaylistMode(final PlaylistMode playlistMode, final String message) {
    	if (playlist != null) {
    		playlist.setPlaylistMode(playlistMode);
    		if (playlistMode == PlaylistMode.SHUFFLE) {
    			playlist.shuffle();
    		}
    	}
    	Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
    	if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(playlistMode);
			// The service's list is reshuffled only when it does not already hold the local
			// list in the same order, or when there is no local list.
			if (playlistMode == PlaylistMode.SHUFFLE) {
	    		if (playlist != null) {
	    			if (!servicePlaylist.isSameOrder(playlist)) {
	    				servicePlaylist.shuffle();
	    			}
	    		} else {
	    			servicePlaylist.shuffle();
	    		}
			}
    	}
		updateShuffleIndicator(playlistMode);
  		SharedPreferences prefs = getSharedPreferences("com.garvalix.maktaba.sawtiya.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString(KEY_PLAYLIST_MODE, playlistMode.name());
	        	editor.commit();
	        }
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
    }
        
    /**
     * Any mode other than SHUFFLE shows the off icon.
     */
    void updateShuffleIndicator(final PlaylistMode mode) {
    	ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
    	if (indicator != null) {
    		switch (mode) {
    		case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
    			break;
    		case SHUFFLE:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
    			break;	
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
    		}
    	}
    }
    
    /**
     * Same lookup order as getPlaylistMode: the stored name first, throwing on an unknown value,
     * with the list and service consulted only when no preferences object is returned.
     */
    final RepeatMode getRepeatMode() {
    	RepeatMode repeatMode = null;
  		SharedPreferences prefs = getSharedPreferences("com.garvalix.maktaba.sawtiya.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(
					prefs.getString(KEY_REPEAT_MODE, RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
    }

    /**
     * Both the service and the local list get the mode so it holds whichever list plays next. The
     * indicator, preference and optional toast follow as for shuffle.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
    	if (playlist != null) {
    		playlist.setRepeatMode(repeatMode);
    	}
		updateRepeatIndicator(repeatMode);
  		SharedPreferences prefs = getSharedPreferences("com.garvalix.maktaba.sawtiya.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString(KEY_REPEAT_MODE, repeatMode.name());
	        	editor.commit();
	        }
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
    }
        
    void updateRepeatIndicator(final RepeatMode mode) {
    	ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    	if (indicator != null) {
    		switch (mode) {
    		case OFF:
    			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
    			break;
    		case ALL_TRACKS:
    			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
    			break;
    		case ONE_TRACK:
    			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
    			break;
			default:
    			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
    		}
    	}
    }

    /**
     * The seek bar is found again on each call because onStop drops the reference. It is enabled
     * only while the service plays this list: max is the track duration, and a position of -1
     * shows 0 and "0:00". The one-second updater is scheduled only while playing, and the change
     * listener is reinstalled on each call.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
        	if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
	        	if (audioService.hasTrack()) {
	        		seekBar.setMax(audioService.getDuration());
	        		// A null title view means playTrack or onStop just dropped it, so the title is
	        		// refreshed from the service here.
	        		if (trackTitleView == null) {
	        			setTrackTitle(audioService.getNowPlayingText());
	        		}
	        		int position = audioService.getPosition();
	    			if (position != -1) {
	        			seekBar.setProgress(position);
	                    setCurrentTimeText(TimeFormatter.format(position));
	    			} else {
	        			seekBar.setProgress(0);
	                    setCurrentTimeText("0:00");
	    			}
	    			int duration = audioService.getDuration();
	        		if (duration != -1) {
		    			setTotalTimeText(TimeFormatter.format(duration));
	        		} else {
		    			setTotalTimeText("0:00");
	        		}
		    		if (audioService.isPlaying()) {
		        		seekBar.postDelayed(seekUpdater, 1000);
		    		}
	        	} else {
	        		seekBar.setProgress(0);
	        	}
				seekBar.setOnSeekBarChangeListener(new Audio60912SeekListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
        }
    }
    
    /**
     * Shows exactly one of the two buttons. Pause shows only when playing is true and the service
     * plays this list; any other case shows play.
     */
    private void updatePlayPauseButtons(final boolean playing) {
    	boolean isPlaying = (playing && isPlayingThisPlaylist());
    	if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (playButton != null) {
	    	if (isPlaying) {
	    		playButton.setVisibility(View.GONE);
	    	} else {
	    		playButton.setVisibility(View.VISIBLE);
	    	}
    	}
    	if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
		if (pauseButton != null) {
			if (isPlaying) {
	    		pauseButton.setVisibility(View.VISIBLE);
	    	} else {
	    		pauseButton.setVisibility(View.GONE);
	    	}
		}
    }

    /**
     * The cursor moves even without a service, but playback needs both an adapter item and a
     * service. The list is handed over, auto-resume is turned off and PLAY is sent with the index.
     * When unbound, the same intent is used to bind; when bound, the seek bar is updated at once.
     */
    void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem item = (AudioItem)getListAdapter().getItem(trackIndex);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.garvalix.maktaba.sawtiya.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the cached view makes the next updateSeekBar refresh the title from the
			// service.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
    }
    
    /**
     * Both time views are looked up lazily and cached; a layout without them just makes these
     * calls do nothing.
     */
    private void setTotalTimeText(final String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    void setCurrentTimeText(final String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }
    
    /**
     * The playlist goes into the manager's static slot before the SAVE intent, because the intent
     * carries only the file name.
     */
    final void savePlaylist() {
		Intent intent = new Intent("com.garvalix.maktaba.sawtiya.Audio60912.PlaylistManager.action.SAVE", null,
				this, Audio60912_PlaylistManager.class);
		intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME", "Audio60912_playlist.json");
		Audio60912_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }

	/**
	 * Every broadcast is ignored unless the service is playing this activity's list, so another
	 * list's playback never changes these controls. An unknown or missing state name makes
	 * PlayerState.valueOf throw.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Audio60912 activity;
		
		public AudioServiceReceiver(Audio60912 activity) {
			this.activity = activity;
		}
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (activity.isPlayingThisPlaylist()) {
				if ("com.garvalix.maktaba.sawtiya.broadcast.STATE_CHANGED".equals(action)) {
					String state =
						intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.STATE");
					PlayerState playerState = PlayerState.valueOf(state);
					switch (playerState) {
					// Preparing shows the new title, the pause button and a steady time reset to
					// "0:00". Paused starts the blinking time. Playing refreshes the seek bar and
					// steadies the time. Stopped resets progress and blanks the title unless it
					// already reads no_track.
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						if (activity.timeBlinker != null && activity.currentTimeView != null) {
					        activity.timeBlinker.stop();
					        activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTimeText("0:00");
						break;
					case Paused:
						activity.updatePlayPauseButtons(false);
						if (activity.timeBlinker != null) {
							activity.timeBlinker.start();
						}
						break;
					case Playing:
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);
						if (activity.timeBlinker != null && activity.currentTimeView != null) {
					        activity.timeBlinker.stop();
					        activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Stopped:
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTimeText("0:00");
						activity.updatePlayPauseButtons(false);
						if (activity.timeBlinker != null && activity.currentTimeView != null) {
					        activity.timeBlinker.stop();
					        activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (activity.statusText != null && 
								!activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
					}
					// The list is redrawn after every state change so row indicators follow the
					// player.
					BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.garvalix.maktaba.sawtiya.broadcast.POSITION_CHANGED".equals(action)) {
					if (activity.seekBar != null) {
						int seekPosition = intent.getIntExtra("com.garvalix.maktaba.sawtiya.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(seekPosition);
						activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.garvalix.maktaba.sawtiya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text becomes no_track. A stopped player whose title shows something
					// other than no_track gets a blank title instead, matching the Stopped state
					// above.
					String nowPlaying =
						intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.NOW_PLAYING_TEXT");
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = activity.getString(R.string.no_track);
					} else if (activity.audioService != null
								&& activity.audioService.getState() == PlayerState.Stopped
								&& activity.statusText != null 
								&& !activity.statusText.equals(
										activity.getString(R.string.no_track))) {
								nowPlaying = "";
					}
					activity.setTrackTitle(nowPlaying);
				} else if ("com.garvalix.maktaba.sawtiya.broadcast.TRACK_CHANGED".equals(action)) {
					// ignore
				} else if ("com.garvalix.maktaba.sawtiya.broadcast.ERROR".equals(action)) {
					// A non-null error message replaces the title; a null message leaves it as it
					// was.
					String errorMessage =
						intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						activity.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Audio60912 activity;
		
		public PlaylistManagerReceiver(Audio60912 activity) {
			this.activity = activity;
		}
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.garvalix.maktaba.sawtiya.Audio60912.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// isSame is computed before the list is replaced. It is true when a service exists
				// and either has no playlist or its list matches the activity's old one. In that
				// case the new list is handed to the service again below, after
				// syncServicePlaylist.
				boolean isSame = (activity.audioService != null);
				if (activity.audioService != null) {
					if (activity.audioService.getPlaylist() != null) {
						if (!activity.audioService.getPlaylist().matches(activity.playlist)) {
							isSame = false;
						}
					}
				}
				RepeatMode repeatMode = activity.getRepeatMode();
				PlaylistMode playlistMode = activity.getPlaylistMode();
				// The stored modes override whatever the loaded list carried, then the service,
				// adapter and indicators are brought in line. The list is saved again here, unlike
				// after an expansion.
				Playlist newPlaylist = Audio60912_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					activity.playlist = newPlaylist;	
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					activity.syncServicePlaylist(activity.playlist);
					activity.updateListAdapter(activity.getListView());
					
				    activity.updateShuffleIndicator(activity.getPlaylistMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					
					activity.savePlaylist();
					if (isSame) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
					
					activity.updateSeekBar();
					// A paused player blinks the time, which the Playing and Preparing states keep
					// steady.
					if (activity.audioService != null
							&& activity.isPlayingThisPlaylist()
							&& activity.audioService.getState() == PlayerState.Paused) {
						if (activity.timeBlinker != null) {
							activity.timeBlinker.start();
						}
					}
				}
			} else if ("com.garvalix.maktaba.sawtiya.Audio60912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too-old saved list falls back to a full expansion.
				activity.expandPlaylist();
	    	} else if ("com.garvalix.maktaba.sawtiya.Audio60912.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.garvalix.maktaba.sawtiya.Audio60912.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as for a loaded list, without saving, since expandPlaylist already
				// asked for saving after expansion. The spinner is hidden even when no new list
				// arrived.
				boolean isSame = (activity.audioService != null);
				if (activity.audioService != null) {
					if (activity.audioService.getPlaylist() != null) {
						if (!activity.audioService.getPlaylist().matches(activity.playlist)) {
							isSame = false;
						}
					}
				}
				RepeatMode repeatMode = activity.getRepeatMode();
				PlaylistMode playlistMode = activity.getPlaylistMode();
				Playlist newPlaylist = Audio60912_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					activity.playlist = newPlaylist;	
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					activity.syncServicePlaylist(activity.playlist);
					activity.updateListAdapter(activity.getListView());
					
				    activity.updateShuffleIndicator(activity.getPlaylistMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					
					if (isSame) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
				}
				activity.hideRefreshProgress();
			} else if ("com.garvalix.maktaba.sawtiya.Audio60912.PlaylistManager.broadcast.ERROR".equals(action)) {
	        	// Only ERROR_EXPANDING is acted on, by hiding the spinner; an unknown status name
	        	// makes PlaylistStatus.valueOf throw.
	        	String status = intent.getStringExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.STATUS");
	        	if (status != null) {
	        		PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
	        		switch (playlistStatus) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					}
	        	}
			}
		}
	}

	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Audio60912 activity;
		
		public SetRingtoneReceiver(Audio60912 activity) {
			this.activity = activity;
		}
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.garvalix.maktaba.sawtiya.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.garvalix.maktaba.sawtiya.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio60912 activity;

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
}
