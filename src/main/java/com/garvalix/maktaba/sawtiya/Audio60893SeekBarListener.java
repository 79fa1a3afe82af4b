/*
 * Turns drags on the seek bar into seeks on the player service and keeps the time label in step.
 */
package com.garvalix.maktaba.sawtiya;

import android.widget.SeekBar;

final class Audio60893SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	
	final Audio60893 activity;
	
	Audio60893SeekBarListener(Audio60893 activity) {
		this.activity = activity;
	}
	
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    	// Only user changes act: progress set by code arrives with fromUser false, and nothing
    	// happens before the service is bound.
    	if(fromUser && activity.audioService != null) {
	    	if(activity.isPlayingPlaylist()) {
	            activity.audioService.seekTo(progress);
	        }
	    	// The label follows the drag even when no seek was made.
	    	activity.setCurrentTime(TimeFormatter.format(progress));
    	}
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
