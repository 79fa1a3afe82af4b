/*
 * Cancels Audio60911's loadTask with interruption allowed when its dialog is cancelled, then
 * resets the scroll, clears the pending item and removes dialog 3; with no loadTask it does
 * nothing.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {

    CancelListener(Audio60911 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.loadTask != null) {
            activity.loadTask.cancel(true);
            activity.resetTrackInfoScroll();
            activity.clearPendingItem();
            activity.removeDialog(3);
        }
    }

    final Audio60911 activity;
}
