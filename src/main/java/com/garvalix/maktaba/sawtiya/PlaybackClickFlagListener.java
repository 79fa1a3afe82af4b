package com.garvalix.maktaba.sawtiya;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when any dialog button is pressed; the button index is ignored.
 */
final class PlaybackClickFlagListener implements DialogInterface.OnClickListener {

    PlaybackClickFlagListener(Audio60872 activity1) {
        activity = activity1;
    }

    @Override
    public final void onClick(DialogInterface anotherdialoginterface, int i1) {
        activity.showingTrackInfo = false;
    }

    final Audio60872 activity;
}
