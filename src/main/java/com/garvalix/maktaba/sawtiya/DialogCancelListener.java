/*
 * Clears the activity's showingTrackInfo flag when the track-info dialog is cancelled, for example
 * with the back key.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
	
	final Audio60893 activity;
	
	DialogCancelListener(Audio60893 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
