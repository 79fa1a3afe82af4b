/*
 * Drives a list screen that shows one fixed playlist and controls a bound AudioService that plays
 * it, with shuffle, repeat, ringtone, share, cache and track-info actions on each row. The
 * playlist is either built straight from resource arrays or, when Playlist.isExpandable says so,
 * obtained from Audio60893_PlaylistManager through load, expand and save intents, whose status
 * broadcasts are handled by Audio60893PlaylistManagerReceiver. Player state reaches the screen
 * through Audio60893AudioServiceReceiver, which calls back into updateSeekBar,
 * updatePlayPauseButtons and setTrackTitle. Both receivers and the service binding are set up in
 * onStart and released in onStop. Shuffle and repeat modes persist in the PREFERENCES_ID
 * preferences, while list scroll position and player state persist in the activity's own
 * preferences. Track info is fetched by a task started when the progress dialog is prepared, and
 * its result fields survive recreation through the saved instance state.
 */
package com.garvalix.maktaba.sawtiya;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ListAdapter;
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

public class Audio60893 extends SherlockListActivity implements View.OnClickListener {

    /**
     * The request actions below are put on explicit intents to Audio60893_PlaylistManager by
     * expandPlaylist, savePlaylist and loadPlaylist.
     */
    static final String ACTION_EXPAND_PLAYLIST = "com.garvalix.maktaba.sawtiya.Audio60893.PlaylistManager.action.EXPAND";

    static final String ACTION_SAVE_PLAYLIST =
        "com.garvalix.maktaba.sawtiya.Audio60893.PlaylistManager.action.SAVE";
    static final String ACTION_LOAD_PLAYLIST =
        "com.garvalix.maktaba.sawtiya.Audio60893.PlaylistManager.action.LOAD";
    /**
     * From here down are broadcast actions that onStart registers receivers for. The receivers
     * compare incoming actions against these same constants, so changing a string changes both the
     * filter and the comparison.
     */
    static final String ACTION_PLAYLIST_SAVED =
        "com.garvalix.maktaba.sawtiya.Audio60893.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_EXPANDED =
        "com.garvalix.maktaba.sawtiya.Audio60893.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_LOADED =
        "com.garvalix.maktaba.sawtiya.Audio60893.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED =
        "com.garvalix.maktaba.sawtiya.Audio60893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_ERROR =
        "com.garvalix.maktaba.sawtiya.Audio60893.PlaylistManager.broadcast.ERROR";
    static final String ACTION_PLAYER_ERROR =
        "com.garvalix.maktaba.sawtiya.broadcast.ERROR";

    /**
     * The ringtone result actions are filtered by the receiver that onStart registers alongside
     * the player and playlist receivers.
     */
    static final String INTENT_RINGTONE_SET =
        "com.garvalix.maktaba.sawtiya.SetRingtoneService.RINGTONE_SET";
    static final String INTENT_SET_RINGTONE_ERROR =
        "com.garvalix.maktaba.sawtiya.SetRingtoneService.ERROR";
    static final String INTENT_PLAYER_STATE_CHANGED =
        "com.garvalix.maktaba.sawtiya.broadcast.STATE_CHANGED";
    static final String INTENT_POSITION_CHANGED =
        "com.garvalix.maktaba.sawtiya.broadcast.POSITION_CHANGED";
    static final String INTENT_NOW_PLAYING_TEXT_CHANGED =
        "com.garvalix.maktaba.sawtiya.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String INTENT_TRACK_CHANGED =
        "com.garvalix.maktaba.sawtiya.broadcast.TRACK_CHANGED";

    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes. List position
     * and player state go to getPreferences instead, which is a separate store private to this
     * activity.
     */
    private static final String PREFERENCES_ID = "com.garvalix.maktaba.sawtiya.AudioActivity";
    private static final String PREFERENCES_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFERENCES_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Dialog ids for showDialog. onCreateDialog builds each dialog once, and onPrepareDialog fills
     * or starts work for the two track-info ids each time they are shown.
     */
    private static final int DIALOG_ABOUT = 0;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Extra keys read by the receivers or put on intents to the player service. EXTRA_PLAYER_STATE
     * carries a PlayerState name that the service receiver turns back into a constant with
     * valueOf.
     */
    static final String EXTRA_PLAYER_STATE = "com.garvalix.maktaba.sawtiya.extra.STATE";
    static final String EXTRA_TRACK_INDEX = "com.garvalix.maktaba.sawtiya.extra.TRACK_INDEX";
    static final String EXTRA_SEEK_POSITION = "com.garvalix.maktaba.sawtiya.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.garvalix.maktaba.sawtiya.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.garvalix.maktaba.sawtiya.extra.ERROR_MESSAGE";

    /**
     * The same file name is passed on load, save and expand requests, so every manager request
     * works on one playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Audio60893_playlist.json";
    static final String EXTRA_PLAYER_TYPE = "com.garvalix.maktaba.sawtiya.extra.PLAYER_TYPE";
    private static final String EXTRA_SET_RINGTONE_TYPE = "com.garvalix.maktaba.sawtiya.SetRingtoneService.RINGTONE_TYPE";
    static final String EXTRA_PLAYLIST_STATUS = "com.garvalix.maktaba.sawtiya.PlaylistManager.extra.STATUS";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. The list state key is
     * read in onRestoreInstanceState instead.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_PENDING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_PLAYLIST_NEEDS_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";

    private static final String LIST_STATE = "listState";
    /**
     * Keys in the activity's own preferences. All of them are written by savePosition; updateList
     * reads back the two list keys.
     */
    private static final String PREFERENCES_LIST_INDEX = "listIndex";
    private static final String PREFERENCES_LIST_TOP = "listTop";
    private static final String PREFERENCES_PLAYSTATE = "playerState";
    private static final String PREFERENCES_CURRENT_TRACK = "currentTrack";

