package com.garvalix.maktaba.sawtiya;

import android.view.View;

/**
 * Each run flips timeCurrentView between visible and invisible, with blinkVisible as the phase
 * flag.
 */
final class Audio76572BlinkRunnable implements Runnable
{							
	final Audio76572 player;
	
	Audio76572BlinkRunnable(final Audio76572 playerActivity) {
		player = playerActivity;
	}
	
	@Override
	public final void run() {
		if (player.timeCurrentView != null)
		{
			if (player.blinkVisible)
				player.timeCurrentView.setVisibility(View.VISIBLE);
			else
				player.timeCurrentView.setVisibility(View.INVISIBLE);
			
			player.blinkVisible = !player.blinkVisible;
		}
	}
}
