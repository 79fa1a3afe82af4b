/*
 * Copies the service's playback position into the seek bar and time label. While playing, it
 * reposts player.seekUpdater after 1000 ms, so updates continue once per second until playback
 * stops.
 */
package com.garvalix.maktaba.sawtiya;

final class Audio76418ProgressRunnable implements Runnable
{
	final Audio76418 player;
	
	Audio76418ProgressRunnable(final Audio76418 playerActivity) {
		player = playerActivity;
	}
	
	@Override
	public final void run() {
		if (player.audioService != null)
		{
			if (player.seekBar != null)
			{
				int currentTime = player.audioService.getPosition();
				
				// A position of -1 is still passed to setProgress, but the label shows "0:00"
				// instead of a formatted time.
				if (currentTime != -1)
				{
					player.seekBar.setProgress(currentTime);
					player.setCurrentTime(Audio76418.formatTime(currentTime));
				}
				else
				{
					player.seekBar.setProgress(currentTime);
					player.setCurrentTime("0:00");
				}
				
				if (player.audioService.isPlaying())
					player.seekBar.postDelayed(player.seekUpdater, 1000L);
			}
		}
	}
}
