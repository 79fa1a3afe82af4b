/*
 * Cancelling the progress dialog cancels trackInfoTask (passing true), resets trackInfoScrollY to
 * 0, nulls gettingTrackInfo and removes the dialog; with no task, nothing happens.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.DialogInterface;

final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {

	final Audio60912 activity;

	TrackInfoProgressCancelListener(Audio60912 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (activity.trackInfoTask != null) {
			activity.trackInfoTask.cancel(true);
			activity.trackInfoScrollY = 0;
			activity.gettingTrackInfo = null;
			activity.removeDialog(Audio60912.DIALOG_GETTING_TRACK_INFO);
		}
	}
}
