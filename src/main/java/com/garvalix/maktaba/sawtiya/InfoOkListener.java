/*
 * Clears Audio60910's showingTrackInfo flag on any press of a dialog button; which button was
 * pressed is ignored.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.DialogInterface;

final class InfoOkListener implements DialogInterface.OnClickListener {

    InfoOkListener(Audio60910 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }

    final Audio60910 activity;
}
