/*
 * Clears the activity's showingTrackInfo flag whenever the dialog it is attached to is cancelled,
 * leaving the dialog itself alone.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.DialogInterface;

final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {

	final Audio60912 activity;

	TrackInfoCancelListener(Audio60912 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
