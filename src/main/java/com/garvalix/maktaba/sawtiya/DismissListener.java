package com.garvalix.maktaba.sawtiya;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the dialog is cancelled, such as by the back key.
 */
final class DismissListener implements DialogInterface.OnCancelListener {

    DismissListener(Audio60911 activity1) {
        activity = activity1;
    }

    @Override
    public final void onCancel(DialogInterface anotherdialoginterface) {
        activity.showingTrackInfo = false;
    }

    final Audio60911 activity;
}
