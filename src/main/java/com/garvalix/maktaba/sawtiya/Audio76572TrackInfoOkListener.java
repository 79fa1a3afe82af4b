/*
 * A click on any button of the dialog this listener is set on, whatever which is, resets
 * showingTrackInfo to false.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.DialogInterface;

final class Audio76572TrackInfoOkListener implements DialogInterface.OnClickListener
{
	final Audio76572 player;
	
	Audio76572TrackInfoOkListener(final Audio76572 playerActivity) {
		player = playerActivity;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		player.showingTrackInfo = false;
	}
}
