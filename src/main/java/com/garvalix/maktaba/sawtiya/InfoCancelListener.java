package com.garvalix.maktaba.sawtiya;

import android.content.DialogInterface;

final class InfoCancelListener implements DialogInterface.OnCancelListener {

    InfoCancelListener(Audio60910 activity1) {
        activity = activity1;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
        activity.showingTrackInfo = false;
    }

    final Audio60910 activity;
}
