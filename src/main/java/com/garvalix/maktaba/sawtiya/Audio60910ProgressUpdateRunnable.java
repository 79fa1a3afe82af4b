/*
 * One tick of the Audio60910 seek-bar loop: it reads the service position into the seek bar and
 * elapsed-time text, then reposts after one second while the service is playing.
 */
package com.garvalix.maktaba.sawtiya;

final class Audio60910ProgressUpdateRunnable implements Runnable {
	
	final Audio60910 activity;
	
	Audio60910ProgressUpdateRunnable(Audio60910 activity) {
		this.activity = activity;
	}

    @Override
    public final void run() {
    	if(activity.audioService != null) {
    		if(activity.seekBar == null) {
    			// With no seek bar the loop ends.
    		}
    		else {
	    		int currentPosition = activity.audioService.getPosition();
	    		activity.seekBar.setProgress(currentPosition);
				
	    		// A position of -1 shows 0:00, though the bar still receives -1.
	    		if(currentPosition != -1) {
	    			Audio60910.setElapsedTimeFor(activity, Audio60910.formatTime(currentPosition));
	    		}
	    		else {
	    			Audio60910.setElapsedTimeFor(activity, "0:00");
	    		}
	    		
	            if(activity.audioService.isPlaying()) {
		            // Reposting goes through activity.seekUpdater; a service that is not playing
		            // ends the loop.
		            activity.seekBar.postDelayed(activity.seekUpdater, 1000);
	            }
    		}
    	}
    }
}
