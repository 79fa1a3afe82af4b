package com.garvalix.maktaba.sawtiya;

/**
 * Copies the service position to Audio60911's seek bar and time, every second while playing.
 */
final class Audio60911ProgressUpdater implements Runnable {

	final Audio60911 activity;

	Audio60911ProgressUpdater(Audio60911 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.audioService != null && activity.seekBar != null) {
			int p = activity.audioService.getPosition();
			activity.seekBar.setProgress(p);
			activity.setCurrentTime(p != -1 ? TimeFormatter.format(p) : "0:00");
			if (activity.audioService.isPlaying())
				activity.seekBar.postDelayed(activity.progressUpdater, 1000);
		}
	}
}
