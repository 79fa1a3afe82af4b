/*
 * A broadcast receiver holding an Audio76572 reference whose onReceive takes no action.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio76572AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio76572 activity;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
