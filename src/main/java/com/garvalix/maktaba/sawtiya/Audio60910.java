/*
 * Drives a list screen for one audio playlist: it shows the tracks, binds to AudioService to play
 * them, mirrors the player's seek position, time and play/pause state, and offers per-track
 * actions such as ringtone, share, track info and cache download. The playlist is either built at
 * once from resource arrays or, when expandable, loaded, expanded and saved through
 * Audio60910_PlaylistManager; that service answers with broadcasts that
 * Audio60910PlaylistManagerReceiver turns into a new playlist and a call to refreshList. Binding
 * and the three receivers are set up in onStart and torn down in onStop, so the fields holding
 * them are only live between those calls. Shuffle and repeat modes are kept in shared preferences
 * and pushed to both the local playlist and the service's playlist.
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

/**
 * Handles clicks of the transport buttons and mode indicators itself. The package-level static
 * methods near the end let receivers and helper classes reach its private members.
 */
public class Audio60910 extends SherlockListActivity implements View.OnClickListener
{
    private static boolean verbose = true;

    /**
     * Shared by every instance; onCreate asks it for the action bar style, passing "classic".
     */
    private static ThemeHelper themeHelper = new  ThemeHelper();

    /**
     * Non-null only between onStart and onStop; the null check in onStart stops a second
     * registration.
     */
    private Audio60910PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private BackgroundTask backgroundTask;

    /**
     * Content of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog, kept across re-creation under "TrackInfoScrollY"; it is
     * refreshed from the dialog's scroll view only while the dialog is showing.
     */
    int trackInfoScrollY;

    /**
     * The five trackInfo strings feed the info dialog, where each row shows only when its string
     * is non-empty; all are saved and restored with the instance state.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is saved as "GettingTrackInfo" so a fetch can be
     * resumed after re-creation, and cleared when opening an asset fails and in onDestroy.
     */
    AudioItem pendingItem;

    /**
     * The running info fetch started by onPrepareDialog; it is stored before execute so onDestroy
     * can cancel it.
     */
    InfoTask infoTask;

    /**
     * True when the track arrays need Audio60910_PlaylistManager to expand them; then the playlist
     * is loaded, expanded and saved through that service instead of being built in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * When set, refreshList may start track 0 and then clears it; onCreate resets it to false.
     */
    boolean needsPlaylistSync;

    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retainedConfig;

    /**
     * List scroll state carried from onRestoreInstanceState to onResume, then dropped so it is
     * applied once.
     */
    private Parcelable listState;

    /**
     * The refresh menu item; null until onCreateOptionsMenu runs and whenever the refresh action
     * was removed.
     */
    private MenuItem refreshItem;

    /**
     * Remembers a spinner request made before refreshItem existed; saved with the instance state.
     */
    private boolean progressPending;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
     */
    private boolean needRefreshAction;

    /**
     * Saved and restored. While set, onPrepareDialog fills the info dialog and onCreate loads a
     * saved playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Added to adapter positions to get playlist indices in the click, context menu and selection
     * handlers.
     */
    private int listOffset;

    /**
     * Replaced wholesale by Audio60910PlaylistManagerReceiver when a load or expansion finishes.
     */
    Playlist playlist;

    AudioCacheStore cacheStore;

    /**
     * Looked up again on every updateSeekBar and nulled in onStop, so receivers must check it for
     * null.
     */
    SeekBar seekBar;

    /**
     * Looked up lazily by setElapsedTime; stopBlinking only acts once it is set.
     */
    TextView timeElapsedView;

    private TextView timeTotalView;

    private TextView trackTitleView;

    private ImageView backgroundImage;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Last text given to setTrackTitle; saved as "StatusText" and shown again in onCreate.
     */
    String statusText;

    /**
     * Null until the player service is connected and again after onDestroy. Calls into it are
     * guarded either by a null check or by isPlayingPlaylist, which includes one.
     */
    AudioService audioService;

    private Audio60910AudioServiceReceiver audioReceiver;

    boolean cacheBound;

    /**
     * When non-null, cache actions call it directly; otherwise they start AudioCacheService with
     * an intent.
     */
    AudioCacheService cacheReference;

    private Audio60910SetRingtoneReceiver ringtoneReceiver;

    /**
     * -1 means not yet resolved; onCreate fills it once from MenuHelper.
     */
    int themeResId = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused by showToast, so a new message replaces the text of the old toast instead of queueing
     * another.
     */
    private Toast toast = null;

    /**
     * With serviceBindRequested it ensures bindService is issued once until onStop unbinds and
     * resets both.
     */
    boolean serviceBound = false;

    private boolean serviceBindRequested = false;

