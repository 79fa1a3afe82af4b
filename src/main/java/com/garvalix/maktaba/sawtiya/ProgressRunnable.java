package com.garvalix.maktaba.sawtiya;

/**
 * Updates the seek bar and time label from the service position.
 */
final class ProgressRunnable implements Runnable {

    ProgressRunnable(Audio60872 activity1) {
        activity = activity1;
    }

    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int i1 = activity.audioService.getPosition();
                if (i1 != -1) {
                    activity.seekBar.setProgress(i1);
                    // A position of -1 still goes to the bar, but the label shows 0:00.
                    activity.setCurrentTime(Audio60872.formatTime(i1));
                } else {
                    activity.seekBar.setProgress(i1);
                    activity.setCurrentTime("0:00");
                }
                if (activity.audioService.isPlaying()) {
                    // Rescheduling stops once playback halts, so updates end while paused or
                    // stopped.
                    activity.seekBar.postDelayed(activity.seekUpdater, 1000L);
                }
            } else {
                Audio60872.resetSeekState();
            }
        }
    }

    final Audio60872 activity;
}
