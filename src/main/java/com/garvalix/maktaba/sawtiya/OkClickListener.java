/*
 * Clears Audio60911's showingTrackInfo flag on any button click in its dialog, since which is
 * never checked.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.DialogInterface;

final class OkClickListener implements DialogInterface.OnClickListener {

    OkClickListener(Audio60911 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }

    final Audio60911 activity;
}
