package com.garvalix.maktaba.sawtiya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the playback service and brings its playlist and the activity's into agreement.
 */
final class Audio76418ServiceConnection implements ServiceConnection
{
	final Audio76418 player;
	
	Audio76418ServiceConnection(final Audio76418 playerActivity) {
		player = playerActivity;
	}
	
	@Override public final void onServiceConnected(final ComponentName name, final IBinder binder) {
		player.audioService = (AudioService) ((ServiceBinder) binder).getService();
		player.serviceBound = true;
		player.updateSeekBar();
		
		if (player.audioService.getState() == PlayerState.Paused)
		{
			Audio76418.startBlinking(player);
		}
		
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
			if (player.needsListRefresh)
			{
				Audio76418.playFirstTrack(player);
				Audio76418.clearNeedsListRefresh(player);
			}
		}
		
		// Runs in every case, even when there is no playlist.
		Audio76418.updateModeIndicators(player);
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		player.serviceBound = false;
	}
}
