/*
 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts, which Audio76418 registers it
 * for from onStart to onStop. Neither branch acts on the intent.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio76418SetRingtoneReceiver extends BroadcastReceiver {

	final Audio76418 activity;
	
	public Audio76418SetRingtoneReceiver(Audio76418 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.garvalix.maktaba.sawtiya.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.garvalix.maktaba.sawtiya.SetRingtoneService.ERROR".equals(action)) {
		}
	}
	
}
