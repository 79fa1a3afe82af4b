/*
 * Hooks Audio60893 up to the player service once binding completes. Connecting stores the service,
 * refreshes the seek bar, starts timeBlinker when playback is paused, picks the shared playlist,
 * may start track 0, and updates the shuffle and repeat indicators; disconnecting only clears
 * serviceConnected.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects the activity to the player service and reconciles the two playlists.
 */
final class PlayerServiceConnection implements ServiceConnection {
    
    final Audio60893 activity;
    
    PlayerServiceConnection(Audio60893 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        activity.audioService = (AudioService)((ServiceBinder)service).getService();
        activity.serviceConnected = true;
        activity.updateSeekBar();
        PlayerState playerState = activity.audioService.getState();
        if(playerState == PlayerState.Paused) {
        	activity.timeBlinker.start();
        }
        if(activity.playlist != null && activity.audioService != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if(servicePlaylist != null && servicePlaylist.size() != 0) {
				// A different non-empty service playlist leaves both sides as they were.
				if(activity.playlist.matches(servicePlaylist)) {
					// Adopting the service's instance makes the activity and the adapter use the
					// same playlist object that the service plays.
					activity.playlist = servicePlaylist;
					activity.audioService.refresh();
					activity.audioService.setAutoResume(false);
    				PlaylistAdapter playlistAdapter = (PlaylistAdapter)activity.getListAdapter();
    				if(playlistAdapter != null) {
						playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
			}
			else {
				// A null or empty service playlist takes the activity's, with autoresume switched
				// off.
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
    			activity.audioService.setAutoResume(false);
			}
			// Track 0 starts only after the playlist question is settled.
			if(activity.pendingPlaylistSync) {
				activity.playTrack(0);
				// Cleared after playing so that a later reconnect does not restart track 0.
				activity.pendingPlaylistSync = false;
			}
		}
        // The indicators update even when the activity has no playlist.
        activity.updateShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.serviceConnected = false;
    }
}