    // Context menu group ids.
    private static final int CODE_RINGTONE = 1;
    private static final int CODE_NOTIFICATION = 2;
    private static final int CODE_ALARM = 3;
    private static final int CODE_SHARE = 4;
    private static final int CODE_TRACK_INFO = 6;
    private static final int CODE_CACHE_TRACK_AUTOPLAY = 11;
    private static final int CODE_CACHE_TRACK_NO_AUTOPLAY = 12;
    private static final int CODE_CACHE_CANCEL = 13;
    private static final int CODE_PLAY = 14;
    private static final int CODE_PLAY_TRACK = 15;
    private static final int CODE_PLAY_PAUSE = 16;
    private static final int CODE_STOP = 17;
    private static final int CODE_SEEK_TO_0 = 18;
    private static final int CODE_DELETE_CACHED_TRACK = 19;

    private static boolean actionBarEnabled = true;

    /**
     * Shared by all instances; onCreate asks it for the action bar style named classic.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();

    /**
     * A value of -1 means not resolved yet; onCreate fills it once from MenuHelper.getThemeId. It
     * is also passed when building the app-title fallback for share text.
     */
    int themeMode = -1;

    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and the service receiver
     * compares it with R.string.no_track to decide whether to blank the title.
     */
    String statusText;

    /**
     * Class for managing and playing audio streams.
     */
    AudioService audioService;

    /**
     * The activity's broadcast receivers.
     */
    private Audio60893AudioServiceReceiver audioServiceReceiver;
    private Audio60893SetRingtoneReceiver setRingtoneReceiver;
    private Audio60893PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Main-thread handler used to post track-info results when the metadata load cannot start.
     */
    private final Handler handler = new Handler();

    /**
     * Looked up again on every updateSeekBar call and nulled in onStop, so a view from an earlier
     * layout is not reused.
     */
    SeekBar seekBar;

    /**
     * Used to show the current track's elapsed time.
     */
    TextView currentTimeView;

    /**
     * Used to show the selected track's duration.
     */
    private TextView totalTimeView;

    /**
     * Used to show the currently playing track's title.
     */
    private TextView trackTitleView;

    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set when the progress spinner is requested before the options menu exists;
     * onCreateOptionsMenu shows it then. The flag is kept in the instance state.
     */
    private boolean progressPending;
    /**
     * Set only for expandable playlists. It decides whether the refresh item stays in the options
     * menu.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * Result of Playlist.isExpandable for the track arrays. When false, the playlist is built
     * directly from resources, and onRestart and onStop do no manager work.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next updateList starts track 0 if the service is idle, or if it is paused on a
     * different playlist. onCreate clears the flag, and updateList clears it after acting.
     */
    boolean pendingPlaylistSync;

    /**
     * One Toast reused for mode messages, created lazily by showToast.
     */
    private Toast toast = null;

    /**
     * Indicates that a connection to the player service is active.
     */
    boolean serviceConnected = false;

    /**
     * True from a bindService call until onStop. Together with serviceConnected, it stops onStart
     * from binding twice and tells onStop whether there is a binding to release.
     */
    private boolean serviceBinding = false;

    /**
     * Connection to the player service.
     */
    private ServiceConnection playerConnection;

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection;

    AudioCacheService audioCacheService;

    boolean audioCacheBound;

    Playlist playlist;

    AudioCacheStore cacheStore;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Posted on the seek bar one second after updateSeekBar finds the service playing.
     */
    Runnable progressUpdater;

    /**
     * Set when the activity hands off a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * List scroll state taken from the bundle in onRestoreInstanceState. onResume applies it once
     * and then clears it.
     */
    private Parcelable listState;

    /**
     * Added to each list position to get a playlist index in the click and context-menu handlers.
     * At 0, list position and playlist index are the same.
     */
    private int listOffset;

    boolean blinkVisible = false;

    /**
     * Display rotation captured at the end of onCreate; it stays -1 until then.
     */
    private int displayRotation = -1;

    /**
     * View of the track-info dialog, created in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the track-info text. It is captured in onSaveInstanceState while the dialog
     * shows and restored in onCreate.
     */
    int trackInfoScrollY;

    /**
     * Track-info fields shown by onPrepareDialog. A null or empty field hides its heading,
     * separator line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. The context menu sets it before the progress dialog opens,
     * and onPrepareDialog reads it. It is kept in the bundle, so a recreated activity still knows
     * which item was requested.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running info task, kept so that onDestroy can cancel it.
     */
    InfoTask trackInfoTask;

    /**
     * True while the track-info dialog shows. It is saved in the bundle, and onCreate uses it to
     * pick a zero max age for the playlist load.
     */
    boolean showingTrackInfo;

    /**
     * Cancelled and cleared in onStop if present.
     */
    private CleanupTask cleanupTask;

