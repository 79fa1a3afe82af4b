/*
 * Clears Audio60910's showingTrackInfo flag when its dialog is cancelled, for example by the back
 * key.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.DialogInterface;

final class InfoCancelListener implements DialogInterface.OnCancelListener {

    InfoCancelListener(Audio60910 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }

    final Audio60910 activity;
}
