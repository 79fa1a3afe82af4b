/*
 * Handles user drags only: it seeks the audio service if this activity's playlist is playing, and
 * shows the dragged position in the time label whenever a service is bound.
 */
package com.garvalix.maktaba.sawtiya;

import android.widget.SeekBar;

final class Audio76418SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
	final Audio76418 player;
	
	Audio76418SeekBarListener(final Audio76418 playerActivity) {
		player = playerActivity;
	}

		@Override public final void onProgressChanged(final SeekBar bar,
				final int progress, final boolean fromUser) {
			if (fromUser) {
				if (player.audioService != null)
				{								
					if (player.isPlaylistPlaying())
						player.audioService.seekTo(progress);
					
					// The label is updated even when no seek happened because another playlist is
					// playing.
					player.setCurrentTime(Audio76418.formatTime(progress));
				}
			}
		}
		@Override public final void onStartTrackingTouch(final SeekBar bar) {}
		@Override public final void onStopTrackingTouch(final SeekBar bar) {}
	}
