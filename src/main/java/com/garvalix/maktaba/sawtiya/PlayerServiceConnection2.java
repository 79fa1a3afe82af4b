package com.garvalix.maktaba.sawtiya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects the activity to the player service and makes both sides hold the same playlist
 * instance.
 */
final class PlayerServiceConnection2 implements ServiceConnection {
	
	final Audio60910 activity;
	
	PlayerServiceConnection2(Audio60910 activity) {
		this.activity = activity;
	}
	
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder that wraps an AudioService, or the cast throws.
        activity.audioService = (AudioService)((ServiceBinder)service).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        Audio60910.updateStatusText();
        PlayerState playerState = activity.audioService.getState();
        if(playerState == PlayerState.Paused) {
        	activity.showPausedState();
        }
        if(activity.playlist != null && activity.audioService != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if(servicePlaylist != null && servicePlaylist.size() != 0) {
				// Matching contents: the activity and adapter adopt the service's object. A
				// differing non-empty service playlist is kept.
				if(activity.playlist.sameContentAs(servicePlaylist)) {
					activity.playlist = servicePlaylist;
					activity.audioService.refreshPlaylist();
					activity.audioService.setCurrentIndex(Audio60910.getCurrentIndex());
    				Audio60910.getCurrentIndex();
    				PlaylistAdapter playlistAdapter = (PlaylistAdapter)activity.getListAdapter();
    				if(playlistAdapter != null) {
						playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
			}
			else {
				// An absent or empty service playlist takes the activity's own.
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refreshPlaylist();
    			activity.audioService.setCurrentIndex(Audio60910.getCurrentIndex());
			}
			Audio60910.getCurrentIndex();
			// Track and position are restored only after the playlist is settled.
			if(activity.needsPlaylistSync) {
				activity.restoreTrack();
				activity.restorePosition();
			}
		}
        // Always runs, even when the activity has no playlist.
        activity.finishConnect();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.serviceBound = false;
    }
}
