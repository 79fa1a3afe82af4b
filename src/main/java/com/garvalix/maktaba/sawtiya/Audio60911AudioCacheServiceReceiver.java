/*
 * A broadcast receiver that holds an activity field and, on receipt, only queries the activity's
 * static cache-refresh flag.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio60911AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio60911 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		Audio60911.isCacheRefreshEnabled();
	}
}
