/*
 * Connects an Audio60410 screen to the playback service: on connection it stores the service,
 * refreshes the seek bar, starts the time blinker if playback is paused and reconciles the two
 * playlists. A non-empty service playlist that matches the screen's wins, and an empty or absent
 * one is replaced by the screen's. Any pending start of track 0 is then served and the shuffle and
 * repeat indicators are redrawn. Disconnection only clears serviceConnected.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio60410AudioServiceConnection implements ServiceConnection {

    Audio60410AudioServiceConnection(Audio60410 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is cast to ServiceBinder, so a binder of any other type throws
        // ClassCastException here.
        activity.audioService = (AudioService)((ServiceBinder)service).getService();
        activity.serviceConnected = true;
        activity.updateSeekBar();
        if (activity.audioService.getState() == PlayerState.Paused) {
            activity.timeBlinker.start();
        }

        if (activity.playlist != null && activity.audioService != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            // A non-empty service playlist that matches replaces the activity's, and the adapter
            // is pointed at it.
            if (playlist != null && playlist.size() != 0) {
                if (activity.playlist.matches(playlist)) {
                    activity.playlist = playlist;
                    activity.audioService.refresh();
                    activity.audioService.setAutoResume(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter)activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
            } else {
                // Reached only when the service has no tracks; a non-empty service playlist that
                // fails to match is left as is, and the screen keeps its own.
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setAutoResume(false);
            }
            // A pending start of track 0 runs only once the service is connected.
            if (activity.needListPosition) {
                activity.playTrack(0);
                activity.needListPosition = false;
            }
        }
        activity.updateShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.serviceConnected = false;
    }

    final Audio60410 activity;
}
