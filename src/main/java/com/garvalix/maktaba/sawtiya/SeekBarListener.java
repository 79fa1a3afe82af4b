/*
 * Turns user drags on an Audio60410 seek bar into service seeks and current-time label updates;
 * touch start and stop are ignored.
 */
package com.garvalix.maktaba.sawtiya;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    SeekBarListener(Audio60410 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags act here; setProgress calls from code arrive with fromUser false and are
        // ignored.
        if (fromUser && activity.audioService != null) {
            // The label updates even when isPlayingPlaylist is false; only the seek depends on it.
            if (activity.isPlayingPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

    final Audio60410 activity;
}
