package com.garvalix.maktaba.sawtiya;

import android.widget.ScrollView;

final class ScrollRunnable2 implements Runnable {
	
	final Audio60893 activity;
	final ScrollView scrollView;
	
	ScrollRunnable2(Audio60893 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}
	
    /**
     * Restores the saved vertical offset. The horizontal offset always goes back to 0.
     */
    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
