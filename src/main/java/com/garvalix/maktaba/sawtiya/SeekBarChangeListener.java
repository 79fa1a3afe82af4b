/*
 * Sends user drags on the seek bar to the bound audio service and keeps the elapsed-time label in
 * step.
 */
package com.garvalix.maktaba.sawtiya;

import android.widget.SeekBar;

final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

    SeekBarChangeListener(Audio60910 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is false for setProgress from code, so only drags seek; the label follows the
        // thumb even when no playlist plays.
        if (fromUser && activity.audioService != null) {
            if (activity.isPlayingPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            Audio60910.setElapsedTimeFor(activity, Audio60910.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

    final Audio60910 activity;
}
