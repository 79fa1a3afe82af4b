package com.garvalix.maktaba.sawtiya;

/**
 * Updates the seek bar and time label from the service position.
 */
final class UpdateTimeTask implements Runnable {

    UpdateTimeTask(Audio60410 activity1) {
        activity = activity1;
    }

    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekbar != null) {
                int i1 = activity.audioService.getPosition();
                if (i1 != -1) {
                    activity.seekbar.setProgress(i1);
                    // A position of -1 still goes to the bar, but the label shows 0:00.
                    activity.setCurrentTime(TimeFormatter.format(i1));
                } else {
                    activity.seekbar.setProgress(i1);
                    activity.setCurrentTime("0:00");
                }
                if (activity.audioService.isPlaying()) {
                    // Rescheduling stops once playback halts, so updates end while paused or
                    // stopped.
                    activity.seekbar.postDelayed(activity.mUpdateTimeTask, 1000L);
                }
            } else {
            }
        }
    }

    final Audio60410 activity;
}
