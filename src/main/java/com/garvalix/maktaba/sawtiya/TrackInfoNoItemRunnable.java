/*
 * Removes the track-info progress dialog, then shows a long toast saying the track info could not
 * be got.
 */
package com.garvalix.maktaba.sawtiya;

import android.widget.Toast;

final class TrackInfoNoItemRunnable implements Runnable
{
	final Audio76572 player;
	
	TrackInfoNoItemRunnable(final Audio76572 playerActivity) {
		player = playerActivity;
	}
	
	@Override
	public final void run() {
		player.removeDialog(Audio76572.TRACK_INFO_PROGRESS_DIALOG);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
