/*
 * For user drags only, seeks the audio service when this activity's playlist is the one playing,
 * and sets the current-time label to the dragged position.
 */
package com.garvalix.maktaba.sawtiya;

import android.widget.SeekBar;

final class Audio60912SeekListener implements SeekBar.OnSeekBarChangeListener
{
	final Audio60912 player;
	
	Audio60912SeekListener(final Audio60912 playerActivity) {
		player = playerActivity;
	}

		@Override public final void onProgressChanged(final SeekBar bar,
				final int progress, final boolean fromUser) {
			if (fromUser) {
				if (player.audioService != null)
				{
					if (player.isPlayingThisPlaylist())
						player.audioService.seekTo(progress);
					
					// The label follows the drag even when another playlist is playing and no seek
					// is made.
					player.setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
		}
		@Override public final void onStartTrackingTouch(final SeekBar bar) {}
		@Override public final void onStopTrackingTouch(final SeekBar bar) {}
	}
