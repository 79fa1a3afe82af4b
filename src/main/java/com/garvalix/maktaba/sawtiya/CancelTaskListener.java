/*
 * When its dialog is cancelled, cancels Audio60410's trackInfoLoader with interruption allowed,
 * resets the scroll, calls clearGettingTrackInfo and removes dialog 3; a null loader makes it a
 * no-op.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {

    CancelTaskListener(Audio60410 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.trackInfoLoader != null) {
            activity.trackInfoLoader.cancel(true);
            activity.resetTrackInfoScroll();
            activity.clearGettingTrackInfo();
            activity.removeDialog(3);
        }
    }

    final Audio60410 activity;
}
