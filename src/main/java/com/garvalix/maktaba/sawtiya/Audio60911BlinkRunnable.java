package com.garvalix.maktaba.sawtiya;

import android.view.View;

/**
 * One blink of Audio60911's current-time view; blinkVisible holds the next phase.
 */
final class Audio60911BlinkRunnable implements Runnable {

	final Audio60911 activity;

	Audio60911BlinkRunnable(Audio60911 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.currentTimeView != null) {
			activity.currentTimeView.setVisibility(activity.blinkVisible ? View.VISIBLE : View.INVISIBLE);
			activity.blinkVisible = !activity.blinkVisible;
		}
	}
}
