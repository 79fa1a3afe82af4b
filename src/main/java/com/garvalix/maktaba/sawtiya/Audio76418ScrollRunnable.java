/*
 * Scrolls the given ScrollView to x 0 and the activity's trackInfoScrollY, reading the field when
 * run rather than when constructed.
 */
package com.garvalix.maktaba.sawtiya;

import android.widget.ScrollView;

final class Audio76418ScrollRunnable implements Runnable
{
	final ScrollView scrollView;
	final Audio76418 player;
	
	Audio76418ScrollRunnable(final Audio76418 playerActivity, final ScrollView panelScroll) {
		player = playerActivity;
		scrollView = panelScroll;
	}
	@Override public final void run() {
		scrollView.scrollTo(0, player.trackInfoScrollY);
	}
}
