package com.garvalix.maktaba.sawtiya;

/**
 * Toggles the current-time view between VISIBLE (0) and INVISIBLE (4); INVISIBLE keeps its layout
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
                activity.timeCurrentView.setVisibility(0);
            } else {
                activity.timeCurrentView.setVisibility(4);
            }
            activity.blinkVisible = !activity.blinkVisible;
        }
    }

    final Audio60410 activity;
}
