package com.garvalix.maktaba.sawtiya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives audio cache broadcasts and ignores them all; this class never sets activity.
 */
public class Audio60893AudioCacheServiceReceiver extends BroadcastReceiver {

    /** The activity that owns this receiver. */
    Audio60893 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache service events need no handling here.
    }

}
