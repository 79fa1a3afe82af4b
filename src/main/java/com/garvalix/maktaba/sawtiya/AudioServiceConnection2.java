package com.garvalix.maktaba.sawtiya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects the activity to AudioService and reconciles the two playlists.
 */
final class AudioServiceConnection2 implements ServiceConnection {

    AudioServiceConnection2(Audio60872 activity1) {
        activity = activity1;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        // The binder must be a ServiceBinder; any other binder type throws ClassCastException
        // here.
        activity.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        Audio60872.resetSeekState();
        // A paused service brings back the paused handling on connect.
        if (activity.audioService.getState() == PlayerState.Paused) {
            activity.handlePaused();
        }

        if (activity.playlist != null && activity.audioService != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            // A non-empty service playlist that differs replaces the activity's, and the adapter
            // is pointed at it.
            if (playlist != null && playlist.size() != 0) {
                if (activity.playlist.differsFrom(playlist)) {
                    activity.playlist = playlist;
                    activity.audioService.reloadPlaylist();
                    activity.audioService.setCurrentIndex(Audio60872.currentIndex());
                    Audio60872.currentIndex();
                    PlaylistAdapter playlistadapter =
                            (PlaylistAdapter)activity.getListAdapter();
                    if (playlistadapter != null) {
                        playlistadapter.setPlaylist(playlist);
                    }
                }
            } else {
                // A missing or empty service playlist is replaced by the activity's.
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.reloadPlaylist();
                activity.audioService.setCurrentIndex(Audio60872.currentIndex());
            }
            Audio60872.currentIndex();
            // A pending refresh runs only once the service is connected.
            if (activity.refreshPending) {
                activity.startPendingSync();
                activity.applyPendingLoad();
            }
        }
        // Runs on every connect, whichever branch was taken above.
        activity.onConnectionComplete();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        activity.serviceBound = false;
    }

    final Audio60872 activity;
}
