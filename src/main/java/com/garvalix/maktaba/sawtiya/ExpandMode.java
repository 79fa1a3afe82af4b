/*
 * Two expansion modes, NONE and AUTOMATIC, carrying no data.
 */
package com.garvalix.maktaba.sawtiya;

enum ExpandMode {
	NONE, AUTOMATIC
}
