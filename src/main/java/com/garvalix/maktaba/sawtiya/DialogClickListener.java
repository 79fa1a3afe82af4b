/*
 * Clears the activity's showingTrackInfo flag when a button of the track-info dialog is clicked.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
	
	final Audio60893 activity;
	
	DialogClickListener(Audio60893 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
