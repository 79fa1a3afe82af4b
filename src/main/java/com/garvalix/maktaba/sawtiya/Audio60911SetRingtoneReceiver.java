package com.garvalix.maktaba.sawtiya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens for the ringtone service's result and error broadcasts; both are ignored, so the outcome
 * is not shown.
 */
public class Audio60911SetRingtoneReceiver extends BroadcastReceiver {
	final Audio60911 activity;

	public Audio60911SetRingtoneReceiver(Audio60911 a) {
		activity = a;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.garvalix.maktaba.sawtiya.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing to do once the ringtone has been set
		}
		else if ("com.garvalix.maktaba.sawtiya.SetRingtoneService.ERROR".equals(action)) {
			// Errors are not shown here
		}
	}
}
