/*
 * Callback handed a TrackInfo result; TrackCallback also accepts null.
 */
package com.garvalix.maktaba.sawtiya;

interface TrackInfoListener {

	void applyTrackInfo(TrackInfo info);
}
