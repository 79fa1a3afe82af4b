/*
 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts after the activity registers it
 * in onStart; both actions are matched and take no further step.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio76572SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio76572 activity;
	
	public Audio76572SetRingtoneReceiver(Audio76572 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if ("com.garvalix.maktaba.sawtiya.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		}
		else if ("com.garvalix.maktaba.sawtiya.SetRingtoneService.ERROR".equals(action))
		{
		}
	}
}
