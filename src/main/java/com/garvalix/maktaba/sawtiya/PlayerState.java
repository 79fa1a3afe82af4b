/*
 * Playback states; PlaylistAdapter shows the pause icon only for Paused.
 */
package com.garvalix.maktaba.sawtiya;

enum PlayerState {
	Preparing, Playing, Paused, Stopped
}
