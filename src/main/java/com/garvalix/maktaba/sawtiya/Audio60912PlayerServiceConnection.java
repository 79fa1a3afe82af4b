/*
 * Binds Audio60912 to AudioService and reconciles playlists when the activity has one: a missing
 * or empty service playlist is replaced by the activity's, a non-empty matching one replaces the
 * activity's, and a non-matching one is left alone. A pending selection is then played, and the
 * shuffle and repeat indicators are refreshed.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects Audio60912 to AudioService and adopts its playlist when it matches.
 */
final class Audio60912PlayerServiceConnection implements ServiceConnection {

	final Audio60912 activity;

	Audio60912PlayerServiceConnection(Audio60912 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		activity.audioService = (AudioService) ((ServiceBinder) service).getService();
		activity.serviceBound = true;
		activity.updateSeekBar();
		if (activity.audioService.getState() == PlayerState.Paused)
			activity.timeBlinker.start();
		if (activity.playlist != null && activity.audioService != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null && servicePlaylist.size() != 0) {
				if (activity.playlist.matches(servicePlaylist)) {
					// Adopting the service's instance makes activity and service share one
					// Playlist object, so the adapter is pointed at it too.
					activity.playlist = servicePlaylist;
					activity.audioService.refresh();
					activity.audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
			}
			else {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				activity.audioService.setAutoResume(false);
			}
			// A selection made before the service was bound is played from track 0 only now, and
			// only when the activity has a playlist.
			if (activity.selectionPending) {
				activity.playTrack(0);
				activity.selectionPending = false;
			}
		}
		activity.updateShuffleIndicator(activity.getPlaylistMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.serviceBound = false;
	}
}
