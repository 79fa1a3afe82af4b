/*
 * Cancelling the progress dialog stops the player's info task and resets its scroll position and
 * pending item.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.DialogInterface;

/**
 * Cancelling the "getting track info" dialog cancels the running info task.
 */
final class GettingInfoCancelListener implements DialogInterface.OnCancelListener
{
	final Audio76572 player;
	
	GettingInfoCancelListener(final Audio76572 playerActivity) {
		player = playerActivity;
	}
	
	@Override
	public final void onCancel(final DialogInterface dialog) {
		if (player.infoLoadTask != null)
		{
			// With cancel(true), onPostExecute is not called, so the state it would have reset is
			// cleared here.
			player.infoLoadTask.cancel(true);
			player.trackInfoScrollY = 0;
			player.pendingInfoItem = null;
			player.removeDialog(Audio76572.TRACK_INFO_PROGRESS_DIALOG);
		}
	}
}
