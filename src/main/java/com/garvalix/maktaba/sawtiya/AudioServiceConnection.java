/*
 * Hooks Audio60910 up to the player service once binding completes. Connecting stores the service,
 * refreshes the seek bar, starts the time blink if playback is paused, settles which playlist both
 * sides use, may start track 0, and refreshes the mode icons; disconnecting only clears
 * serviceBound.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects the activity to the player service: the activity adopts the service's playlist when it
 * matches, and a service without one takes the activity's.
 */
final class AudioServiceConnection implements ServiceConnection {
	
	final Audio60910 activity;
	
	AudioServiceConnection(Audio60910 activity) {
		this.activity = activity;
	}
	
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        activity.audioService = (AudioService)((ServiceBinder)service).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        PlayerState playerState = activity.audioService.getState();
        if(playerState == PlayerState.Paused) {
        	Audio60910.startBlinking(activity);
        }
        if(activity.playlist != null && activity.audioService != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if(servicePlaylist != null && servicePlaylist.size() != 0) {
				// When the service holds a different non-empty playlist, neither side changes and
				// the service keeps its own.
				if(activity.playlist.matches(servicePlaylist)) {
					// After adoption the activity and service share one playlist object, and
					// autoresume is switched off.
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
				// A null or empty service playlist is replaced by the activity's.
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
    			activity.audioService.setAutoResume(false);
			}
			// Track 0 starts only after the playlist question is settled.
			if(activity.needsPlaylistSync) {
				Audio60910.playFirstTrack(activity);
				Audio60910.clearPlaylistSync(activity);
			}
		}
        // Runs even when the activity has no playlist.
        Audio60910.updateModeIcons(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.serviceBound = false;
    }
}
