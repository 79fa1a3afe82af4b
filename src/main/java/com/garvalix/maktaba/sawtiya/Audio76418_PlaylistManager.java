/*
 * Handles load, expand and save requests for playlists in sequence on a worker thread, and answers
 * each one with a broadcast in the default category. LOAD goes through PlaylistFileStore and keeps
 * the file only if it is within the maximum age. EXPAND copies the shared current playlist's
 * metadata into a PlaylistBuilder and adds tracks from resource string arrays. SAVE writes the
 * current playlist to a named file. Each step's PlaylistStatus is kept in a field and committed to
 * private SharedPreferences, where the static query helpers read it. CANCEL is handled as soon as
 * it arrives in onStartCommand: it sets a flag, cancels live tasks and stops the service.
 */
package com.garvalix.maktaba.sawtiya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio76418_PlaylistManager extends IntentService {
    /**
     * Name and key under which setStatus stores, and readStatus reads, the status.
     */
    private static final String PREFS_NAME = "com.garvalix.maktaba.sawtiya.Audio76418.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Requests dispatched by onHandleIntent; CANCEL takes effect in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.garvalix.maktaba.sawtiya.Audio76418.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.garvalix.maktaba.sawtiya.Audio76418.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.garvalix.maktaba.sawtiya.Audio76418.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.garvalix.maktaba.sawtiya.Audio76418.PlaylistManager.action.CANCEL";

    /**
     * Success broadcasts are LOADED, EXPANDED and SAVED. NOT_LOADED means no playlist came back
     * and no cancel occurred. ERROR is sent for bad input, failures and cancellations.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.garvalix.maktaba.sawtiya.Audio76418.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.garvalix.maktaba.sawtiya.Audio76418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.garvalix.maktaba.sawtiya.Audio76418.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.garvalix.maktaba.sawtiya.Audio76418.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.garvalix.maktaba.sawtiya.Audio76418.PlaylistManager.broadcast.ERROR";

    /**
     * These extra keys leave out the Audio76418 segment that the action names carry.
     */
    private static final String EXTRA_FILENAME = "com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.garvalix.maktaba.sawtiya.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.garvalix.maktaba.sawtiya.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.garvalix.maktaba.sawtiya.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.garvalix.maktaba.sawtiya.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.garvalix.maktaba.sawtiya.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvalix.maktaba.sawtiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvalix.maktaba.sawtiya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvalix.maktaba.sawtiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * One day; applies when LOAD carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Shared by every instance of this class. EXPAND builds on it and SAVE writes it; only a
     * successful load or expand, or setCurrentPlaylist, replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Store used by the most recent load or save. It is volatile since the main thread may set its
     * state to CANCELLED while the worker thread is using it.
     */
    private volatile PlaylistFileStore storage;
    /**
     * Builder from the most recent expand, reachable by a cancel while it runs.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Becomes true on CANCEL and is never reset here. Subsequent LOAD requests with a filename and
     * EXPAND requests with a current playlist then end as cancelled for this instance.
     */
    private volatile boolean cancelled   = false;
    /**
     * In-memory copy of the last status set; the error and not-loaded broadcasts send this value.
     */
    private volatile PlaylistStatus status      = PlaylistStatus.UNKNOWN;
    
    
    
    /**
     * Produces a playlist only when the file is fresh enough; otherwise it returns null with
     * status telling why. Age is measured from a time read before the load starts. maxAgeMillis of
     * zero or less disables the check, and a timestamp in the future makes the file stale.
     * Example: limit 86,400,000 ms and a file saved 100,000,000 ms ago gives age above the limit,
     * so STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        
        storage = new PlaylistFileStore();
        if (storage != null) {
            try {
                long currentTime = System.currentTimeMillis();                    
                storage.load(this, filename);
                // A cancelled or failed store sets no status here, leaving LOADING. The caller
                // then reports the cancel, or sends NOT_LOADED with LOADING.
                if (! storage.isCancelled()  &&  ! storage.isFailed()) {
                    long age = currentTime - storage.timestamp;
                    if (maxAgeMillis > 0  &&  (age < 0  ||  age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = storage.getPlaylist(this);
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
        
        return result;
    }



    /**
     * Needs only a context, not a running manager, and gives UNKNOWN if no status was ever stored.
     * valueOf throws IllegalArgumentException unless the stored text is a PlaylistStatus constant
     * name, which setStatus always writes.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus  status      = PlaylistStatus.UNKNOWN;
        SharedPreferences   prefs   = context.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE
        );
        if (prefs != null  &&  prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()) 
            );
        }
        
        return status;
    }



    static Playlist getCurrentPlaylist() {
        return Audio76418_PlaylistManager.currentPlaylist;
    }



    /**
     * Sets the playlist used by EXPAND and SAVE without changing status or broadcasting.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
        return;
    }






    /**
     * When the playlist is null (a SAVE before any load or expand succeeded) or the filename is
     * null or empty, it sets ERROR_SAVING and sends ERROR without creating a store. Otherwise the
     * status runs SAVING, then SAVED with a SAVED broadcast; an IOException gives ERROR_SAVING and
     * an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null  ||  filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is in place before the store is created, so onDestroy will not mark this store
        // cancelled.
        setStatus(PlaylistStatus.SAVING);  
        storage = new PlaylistFileStore(playlist);
        if (storage == null) return;

        try {
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

        return;
    }


 
    /**
     * Because commit() writes before returning, readStatus from any context sees the update at
     * once; the success flag it returns is not checked.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences   sharedPrefs = getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE
        );
        if (sharedPrefs != null) {
            SharedPreferences.Editor   editor  = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }
  


    /**
     * The status extra is taken from the field, so the status must be set before this call.
     * Filename and playlist ID are included only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intent);
        return;
    }



 
    /**
     * These checks use the persisted value alone, so a LOADING or EXPANDING from an interrupted
     * run still reads as true until setStatus runs again.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }



 
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus  status  = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }



 
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus  status  = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }



    /**
     * Names the worker thread that IntentService creates.
     */
    public Audio76418_PlaylistManager() {
        super("Audio76418_PlaylistManager");        
    }


 
    @Override
    public void onCreate() {
        super.onCreate();   
    }
    
    

 
    @Override
    public void onDestroy() {
        // The store's state is set to CANCELLED only when no save is in progress. A pending or
        // running builder is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null) {
                if (storage.isPending()  ||  storage.isRunning()) {
                    storage.state = TaskState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending()  ||  expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }



 
    /**
     * IntentService calls this on its worker thread, once per queued intent in order; null intents
     * are skipped.
     */
    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; a value of 0 makes loadPlaylist skip the
                // age check.
                long   maxAge   = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS
                );
                if (filename != null  &&  ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked first, so a successfully loaded playlist is
                    // discarded after a CANCEL. A builder still marked cancelled from an earlier
                    // expand also counts.
                    if (cancelled  ||  (storage != null  &&  storage.isCancelled())  ||  (
                        expander != null  &&  expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only this branch updates the shared playlist, so a stale, missing or
                            // unreadable file leaves the old one in use.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        } 

                    } else {
                        // The status extra holds what loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the store failed or was cancelled.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Taken once so the build and all reports refer to the same playlist.
                Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
 
                if (oldPlaylist != null) {
                    String oldPlaylistId        = oldPlaylist.getId();
                    // Resource IDs of four string arrays, passed to the builder as parallel
                    // filenames, titles, descriptions and track types; each defaults to 0 when
                    // absent.
                    int    filenamesResId       = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int    titlesResId          = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int    descriptionsResId    = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int    trackTypesResId      = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);                     
                    String filename             = intent.getStringExtra(EXTRA_FILENAME);
                    boolean   saveAfterExpand   = true;                

                    // Saving happens only with the flag true and a non-empty filename. A null
                    // filename with the flag true goes on to savePlaylist, which reports
                    // ERROR_SAVING.
                    if ("".equals(filename)  ||  ! intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpand = false;
                    } 

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.getId());

                    } else if (oldPlaylist != null) {
                        Resources   resources   = getResources();
                        
                        if (resources != null) {
                            // The result reuses the old playlist's ID, title, description,
                            // category, image and tags, and adds the resource tracks.
                            expander = new PlaylistBuilder(
                                oldPlaylist.getId(), oldPlaylist.getTitle()
                            );
                            if (expander != null) {
                                String[] filenames  = resources.getStringArray(filenamesResId);
                                String[] titles     = resources.getStringArray(titlesResId);
                                String[] descriptions   = resources.getStringArray(descriptionsResId);
                                String[] media = resources.getStringArray(trackTypesResId);
                                newPlaylist = expander
                                    .setDescription(oldPlaylist.getDescription())
                                    .setCategory(oldPlaylist.getCategory())
                                    .setImage(oldPlaylist.getImage())
                                    .setTags(oldPlaylist.getTags())
                                    .addTracks(filenames, titles, descriptions, media)
                                    .build();
                            }
                        }
                    }

                    // A cancelled builder voids its result even if build returned one, so
                    // currentPlaylist is not replaced.
                    if (expander != null  &&  expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
 
                    } else if (newPlaylist != null) {
                        // The EXPANDED broadcast precedes the optional save, after which the
                        // stored status reads SAVED or ERROR_SAVING instead of EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        
                        if (saveAfterExpand) {
                            savePlaylist(newPlaylist, filename);
                        }
                        
                    } else if (!cancelled) {    // a cancel before the build was reported above
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
 
            } else if (ACTION_SAVE.equals(action)) {
                // Set before checks; savePlaylist changes it to ERROR_SAVING when there is no
                // current playlist or no filename.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            } 
        }

        return;
    }



 
    /**
     * Called on the main thread for every intent before it is queued, which lets CANCEL act while
     * the worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
 
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled  = true;
                // Signals the current store and builder to stop. stopSelf then shuts the service
                // down, and onDestroy cancels whatever is still pending or running.
                if (this.storage != null) this.storage.state = TaskState.CANCELLED; 
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
 
        // The CANCEL intent is forwarded like any other, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }     
}
