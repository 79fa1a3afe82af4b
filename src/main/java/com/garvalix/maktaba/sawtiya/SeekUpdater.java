package com.garvalix.maktaba.sawtiya;

/**
 * Copies the service position to Audio60912's seek bar and time, every second while playing.
 */
final class SeekUpdater implements Runnable {

	final Audio60912 activity;

	SeekUpdater(Audio60912 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.audioService != null && activity.seekBar != null) {
			int p = activity.audioService.getPosition();
			activity.seekBar.setProgress(p);
			activity.setCurrentTimeText(p != -1 ? TimeFormatter.format(p) : "0:00");
			if (activity.audioService.isPlaying())
				activity.seekBar.postDelayed(activity.seekUpdater, 1000);
		}
	}
}
