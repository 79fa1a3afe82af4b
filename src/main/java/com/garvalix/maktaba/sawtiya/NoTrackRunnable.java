/*
 * Removes dialog 3 from Audio60910 and shows a long toast saying track info could not be obtained.
 */
package com.garvalix.maktaba.sawtiya;

import android.widget.Toast;

final class NoTrackRunnable implements Runnable {

    NoTrackRunnable(Audio60910 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio60910 activity;
}
