/*
 * Receives audio cache broadcasts; onReceive only calls a trace flag that returns false and
 * changes nothing.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio60910AudioCacheServiceReceiver extends BroadcastReceiver
{
Audio60910 activity;

@Override
public void onReceive(Context context, Intent intent) {
    Audio60910.isCacheTraceEnabled();
}
}
