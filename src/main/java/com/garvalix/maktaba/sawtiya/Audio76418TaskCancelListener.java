/*
 * When the dialog is cancelled and a track-info task exists, cancels that task, clears the scroll
 * position and pending item, and removes the getting-track-info dialog; with no task, nothing
 * happens.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.DialogInterface;

final class Audio76418TaskCancelListener implements DialogInterface.OnCancelListener
{
	final Audio76418 player;
	
	Audio76418TaskCancelListener(final Audio76418 playerActivity) {
		player = playerActivity;
	}
	
	@Override public final void onCancel(final DialogInterface dialog) {
		if (player.trackInfoTask != null)
		{
			// Passing true lets AsyncTask interrupt the task's thread if it is running.
			player.trackInfoTask.cancel(true);
			Audio76418.clearTrackInfoScrollY(player);
			Audio76418.clearGettingTrackItem(player);
			player.removeDialog(Audio76418.GETTING_TRACK_INFO_DIALOG);
		}
	}
}
