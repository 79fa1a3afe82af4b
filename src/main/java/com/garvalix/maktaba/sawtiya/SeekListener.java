/*
 * Relays user drags on an Audio60911 seek bar to the audio service and the current-time label;
 * touch start and stop do nothing.
 */
package com.garvalix.maktaba.sawtiya;

import android.widget.SeekBar;

final class SeekListener
        implements SeekBar.OnSeekBarChangeListener {

    SeekListener(Audio60911 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags act here; setProgress calls from code arrive with fromUser false and are
        // ignored.
        if (fromUser && activity.audioService != null) {
            if (activity.isPlayingPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            // Progress goes unchanged to seekTo and TimeFormatter.format, so both must share one
            // time unit; the label updates even without a seek.
            activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

    final Audio60911 activity;
}
