/*
 * A single player type, STREAM, with no other values.
 */
package com.garvalix.maktaba.sawtiya;

enum PlayerType {
	STREAM
}
