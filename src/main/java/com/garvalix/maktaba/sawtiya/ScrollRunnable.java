/*
 * Scrolls the given view to x zero and Audio60410's trackInfoScrollY, which is read at run time,
 * not when the runnable is created.
 */
package com.garvalix.maktaba.sawtiya;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {

    ScrollRunnable(Audio60410 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }

    final Audio60410 activity;
    final ScrollView scrollView;
}
