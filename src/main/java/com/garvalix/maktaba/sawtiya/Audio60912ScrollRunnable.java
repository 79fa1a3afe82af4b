/*
 * Scrolls the given ScrollView to the activity's trackInfoScrollY, read when run rather than when
 * built; x is always 0.
 */
package com.garvalix.maktaba.sawtiya;

import android.widget.ScrollView;

final class Audio60912ScrollRunnable implements Runnable {

	final Audio60912 activity;
	final ScrollView scrollView;

	Audio60912ScrollRunnable(Audio60912 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
