/*
 * Clears showingTrackInfo when the button it is set on is clicked, whatever value which holds.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.DialogInterface;

final class TrackInfoOkListener implements DialogInterface.OnClickListener {

	final Audio60912 activity;

	TrackInfoOkListener(Audio60912 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
