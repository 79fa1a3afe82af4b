/*
 * Clears Audio60410's showingTrackInfo flag when the dialog it is set on is cancelled, and does
 * nothing else.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.DialogInterface;

final class CancelFlagListener implements DialogInterface.OnCancelListener {

    CancelFlagListener(Audio60410 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }

    final Audio60410 activity;
}
