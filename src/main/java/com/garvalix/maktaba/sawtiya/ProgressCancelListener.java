/*
 * When the progress dialog is cancelled while an info task exists, interrupts that task, resets
 * the scroll and pending item, and removes dialog 3.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.DialogInterface;

final class ProgressCancelListener implements DialogInterface.OnCancelListener {

    ProgressCancelListener(Audio60910 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.infoTask != null) {
            activity.infoTask.cancel(true);
            Audio60910.resetTrackInfoScroll(activity);
            Audio60910.clearPendingItem(activity);
            activity.removeDialog(3);
        }
    }

    final Audio60910 activity;
}
