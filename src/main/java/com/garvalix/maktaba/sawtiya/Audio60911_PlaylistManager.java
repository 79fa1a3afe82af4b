/*
 * Handles requests to load, expand and save a playlist, running them in order on the IntentService
 * worker thread and announcing each result by broadcast with CATEGORY_DEFAULT. A load that
 * succeeds, or an expand, publishes its playlist in the static currentPlaylist, which expand and
 * save take as their input, so a load or setCurrentPlaylist must come first. Progress is recorded
 * by setStatus in both the status field and this class's SharedPreferences file, where readStatus
 * and the is... helpers read it from any component. Cancel intents are intercepted in
 * onStartCommand on arrival, raising the cancelled flag and cancelling the active store or
 * builder, and the handler consults these once its work ends.
 */
package com.garvalix.maktaba.sawtiya;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio60911_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names carry this class's prefix, but the EXTRA_ keys below have none
     * and are the same in every playlist manager class.
     */
    public final static String ACTION_LOAD_PLAYLIST = "com.garvalix.maktaba.sawtiya.Audio60911.PlaylistManager.action.LOAD";
    public final static String ACTION_EXPAND_PLAYLIST = "com.garvalix.maktaba.sawtiya.Audio60911.PlaylistManager.action.EXPAND";
    public final static String ACTION_SAVE_PLAYLIST = "com.garvalix.maktaba.sawtiya.Audio60911.PlaylistManager.action.SAVE";
    public final static String ACTION_CANCEL_TASK = "com.garvalix.maktaba.sawtiya.Audio60911.PlaylistManager.action.CANCEL";

    public final static String BROADCAST_PLAYLIST_LOADED = "com.garvalix.maktaba.sawtiya.Audio60911.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.garvalix.maktaba.sawtiya.Audio60911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = "com.garvalix.maktaba.sawtiya.Audio60911.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = "com.garvalix.maktaba.sawtiya.Audio60911.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = "com.garvalix.maktaba.sawtiya.Audio60911.PlaylistManager.broadcast.ERROR";

    public final static String EXTRA_FILENAME = "com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.garvalix.maktaba.sawtiya.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_PLAYLIST_ID = "com.garvalix.maktaba.sawtiya.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_FILES_RES_ID = "com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.garvalix.maktaba.sawtiya.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.garvalix.maktaba.sawtiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.garvalix.maktaba.sawtiya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.garvalix.maktaba.sawtiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_STATUS = "com.garvalix.maktaba.sawtiya.PlaylistManager.extra.STATUS";

    /**
     * Each manager class keeps its status in its own preferences file, so readStatus here never
     * sees another class's status.
     */
    private final static String PREFERENCES_NAME = "com.garvalix.maktaba.sawtiya.Audio60911.PlaylistManager";
    private final static String PREF_STATUS = "STATUS";

    /**
     * Static, so it is one value for all instances of this class in the process and survives the
     * service being destroyed; the other manager classes keep separate ones.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned on the worker thread while onStartCommand and onDestroy read them from the main
     * thread to cancel the current task, hence volatile.
     */
    private volatile PlaylistFileStore storage;
    private volatile PlaylistBuilder expander;
    /**
     * Only a cancel intent sets this flag and nothing in this class resets it, so later loads and
     * expands on the same instance all report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirror of the last status passed to setStatus, starting at UNKNOWN; error and NOT_LOADED
     * broadcasts take their EXTRA_STATUS from it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio60911_PlaylistManager() {
        super("Audio60911_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the file's playlist only when the load succeeds and passes the age test; in every
     * other case it returns null with the reason in status (STALE, NOT_FOUND or ERROR_LOADING).
     * The new store goes into the field first so a cancel intent can mark it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist thisPlaylist = null;
        storage = new PlaylistFileStore();
        if (storage != null) {
            try {
                // Sampling the clock before load keeps the loading time out of the computed age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.isFailed()) {        // Skip when cancelled
                    long age = now - storage.timestamp;
                    // Zero or a negative maxAge disables the test. Otherwise, with the one-day
                    // default of 86,400,000 ms, a timestamp 100,000,000 ms old is stale and yields
                    // null, one 60,000 ms old is accepted as FRESH, and a timestamp later than now
                    // (negative age) is also stale.
                    if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs)))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        thisPlaylist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return thisPlaylist;
    }

    /**
     * Returns UNKNOWN until some status has been committed to this class's preferences. A stored
     * string that is not an exact PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus state = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
            String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            state = PlaylistStatus.valueOf(statusStr);
        }
        return state;
    }

    /**
     * Sets the playlist that later expand and save requests use; a null here makes both report an
     * error.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio60911_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves through a new PlaylistFileStore and announces PLAYLIST_SAVED with the filename on
     * success. If the playlist is null, the filename is null or empty, or save throws IOException,
     * status becomes ERROR_SAVING and an ERROR broadcast goes out.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // While SAVING is the status, onDestroy does not cancel this store, so the write can
            // complete.
            setStatus(PlaylistStatus.SAVING);
            storage = new PlaylistFileStore(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is updated before the name is persisted with commit, a synchronous write, so
     * readStatus elsewhere sees the new status once this returns. Any broadcast that reports
     * status must follow the setStatus call, since it reads the field.
     */
    private void setStatus(PlaylistStatus state) {
        status = state;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The ERROR broadcast always carries EXTRA_STATUS; EXTRA_FILENAME and EXTRA_PLAYLIST_ID appear
     * only for non-null arguments.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        sendBroadcast(broadcastIntent);
    }

    /**
     * These checks use the committed preference value, not the instance field, so any component
     * holding a ContextWrapper can poll the service's progress.
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus state = readStatus(cw);
        boolean expanding = state == PlaylistStatus.EXPANDING;
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus state = readStatus(cw);
        boolean working = (state == PlaylistStatus.LOADING) || (state == PlaylistStatus.EXPANDING);
        return working;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus state = readStatus(cw);
        boolean working = (state == PlaylistStatus.SAVING) || (state == PlaylistStatus.EXPANDING);
        return working;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancels a running or pending store only when no save is in progress, so saves are left
        // to complete; an active builder is cancelled in all cases.
        if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isRunning() || storage.isPending()))
            storage.state = TaskState.CANCELLED;

        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Called on the worker thread for each queued intent in turn. Every branch first records a
     * working status, then a final one, and broadcasts the outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day is used as the maximum age when the intent omits it.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Any cancel signal, whether the flag, the store or a builder left from a
                    // previous expand, turns the result into CANCELLED_LOADING even if a playlist
                    // was returned.
                    boolean cancel = cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled());
                    if (cancel) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) { // Notify UI
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // No playlist and no cancel: the broadcast passes on the status
                        // loadPlaylist left, for example STALE when the file was too old.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename is rejected before any store is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // The expanded playlist copies the current one's ID, title, category, description
                // and image and gains tracks from four string-array resources.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Captured before playlist can be set to null, so the error broadcasts below
                    // can still name the playlist.
                    String playlistID = playlist.getId();
                    // An absent resource extra gives ID 0; getStringArray throws
                    // Resources.NotFoundException for an ID with no resource.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The empty-string test passes for null, so a null filename with the flag true
                    // still calls savePlaylist, which then reports ERROR_SAVING; an empty filename
                    // disables the save.
                    final boolean saveAfterExpand = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // If a cancel came in before expansion began, nothing is built and
                    // CANCELLED_EXPANDING is reported right away.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        playlist = null;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new PlaylistBuilder(playlist.getId(), playlist.getTitle());
                            if (expander != null) {
                                String[] filesArr = res.getStringArray(filesResID);
                                String[] titlesArr = res.getStringArray(titlesResID);
                                String[] descriptionsArr = res.getStringArray(descriptionsResID);
                                String[] trackTypesArr = res.getStringArray(trackTypesResID);

                                // The builder sits in the field during the build, so a cancel
                                // intent arriving now can cancel it.
                                playlist = expander.setCategory(playlist.getCategory())
                                        .setDescription(playlist.getDescription())
                                        .setImage(playlist.getImage())
                                        .addTracks(filesArr, titlesArr, descriptionsArr, trackTypesArr)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // A cancel that hit the builder mid-build takes precedence over the playlist
                    // it returned.
                    boolean cancel = (expander != null) && expander.isCancelled();
                    if (cancel) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {
                        // The expansion is published and announced before the optional save, so a
                        // save failure afterwards replaces EXPANDED with ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) { // Notify UI
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // Optionally save the expanded playlist
                        if (saveAfterExpand)
                            savePlaylist(playlist, filename);
                    } else if (!cancelled) {    // a cancel before the build was reported above
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // No current playlist to expand, so neither filename nor ID is attached to the
                    // error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {    // Save the current playlist in the filename stored in the intent extras
                // savePlaylist repeats SAVING and reports ERROR_SAVING when currentPlaylist is
                // null.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL_TASK.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when each intent is delivered, before queuing, so a cancel reaches a
     * task the worker thread is still running. The cancel intent is then queued through super like
     * any other, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL_TASK.equals(intent.getAction()))) {
            cancelled = true;
            if (storage != null)
                storage.state = TaskState.CANCELLED;

            if (expander != null)
                expander.cancel();

            // The stop triggers onDestroy, which checks the store and builder once more.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
