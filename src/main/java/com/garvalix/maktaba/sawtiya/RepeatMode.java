/*
 * Repeat nothing, the current track, or the whole list.
 */
package com.garvalix.maktaba.sawtiya;

enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