    /**
     * These four flags gate both the context menu entries and their handlers; all start true.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareActionEnabled = true;

    boolean blinkVisible = false;

    /**
     * Main-thread handler used to post the info error and no-track runnables out of
     * onPrepareDialog.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read at the end of onCreate; stays -1 when no display is returned.
     */
    private int rotationValue = -1;

    private ServiceConnection playerConnection = new AudioServiceConnection(this);

    private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);

    /**
     * Blinks the elapsed time while paused; started and stopped through startBlinking and
     * stopBlinking.
     */
    Blinker timeBlinker = new Blinker(new Audio60910BlinkRunnable(this));

    /**
     * Posted with a 1000 ms delay by updateSeekBar while the service is playing.
     */
    Runnable seekUpdater = new Audio60910ProgressUpdateRunnable(this);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The hook runs before super, which finishes the activity.
        ActivityHooks.onBackPressed(this);
        
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // A null view is ignored.
        if (view == null) {
            return;
        }

        int id = view.getId();
        // The service gets this playlist before the play action so it plays this list; the start
        // index is the playlist's current index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio60910.this, audioService.getClass());
                intent.putExtra("com.garvalix.maktaba.sawtiya.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.garvalix.maktaba.sawtiya.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio60910.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio60910.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service is on this playlist the service steps back; otherwise only the
            // local current index moves and the list is redrawn to show it, and with no playlist a
            // toast reports it.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Audio60910.this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                
                BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Same choice as for prev, advancing with TrackAdvance.MANUAL when only the local
            // playlist moves.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio60910.this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(TrackAdvance.MANUAL);
                
                BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle_box) {

            // Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            PlaylistMode mode = getShuffleMode();

            if (mode == PlaylistMode.SEQUENTIAL) {
                setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat_box) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode.
            RepeatMode mode = getRepeatMode();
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

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean handled;
        // The item id is the adapter position that onCreateContextMenu used, and the group id
        // picks the action. For example, listOffset 0 and position 3 give track 3.
        int itemId = item.getItemId();
        
        if (itemId != -1) {
            int trackIndex = listOffset + itemId;
        
            switch (item.getGroupId())
            {
                // Audio options:
                case 1:
                    // Each ringtone group checks its flag again before acting, and setAsRingtone
                    // does the remaining checks.
                    if (ringtoneEnabled) {
                        setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // The intent is built only when the item exists; text falls back to the
                        // "listening to" string with the app title when describeItem returns
                        // nothing.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(trackIndex);
                            if (playlistItem != null) {
                                String text = describeItem(playlistItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, MenuHelper.getAppTitle(this, themeResId));
                                }
                                
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Track info:
                case 6:
                    // Only stores the item and shows progress dialog 3; onPrepareDialog for that
                    // dialog starts the actual fetch.
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            playlistItem.getSource().isLiveStream();
                            pendingItem = playlistItem;
                            showDialog(3);
                        }
                    }
                    break;
                    
                // Cache options:
                case 11:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        
                        // Only downloadable items that are not live streams are downloaded. A
                        // bound cache service is called directly; otherwise the download intent
                        // starts the service, with autoplay true here.
                        if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.getSource().isLiveStream()) {
                            if (cacheReference != null) {
                                cacheReference.downloadFile(playlistItem.getUri(), false, true);
                            }
                            else {
                                Intent intent = new Intent(
                                    "com.garvalix.maktaba.sawtiya.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI", playlistItem.getUri());
                                intent.putExtra("com.garvalix.maktaba.sawtiya.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        
                        // Same as group 11, but with autoplay false.
                        if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.getSource().isLiveStream()) {
                            if (cacheReference != null) {
                                cacheReference.downloadFile(playlistItem.getUri(), false, false);
                            }
                            else {
                                Intent intent = new Intent(
                                    "com.garvalix.maktaba.sawtiya.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI", playlistItem.getUri());
                                intent.putExtra("com.garvalix.maktaba.sawtiya.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling works only through a bound cache service; without one nothing
                    // happens.
                    if (playlist != null && cacheReference != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            cacheReference.cancelDownload(playlistItem.getUri());
                        }
                    }
                    break;

                // Play options:
                case 14:
                    // Groups 14 and 15 both play the selected track.
                    playTrack(trackIndex);
                    break;
                case 15:
                    playTrack(trackIndex);
                    break;
                case 16:
                    // Pauses only when the track is the service's current one on this playlist;
                    // auto resume is switched off first.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    // Same conditions as group 16, sending the stop action.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // If the track is playing here, it is sought to 0. In either case a bound
                    // cache service gets setProgress with 0 for the track. The list is redrawn
                    // only when one of these ran.
                    if (audioService != null && playlist != null) {
                        boolean updateAdapter;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheReference != null) {
                                cacheReference.setProgress(playlist.getTrackUri(trackIndex), 0);
                            }
                            updateAdapter = true;
                        }
                        else if (cacheReference != null) {
                            cacheReference.setProgress(playlist.getTrackUri(trackIndex), 0);
                            updateAdapter = true;
                        }
                        else {
                            updateAdapter = false;
                        }
                        
                        if (updateAdapter) {
                            BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached copy through the bound cache service, or with a delete
                    // intent when none is bound.
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            if (cacheReference != null) {
                                cacheReference.deleteCached(playlistItem.getUri());
                            }
                            else {
                                Intent intent = new Intent(
                                    "com.garvalix.maktaba.sawtiya.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI", playlistItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return super's answer at once, skipping handled = true.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        
        return handled;
    }
    
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Setting the content view first is needed before the stub and buttons can be found.
        setContentView(R.layout.audio_list);
        
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View vg = stub.inflate();
            // If inflation yields no view, the stub is hidden.
            if (vg == null) {
                stub.setVisibility(View.GONE);
            }
            else {
                TextView tv = (TextView)vg.findViewById(R.id.track_title);
                if (tv != null) {
                    try {
                        tv.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException e) { }
                }
            }
        }
        
        // Buttons are only looked up when not cached yet, and each gets this activity as click
        // listener.
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        
        imageButton = (ImageButton)this.findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        
        View view = this.findViewById(R.id.indicator_shuffle_box);
        if (view != null) {
            view.setOnClickListener(this);
        }
        
        view = this.findViewById(R.id.indicator_repeat_box);
        if (view != null) {
            view.setOnClickListener(this);
        }
        
        // The theme is resolved once; a later onCreate on the same instance keeps it.
        if (themeResId == -1)
        {
            themeResId = MenuHelper.getThemeId(this);
        }
        
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            MenuHelper.setupActionBar(actionBar, false, themeHelper.getThemeStyle(this, "classic"));
            MenuHelper.applyTheme(this, actionBar, themeResId);
        }

        ListView v = getListView();
        // Registering the list enables the long-press menu built in onCreateContextMenu.
        this.registerForContextMenu(v);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio60910_background_image);
        }
        
        boolean trackInfoRequested = false;

        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            
            pendingItem = (AudioItem)state.getParcelable("GettingTrackInfo");
            // A fetch in progress or an open info dialog counts as a request, which affects the
            // load age below.
            trackInfoRequested = pendingItem != null || showingTrackInfo;
            
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            // The restored title is shown straight away so it survives re-creation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = state.getBoolean("StartProgressWhenActionReady");

            this.needRefreshAction = state.getBoolean("NeedRefreshAction");
            
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }
        
        needsPlaylistSync = false;
        
        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        boolean managerRunning = Audio60910_PlaylistManager.isLoadingOrExpanding(this);
        if (!managerRunning)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio60910_track_types, R.array.Audio60910_track_files);
            if (playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age of a saved playlist is one day. It is 0 while track info is
                // shown or being fetched.
                long maxAge = (!showingTrackInfo && !trackInfoRequested) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // A playlist that needs no expansion is built directly from the resource arrays
                // with the stored modes and shown at once.
                playlist = new PlaylistBuilder(this)
                    .setPath("Audio60910/playlist_459540_503402_60910")
                    .setTracks(
                        this,
                        R.array.Audio60910_track_files,
                        R.array.Audio60910_track_titles,
                        R.array.Audio60910_track_descriptions,
                        R.array.Audio60910_track_types)
                    .setExpandMode(ExpandMode.AUTOMATIC)
                    .setPlaylistMode(getShuffleMode())
                    .setRepeatMode(getRepeatMode())
                    .setActivityClass(this.getClass().getName())
                    .build();
                refreshList(v);
            }
        }
        else {
            // Only a fresh start recomputes the flags; after re-creation the restored values are
            // kept.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio60910_track_types, R.array.Audio60910_track_files);
                this.needRefreshAction = playlistExpandable;
            }

            // If the menu item does not exist yet, the spinner is deferred through
            // progressPending.
            if (Audio60910_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        
        // Volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHooks.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

        ActivityUtil.init(this);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotationValue = display.getRotation();
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The adapter position plus listOffset gives the playlist index; invalid indices get no
        // menu items.
        int trackIndex = info.position + listOffset;
        
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // The position, not the track index, is used as the item id, so
                // onContextItemSelected adds listOffset again.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // The ringtone entry also needs telephony, while notification, alarm and share depend
            // only on their flags.
            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog ids: 0 is the about dialog, 2 the track info dialog and 3 the progress dialog
        // shown while info is fetched.
        if (id == 0) {
            return AboutDialogFactory.createAboutDialog(this);
        }
        else if (id == 2) {
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated once per dialog creation and kept in trackInfoView; onPrepareDialog fills
            // it on every show.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new InfoOkListener(this))
                .setOnCancelListener(new InfoCancelListener(this))
                .create();
            
            return dialog;
        }
        else if (id == 3) {
            // Indeterminate because the fetch reports no progress; cancelling goes to
            // ProgressCancelListener.
            ProgressDialog dialog = new ProgressDialog(this);
            
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new ProgressCancelListener(this));
            
            return dialog;
        }

        return super.onCreateDialog(id);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = this.getSupportMenuInflater();
        
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // The share intent is built when the menu is created, so it reflects the track at that
        // moment; with sharing off the item is removed.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider)item.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        // The default menu items are appended after this screen's own.
        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item is captured only when the action is wanted, and a spinner requested
        // earlier is shown now that the item exists.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);

        super.onDestroy();

        // Cancelling the info task with interruption after super keeps its callbacks from acting
        // on this instance.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        
        // Drawables are cleared so the background image is not held after the activity is gone.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // Negative indices are ignored; the click still goes to super.
        int trackIndex = listOffset + position;
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }
        
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The shuffle entries leave handled false, so they also reach MenuHelper.handleOptionsItem
        // and super.
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The position is saved first so refreshList can restore it after the expansion.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        if (handled) {
            return true;
        }

        handled = MenuHelper.handleOptionsItem(this, item);
        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause()
    {
        // Scroll position, player state and current track are written to preferences on every
        // pause.
        ActivityHooks.onPause(this);
        
        super.onPause();
        
        saveListPosition();
        
        retainedConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog only while showingTrackInfo is set. Each of the five fields has a
        // heading, a line and a text that are shown together when the value is non-empty and
        // hidden together otherwise; the title falls back to a fixed string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleViewLocal = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleViewLocal != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleViewLocal.setText(trackInfoTitle);
                    }
                    else {
                        titleViewLocal.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                View headView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headView != null) {
                        headView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headView != null) {
                        headView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                headView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headView != null) {
                        headView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headView != null) {
                        headView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headView != null) {
                        headView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headView != null) {
                        headView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headView != null) {
                        headView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headView != null) {
                        headView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                headView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headView != null) {
                        headView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        
                        // The scroll is restored with post so it runs after the dialog has laid
                        // out its content.
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new InfoScrollRunnable(this, scrollView));
                        }
                    }
                }
                else {
                    if (headView != null) {
                        headView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem: a live stream is read with DownloadTask
            // from its URI, an asset with MetadataLoadTask from an asset file descriptor, and
            // anything else with LocalTrackInfoTask from its URI.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.getSource().isLiveStream()) {
                    pendingItem = item;
                    
                    StreamInfoHandler streamHandler = new StreamInfoHandler(this, item);
                    DownloadTask task = new DownloadTask(streamHandler);
                    infoTask = task;
                    task.execute(new String[]{item.getUri()});
                }
                else {
                    pendingItem = item;
                    
                    TrackCallback callback = new TrackCallback(this, item);
                    if (item.isAsset()) {
                        MetadataLoadTask task = new MetadataLoadTask(callback);
                        infoTask = task;

                        try {
                            String fileName = item.getUri();
                            String path = (playlist != null) ? playlist.getFolder() : "Audio60910/playlist_459540_503402_60910";
                            // The asset name is the playlist path (the one this screen builds it
                            // with while it is still loading), then "/", then the file name.
                            // For example, path "p" and file "t.mp3" give "p/t.mp3". An empty or
                            // null path leaves the bare file name.
                            String assetName = path != null && !"".equals(path) ? path + "/" + fileName : fileName;
                            
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            
                            if (handler != null) {
                                handler.post(new InfoErrorRunnable(this, item));
                            }
                        }
                    }
                    else {
                        LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.getUri()});
                    }
                }
            }
            else if (handler != null) {
                // Without a pending item the no-track runnable is posted instead of starting a
                // fetch.
                handler.post(new NoTrackRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs on each menu show so the checked submenu entries follow the stored modes, which the
        // indicator boxes can change.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = (getShuffleMode() == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = submenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                RepeatMode mode = getRepeatMode();

                int id;
                switch (mode)
                {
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
                        // Any other repeat mode checks the OFF entry.
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem modeItem = submenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react: EXPANDED status expands again, SAVED reloads with a
        // one-day maximum age, and other statuses do nothing.
        if (playlistExpandable) {
            ActivityHooks.onRestart();
            PlaylistStatus status = Audio60910_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // Kept until onResume, which applies it to the list.
        listState = state.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // The flag is cleared again in onPause.
        retainedConfig = true;
        
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // The keys match the reads in onCreate and onRestoreInstanceState.
        super.onSaveInstanceState(state);

        listState = getListView().onSaveInstanceState();
        state.putParcelable("listState", listState);

        // Stored only when set, so a restore without it yields null.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Scroll is captured only while the dialog is showing; otherwise the key is absent and
        // onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressPending);

        state.putBoolean("NeedRefreshAction", needRefreshAction);

        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        
        ActivityHooks.onStart(this);

        // The action bar is updated on every start with the resolved theme.
        MenuHelper.updateActionBar(getSupportActionBar(), themeResId);
        
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start; the requested flag stops a second bind before the connection
        // reports back.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.garvalix.maktaba.sawtiya.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garvalix.maktaba.sawtiya.extra.PLAYER_TYPE", 0);
            // Player type 0 is sent in the bind intent, as in the play intent.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is created and registered only when not already registered; onStop
        // unregisters and nulls it.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.maktaba.sawtiya.broadcast.STATE_CHANGED");
            filter.addAction("com.garvalix.maktaba.sawtiya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvalix.maktaba.sawtiya.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvalix.maktaba.sawtiya.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvalix.maktaba.sawtiya.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
    
            audioReceiver = new Audio60910AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.maktaba.sawtiya.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvalix.maktaba.sawtiya.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio60910SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.maktaba.sawtiya.Audio60910.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvalix.maktaba.sawtiya.Audio60910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvalix.maktaba.sawtiya.Audio60910.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvalix.maktaba.sawtiya.Audio60910.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvalix.maktaba.sawtiya.Audio60910.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Audio60910PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings seek bar, times and buttons in line with the service once the screen is visible.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving it:
        if (playlistExpandable && !Audio60910_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The background task is cancelled before the bindings and receivers are released.
        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }
        
        // Also unbinds a bind still pending. Both flags are reset so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling these forces fresh lookups after a restart, and a null trackTitleView lets
        // updateSeekBar set the title again from the service.
        trackTitleView = null;
        seekBar = null;
        
        // The spinner is removed; a later expansion shows it again.
        hideRefreshProgress();
        
        ActivityHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Stores the first visible position and the pixel offset of its view, which refreshList
     * restores with setSelectionFromTop. For example, position 5 scrolled up by 12 px stores 5 and
     * -12. An empty list stores offset 0, and the player state and current track are added only
     * when a playlist exists.
     */
    private void saveListPosition()
    {
        ListView list = getListView();
        
        int index = list.getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are stored before the activity stops.
                editor.commit();
            }
        }
    }

    /**
     * Keeps the text in statusText for saving and shows it in the lazily looked-up title view, if
     * present.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    private void setElapsedTime(String time) {
        if (timeElapsedView == null) {
            timeElapsedView = (TextView)findViewById(R.id.time_current);
        }
        if (timeElapsedView != null) {
            timeElapsedView.setText(time);
        }
    }
    
    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }
    
    final boolean isPlayingPlaylist() {
        // True only when a service is bound and its playlist matches this one.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service is on this
     * playlist. For example, isPlaying true while the service plays another list shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the local current index, then, when the adapter has an item there and the service is
     * connected, hands over the playlist with auto resume off and sends the play action with the
     * index.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        
        AudioItem playlistItem = (AudioItem) getListAdapter().getItem(trackIndex);
        if (playlistItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio60910.this, audioService.getClass());
            intent.putExtra("com.garvalix.maktaba.sawtiya.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulling the title view makes updateSeekBar, or the next service update, refresh the
            // title from the service.
            trackTitleView = null;
            
            // When not yet bound, binding with the same intent lets the connection finish the
            // update; otherwise the seek bar is refreshed at once.
            if (!serviceBound) {
                // Wait for the service to come up:
                serviceBindRequested = true;
                
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing the maximum age in
     * milliseconds; the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter makes the receiver expand.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
            "com.garvalix.maktaba.sawtiya.Audio60910.PlaylistManager.action.LOAD",
            null,
            this,
            Audio60910_PlaylistManager.class);
        intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME", "Audio60910_playlist.json");
        intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    private void refreshList(ListView v) {
        // A null list view is ignored.
        if (v == null) {
            return;
        }
        
        // The adapter is created once; later calls hand it the new playlist instead of replacing
        // it.
        if (getListAdapter() == null)
        {
            setListAdapter(new PlaylistAdapter(
                this,
                playlist,
                R.layout.audio_list_row_audio60910));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            // Scroll position saved by saveListPosition, 0 and 0 when never saved.
            int listIndex = preferences.getInt("listIndex", 0);
            int listTop = preferences.getInt("listTop", 0);
            getListView().setSelectionFromTop(listIndex, listTop);
        }
        
        // Runs only when a sync was requested and both playlist and service exist; the request is
        // cleared either way.
        if (needsPlaylistSync && playlist != null && audioService != null) {
            boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());

            // Reads as isIdle() || (isPaused() && !isPlaylistPlaying). A paused service that is
            // on this playlist is not restarted.
            if (audioService.isIdle() || audioService.isPaused() && !isPlaylistPlaying)
            {
                playTrack(0);
            }
            
            needsPlaylistSync = false;
        }
    }

    private void updateShuffleIcon(PlaylistMode state) {
        // SHUFFLE shows the on icon; every other mode shows the off icon.
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (state)
            {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }
    
    /**
     * Applies the mode to both the local playlist and the service's playlist. The service's
     * playlist is shuffled too, unless it plays the local one's tracks in the same order.
     * The mode is then stored for getShuffleMode. A toast shows only for non-empty text, and menu
     * calls pass null.
     */
    private void setShuffleMode(PlaylistMode state, String text) {
        if (playlist != null) {
            playlist.setPlaylistMode(state);
            if (state == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist is updated separately because it may be a different object from
        // the local one.
        Playlist pp = audioService != null ? audioService.getPlaylist() : null;
        if (pp != null) {
            pp.setPlaylistMode(state);
            if (state == PlaylistMode.SHUFFLE && (playlist == null || !pp.isSameOrder(playlist))) {
                pp.shuffle();
            }
        }

        updateShuffleIcon(state);
        
        // The preference file is shared with getShuffleMode and getRepeatMode.
        SharedPreferences preferences = getSharedPreferences("com.garvalix.maktaba.sawtiya.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", state.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void updateRepeatIcon(RepeatMode state) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (state)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }
    
    /**
     * Applies the mode to the service and the local playlist, updates the icon, stores it for
     * getRepeatMode, and toasts only non-empty text.
     */
    private void setRepeatMode(RepeatMode state, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(state);
        }
        if (playlist != null) {
            playlist.setRepeatMode(state);
        }
        
        updateRepeatIcon(state);

        SharedPreferences preferences = getSharedPreferences("com.garvalix.maktaba.sawtiya.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", state.name());
                editor.commit();
            }
        }
        
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the single Toast is created once and its text
     * replaced.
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
     * Reads the stored mode name, defaulting to OFF. The fallback through playlist, service and
     * OFF applies only when no preferences object is returned.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;

        SharedPreferences preferences = getSharedPreferences("com.garvalix.maktaba.sawtiya.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String stateName = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(stateName);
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
     * Like getRepeatMode, with SEQUENTIAL as the stored default and final fallback.
     */
    final PlaylistMode getShuffleMode() {
        PlaylistMode mode = null;

        SharedPreferences preferences = getSharedPreferences(
            "com.garvalix.maktaba.sawtiya.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            String stateName = preferences.getString(
                "PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
            
            mode = PlaylistMode.valueOf(stateName);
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
     * Passes the playlist through the static current-playlist slot rather than the intent, so it
     * must be set before startService; the file name matches loadPlaylist and expandPlaylist.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent(
            "com.garvalix.maktaba.sawtiya.Audio60910.PlaylistManager.action.SAVE",
            null,
            this,
            Audio60910_PlaylistManager.class);
        intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME", "Audio60910_playlist.json");
        Audio60910_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }
    
    /**
     * Checks in order: external storage mounted, a playlist, a valid index, an item that is not a
     * live stream, and telephony for the ringtone type. Only then SetRingtoneService is started
     * with the item, the playlist folder and the type; each failed check shows its own toast.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem playlistItem = playlist.isValidIndex(trackIndex)
                                       ? playlist.getItem(trackIndex)
                                       : null;
                if (playlistItem != null) {
                    // Live streams can't be used as ringtones:
                    if (playlistItem.getSource().isLiveStream()) {
                        String ringtoneType = ringtoneTypeName(type);
                        String text = getString(R.string.unable_to_set_live_stream, ringtoneType);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garvalix.maktaba.sawtiya.SetRingtoneService.AUDIO_ITEM", playlistItem);
                        intent.putExtra("com.garvalix.maktaba.sawtiya.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.garvalix.maktaba.sawtiya.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String ringtoneType = ringtoneTypeName(type);
            String text = getString(R.string.unable_to_set_no_external_storage, ringtoneType);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to a label; any other type throws
     * IllegalArgumentException, which current callers cannot reach because they pass only these
     * constants.
     */
    private String ringtoneTypeName(int type) {
        String ringtoneType;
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
                throw new IllegalArgumentException("Invalid type: " + type);                    
        }
        return ringtoneType;
    }
    
    /**
     * Builds an empty playlist with this screen's path and the stored modes, publishes it as the
     * manager's current playlist, then asks the manager to fill it from the four resource arrays
     * and save it afterward. The spinner stays until the receiver sees PLAYLIST_EXPANDED or an
     * expansion error.
     */
    final void expandPlaylist() {
        Intent intent = new Intent(
            "com.garvalix.maktaba.sawtiya.Audio60910.PlaylistManager.action.EXPAND",
            null,
            this.getApplicationContext(),
            Audio60910_PlaylistManager.class);

        final String path = "Audio60910/playlist_459540_503402_60910";
        
        final PlaylistMode shuffleMode = getShuffleMode();
        final RepeatMode repeatMode = getRepeatMode();
        final String className = this.getClass().getName();
        
        Playlist pl = new PlaylistBuilder(this)
            .setPath(path)
            .setExpandMode(ExpandMode.AUTOMATIC)
            .setPlaylistMode(shuffleMode)
            .setRepeatMode(repeatMode)
            .setActivityClass(className)
            .build();
        // If the builder returns null, a toast reports it and the existing list is redrawn.
        if (pl == null) {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
        else {
            Audio60910_PlaylistManager.setCurrentPlaylist(pl);
            
            intent.putExtra(
                "com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio60910_track_files);
            
            intent.putExtra(
                "com.garvalix.maktaba.sawtiya.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio60910_track_titles);
            
            intent.putExtra(
                "com.garvalix.maktaba.sawtiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio60910_track_descriptions);
            
            intent.putExtra(
                "com.garvalix.maktaba.sawtiya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio60910_track_types);
            
            intent.putExtra(
                "com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME",
                "Audio60910_playlist.json");
            
            intent.putExtra(
                "com.garvalix.maktaba.sawtiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
            
            startService(intent);
            
            showRefreshProgress();
        }
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports no telephony.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)
            this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Prefers the service's now-playing text, skipped when it is the no-track placeholder, with a
     * remote item's URI appended after a space. Without a service track it describes the local
     * current item, and an empty result falls back to "listening to" with the app title.
     */
    private Intent createShareIntent() {
        String text = "";

        if (audioService != null && audioService.hasTrack()) {
            String titleText = audioService.getNowPlayingText();
            if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, titleText);
            }
            
            AudioItem playingItem = audioService.getCurrentItem();
            if (playingItem != null && playingItem.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += playingItem.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = describeItem(playlist.getCurrentItem());
        }

        if (text.length() == 0) {
            text = getString(R.string.listening_to, MenuHelper.getAppTitle(this, themeResId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        
        return intent;
    }
    
    /**
     * Formats "title (artist, album, year)" with only the present parts. For example, title
     * "T", artist "A", no album and year "Y" give "T (A, Y)". Remote items get their URI
     * appended, and an item with no title uses its URI alone. With neither, the result is empty.
     */
    private String describeItem(AudioItem item) {
       String text;

       if (item != null) {
           text = item.getTitle();
           if (text != null && text.length() > 0) {
               String artist = item.getArtist();
               String album = item.getAlbum();
               String year = item.getYear();

               boolean haveArtist = (artist != null && artist.length() > 0);
               boolean haveAlbum = (album != null && album.length() > 0);
               boolean haveYear = (year != null && year.length() > 0);
               
               if (haveArtist || haveAlbum || haveYear)
               {
                   text += " (";
                   
                   if (haveArtist) {
                       text += artist;
                       if (haveAlbum) {
                           text += ", " + album;
                       }
                       if (haveYear) {
                           text += ", " + year;
                       }
                   }
                   else if (haveAlbum) {
                       text += album;
                       if (haveYear) {
                           text += ", " + year;
                       }
                   }
                   else if (haveYear) {
                       text += year;
                   }
                   
                   text += ")";
               }

               if (item.isRemote()) {
                   if (text.length() > 0) {
                       text += " ";
                   }
                   text += item.getUri();
               }
           }
           else {
               String uri = item.getUri();
               if (uri != null && uri.length() > 0) {
                   text = item.getUri();
               }
               else {
                   text = "";
               }
           }
       }
       else {
           text = "";
       }

       // Non-empty text is wrapped in the "listening to" string; empty text stays empty so callers
       // can apply their own fallback.
       return (text.length() > 0) ? getString(R.string.listening_to, text) : text;
    }

    private void showRefreshProgress() {
        // Without the menu item, the request is kept in progressPending until onCreateOptionsMenu
        // runs.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            this.progressPending = true;
        }
    }

    /**
     * Also drops a pending request, so onCreateOptionsMenu will not show the spinner later.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        this.progressPending = false;
    }

    /**
     * Enables the seek bar only when the service is on this playlist. Its maximum is the duration,
     * and a position or duration of -1 shows "0:00". While playing, seekUpdater is posted 1000 ms
     * later, and the change listener and buttons are refreshed on each call.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title comes from the service only when the view is not cached yet, which
                    // playTrack and onStop arrange.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setElapsedTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setElapsedTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
                
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Package-level bridges for receivers and helper classes. The setters that return a value
     * return what they just stored: null, 0 or false.
     */
    static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    static void refreshListFor(Audio60910 activity, ListView view) {
        activity.refreshList(view);
    }

    /**
     * The trace checks return constants and have no side effects.
     */
    static boolean isTraceEnabled() {
        return true;
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the cached file exists
     * on disk.
     */
    static boolean isTrackCached(Audio60910 activity, String uri) {
        return activity.cacheReference != null && uri != null && uri.length() > 0
            && new File(activity.cacheReference.getFilePath(uri)).exists();
    }

    // Carries the state of the service's playlist over to the given (new) playlist and hands it to the service:
    static void syncServicePlaylist(Audio60910 activity, Playlist playlist) {
        if (activity.audioService != null && playlist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginCompare();
                // When the service still holds this activity's current playlist object, only the
                // player state is copied to the new one.
                if (!servicePlaylist.isSameInstance(activity.playlist)) {
                    // A different service playlist that does not match the new one is left alone,
                    // and the service keeps it.
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int playerTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is used only if it still points at the playing item.
                    // Otherwise the item is looked up in the new playlist as the same track, then
                    // by URI.
                    if (playerTrack == -1
                        || !AudioItem.isSameTrack(servicePlaylist.getItem(playerTrack), activity.audioService.getCurrentItem())) {
                        AudioItem playingItem = activity.audioService.getCurrentItem();
                        if (playingItem != null) {
                            playerTrack = playlist.indexOf(playingItem);
                            if (playerTrack == -1) {
                                playerTrack = playlist.indexOfUri(playingItem.getUri());
                            }
                        }
                        else {
                            playerTrack = -1;
                        }
                    }
                    // An index not found in the new playlist leaves that playlist's own current
                    // index.
                    if (playlist.isValidIndex(playerTrack)) {
                        playlist.setCurrentIndex(playerTrack);
                    }
                }
                playlist.setPlayerState(activity.audioService.getState());
            }
            // Reached also when the service has no playlist; the new one is handed over either
            // way.
            activity.audioService.setPlaylist(playlist);
            activity.audioService.refresh();
        }
    }

    static void updatePlayPauseButtonsFor(Audio60910 activity, boolean isPlaying) {
        activity.updatePlayPauseButtons(isPlaying);
    }

    static boolean isSeekTraceEnabled() {
        return false;
    }

    static boolean isTextTraceEnabled() {
        return true;
    }

    static AudioItem clearPendingItem(Audio60910 activity) {
        activity.pendingItem = null;
        return null;
    }

    static boolean isCacheTraceEnabled() {
        return false;
    }

    static int resetTrackInfoScroll(Audio60910 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static InfoTask clearInfoTask(Audio60910 activity) {
        activity.infoTask = null;
        return null;
    }

    static void setElapsedTimeFor(Audio60910 activity, String time) {
        activity.setElapsedTime(time);
    }

    static void stopBlinking(Audio60910 activity) {
        // Acts only once the elapsed-time view exists, and makes the time visible after stopping
        // so it does not stay hidden from the blink.
        if (activity.timeBlinker != null && activity.timeElapsedView != null) {
            activity.timeBlinker.stop();
            activity.timeElapsedView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar if needed, sets progress to 0 and shows "0:00".
     */
    static void resetSeekBar(Audio60910 activity) {
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setElapsedTime("0:00");
    }

    static void startBlinking(Audio60910 activity) {
        if (activity.timeBlinker != null) {
            activity.timeBlinker.start();
        }
    }

    /**
     * Syncs both indicator icons with the stored modes, for use after the playlist is replaced.
     */
    static void updateModeIcons(Audio60910 activity) {
        activity.updateShuffleIcon(activity.getShuffleMode());
        activity.updateRepeatIcon(activity.getRepeatMode());
    }

    static void playFirstTrack(Audio60910 activity) {
        activity.playTrack(0);
    }

    static boolean clearPlaylistSync(Audio60910 activity) {
        activity.needsPlaylistSync = false;
        return false;
    }

    static AudioCacheStore clearCacheStore(Audio60910 activity) {
        activity.cacheStore = null;
        return null;
    }
}
