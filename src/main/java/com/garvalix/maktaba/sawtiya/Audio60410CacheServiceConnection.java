package com.garvalix.maktaba.sawtiya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects AudioCacheService and asks it to load the activity's cache file.
 */
final class Audio60410CacheServiceConnection implements ServiceConnection {

    Audio60410CacheServiceConnection(Audio60410 activity1) {
        activity = activity1;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        activity.cacheService =
                (AudioCacheService)((ServiceBinder)ibinder).getService();
        activity.cacheBound = true;
        // The cache is requested only after the service reference and cacheBound are set.
        activity.cacheService.requestCache("Audio60410_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        activity.cacheBound = false;
        // On disconnect the flag drops and the activity's cache state is cleared.
        activity.cacheStore = null;
    }

    final Audio60410 activity;
}
