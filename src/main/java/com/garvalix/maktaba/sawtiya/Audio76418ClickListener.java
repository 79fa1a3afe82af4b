/*
 * Any button press on the dialog, whatever the value of which, clears showingTrackInfo and does
 * nothing else.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.DialogInterface;

final class Audio76418ClickListener implements DialogInterface.OnClickListener 
{
	final Audio76418 player;
	
	Audio76418ClickListener(final Audio76418 playerActivity) {
		player = playerActivity;
	}
	
	@Override public final void onClick(final DialogInterface dialog, final int which) {
		player.showingTrackInfo = false;
	}
}
