/*
 * Scrolls the given view to x zero and the Audio60911 trackInfoScrollY, which is read when run
 * executes rather than at construction.
 */
package com.garvalix.maktaba.sawtiya;

import android.widget.ScrollView;

final class Audio60911ScrollRunnable implements Runnable {

    Audio60911ScrollRunnable(Audio60911 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }

    final Audio60911 activity;
    final ScrollView scrollView;
}
