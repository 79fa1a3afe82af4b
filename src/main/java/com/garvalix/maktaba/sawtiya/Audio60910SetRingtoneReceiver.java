/*
 * Receives the set-ringtone service's result broadcasts, which Audio60910 registers for in onStart
 * and unregisters in onStop; onReceive matches the success and error actions but performs no work
 * for either.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio60910SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio60910 activity;
    
    public Audio60910SetRingtoneReceiver(Audio60910 activity) {
        super();

        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.garvalix.maktaba.sawtiya.SetRingtoneService.RINGTONE_SET".equals(action)) {
        }
        else if ("com.garvalix.maktaba.sawtiya.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
