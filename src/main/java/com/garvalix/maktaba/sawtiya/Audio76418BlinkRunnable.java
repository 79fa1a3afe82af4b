/*
 * Each run sets currentTimeView visible or invisible from the shared blinkOn flag, then flips the
 * flag; while the view is null, the flag is left as it is.
 */
package com.garvalix.maktaba.sawtiya;

import android.view.View;

final class Audio76418BlinkRunnable implements Runnable
{							
	final Audio76418 player;
	
	Audio76418BlinkRunnable(final Audio76418 playerActivity) {
		player = playerActivity;
	}
	@Override
	public final void run() {
		if (player.currentTimeView != null)
		{
			if (player.blinkOn)
				player.currentTimeView.setVisibility(View.VISIBLE);
			else
				player.currentTimeView.setVisibility(View.INVISIBLE);
			
			player.blinkOn = !player.blinkOn;
		}
	}
}
