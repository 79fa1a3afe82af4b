/*
 * Aborts a track-info load when its progress dialog is cancelled: it cancels the task with
 * interruption, resets the scroll, clears the pending item, and removes the dialog.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.DialogInterface;

final class CancelLoadListener implements DialogInterface.OnCancelListener {
	
	final Audio60893 activity;
	
	CancelLoadListener(Audio60893 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		// With no running task, cancelling does nothing more.
		if(activity.trackInfoTask != null) {
			activity.trackInfoTask.cancel(true);
			activity.resetTrackInfoScroll();
			activity.clearPendingTrackInfoItem();
			activity.removeDialog(Audio60893.DIALOG_GETTING_TRACK_INFO);
		}
	}
}
