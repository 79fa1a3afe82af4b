/*
 * Stores the bound AudioCacheService in Audio60912's cacheService, sets cacheBound and requests
 * the screen's cache file; a disconnect clears cacheBound and cacheStore, and this class never
 * resets cacheService.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects Audio60912 to AudioCacheService and asks it for the screen's cache file.
 */
final class Audio60912CacheServiceConnection implements ServiceConnection {

	final Audio60912 activity;

	Audio60912CacheServiceConnection(Audio60912 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		activity.cacheBound = true;
		// The file name is fixed per screen, so Audio60911 and Audio60912 request different cache
		// files.
		activity.cacheService.requestCache("Audio60912_cache.dat");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.cacheBound = false;
		activity.cacheStore = null;
	}
}
