/*
 * Connects an Audio60410 screen to the cache service, storing it and setting cacheBound before
 * asking it for the named cache file; disconnection clears cacheBound and cacheStore.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio60410CacheServiceConnection implements ServiceConnection {

    Audio60410CacheServiceConnection(Audio60410 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        activity.cacheService =
                (AudioCacheService)((ServiceBinder)service).getService();
        activity.cacheBound = true;
        // The cache is requested only after the service reference and cacheBound are set.
        activity.cacheService.requestCache("Audio60410_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.cacheBound = false;
        // cacheService is not nulled, so a disconnect shows only in cacheBound.
        activity.cacheStore = null;
    }

    final Audio60410 activity;
}
