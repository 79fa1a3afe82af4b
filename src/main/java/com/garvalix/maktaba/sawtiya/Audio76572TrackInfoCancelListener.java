/*
 * When the dialog this listener is set on is cancelled, showingTrackInfo goes back to false, as a
 * click in the OK listener does.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.DialogInterface;

final class Audio76572TrackInfoCancelListener implements DialogInterface.OnCancelListener
{
	final Audio76572 player;
	
	Audio76572TrackInfoCancelListener(final Audio76572 playerActivity) {
		player = playerActivity;
	}
	
	@Override
	public final void onCancel(final DialogInterface dialog) {
		player.showingTrackInfo = false;
	}
}
