package com.garvalix.maktaba.sawtiya;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    SeekBarListener(Audio60410 activity1) {
        activity = activity1;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int i1, boolean flag) {
        // Only user drags act here; setProgress calls from code arrive with flag false and are
        // ignored.
        if (flag && activity.audioService != null) {
            // Seeks only while a playlist is playing; the time label follows the thumb either way.
            if (activity.isPlayingPlaylist()) {
                activity.audioService.seekTo(i1);
            }
            activity.setCurrentTime(TimeFormatter.format(i1));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar) {
    }

    final Audio60410 activity;
}
