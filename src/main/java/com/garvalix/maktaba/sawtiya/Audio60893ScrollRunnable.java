/*
 * Restores a track-info ScrollView to the vertical offset stored in the activity's
 * trackInfoScrollY, always at horizontal position 0.
 */
package com.garvalix.maktaba.sawtiya;

import android.widget.ScrollView;

final class Audio60893ScrollRunnable implements Runnable {
	
	final Audio60893 activity;
	final ScrollView scrollView;
	
	Audio60893ScrollRunnable(Audio60893 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}
	
    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
