/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome as a broadcast in the default category. onHandleIntent dispatches on the action.
 * LOAD reads a stored playlist through PlaylistFileStore and rejects it when it is too old. EXPAND
 * rebuilds the shared current playlist with extra tracks taken from string-array resources, and
 * SAVE writes that playlist back to a file. Each step records its PlaylistStatus both in a field
 * and in private SharedPreferences, so the static readStatus helpers can check progress from any
 * context. A CANCEL intent is caught early in onStartCommand, which flags the running work and
 * stops the service.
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

public class Audio60912_PlaylistManager extends IntentService {
    /**
     * Preferences file and key for the persisted status; readStatus and setStatus must use the
     * same pair.
     */
    private static final String PREFS_NAME = "com.garvalix.maktaba.sawtiya.Audio60912.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Request actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.garvalix.maktaba.sawtiya.Audio60912.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.garvalix.maktaba.sawtiya.Audio60912.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.garvalix.maktaba.sawtiya.Audio60912.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.garvalix.maktaba.sawtiya.Audio60912.PlaylistManager.action.CANCEL";

    /**
     * LOADED, EXPANDED and SAVED report success. NOT_LOADED reports a load that returned no
     * playlist without being cancelled. ERROR covers bad input, failures and cancellations.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.garvalix.maktaba.sawtiya.Audio60912.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.garvalix.maktaba.sawtiya.Audio60912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.garvalix.maktaba.sawtiya.Audio60912.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.garvalix.maktaba.sawtiya.Audio60912.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.garvalix.maktaba.sawtiya.Audio60912.PlaylistManager.broadcast.ERROR";

    /**
     * Unlike the action names, these extra keys have no Audio60912 segment.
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
     * One day. Used when a LOAD intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static, so the playlist outlives this service instance; it is what EXPAND extends and SAVE
     * writes. It is replaced only by a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * File task of the latest load or save. It is volatile because onStartCommand and onDestroy
     * may mark it cancelled on the main thread while onHandleIntent uses it on the worker thread.
     */
    private volatile PlaylistFileStore storage;
    /**
     * Builder of the latest expand, kept so that a cancel can reach it while it is building.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never cleared. After that, later LOAD requests with a
     * filename and EXPAND requests with a current playlist in this instance end as cancelled.
     */
    private volatile boolean cancelled   = false;
    /**
     * Copy of the last status written by setStatus; broadcasts read this field rather than the
     * preferences.
     */
    private volatile PlaylistStatus status      = PlaylistStatus.UNKNOWN;
    
    
    
    /**
     * Returns the playlist only when it is fresh; otherwise it returns null and leaves the reason
     * in status. The clock is read before load, so time spent loading does not count toward the
     * age. A maxAgeMillis of zero or less turns the age check off, and a negative age (a timestamp
     * later than now) counts as stale. Example: with the one-day default of 86,400,000 ms, a file
     * saved 90,000,000 ms ago gives STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        
        storage = new PlaylistFileStore();
        if (storage != null) {
            try {
                long currentTime = System.currentTimeMillis();                    
                storage.load(this, filename);
                // A cancelled or failed load sets no status here and leaves LOADING in place.
                // onHandleIntent then reports the cancel, or sends NOT_LOADED carrying LOADING.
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
     * Works from any context without a running manager and returns UNKNOWN if nothing was ever
     * stored. The stored text must be a PlaylistStatus constant name, as setStatus writes, or
     * valueOf throws IllegalArgumentException.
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
        return Audio60912_PlaylistManager.currentPlaylist;
    }



    /**
     * Replaces the playlist that EXPAND and SAVE work on; no status change or broadcast follows.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
        return;
    }






    /**
     * A null playlist (SAVE before any successful load or expand) or a null or empty filename
     * gives ERROR_SAVING and an ERROR broadcast without touching storage. Otherwise the status
     * goes SAVING, then SAVED with a SAVED broadcast, or ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null  ||  filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the store exists, so onDestroy, which leaves storage alone while
        // the status is SAVING, does not mark this write cancelled.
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
     * commit() writes synchronously, so a readStatus call right afterwards sees the new value; its
     * boolean result is ignored.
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
     * Sends the current status name, so callers must set the status first. The filename and
     * playlist ID extras are added only when they are non-null.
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
     * These helpers read only the persisted status. A LOADING or EXPANDING left by a run that
     * never finished keeps them returning true until a later setStatus.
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
     * The name passed here labels the IntentService worker thread.
     */
    public Audio60912_PlaylistManager() {
        super("Audio60912_PlaylistManager");        
    }


 
    @Override
    public void onCreate() {
        super.onCreate();   
    }
    
    

 
    @Override
    public void onDestroy() {
        // A store is marked cancelled only while no save is under way. Any pending or running
        // builder is always cancelled.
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
     * Runs on the worker thread, one intent at a time in arrival order; a null intent is ignored.
     */
    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day; an explicit 0 turns off the age check in
                // loadPlaylist.
                long   maxAge   = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS
                );
                if (filename != null  &&  ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // A cancel outranks a result, so even a fresh playlist is dropped if CANCEL
                    // arrived in the meantime. The expander check also catches a builder left
                    // cancelled by an earlier expand.
                    if (cancelled  ||  (storage != null  &&  storage.isCancelled())  ||  (
                        expander != null  &&  expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist changes only on this path, so a stale, missing
                            // or failed file keeps the previous playlist in place.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        } 

                    } else {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING after a failed or cancelled store.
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
                
                // Read once, so the build and every report below use the same playlist.
                Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
 
                if (oldPlaylist != null) {
                    String oldPlaylistId        = oldPlaylist.getId();
                    // The four IDs name string arrays that the builder takes as parallel lists of
                    // filenames, titles, descriptions and track types; a missing extra gives 0.
                    int    filenamesResId       = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int    titlesResId          = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int    descriptionsResId    = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int    trackTypesResId      = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);                     
                    String filename             = intent.getStringExtra(EXTRA_FILENAME);
                    boolean   saveAfterExpand   = true;                

                    // A save needs the flag set and a filename that is not empty. A null filename
                    // with the flag set still reaches savePlaylist, which then reports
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
                            // The new playlist keeps the old ID, title, description, category,
                            // image and tags, and gains the tracks from the arrays.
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

                    // If the builder was cancelled, the result is discarded even when build
                    // returned a playlist, and the current playlist stays as it was.
                    if (expander != null  &&  expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
 
                    } else if (newPlaylist != null) {
                        // EXPANDED is broadcast before any save, so after a requested save the
                        // persisted status ends as SAVED or ERROR_SAVING, not EXPANDED.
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
                // SAVING is set before any check; savePlaylist replaces it with ERROR_SAVING when
                // the playlist or filename is missing.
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
     * Runs on the main thread as each intent arrives, before it is queued for the worker, so a
     * CANCEL takes effect while an earlier request is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
 
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled  = true;
                // Marks the live store and builder so that their work can stop. stopSelf ends the
                // service, and onDestroy then cancels anything still pending or running.
                if (this.storage != null) this.storage.state = TaskState.CANCELLED; 
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
 
        // CANCEL is still passed on to be queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }     
}
