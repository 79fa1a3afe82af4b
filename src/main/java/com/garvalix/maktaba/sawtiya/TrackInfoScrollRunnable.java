/*
 * Scrolls the given view to x 0 and the player's trackInfoScrollY, read when run() executes rather
 * than when built.
 */
package com.garvalix.maktaba.sawtiya;

import android.widget.ScrollView;

final class TrackInfoScrollRunnable implements Runnable
{
	final Audio76572 player;
	final ScrollView scrollView;
	
	TrackInfoScrollRunnable(final Audio76572 playerActivity, final ScrollView view) {
		player = playerActivity;
		scrollView = view;
	}
	
	@Override
	public final void run() {
		scrollView.scrollTo(0, player.trackInfoScrollY);
	}
}
