package com.garvalix.maktaba.sawtiya;

import android.widget.SeekBar;

/**
 * A user's move of the seek bar seeks the service when it plays this playlist and shows the time.
 */
final class Audio76572SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
	final Audio76572 player;
	
	Audio76572SeekBarListener(final Audio76572 playerActivity) {
		player = playerActivity;
	}
	
	@Override
	public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
		if (fromUser && player.audioService != null)
		{
			if (player.isPlayingPlaylist())
				player.audioService.seekTo(progress);
			
			player.setCurrentTimeText(TimeFormatter.format(progress));
		}
	}
	
	@Override
	public final void onStartTrackingTouch(final SeekBar seekBar) {
	}
	
	@Override
	public final void onStopTrackingTouch(final SeekBar seekBar) {
	}
}
