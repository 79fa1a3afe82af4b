/*
 * Removes the getting-track-info dialog and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.garvalix.maktaba.sawtiya;

import android.widget.Toast;

final class Audio76418ToastRunnable implements Runnable
{
	final Audio76418 player;
	
	Audio76418ToastRunnable(final Audio76418 playerActivity) {
		player = playerActivity;
	}
	
	@Override
	public final void run() {
		player.removeDialog(Audio76418.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(player, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
