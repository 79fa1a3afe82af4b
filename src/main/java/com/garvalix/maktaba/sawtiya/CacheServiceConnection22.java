package com.garvalix.maktaba.sawtiya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects the cache service and loads this activity's own cache file. Disconnecting clears the
 * cache state.
 */
final class CacheServiceConnection22 implements ServiceConnection {
	
	final Audio60910 activity;
	
	CacheServiceConnection22(Audio60910 activity) {
		this.activity = activity;
	}
	
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        activity.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
        activity.cacheBound = true;
        // This file is separate from the one Audio60893 uses.
        activity.cacheService.requestCache("Audio60910_cache.dat");
        Audio60910.getCurrentIndex();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.cacheBound = false;
        // Drops state taken from a service that is no longer bound.
        activity.clearCacheState();
        Audio60910.getCurrentIndex();
    }
}
