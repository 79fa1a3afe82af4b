/*
 * Two values, MANUAL and AUTOMATIC, for how a track advances.
 */
package com.garvalix.maktaba.sawtiya;

enum TrackAdvance {
	MANUAL, AUTOMATIC
}
