package com.garvalix.maktaba.sawtiya;

import android.widget.SeekBar;

final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

    SeekBarChangeListener(Audio60910 activity1) {
        activity = activity1;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int i1, boolean flag) {
        if (flag && activity.audioService != null) {
            if (activity.isPlayingPlaylist()) {
                activity.audioService.seekTo(i1);
            }
            Audio60910.setElapsedTimeFor(activity, Audio60910.formatTime(i1));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar) {
    }

    final Audio60910 activity;
}
