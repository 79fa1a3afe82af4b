package com.garvalix.maktaba.sawtiya;

import android.content.DialogInterface;

final class ProgressCancelListener implements DialogInterface.OnCancelListener {

    ProgressCancelListener(Audio60910 activity1) {
        activity = activity1;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
        if (activity.infoTask != null) {
            activity.infoTask.cancel(true);
            Audio60910.resetTrackInfoScroll(activity);
            Audio60910.clearPendingItem(activity);
            activity.removeDialog(3);
        }
    }

    final Audio60910 activity;
}
