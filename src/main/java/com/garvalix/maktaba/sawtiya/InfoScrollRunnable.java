/*
 * Scrolls the given ScrollView to Audio60910's saved trackInfoScrollY. The value is read when run,
 * not when constructed.
 */
package com.garvalix.maktaba.sawtiya;

import android.widget.ScrollView;

final class InfoScrollRunnable implements Runnable {

    InfoScrollRunnable(Audio60910 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }

    final Audio60910 activity;
    final ScrollView scrollView;
}
