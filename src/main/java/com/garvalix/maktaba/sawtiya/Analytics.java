package com.garvalix.maktaba.sawtiya;

/**
 * Plain stand-in for the analytics service, which this app does not ship: analytics is never
 * enabled, so the About dialog hides its notice.
 */
final class Analytics {

	static boolean isEnabled() {
		return false;
	}
}
