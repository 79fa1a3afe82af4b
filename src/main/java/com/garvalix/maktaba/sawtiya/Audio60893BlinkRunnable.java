package com.garvalix.maktaba.sawtiya;

import android.view.View;

final class Audio60893BlinkRunnable implements Runnable {
	
	final Audio60893 activity;
	
	Audio60893BlinkRunnable(Audio60893 activity) {
		this.activity = activity;
	}
	
    /**
     * Each run toggles currentTimeView's visibility. blinkVisible holds the next phase. Does
     * nothing while the view is null.
     */
    @Override
    public final void run() {
    	if(activity.currentTimeView != null) {
            if(activity.blinkVisible) {
            	activity.currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
            	activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
