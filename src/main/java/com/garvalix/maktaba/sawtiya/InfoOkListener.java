package com.garvalix.maktaba.sawtiya;

import android.content.DialogInterface;

final class InfoOkListener implements DialogInterface.OnClickListener {

    InfoOkListener(Audio60910 activity1) {
        activity = activity1;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i1) {
        activity.showingTrackInfo = false;
    }

    final Audio60910 activity;
}
