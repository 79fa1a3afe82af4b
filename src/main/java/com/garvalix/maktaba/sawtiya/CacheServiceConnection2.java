package com.garvalix.maktaba.sawtiya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects AudioCacheService and asks it to load the activity's cache file.
 */
final class CacheServiceConnection2 implements ServiceConnection {

    CacheServiceConnection2(Audio60872 activity1) {
        activity = activity1;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        activity.audioCacheService =
                (AudioCacheService)((ServiceBinder)ibinder).getService();
        activity.serviceRunning = true;
        // The cache is requested only after the service reference and serviceRunning are set.
        activity.audioCacheService.requestCache("Audio60872_cache.dat");
        Audio60872.currentIndex();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        activity.serviceRunning = false;
        // On disconnect the flag drops and the activity's cache state is cleared.
        activity.clearCacheState();
        Audio60872.currentIndex();
    }

    final Audio60872 activity;
}
