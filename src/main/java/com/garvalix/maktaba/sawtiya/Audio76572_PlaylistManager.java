package com.garvalix.maktaba.sawtiya;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio76572_PlaylistManager extends IntentService {

    private volatile PlaylistBuilder filesExpander;    // Expands the playlist structure
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistFileStore playlistStore;    // Loads and saves the playlist structure to a file
    private volatile boolean cancelled;
    private static Playlist currentPlaylist;    // A static variable to share the playlist with other classes

    public Audio76572_PlaylistManager() {
        super("Audio76572_PlaylistManager");
    }

    /**
     * @return Ref to the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Handles the load, expand and save actions on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.garvalix.maktaba.sawtiya.Audio76572.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME");
                final long maxFileAgeMillisecs = intent.getLongExtra(
                        "com.garvalix.maktaba.sawtiya.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxFileAgeMillisecs);

                    // The cancel check comes before the null check, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (filesExpander != null && filesExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast the loaded playlist to other activities and services
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.garvalix.maktaba.sawtiya.Audio76572.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast so receivers that
                            // call getCurrentPlaylist() see the new one.
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {    // file not found, stale, or error loading
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING, as set by
                        // loadPlaylist(). It is sent by name so receivers can tell a regeneration
                        // case from a failure.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.garvalix.maktaba.sawtiya.Audio76572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    }
                } else {    // bad filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.garvalix.maktaba.sawtiya.Audio76572.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The playlist structure
                final Playlist playlistStructure = currentPlaylist;
                final String playlistId;
                final int filesResid, titlesResid, descriptionsResid, trackTypesResid;
                final String filename;
                final boolean saveAfterExpanding;

                Playlist playlist = null;   // The expanded playlist

                if (playlistStructure != null) {
                    playlistId = playlistStructure.getId();
                    // All four resource ids should be supplied. A missing one defaults to 0, which
                    // Resources.getStringArray rejects with Resources.NotFoundException.
                    filesResid = intent.getIntExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResid = intent.getIntExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResid = intent.getIntExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResid = intent.getIntExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so saving is attempted, and savePlaylist()
                    // then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistStructure.getId());
                    } else if (playlistStructure != null) {
                        final Resources res = this.getResources();

                        if (res != null) {
                            filesExpander = new PlaylistBuilder(playlistStructure.getId(), playlistStructure.getTitle());

                            if (filesExpander != null) {
                                final String[] files = res.getStringArray(filesResid),
                                                titles = res.getStringArray(titlesResid),
                                                descriptions = res.getStringArray(descriptionsResid),
                                                trackTypeStrs = res.getStringArray(trackTypesResid);
                                // Expand the playlist
                                playlist = filesExpander.setDescription(playlistStructure.getDescription())
                                        .setAuthor(playlistStructure.getAuthor())
                                        .setCategory(playlistStructure.getCategory())
                                        .setLanguage(playlistStructure.getLanguage())
                                        .addTracks(files, titles, descriptions, trackTypeStrs)
                                        .build();
                            }
                        }

                    }

                    if (filesExpander != null && filesExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            // Broadcast the expanded playlist to other activities and services
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.garvalix.maktaba.sawtiya.Audio76572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The stored structure is replaced by the expanded playlist before the
                            // broadcast. A later EXPAND then starts from the expanded form.
                            setCurrentPlaylist(playlist);
                            expandedIntent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(expandedIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so listeners get the playlist
                        // without waiting for the file write.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {    // could not expand; a cancel before the build was reported above
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.garvalix.maktaba.sawtiya.Audio76572.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, filename);

            } else if ("com.garvalix.maktaba.sawtiya.Audio76572.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled by onStartCommand
            }
        }
    }

    /**
     * Loads the playlist from the file.
     * @param filename the name of the file containing the playlist structure
     * @param maxFileAgeMillisecs the maximum time between now and the file's modified time;
     *                            if the file is older than this threshold, the playlist's considered to be stale
     *                            and needs to be regenerated.  If not positive, it means the file isn't stale no matter how old it is.
     * @return the loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxFileAgeMillisecs) {
        Playlist playlist = null;
        playlistStore = new PlaylistFileStore();


        if (playlistStore != null) {
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);

                if (playlistStore.isCancelled() || playlistStore.isFailed()) {   // the loading was cancelled or interrupted
                    playlist = null;
                } else {
                    // The age is measured from the clock read before load() began, so time spent
                    // loading does not count. If lastModified is in the future, fileAge is
                    // negative.
                    final long fileAge = currentTimeMillis - playlistStore.timestamp;

                    // With the default of one day, a file modified 25 h ago is STALE and a
                    // negative age is also STALE. A max age of zero or less accepts any age.
                    if (maxFileAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxFileAgeMillisecs)) {
                        // file is old and needs to be regenerated
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, since it is a subclass
                // and would otherwise be swallowed as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }


        return playlist;
    }

    /**
     * Saves the playlist to the file.
     * @param playlist the playlist to save
     * @param filename the name of the file to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input never touches the store. It only reports ERROR_SAVING with the
        // filename given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new PlaylistFileStore(playlist);


            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.garvalix.maktaba.sawtiya.Audio76572.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * @return true if the file is currently being expanded by this class
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reflects the last persisted status, not whether a service instance is alive.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if the file is currently being loaded or expanded by this class
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if the file is currently being saved or expanded by this class
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The store is left running while SAVING so an in-progress write is not cut off. The
        // expander is cancelled regardless.
        if (status != PlaylistStatus.SAVING && playlistStore != null
                && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = TaskState.CANCELLED;  // Cancel unconditionally, unless writing it out
        }

        if (filesExpander != null && (filesExpander.isRunning() || filesExpander.isPending())) {
            filesExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles intent to cancel the loading or expansion.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here, not in onHandleIntent, because this runs on the main thread and
        // can flag a load or expand that is already running on the worker thread. If it only
        // reached onHandleIntent, it would wait behind that work.
        if (intent != null && "com.garvalix.maktaba.sawtiya.Audio76572.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (playlistStore != null) {
                playlistStore.state = TaskState.CANCELLED;
            }

            if (filesExpander != null) {
                filesExpander.cancel();
            }

            // Stopping the service destroys it once its queue is drained, and onDestroy() then
            // cancels any remaining tasks.
            stopSelf();
        }

        // Cancel intents are still passed to super and queued, so onHandleIntent receives them too
        // and ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param context the context whose shared preferences hold the status
     * @return the last status of loading, expanding, or saving the playlist,
     *              or UNKNOWN if not set.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context
                .getSharedPreferences("com.garvalix.maktaba.sawtiya.Audio76572.PlaylistManager", MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a stored name that is not a constant.
            // Renaming a PlaylistStatus constant breaks reading values written earlier.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio76572_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * The field is set first because broadcastError() sends status.name(). Always call setStatus()
     * before broadcastError().
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.garvalix.maktaba.sawtiya.Audio76572.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so a readStatus() call from another component
                // right after sees the new value. The preferences name must match readStatus().
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error carrying the current status.
     * @param filename the file to broadcast
     * @param playlistId the ID of the playlist to broadcast
     */
    private void broadcastError(String filename, String playlistId) {
        // Only non-null filename and playlist id are attached, so receivers must treat both extras
        // as optional.
        Intent intent = new Intent();
        intent.setAction("com.garvalix.maktaba.sawtiya.Audio76572.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(intent);
    }

}
