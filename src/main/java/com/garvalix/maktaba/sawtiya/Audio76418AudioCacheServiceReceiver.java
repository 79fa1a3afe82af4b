/*
 * Broadcast receiver holding an activity reference whose onReceive takes no action on any intent.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio76418AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio76418 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
	
}
