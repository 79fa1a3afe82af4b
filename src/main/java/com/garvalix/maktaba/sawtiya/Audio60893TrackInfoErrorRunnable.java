/*
 * Handles a failed track-info lookup: it removes the getting-track-info dialog first, then shows a
 * long toast saying the track info could not be obtained.
 */
package com.garvalix.maktaba.sawtiya;

import android.widget.Toast;

final class Audio60893TrackInfoErrorRunnable implements Runnable {
	
	final Audio60893 activity;
	
	Audio60893TrackInfoErrorRunnable(Audio60893 activity) {
		this.activity = activity;
	}
	
    @Override
    public final void run() {
        activity.removeDialog(Audio60893.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
