package com.garvalix.maktaba.sawtiya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the playback service and brings its playlist and the activity's into agreement.
 */
final class Audio76572ServiceConnection implements ServiceConnection
{			
	final Audio76572 player;
	
	Audio76572ServiceConnection(final Audio76572 playerActivity) {
		player = playerActivity;
	}
	
	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder binder) {
		player.audioService = (AudioService) ((ServiceBinder) binder).getService();
		player.serviceConnected = true;
		player.updateSeekBar();
		
		if (player.audioService.getState() == PlayerState.Paused)
			player.timeBlinker.start();
		
		if (player.playlist != null && player.audioService != null)
		{
			Playlist playlist = player.audioService.getPlaylist();
			
			// A missing or empty playlist in the service is replaced by the activity's. A
			// non-empty one that matches is adopted by the activity instead.
			if (playlist != null && playlist.size() != 0)
			{
				// Check the playlists match
				if (player.playlist.matches(playlist))
				{
					player.playlist = playlist;
					player.audioService.refresh();
					player.audioService.setAutoResume(false);
							
					// The adapter gets the adopted playlist too, so the rows match it.
					PlaylistAdapter playlistAdapter =
							(PlaylistAdapter) player.getListAdapter();

					if (playlistAdapter != null)
						playlistAdapter.setPlaylist(playlist);
				}
			}
			else
			{
				player.audioService.setPlaylist(player.playlist);
				player.audioService.refresh();
				player.audioService.setAutoResume(false);
			}
			
			// A pending start of track 0 runs only once both a playlist and the service are present.
			if (player.playlistSyncPending)
			{
				player.playTrack(0);
				player.playlistSyncPending = false;
			}
		}
		
		// Runs in every case, even when there is no playlist.
		player.updateShuffleIndicator(player.getPlaylistMode());
		player.updateRepeatIndicator(player.getRepeatMode());
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		player.serviceConnected = false;
	}
}
