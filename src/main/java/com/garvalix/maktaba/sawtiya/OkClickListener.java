package com.garvalix.maktaba.sawtiya;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when any dialog button is pressed; the button index is ignored.
 */
final class OkClickListener implements DialogInterface.OnClickListener {

    OkClickListener(Audio60911 activity1) {
        activity = activity1;
    }

    @Override
    public final void onClick(DialogInterface anotherdialoginterface, int i1) {
        activity.showingTrackInfo = false;
    }

    final Audio60911 activity;
}
