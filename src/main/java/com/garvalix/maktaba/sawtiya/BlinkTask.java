package com.garvalix.maktaba.sawtiya;

import android.view.View;

/**
 * Toggles the current-time view between VISIBLE and INVISIBLE; INVISIBLE keeps its layout
 * space.
 */
final class BlinkTask implements Runnable {

    BlinkTask(Audio60410 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.timeCurrentView != null) {
            if (activity.blinkVisible) {
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            activity.blinkVisible = !activity.blinkVisible;
        }
    }

    final Audio60410 activity;
}
