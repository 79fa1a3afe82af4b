/*
 * When the dialog is cancelled, clears the activity's showingTrackInfo flag; no other state is
 * touched.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.DialogInterface;

final class Audio76418CancelListener implements DialogInterface.OnCancelListener
{
	final Audio76418 player;
	
	Audio76418CancelListener(final Audio76418 playerActivity) {
		player = playerActivity;
	}
	
	@Override public final void onCancel(final DialogInterface dialog) {
		player.showingTrackInfo = false;
	}
}
