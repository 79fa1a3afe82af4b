package com.garvalix.maktaba.sawtiya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives SetRingtoneService results. Both the success and the error broadcast are accepted, and
 * neither produces a visible response.
 */
public class Audio60893SetRingtoneReceiver extends BroadcastReceiver {
    final Audio60893 activity;

    public Audio60893SetRingtoneReceiver(final Audio60893 act) {
        activity = act;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (Audio60893.INTENT_RINGTONE_SET.equals(action) == true) {
            // Nothing is shown when the ringtone was set.
        }
        else if (Audio60893.INTENT_SET_RINGTONE_ERROR.equals(action) == true) {
            // Nothing is shown when setting the ringtone failed.
        }

    }

}
