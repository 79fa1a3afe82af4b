package com.garvalix.maktaba.sawtiya;

import android.widget.ScrollView;

/**
 * Restores the saved trackInfoScrollY offset; the horizontal offset is always 0.
 */
final class PlaybackScrollRunnable implements Runnable {

    PlaybackScrollRunnable(Audio60872 activity1, ScrollView scrollview) {
        activity = activity1;
        scrollView = scrollview;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }

    final Audio60872 activity;
    final ScrollView scrollView;
}
