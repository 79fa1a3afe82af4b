/*
 * One tick of the Audio60893 seek-bar loop: it copies the service position into the seek bar and
 * current-time text, then reposts itself through progressUpdater every second while playing.
 */
package com.garvalix.maktaba.sawtiya;

final class ProgressUpdateRunnable implements Runnable {
	
	final Audio60893 activity;
	
	ProgressUpdateRunnable(Audio60893 activity) {
		this.activity = activity;
	}
	
    @Override
    public final void run() {
    	if(activity.audioService == null) {
    		return;
    	}
    	// With no seek bar the loop ends.
    	if(activity.seekBar == null) {
    		return;
    	}
    	
    	int position = activity.audioService.getPosition();
		
    	// A position of -1 shows 0:00, while the bar still receives -1.
    	if(position != -1) {
    		activity.seekBar.setProgress(position);
    		activity.setCurrentTime(TimeFormatter.format(position));
    	}
    	else {
    		activity.seekBar.setProgress(position);
			activity.setCurrentTime("0:00");
    	}
    	
        if(activity.audioService.isPlaying()) {
            activity.seekBar.postDelayed(activity.progressUpdater, 1000);
        }
    }
}
