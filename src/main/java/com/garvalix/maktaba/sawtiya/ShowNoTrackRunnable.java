/*
 * Removes the getting-track-info dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.garvalix.maktaba.sawtiya;

import android.widget.Toast;

final class ShowNoTrackRunnable implements Runnable {

	final Audio60912 activity;

	ShowNoTrackRunnable(Audio60912 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(Audio60912.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
