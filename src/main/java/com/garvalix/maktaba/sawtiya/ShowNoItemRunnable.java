/*
 * Removes Audio60911's dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * leaving the track-info fields and dialog 2 alone.
 */
package com.garvalix.maktaba.sawtiya;

import android.widget.Toast;

final class ShowNoItemRunnable implements Runnable {

    ShowNoItemRunnable(Audio60911 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio60911 activity;
}
