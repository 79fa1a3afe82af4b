/*
 * Whether tracks play in list order or shuffled.
 */
package com.garvalix.maktaba.sawtiya;

enum PlaylistMode {
	SEQUENTIAL, SHUFFLE
}
