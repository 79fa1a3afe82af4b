/*
 * Publishes the bound AudioCacheService through the activity's cacheService and cacheBound fields
 * and requests the screen's cache file; a disconnect resets cacheBound and cacheStore, while this
 * class leaves cacheService as it was.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects Audio60911 to AudioCacheService and asks it for the screen's cache file.
 */
final class Audio60911CacheServiceConnection implements ServiceConnection {

	final Audio60911 activity;

	Audio60911CacheServiceConnection(Audio60911 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		activity.cacheBound = true;
		// Called only after cacheService is assigned, because the request goes through that field.
		activity.cacheService.requestCache("Audio60911_cache.dat");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.cacheBound = false;
		activity.cacheStore = null;
	}
}