    /**
     * Feature switches checked both when the context menu is built and when its items are acted
     * on. shareActionEnabled controls the action-bar share provider.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Shows exactly one of the play and pause buttons. Pause shows only when playing is true and
     * the service is playing this screen's playlist, so a service busy with another playlist
     * leaves play visible. Button views are looked up lazily, and a missing view is skipped.
     */
    void updatePlayPauseButtons(final boolean playing) {

        final boolean showPause = playing && isPlayingPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the text in statusText even when the title view is missing, so the text is still
     * saved and compared later.
     */
    final void setTrackTitle(final String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Caches the view on first use; in a layout without it, the call does nothing.
     */
    void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE, and also when
     * the telephony service is missing. Used to gate the ringtone action.
     */
    private boolean isPhone() {

        final TelephonyManager telManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * A runnable used to blink the current time indicator.
     */
    Blinker timeBlinker;

    /**
     * Default constructor.
     */
    public Audio60893() {

        // The two service connections and the two runnables are built once per instance, before
        // onCreate. onStart and playTrack therefore bind with the same connection object that
        // onStop unbinds.
        playerConnection = new PlayerServiceConnection(this);
        cacheConnection = new CacheServiceConnection(this);

        timeBlinker = new Blinker(new Audio60893BlinkRunnable(this));
        progressUpdater = new ProgressUpdateRunnable(this);
    }

    /**
     * Hands the given playlist to the player service, keeping the service's current track selected.
     */
    static void adoptPlaylist(final Audio60893 activity, final Playlist playlist) {
        if (activity.audioService != null && playlist != null) {
            final Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginCompare();

                // The current track is carried over only when the service playlist is not the
                // activity's current instance but matches the new playlist. A service playlist
                // that does not match makes the method return without handing the new playlist to
                // the service.
                if (servicePlaylist.isSameInstance(activity.playlist) == false) {
                    if (servicePlaylist.matches(playlist) == false) {
                        return;
                    }

                    // The service playlist's own index is preferred. When that index is -1 or
                    // points to a different track, the service's current item is looked up in the
                    // new playlist, first as an item and then by URI. For example, if index 3
                    // holds track A while the service plays B, and B sits at 5 in the new
                    // playlist, then 5 becomes the current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || AudioItem.isSameTrack(servicePlaylist.getItem(index), activity.audioService.getCurrentItem()) == false) {
                        final AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index not found in the new playlist leaves the new playlist's current
                    // index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The service state is copied into the new playlist whenever the service already
                // had a playlist, even when the two were the same instance.
                playlist.setPlayerState(activity.audioService.getState());
            }

            // Also reached when the service had no playlist yet, so the first playlist adopted
            // this way is handed to the service.
            activity.audioService.setPlaylist(playlist);
            activity.audioService.refresh();
        }
    }

    /**
     * Returns true if the track with the given URI is stored in the audio cache.
     */
    boolean isCached(final String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    void clearPendingTrackInfoItem() {
        pendingTrackInfoItem = null;
    }

    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Builds the share text for one item. With a title, the non-empty artist, album and year
     * follow in brackets in that order. For example, title "A", artist "T" and year "R" give "A
     * (T, R)". Only when there is a title is the URI appended after a space, and only if isRemote()
     * is set. Without a title, only the URI is used. A non-empty result is wrapped in
     * R.string.listening_to; an empty one stays empty.
     */
    private String describeTrack(AudioItem audioItem) {

        String trackInfo = "";

        if (audioItem != null) {
            final String trackName = audioItem.getTitle();
            if (trackName != null && trackName.length() > 0) {
                trackInfo = trackName;

                final String artist = audioItem.getArtist();
                final String album = audioItem.getAlbum();
                final String year = audioItem.getYear();

                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist == true || hasAlbum == true || hasYear == true) {
                    trackInfo = trackName + " (";

                    if (hasArtist == true) {
                        trackInfo += artist;
                        if (hasAlbum == true) {
                            trackInfo += ", " + album;
                        }
                        if (hasYear == true) {
                            trackInfo += ", " + year;
                        }
                    }
                    else if (hasAlbum == true) {
                        trackInfo += album;

                        if (hasYear == true) {
                            trackInfo += ", " + year;
                        }
                    }
                    else if (hasYear == true) {
                        trackInfo += year;
                    }

                    trackInfo += ")";
                }

                if (audioItem.isRemote() == true) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += audioItem.getUri();
                }
            }
            else {

                final String uri = audioItem.getUri();
                if (uri != null && uri.length() > 0) {
                    trackInfo = audioItem.getUri();
                }

            }
        }

        // The wrapping happens only here, so callers get either a full listening_to sentence or an
        // empty string to replace with their own fallback.
        return (trackInfo.length() > 0) ? getString(R.string.listening_to, trackInfo) : trackInfo;
    }

    /**
     * Validates the request step by step and reports each failure in a long toast. The failures
     * are: no mounted external storage, no playlist, an index outside the playlist, a live stream,
     * or a ringtone request on a device that isPhone rejects. Only when every check passes is
     * SetRingtoneService started with the item, the playlist folder and the type. ringtoneType
     * must be one of the three RingtoneManager types, because getRingtoneTypeLabel throws on any
     * other value in the error paths.
     */
    private void setAsRingtone(final int index, final int ringtoneType) {

        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            // Get the audio item.

            if (playlist != null) {

                AudioItem audioItem = null;
                if (playlist.isValidIndex(index) == true) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {

                    // Live streams are refused before any service work, with a toast naming the
                    // requested sound type.
                    if (audioItem.getSource().isLiveStream() == true) {

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // A ringtone requires isPhone; notification and alarm types pass on any
                        // device.
                        if (isPhone() == true || ringtoneType != RingtoneManager.TYPE_RINGTONE) {

                            /* Call intent service to set the ringtone. */
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.garvalix.maktaba.sawtiya.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.garvalix.maktaba.sawtiya.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra(EXTRA_SET_RINGTONE_TYPE, ringtoneType);
                            startService(intent);

                        }
                        else {

                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }

                }
                else {
                    // Get the audio item failed. Handle the error.

                    final String errorText = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();

                }

            }
            else {
                // Get the playlist failed. Handle the error.

                final String errorText = getString(R.string.error_no_playlist);
                Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();

            }

        }
        else {
            // Media not mounted. Handle the error.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Asks the playlist manager to read PLAYLIST_FILENAME, passing maxAge in milliseconds;
     * onRestart passes one day. The receiver installs the manager's playlist on LOADED and calls
     * expandPlaylist on NOT_LOADED.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio60893_PlaylistManager.class);
        intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Puts the playlist into the list adapter, creating a PlaylistAdapter on first use and
     * swapping the playlist into it afterwards, then restores the scroll position that
     * savePosition stored. The listView argument is only checked for null; the scroll restore uses
     * getListView. The playlist field should be set before calling, because the adapter is handed
     * that field as it is.
     */
    void updateList(final ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio60893));
            }
            else {
                final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt(PREFERENCES_LIST_INDEX, 0);
                final int listTop = preferences.getInt(PREFERENCES_LIST_TOP, 0);
                // Restores the saved first row and its pixel offset. For example, index 5 with top
                // -20 puts row 5 twenty pixels above the top of the list. With nothing saved, both
                // values default to 0.
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            if (pendingPlaylistSync == true && playlist != null && audioService != null) {
                final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Parsed as idle || (paused && !samePlaylist). An idle service starts track 0, a
                // paused one does so only when it is paused on a different playlist, and a playing
                // service is left alone.
                if (audioService.isIdle() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                pendingPlaylistSync = false;
            }
        }
    }

    /**
     * Any mode other than SHUFFLE shows the off icon.
     */
    void updateShuffleIndicator(final PlaylistMode mode) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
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
     * Applies the mode to both the activity playlist and the service's playlist, updates the
     * indicator, and persists the mode name synchronously with commit. It then shows message in a
     * toast if the message is non-empty; menu callers pass null to stay silent. Turning shuffle on
     * reshuffles the activity playlist on every call.
     */
    private void setPlaylistMode(final PlaylistMode mode, final String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
            // The service playlist is shuffled separately only when there is no activity playlist,
            // or when isSameOrder reports that the two orders differ. When the orders already
            // agree after the shuffle above, skipping keeps them equal.
            if (mode == PlaylistMode.SHUFFLE && (playlist == null || servicePlaylist.isSameOrder(playlist) == false)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_ID, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Maps each RepeatMode to its indicator icon; any other value falls back to the off icon.
     */
    void updateRepeatIndicator(final RepeatMode mode) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {

            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    /**
     * Unlike shuffle, the repeat mode is set on the service itself rather than on its playlist,
     * and also on the activity playlist. It is then persisted under PREFERENCES_REPEAT_MODE, which
     * getRepeatMode reads first.
     */
    private void setRepeatMode(final RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIndicator(mode);

        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_ID, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Creates the Toast once and only changes its text afterwards, so rapid taps on the shuffle or
     * repeat boxes update one toast instead of stacking several.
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

    /**
     * Makes index the current track, hands the playlist to the service and sends it a play intent
     * for that index, with auto-resume turned off first. A list adapter must exist, since
     * getItem(index) is read from it. A null item, or no service yet, means only the playlist's
     * index changes.
     */
    void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        if (getListAdapter().getItem(index) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar fetch the now-playing
            // text again, which it does only while this field is null.
            trackTitleView = null;

            // Without a connection, the same intent is also bound, and serviceBinding stops
            // onStart from binding again. Once connected, the seek bar is refreshed immediately.
            if (serviceConnected == false) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Returns the localized label used in the ringtone error toasts. Any value other than the
     * three RingtoneManager types throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(final int ringtoneType) {

        String typeLabel = null;

        switch (ringtoneType) {

        case RingtoneManager.TYPE_RINGTONE:
            typeLabel = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            typeLabel = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            typeLabel = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeLabel;
    }

    /**
     * Builds an empty playlist carrying the path, the stored modes and the activity class, and
     * registers it with the manager as its current playlist. It then starts an EXPAND request
     * naming the four track resource arrays and asking for a save under PLAYLIST_FILENAME
     * afterwards. The spinner shown here is hidden when the receiver gets EXPANDED or an
     * ERROR_EXPANDING status. If the builder returns null, the user gets a toast and the list is
     * refreshed with the playlist already held.
     */
    final void expandPlaylist() {
        final Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(),
                Audio60893_PlaylistManager.class);

        final Playlist expandedPlaylist =
            new PlaylistBuilder(this)
                .setPath("Audio60893/playlist_459540_503402_60893")
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
                .setActivityClass(getClass().getName()).build();

        if (expandedPlaylist != null) {
            // The receivers later read the result back through getCurrentPlaylist, the same static
            // slot set here.
            Audio60893_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

            intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio60893_track_files);
            intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio60893_track_titles);
            intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio60893_track_descriptions);
            intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio60893_track_types);
            intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            showProgressAction();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateList(getListView());
        }
    }

    /**
     * Reads the mode name saved by setRepeatMode, defaulting to OFF when none is stored. A stored
     * name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;

        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_ID, MODE_PRIVATE);
        if (preferences != null) {
            mode = RepeatMode.valueOf(preferences.getString(PREFERENCES_REPEAT_MODE, RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Uses the same scheme as getRepeatMode, with SEQUENTIAL as the default. onClick,
     * onPrepareOptionsMenu, the playlist builders and both receivers read the mode through here.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;

        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_ID, MODE_PRIVATE);
        if (preferences != null) {
            mode = PlaylistMode.valueOf(preferences.getString(PREFERENCES_PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            }
            else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            }
            else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first visible row and the pixel top of its view, so updateList can reopen the
     * list at the same spot. With a playlist, it also stores the player state name and the current
     * index. An empty list saves top 0. Called from onPause and before a refresh expands the
     * playlist.
     */
    private void savePosition() {
        final int firstVisiblePosition = getListView().getFirstVisiblePosition();
        final View firstChild = getListView().getChildAt(0);
        final int top = (firstChild == null) ? 0 : firstChild.getTop();

        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt(PREFERENCES_LIST_INDEX, firstVisiblePosition);
                editor.putInt(PREFERENCES_LIST_TOP, top);

                if (playlist != null) {
                    editor.putString(PREFERENCES_PLAYSTATE, playlist.getPlayerState().name());
                    editor.putInt(PREFERENCES_CURRENT_TRACK, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True only when the service exists, a playlist is loaded, and Playlist.matches reports the
     * service's playlist equal to it. The receivers and the previous/next handling act through the
     * service only when this holds.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Picks the share text in order of preference. First comes the service's now-playing text,
     * unless it is empty or the no_track string, with a remote item's URI appended. Next comes the
     * playlist's current item through describeTrack, and last a listening_to sentence with the app
     * title. For example, now-playing text A on a remote item gives listening_to(A), a space, then
     * the URI. Once the service has a track, the playlist branch is skipped even if that branch
     * yields no text, and the app-title fallback applies.
     */
    private Intent createShareIntent() {
        String text = "";

        if (audioService != null && audioService.hasTrack()) {
            final String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0
                    && nowPlaying.equals(getString(R.string.no_track)) == false) {
                text = getString(R.string.listening_to, nowPlaying);
            }

            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += currentItem.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = describeTrack(playlist.getCurrentItem());
        }

        final String shareText =
            (text.length() == 0) ? getString(R.string.listening_to, MenuHelper.getAppTitle(this, themeMode)) : text;

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        return shareIntent;
    }

    /**
     * Puts the indeterminate spinner in the refresh item. Before the options menu exists, it sets
     * progressPending instead, so that onCreateOptionsMenu shows the spinner later.
     */
    private void showProgressAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            // Shown once the options menu has been created.
            progressPending = true;
        }
    }

    /**
     * Also clears progressPending, so a spinner that was requested but never shown does not appear
     * later.
     */
    final void hideProgressAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Rebuilds the seek bar and time labels from the service. The bar is enabled only while the
     * service plays this playlist. Its max is the duration, and progress and both labels come from
     * position and duration, where -1 shows 0:00. A new listener is attached on every call, and
     * while the service is playing, progressUpdater is posted one second later.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Sets the title only when the title view is not cached, which playTrack
                    // forces by clearing it; otherwise the title is left to the broadcasts.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    // With no track, progress goes to 0, but max and the labels keep their earlier
                    // values.
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new Audio60893SeekBarListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the activity's playlist as the manager's current one and asks the manager to save
     * it to PLAYLIST_FILENAME. Called after a load and in onStop.
     */
    final void savePlaylist() {
        final Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Audio60893_PlaylistManager.class);
        intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio60893_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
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
     * Routes the control buttons. Play hands the playlist to the service again and starts it at
     * the playlist's current index, or at 0 without a playlist. Pause and stop only send the
     * service's own actions. Previous and next go through the service only when it plays this
     * playlist; otherwise they move the playlist's current index locally and redraw the list
     * without starting playback.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {

            final int id = view.getId();

            if (id == R.id.play) {
                final Intent intent;
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();

                    intent = new Intent(audioService.getPlayAction(), null,
                            Audio60893.this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);

                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                final Intent intent;
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, Audio60893.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                final Intent intent;
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Audio60893.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                final Intent intent;
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, Audio60893.this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        final ListAdapter adapter = getListAdapter();
                        if (adapter != null) {
                            ((BaseAdapter) adapter).notifyDataSetChanged();
                        }
                    }
                    else {
                        final String errorText = getString(R.string.error_no_playlist);
                        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                Intent intent;

                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, Audio60893.this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(TrackAdvance.MANUAL);
                        final ListAdapter adapter = getListAdapter();
                        if (adapter != null) {
                            ((BaseAdapter) adapter).notifyDataSetChanged();
                        }
                    }
                    else {
                        final String errorText = getString(R.string.error_no_playlist);
                        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL counts as on, so a tap in that state turns
                // shuffle off.
                final PlaylistMode playlistMode = getPlaylistMode();

                if (playlistMode == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {

                final RepeatMode mode = getRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for the
                // new mode at each step.
                switch (mode) {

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

    /**
     * Each item carries the row's list position as its id and an action code as its group, as
     * onCreateContextMenu adds them, and listOffset turns the position into a playlist index.
     * Known groups report handled even when a feature flag or a null playlist makes them do
     * nothing. An id of -1 goes to super.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        final int position = item.getItemId();

        if (position != -1) {
            boolean knownGroup = true;

            final int index = listOffset + position;

            switch (item.getGroupId()) {

            case CODE_RINGTONE:
                if (this.ringtoneEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CODE_NOTIFICATION:
                if (this.notificationEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CODE_ALARM:
                if (this.alarmEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                }
                break;

            case CODE_SHARE:

                if (shareEnabled) {

                    Intent shareIntent = null;

                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {

                            // describeTrack returns an empty string only when the item has neither
                            // a title nor a URI, and then the app title takes its place.
                            String trackName = describeTrack(audioItem);

                            if (trackName.length() == 0) {

                                trackName = getString(R.string.listening_to, MenuHelper.getAppTitle(this, themeMode));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);

                        }
                        else {
                            // Get item failed. Handle the error.

                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                        }
                    }
                    else {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;

            case CODE_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The track info is read while the progress dialog is shown.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }

                }

                break;

            // Queues a download only for downloadable, non-live items. With the cache service
            // bound the call is direct; otherwise a DOWNLOAD intent starts AudioCacheService with
            // the URI and the autoplay flag. The two cache codes differ only in that flag.
            case CODE_CACHE_TRACK_AUTOPLAY:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() == true
                            && audioItem.getSource().isLiveStream() == false) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.getUri(), false, true);
                        }
                        else {
                            final Intent intent =
                                new Intent("com.garvalix.maktaba.sawtiya.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI", audioItem.getUri());
                            intent.putExtra("com.garvalix.maktaba.sawtiya.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;

            case CODE_CACHE_TRACK_NO_AUTOPLAY:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() == true
                            && audioItem.getSource().isLiveStream() == false) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.getUri(), false, false);
                        }
                        else {
                            final Intent intent =
                                new Intent("com.garvalix.maktaba.sawtiya.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI", audioItem.getUri());
                            intent.putExtra("com.garvalix.maktaba.sawtiya.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling requires a bound cache service; without one, nothing happens.
            case CODE_CACHE_CANCEL:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.getUri());
                    }
                }
                break;

            // Deletion falls back to a DELETE intent when the cache service is not bound.
            case CODE_DELETE_CACHED_TRACK:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.getUri());
                        }
                        else {
                            final Intent intent =
                                new Intent("com.garvalix.maktaba.sawtiya.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI", audioItem.getUri());
                            startService(intent);
                        }
                    }
                }
                break;

            // Both play codes start the chosen track through playTrack.
            case CODE_PLAY:
                playTrack(index);
                break;

            case CODE_PLAY_TRACK:
                playTrack(index);
                break;

            // Pause, stop and seek-to-start act only when the row is the current track of the
            // playlist the service is playing. As in playTrack, refresh and disabling auto-resume
            // come first.
            case CODE_PLAY_PAUSE:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) == true && playlist.isCurrentIndex(index) == true) {
                            audioService.refresh();
                            audioService.setAutoResume(false);

                            startService(new Intent(audioService.getPauseAction(), null, Audio60893.this,
                                    audioService.getClass()));
                        }
                    }
                }
                break;

            case CODE_STOP:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) == true && playlist.isCurrentIndex(index) == true) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, Audio60893.this,
                                    audioService.getClass()));
                        }
                    }
                }
                break;

            // Rewinding the playing track seeks the service to 0 and resets the cache service's
            // stored progress for the track URI. Any other row only has that progress reset, which
            // requires the cache service. The list is redrawn only when something changed.
            case CODE_SEEK_TO_0:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean changed = false;

                        if (playlist.matches(audioService.getPlaylist()) == true && playlist.isCurrentIndex(index) == true) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                            }
                            changed = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                                changed = true;
                            }
                        }

                        if (changed) {
                            final ListAdapter adapter = getListAdapter();
                            if (adapter != null) {
                                ((BaseAdapter) adapter).notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            // Unknown groups set knownGroup to false, so super's result replaces handled.
            default:
                handled = true;
                knownGroup = false;
                break;
            }

            if (knownGroup == true) {
                handled = true;
            }
            else {
                handled = super.onContextItemSelected(item);
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates the layout and the control stub, wires the buttons, applies the theme and restores
     * dialog and spinner state from the bundle. It then chooses how to get the playlist. When the
     * manager is idle, an expandable playlist is loaded from file, while a plain one is built at
     * once from the resource arrays. When the manager is already busy, only the expandability flag
     * and the spinner are set up, and the playlist arrives later through the playlist manager
     * receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // With View.NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
            else {
                final TextView textView = (TextView) inflated.findViewById(R.id.track_title);
                if (textView != null) {
                    // ColorParser may reject the string; the exception is swallowed and the title
                    // keeps its layout colour.
                    try {
                        textView.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (final IllegalArgumentException e) {
                    }
                }
            }

        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        final ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final View shuffleButton = findViewById(R.id.indicator_shuffle_box);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final View repeatButton = findViewById(R.id.indicator_repeat_box);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // themeMode is resolved only once per instance.
        if (this.themeMode == -1) {
            this.themeMode = MenuHelper.getThemeId(this);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            MenuHelper.setupActionBar(actionBar, false, themeHelper.getThemeStyle(this, "classic"));
            MenuHelper.applyTheme(this, actionBar, themeMode);
        }

        final ListView listView = getListView();
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio60893_background_image);
        }

        boolean initializingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_PENDING_TRACK_INFO_ITEM);
            // Either a pending item or an open dialog means track info was in progress when the
            // activity was torn down.
            initializingTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                // Reapplies the last title immediately, before the service reconnects.
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_PLAYLIST_NEEDS_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // pendingPlaylistSync starts false on every creation.
        pendingPlaylistSync = false;
        // When the manager reports a load or expand in progress, no new load is started here.
        final boolean isLoadingOrExpanding = Audio60893_PlaylistManager.isLoadingOrExpanding(this);
        if (isLoadingOrExpanding == false) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio60893_track_types,
                    R.array.Audio60893_track_files);

            if (playlistExpandable) {
                // needRefreshAction keeps the refresh item in the options menu for expandable
                // playlists.
                needRefreshAction = true;

                // maxAge is 0 while track info is shown or pending, and one day otherwise.
                loadPlaylist((showingTrackInfo || initializingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // A non-expandable playlist is built synchronously from the four track arrays and
                // shown right away.
                playlist =
                    new PlaylistBuilder(this)
                        .setPath("Audio60893/playlist_459540_503402_60893")
                        .setTracks(
                            this, R.array.Audio60893_track_files,
                            R.array.Audio60893_track_titles,
                            R.array.Audio60893_track_descriptions,
                            R.array.Audio60893_track_types).setExpandMode(ExpandMode.AUTOMATIC)
                            .setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
                            .setActivityClass(getClass().getName()).build();

                updateList(listView);
            }
        }
        else {
            // A fresh start while the manager is busy still computes expandability; after
            // recreation, the bundle values restored above are kept.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio60893_track_types,
                        R.array.Audio60893_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner again when the job in progress is an expansion.
            if (Audio60893_PlaylistManager.isExpanding(this)) {
                showProgressAction();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentLayout);
        ActivityHooks.onCreate(this, layout);

        ActivityUtil.init(this);

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the row menu only for a valid playlist index. Every item uses the list position as
     * its id and an action code as its group, which onContextItemSelected decodes. Track info
     * appears only when the item exists, and ringtone only when it is enabled and isPhone holds;
     * notification, alarm and share follow their own flags.
     */
    @Override
    public void onCreateContextMenu(
            ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(contextMenu, view, menuInfo);

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int index = info.position;
        index += listOffset;

        if (playlist != null) {
            if (playlist.isValidIndex(index) == true) {
                final AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    contextMenu.setHeaderTitle(audioItem.getTitle());
                    contextMenu.add(CODE_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled == true) {
                    if (isPhone() == true) {
                        contextMenu.add(CODE_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationEnabled == true) {
                    contextMenu.add(CODE_NOTIFICATION, info.position, 0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled == true) {
                    contextMenu.add(CODE_ALARM, info.position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled == true) {
                    contextMenu.add(CODE_SHARE, info.position, 0,
                            R.string.audio_context_menu_share);
                }

            }
        }
    }

    /**
     * Called once per dialog id by the managed-dialog mechanism, while per-showing work is done in
     * onPrepareDialog. The progress dialog gets a cancel listener, and the info dialog's inflated
     * view is kept in trackInfoView for onPrepareDialog to fill. Unknown ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {

        case DIALOG_ABOUT:
            dialog = AboutDialogFactory.createAboutDialog(this);
            break;

        case DIALOG_GETTING_TRACK_INFO:

            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener(new CancelLoadListener(this));
            break;

        case DIALOG_TRACK_INFO: {

            trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);

            final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView);

            builder.setPositiveButton(android.R.string.ok, new DialogClickListener(this));

            final DialogInterface.OnCancelListener cancelListener = new DialogCancelListener(this);
            builder.setOnCancelListener(cancelListener);

            dialog = builder.create();
        }
        break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Inflates the audio menu, then the default one. The share provider gets a share intent built
     * now, so its text reflects the state when the menu was created. The refresh item is kept and
     * remembered only when needRefreshAction is set, and a spinner requested earlier is shown on
     * it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled == true) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                final ShareActionProvider actionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
                if (actionProvider != null) {
                    // The provider records chosen share targets in this history file.
                    actionProvider.setShareHistoryFileName("share_history.xml");

                    Intent shareIntent;
                    shareIntent = createShareIntent();
                    actionProvider.setShareIntent(shareIntent);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showProgressAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any running info task and drops the references to the service and the pending item.
     * The background image's drawables are detached, so the view no longer holds them after the
     * activity is gone.
     */
    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);

        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }

    }

    /**
     * Tapping a row plays it; an index that is negative after adding the offset is ignored.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = position;
        index += listOffset;

        if (index >= 0) {
            playTrack(index);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Saves the scroll position and player state each time the screen leaves the foreground, and
     * clears retainingConfig.
     */
    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);

        super.onPause();
        savePosition();

        retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog, it fills the view from the
     * trackInfo fields, but only when showingTrackInfo is set. For the progress dialog, it starts
     * the fetch for pendingTrackInfoItem and stores the task so that onDestroy can cancel it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo == true) {

                if (trackInfoView != null) {

                    final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A missing title shows the no-title string instead of hiding the row.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        }
                        else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }

                    }

                    final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Artist, album, year, shoutcast and description follow the same rule. A
                    // non-empty value shows its heading, line and text; an empty one hides all
                    // three with GONE, so no gap remains.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll runnable is posted so it runs after the current pass,
                            // once the description text has been set.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Audio60893ScrollRunnable(this, scrollView));
                            }

                        }
                    }
                    else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }

                }

            }

        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {

                // Live streams are fetched with a DownloadTask on the URI that reports to
                // StreamServerMetadataCallback. Asset items are read from the app's assets, and
                // any other item goes to LocalTrackInfoTask with its URI.
                if (item.getSource().isLiveStream() == true) {

                    pendingTrackInfoItem = item;

                    final StreamServerMetadataCallback callback = new StreamServerMetadataCallback(this, item);

                    final DownloadTask downloadTask = new DownloadTask(callback);
                    trackInfoTask = downloadTask;

                    downloadTask.execute(item.getUri());
                }
                else {
                    pendingTrackInfoItem = item;

                    final TrackInfoHandler callback = new TrackInfoHandler(this, item);

                    if (item.isAsset() == true) {
                        final MetadataLoadTask metadataTask = new MetadataLoadTask(callback);
                        trackInfoTask = metadataTask;

                        try {
                            final String path = item.getUri();
                            String realPath = path;

                            final String hostFolder = (playlist != null) ? playlist.getFolder() : "Audio60893/playlist_459540_503402_60893";
                            // A non-empty folder is prefixed; for example, folder "x" and URI
                            // "a.mp3" give "x/a.mp3". Until the playlist is back (a turn while it
                            // loads), the folder is the path this screen builds it with.
                            if (hostFolder != null && "".equals(hostFolder) == false) {
                                realPath = hostFolder + "/" + path;
                            }

                            // openFd throws IOException when the asset is missing or stored
                            // compressed. The catch then clears the task and the pending item and
                            // posts ShowTrackInfoRunnable for the item.
                            metadataTask.execute(getAssets().openFd(realPath));
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }

                    }
                    else {
                        final LocalTrackInfoTask infoTask = new LocalTrackInfoTask(callback);
                        trackInfoTask = infoTask;
                        infoTask.execute(item.getUri());
                    }

                }

            }
            else {
                // With no pending item, an error runnable is posted instead of starting a task.
                if (handler != null) {
                    handler.post(new Audio60893TrackInfoErrorRunnable(this));
                }
            }

        }

    }

    /**
     * Handles the screen's own items first. The shuffle items, and the repeat items when there is
     * no playlist, leave result false, so after any mode change they still reach
     * MenuHelper.handleOptionsItem and then super, as any unmatched id does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {

        case R.id.stop:
            if (this.audioService != null) {
                final Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass());
                startService(intent);
            }
            result = true;
            break;

        case R.id.refresh:
            // The position is saved before the expand, so updateList can restore it when the new
            // playlist arrives.
            savePosition();
            expandPlaylist();
            result = true;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
            result = false;
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            result = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                result = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;

        case R.id.goto_current_track:
            // This item only reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            result = true;
            break;

        case R.id.share:
            final Intent shareIntent = createShareIntent();
            startActivity(shareIntent);
            result = true;
            break;
        }

        if (result == false) {
            result = MenuHelper.handleOptionsItem(this, item);
            if (!result) {
                result = super.onOptionsItemSelected(item);
            }
        }

        return result;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is prepared, so changes made with the indicator boxes show up in the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                PlaylistMode mode = getPlaylistMode();
                int itemId = -1;

                if (mode == PlaylistMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                else {
                    itemId = R.id.shuffle_mode_on;
                }

                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }

            }

        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {

                RepeatMode mode = getRepeatMode();
                int repeatItemId = -1;

                switch (mode) {

                case OFF:
                    repeatItemId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    repeatItemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    repeatItemId = R.id.repeat_mode_all;
                    break;

                default:
                    repeatItemId = R.id.repeat_mode_off;
                    break;
                }

                item = subMenu.findItem(repeatItemId);
                if (item != null) {
                    item.setChecked(true);
                }

            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies only to expandable playlists. An EXPANDED status from the manager triggers a new
     * expansion, a SAVED status triggers a load with a one-day max age, and any other status
     * leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable == true) {
            ActivityHooks.onRestart();

            final PlaylistStatus playlistStatus = Audio60893_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }

        }

    }

    /**
     * The list state is only stored here; onResume applies it once the list exists.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);

        listState = state.getParcelable(LIST_STATE);
    }

    /**
     * Applies a restored list state once and clears it, so later resumes keep the current scroll
     * position.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            final ListView listView = getListView();
            listView.onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityHooks.onResume(this);
    }

    /**
     * Flags that a configuration change is retaining state; onPause clears the flag again.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {

        retainingConfig = true;

        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list scroll state and everything onCreate needs to resume track info and the
     * spinner. The scroll offset is read from the dialog only while it shows; otherwise the key is
     * not written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE, listState);

        // The pending item is written only when set, so a missing key restores as null.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(STATE_PENDING_TRACK_INFO_ITEM, pendingTrackInfoItem);
        }

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo == true && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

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
        outState.putBoolean(STATE_PLAYLIST_NEEDS_REFRESH, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Reconnects everything that onStop released. It binds the player with a START intent unless a
     * bind is connected or pending, registers the player, ringtone and playlist receivers if they
     * are absent, and then syncs the seek bar. Because the receivers are registered here and
     * unregistered in onStop, no broadcasts arrive while the screen is stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityHooks.onStart(this);

        final ActionBar actionBar = getSupportActionBar();
        MenuHelper.updateActionBar(actionBar, themeMode);

        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceConnected == false && serviceBinding == false) {

            serviceBinding = true;
            final Intent intent = new Intent(
                    "com.garvalix.maktaba.sawtiya.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(Audio60893.INTENT_PLAYER_STATE_CHANGED);
            intentFilter.addAction(Audio60893.INTENT_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(Audio60893.INTENT_POSITION_CHANGED);
            intentFilter.addAction(Audio60893.INTENT_TRACK_CHANGED);
            intentFilter.addAction(Audio60893.ACTION_PLAYER_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio60893AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(Audio60893.INTENT_RINGTONE_SET);
            intentFilter.addAction(Audio60893.INTENT_SET_RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio60893SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                this.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_SAVED);
            intentFilter.addAction(ACTION_PLAYLIST_EXPANDED);
            intentFilter.addAction(ACTION_PLAYLIST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio60893PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // bindService completes asynchronously, so on a first start audioService may still be null
        // here, and the bar then stays disabled.
        updateSeekBar();
    }

    /**
     * An expandable playlist is saved here unless the manager is already saving or expanding. The
     * player connection is unbound when connected or while a bind is still pending, and both flags
     * are cleared so the next onStart binds again.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable == true) {
            if (Audio60893_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        // A running cleanup task is cancelled so it does not outlive the visible screen.
        if (cleanupTask != null) {
            cleanupTask.cancel(true);
            cleanupTask = null;
        }

        if (serviceConnected == true || serviceBinding == true) {
            unbindService(playerConnection);
            serviceConnected = false;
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

        // Cached views are dropped, so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Also clears any pending spinner request.
        hideProgressAction();

        ActivityHooks.onStop(this);
    }


    @Override
    protected void onUserLeaveHint() {
    }

}
