/*
 * Binds Audio60893 to the cache service: on connect it stores the service, sets audioCacheBound
 * and requests the activity's cache file; on disconnect it clears the flag and drops cacheStore.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
	
	final Audio60893 activity;
	
	CacheServiceConnection(Audio60893 activity) {
		this.activity = activity;
	}
	
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
        activity.audioCacheBound = true;
        activity.audioCacheService.requestCache("Audio60893_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.audioCacheBound = false;
        // The audioCacheService reference itself is left in place; only the flag and the store are
        // reset.
        activity.cacheStore = null;
    }
}
