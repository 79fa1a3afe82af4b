package com.garvalix.maktaba.sawtiya;

import android.view.View;

/**
 * One blink of Audio60912's current-time view; blinkVisible holds the next phase.
 */
final class Audio60912BlinkRunnable implements Runnable {

	final Audio60912 activity;

	Audio60912BlinkRunnable(Audio60912 activity) {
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
