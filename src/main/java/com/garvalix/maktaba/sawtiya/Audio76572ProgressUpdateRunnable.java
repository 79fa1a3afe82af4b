package com.garvalix.maktaba.sawtiya;

/**
 * Copies the service position to the seek bar and the elapsed time, every second while playing.
 */
final class Audio76572ProgressUpdateRunnable implements Runnable
{
	final Audio76572 player;
	
	Audio76572ProgressUpdateRunnable(final Audio76572 playerActivity) {
		player = playerActivity;
	}
	
	@Override
	public final void run() {
		if (player.audioService != null && player.seekBar != null)
		{
			int position = player.audioService.getPosition();
			player.seekBar.setProgress(position);
			player.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
			
			if (player.audioService.isPlaying())
				player.seekBar.postDelayed(player.progressUpdater, 1000);
		}
	}
}
