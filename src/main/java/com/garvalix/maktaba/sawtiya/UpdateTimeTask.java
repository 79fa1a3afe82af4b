/*
 * Copies the bound service's playback position to Audio60410's seek bar and time text. It re-posts
 * itself every 1000 ms only while the service is playing, so once playback stops it must be posted
 * again.
 */
package com.garvalix.maktaba.sawtiya;

final class UpdateTimeTask implements Runnable {

    UpdateTimeTask(Audio60410 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekbar != null) {
                int position = activity.audioService.getPosition();
                // A position of -1 still goes to the seek bar, but the text shows 0:00.
                if (position != -1) {
                    activity.seekbar.setProgress(position);
                    activity.setCurrentTime(TimeFormatter.format(position));
                } else {
                    activity.seekbar.setProgress(position);
                    activity.setCurrentTime("0:00");
                }
                if (activity.audioService.isPlaying()) {
                    activity.seekbar.postDelayed(activity.mUpdateTimeTask, 1000L);
                }
            } else {
            }
        }
    }

    final Audio60410 activity;
}
