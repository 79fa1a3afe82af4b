/*
 * Binds Audio60910 to the cache service: on connect it stores the service, sets cacheBound and
 * requests the activity's cache file; on disconnect it clears cacheBound and the cache store.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnection implements ServiceConnection {
	
	final Audio60910 activity;
	
	AudioCacheServiceConnection(Audio60910 activity) {
		this.activity = activity;
	}
	
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        activity.cacheReference = (AudioCacheService)((ServiceBinder)service).getService();
        activity.cacheBound = true;
        // Audio60893 requests a different file name through CacheServiceConnection.
        activity.cacheReference.requestCache("Audio60910_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.cacheBound = false;
        Audio60910.clearCacheStore(activity);
    }
}
