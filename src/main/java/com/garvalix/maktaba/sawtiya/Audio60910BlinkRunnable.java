package com.garvalix.maktaba.sawtiya;

import android.view.View;

final class Audio60910BlinkRunnable implements Runnable {
	
	final Audio60910 activity;
	
	Audio60910BlinkRunnable(Audio60910 activity) {
		this.activity = activity;
	}
	
    /**
     * Each run toggles timeElapsedView's visibility. blinkVisible holds the next blink phase. Does
     * nothing while the view is null.
     */
    @Override
    public final void run() {
    	if(activity.timeElapsedView != null) {
            if(activity.blinkVisible) {
            	activity.timeElapsedView.setVisibility(View.VISIBLE);
            }
            else {
            	activity.timeElapsedView.setVisibility(View.INVISIBLE);
            }
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
