/*
 * Android service that holds the in-memory audio cache map and hands work on it to other
 * components: AudioCacheSaver and AudioCacheLoader write the map to a file and read it back,
 * FileDownloader fetches entries, and FileDeleteTask removes their files. Those workers report
 * back through broadcasts, which the three receivers registered in onCreate apply to this
 * service's package-visible fields. The fields savingFile, loadingFile, pendingSaveFile and
 * pendingLoadFile work together so that switching cache files saves the current one before loading
 * the next. Results reach the rest of the app through the broadcast helpers at the end, and
 * AudioCacheStore calls are forwarded to the current map.
 */
package com.garvalix.maktaba.sawtiya;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {

	/**
	 * Name of the file a save is running for, or empty; saveCache skips a second save of the same
	 * name until a saver result clears it. Stays null until onCreate sets it.
	 */
	String savingFile;
	/**
	 * Same role as savingFile for AudioCacheLoader, checked by loadCache and cleared by the loader
	 * receiver.
	 */
	String loadingFile;
	/**
	 * File the current map was loaded from; requestCache saves to it before loading another file,
	 * and onDestroy saves to it on shutdown.
	 */
	String pendingSaveFile = "";
	/**
	 * File waiting to be loaded after the save of pendingSaveFile ends; the saver receiver starts
	 * it and clears it.
	 */
	String pendingLoadFile = "";
	
	boolean saving = false;
	boolean loading = false;
	
	/**
	 * Replaced whole by the loader receiver when a file loads and set to null in onDestroy, which
	 * is why the proxy methods below check it.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	private final Handler handler = new android.os.Handler();
	/**
	 * Filled only by setListener; the map keeps its own listener.
	 */
	CacheListener listener;
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public void onCreate() {
		// A null map or the shared AudioCacheMap.EMPTY is replaced before setListener, so the
		// listener never lands on the shared empty instance.
		if(cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new ServiceCacheListener(this));
		// Register download receiver
		if(downloaderReceiver == null) {
			IntentFilter downloadFilter = new IntentFilter("com.garvalix.maktaba.sawtiya.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.garvalix.maktaba.sawtiya.FileDownloader.broadcast.DOWNLOADING");
			downloadFilter.addAction("com.garvalix.maktaba.sawtiya.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.garvalix.maktaba.sawtiya.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if(downloaderReceiver != null) {
				registerPrivateReceiver(downloaderReceiver, downloadFilter);
			}
		}
		// Register save receiver
		if(saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.garvalix.maktaba.sawtiya.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.garvalix.maktaba.sawtiya.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.garvalix.maktaba.sawtiya.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if(saverReceiver != null) {
				registerPrivateReceiver(saverReceiver, saverFilter);
				// Registering the saver resets the save state, so no leftover savingFile makes
				// saveCache skip that name.
				saving = false;
				savingFile = "";
			}
		}
		// Register load receiver
		if(loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.garvalix.maktaba.sawtiya.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.garvalix.maktaba.sawtiya.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.garvalix.maktaba.sawtiya.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if(loaderReceiver != null) {
				registerPrivateReceiver(loaderReceiver, loaderFilter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	private void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 the receivers are registered with RECEIVER_NOT_EXPORTED so broadcasts from
		// other apps don't reach them; older releases lack that flag and use the two-argument
		// call.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// The receivers go first, and this also resets savingFile to empty, so the saveCache call
		// below is not skipped as a duplicate of a running save. Its result arrives after the
		// saver receiver is gone.
		if(downloaderReceiver != null) {			
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {			
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if(loaderReceiver != null) {			
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// The intent carrying the map is started before cache is detached and set to null below.
		saveCache(pendingSaveFile);
		if(cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind when clients bind again.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		// Start service
		if(action.equals("com.garvalix.maktaba.sawtiya.AudioCache.action.START")) {
			// nothing to do
		}
		// Save cache
		else if(action.equals("com.garvalix.maktaba.sawtiya.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.FILENAME");
			// A missing or empty FILENAME falls back to the default cache file; the LOAD_CACHE
			// branch does the same.
			if(filename == null || filename.length() == 0) {
				filename = "com.garvalix.maktaba.sawtiya_cache.dat";
			}
			// Saving here goes straight to saveCache and leaves pendingSaveFile untouched.
			saveCache(filename);
		}
		// Load cache
		else if(action.equals("com.garvalix.maktaba.sawtiya.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.FILENAME");
			if(filename == null || filename.length() == 0) {
				filename = "com.garvalix.maktaba.sawtiya_cache.dat";
			}
			// Loading here bypasses requestCache, so when LOADED arrives the map held now is
			// replaced without first being saved.
			loadCache(filename);
		}
		// Set cache item
		else if(action.equals("com.garvalix.maktaba.sawtiya.AudioCache.action.SET_ITEM")) {
			// nothing to do
		}
		// Download file
		else if(action.equals("com.garvalix.maktaba.sawtiya.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.garvalix.maktaba.sawtiya.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.garvalix.maktaba.sawtiya.extra.AUTOPLAY", false);
			downloadFile(uri, overwrite, autoplay);
		}
		// Delete cache item
		else if(action.equals("com.garvalix.maktaba.sawtiya.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI");
			deleteCached(uri);
		}
		// START_NOT_STICKY: Android does not restart the service after killing it unless intents
		// are still pending.
		return Service.START_NOT_STICKY;
	}
	
	private void saveCache(String filename) {
		// Skips an empty name, a missing map, and a name already in savingFile. The map travels as
		// a parcelable extra, so cache must hold an AudioCacheMap here or the cast throws.
		if(filename != null && filename.length() > 0) {
			if(cache != null && !filename.equals(savingFile)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				intent.putExtra("com.garvalix.maktaba.sawtiya.extra.AUDIO_CACHE",(AudioCacheMap)cache);
				intent.putExtra("com.garvalix.maktaba.sawtiya.extra.FILENAME", filename);
				// State is set before startService, so a repeated call for the same file is
				// ignored until its result arrives.
				saving = true;
				savingFile = filename;
				startService(intent);
			}
		}
	}
	
	/**
	 * The saver receiver also calls this to start a queued load. Unlike saveCache it sends only
	 * the file name; the loader returns the new map in its LOADED broadcast.
	 */
	final void loadCache(String filename) {
		if(filename != null && filename.length() > 0) {
			if(cache != null && !filename.equals(loadingFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.garvalix.maktaba.sawtiya.extra.FILENAME",filename);
				loading = true;
				loadingFile = filename;
				startService(intent);
				// Starting the queued file clears pendingLoadFile, so the saver receiver won't
				// start it a second time.
				if(filename.equals(pendingLoadFile)) {
					pendingLoadFile = "";
				}
			}			
		}
	}
	
	/**
	 * Switches the service to another cache file. Example: with a.dat loaded, requesting b.dat
	 * queues b.dat and saves a.dat, and when that save ends in any way the saver receiver loads
	 * b.dat. Requesting a.dat again only clears the queue, and with nothing loaded yet the file
	 * loads at once.
	 */
	public final void requestCache(String filename) {
		if(filename != null && filename.length() > 0) {
			// A cache file is already loaded: save it first, load $filename afterwards
			if(pendingSaveFile != null && pendingSaveFile.length() != 0) {
				if(!filename.equals(pendingSaveFile)) {
					pendingLoadFile = filename;
					// If a save of this same file is already running, saveCache skips it, but
					// pendingLoadFile stays set and is loaded when that save ends.
					saveCache(pendingSaveFile);
				}
				// $filename is the one already loaded
				else {
					pendingLoadFile = "";
				}
			}
			// Nothing loaded yet, load directly
			else {
				loadCache(filename);
			}
		}
	}
	
	/**
	 * <p>Cancel an active download</p>
	 * @param id ID of the cache item representing this download
	 */
	public final void cancelDownload(String id) {
		if(cache != null && id != null && id.length() > 0) {
			CacheState status = cache.getStatus(id);
			// The condition holds only for DOWNLOADING, so this method does not cancel a QUEUED
			// item.
			if(status != CacheState.QUEUED && status == CacheState.DOWNLOADING) {
				// The CANCEL intent names FileDownloader directly and identifies the download by
				// its uri in FROM_URI.
				Intent intent = new Intent("com.garvalix.maktaba.sawtiya.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI", id);
				startService(intent);
			}
		}		
	}
	
	/**
	 * <p>Initiate downloading a remote file. Start downloading in background
	 * by initializing FileDownloader service.</p> 
	 * @param uri The URI of the file to download
	 * @param overwrite true to overwrite cache even if file already downloaded
	 */
	public final boolean downloadFile(String uri, boolean overwrite, boolean play) {
		// Returns true when the file was announced as already cached or a download was started,
		// and false for a missing map, an empty uri, or no network.
		if(cache != null && uri != null && uri.length() > 0) {
			// Passing overwrite as true skips this check. A cached entry whose file is gone
			// falls through to a new download.
			if(!overwrite && cache.isCached(uri)) {
				String path = cache.getFilePath(uri);
				if(new File(path).exists()) {
					// A cached file that still exists is marked READY and announced with
					// ALREADY_IN_CACHE, carrying the stored path and the play flag, and no
					// download starts.
					cache.setStatus(uri, CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.garvalix.maktaba.sawtiya.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI", uri);
					intent.putExtra("com.garvalix.maktaba.sawtiya.extra.TO_PATH", path);
					intent.putExtra("com.garvalix.maktaba.sawtiya.extra.AUTOPLAY", play);
					sendBroadcast(intent);
					return true;
				}
			}
			if(NetworkState.isAvailable()) {
				// The item is QUEUED before the downloader starts; FileDownloaderReceiver later
				// moves it to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
				cache.setStatus(uri, CacheState.QUEUED);
				File file = new File(cache.getCachePath());
				// Creates the cache directory and any missing parents.
				file.mkdirs();
				String path = cache.getTempPath(uri);
				// The item's file path is set to the temp path, so TO_PATH below is that temp
				// path.
				cache.setFilePath(uri, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI", uri);
				intent.putExtra("com.garvalix.maktaba.sawtiya.extra.TO_PATH", cache.getFilePath(uri));
				intent.putExtra("com.garvalix.maktaba.sawtiya.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.garvalix.maktaba.sawtiya.extra.AUTOPLAY", play);
				// The downloader always receives false here, whatever overwrite was.
				intent.putExtra("com.garvalix.maktaba.sawtiya.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMime = new ArrayList<String>();
				unacceptableMime.add("text/html");
				intent.putStringArrayListExtra("com.garvalix.maktaba.sawtiya.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMime);
				startService(intent);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * <p>Delete cached file from storage associated with this uri</p>
	 * @param uri The URI of the file to delete
	 */
	public final boolean deleteCached(String uri) {
		// Returns false and does nothing when any guard fails, including when NetworkState reports
		// no network. Otherwise it returns true, even when the stored path is empty and nothing is
		// done.
		if(cache == null || uri == null || uri.length() == 0 || !NetworkState.isAvailable() || !cache.isCached(uri)) {
			return false;
		}
		String path = cache.getFilePath(uri);
		if(path != null && path.length() > 0) {			
			File file = new File(path);
			if(file.exists()) {
				// An existing file is deleted by FileDeleteTask, and CachedFileCallback handles the
				// outcome for this uri and path.
				FileDeleteTask task = new FileDeleteTask(new CachedFileCallback(this, uri, path));
				task.execute(path);
			}
			else {
				// When the file is already gone, the item is marked incomplete and READY at once,
				// with no DELETED broadcast.
				cache.setCompleted(uri, false);
				cache.setStatus(uri, CacheState.READY);
			}
		}
		return true;
	}
	
	/* Proxy methods */
	@Override
	public final String getFilePath(String id) {
		// Like each proxy below, forwards to the current map. When cache is null after onDestroy,
		// it returns "", false, CacheItem.empty() or CacheState.NONE, or does nothing.
		return cache != null ? cache.getFilePath(id) : "";
	}

	@Override
	public final void setFilePath(String id, String path) {
		if(cache != null) {
			cache.setFilePath(id, path);
		}
	}

	@Override
	public final String getTempPath(String id) {
		return cache != null ? cache.getTempPath(id) : "";	
	}

	@Override
	public final CacheItem getItem(String id) {
		return cache != null ? cache.getItem(id) : CacheItem.empty();
	}

	@Override
	public final boolean hasItem(String id) {
		return cache != null ? cache.hasItem(id) : false;
	}

	@Override
	public final void setProgress(String id, int progress) {
		if(cache != null) {
			cache.setProgress(id, progress);
		}
	}

	@Override
	public final void setCompleted(String id, boolean completed) {
		if(cache != null) {
			cache.setCompleted(id, completed);
		}
	}

	@Override
	public final boolean isCached(String id) {
		return cache != null ? cache.isCached(id) : false;
	}

	@Override
	public final CacheState getStatus(String id) {
		return cache != null ? cache.getStatus(id) : CacheState.NONE;
	}

	@Override
	public final void setStatus(String id, CacheState status) {
		if(cache != null) {
			cache.setStatus(id, status);
		}
	}	
	
	@Override
	public final String getLocalName(String id) {
		return cache != null ? cache.getLocalName(id) : "";
	}

	@Override
	public final String getCachePath() {
		return cache != null ? cache.getCachePath() : "";
	}

	@Override
	public final void setProgressStatus(String id, int progress, CacheState status) {
		if(cache != null) {
			cache.setProgressStatus(id, progress, status);
		}		
	}
	
	@Override
	public final void setListener(CacheListener listener) {
		// Stored on the service only; unlike the other proxies, it is not passed to cache.
		this.listener = listener;
	}
	
	/* Broadcasting */
	final void broadcastStatusChange(String id, CacheState status) {
		// The status goes out as the enum constant's name, and the item id goes in FILE.
		Intent intent = new Intent();
		intent.setAction("com.garvalix.maktaba.sawtiya.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvalix.maktaba.sawtiya.extra.STATUS", status.name());
		intent.putExtra("com.garvalix.maktaba.sawtiya.extra.FILE", id);
		sendBroadcast(intent);
	}
	
	final void broadcastErrorFile(String id) {
		Intent intent = new Intent();
		intent.setAction("com.garvalix.maktaba.sawtiya.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvalix.maktaba.sawtiya.extra.FILE", id);
		sendBroadcast(intent);
	}
	
	/**
	 * Uses the same ERROR action as broadcastErrorFile but with an empty FILE. The saver, loader
	 * and downloader receivers use it when no item or message applies.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.garvalix.maktaba.sawtiya.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvalix.maktaba.sawtiya.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	final void broadcastErrorMessage(String id, String message) {
		Intent intent = new Intent();
		intent.setAction("com.garvalix.maktaba.sawtiya.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvalix.maktaba.sawtiya.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.garvalix.maktaba.sawtiya.extra.FILE", id);
		sendBroadcast(intent);
	}
	
	final void broadcastDownloading(String id, String path) {
		Intent intent = new Intent();
		intent.setAction("com.garvalix.maktaba.sawtiya.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI", id);
		intent.putExtra("com.garvalix.maktaba.sawtiya.extra.TO_PATH", path);
		sendBroadcast(intent);
	}
	
	/**
	 * autoplay is whatever the downloader's DOWNLOADED broadcast carried.
	 */
	final void broadcastDownloaded(String id, String path, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.garvalix.maktaba.sawtiya.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI", id);
		intent.putExtra("com.garvalix.maktaba.sawtiya.extra.TO_PATH", path);
        intent.putExtra("com.garvalix.maktaba.sawtiya.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String id, String path) {
		Intent intent = new Intent();
		intent.setAction("com.garvalix.maktaba.sawtiya.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI", id);
		intent.putExtra("com.garvalix.maktaba.sawtiya.extra.TO_PATH", path);
		sendBroadcast(intent);
	}
	
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.garvalix.maktaba.sawtiya.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvalix.maktaba.sawtiya.extra.FILENAME", filename);
		sendBroadcast(intent);
	}	
	
	final void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.garvalix.maktaba.sawtiya.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvalix.maktaba.sawtiya.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
		
	/**
	 * Used for both cancelled saves and cancelled loads, so listeners can tell them apart only by
	 * FILENAME.
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.garvalix.maktaba.sawtiya.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvalix.maktaba.sawtiya.extra.FILENAME", filename);
		sendBroadcast(intent);
	}	
	
}
