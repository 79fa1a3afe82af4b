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
		Audio76418.resetPlaybackViews();
		
		if (player.audioService.getPlaybackState() == PlayerState.Paused)
		{
			Audio76418.restorePausedState(player);
		}
		
		if (player.playlist != null && player.audioService != null)
		{
			Playlist playlist = player.audioService.getPlaylist();
			
			// A missing or empty playlist in the service is replaced by the activity's. A
			// non-empty one that differs is adopted by the activity instead.
			if (playlist != null && playlist.size() != 0)
			{
				// Check the playlists differ
				if (player.playlist.differsFrom(playlist))
				{
					player.playlist = playlist;
					player.audioService.reloadPlaylist();
					player.audioService.setPlayPosition(Audio76418.getSelectedIndex());
							
					Audio76418.getSelectedIndex();
					// The adapter gets the adopted playlist too, so the rows match it.
					PlaylistAdapter playlistAdapter =
							(PlaylistAdapter) player.getListAdapter();

					if (playlistAdapter != null)
						playlistAdapter.updatePlaylist(playlist);
				}
			}
			else
			{
				player.audioService.setPlaylist(player.playlist);
				player.audioService.reloadPlaylist();
				player.audioService.setPlayPosition(Audio76418.getSelectedIndex());
			}
			
			Audio76418.getSelectedIndex();
			
			// A pending list refresh runs only once both a playlist and the service are present.
			if (player.needsListRefresh)
			{
				Audio76418.syncPlaylistRefresh(player);
				Audio76418.refreshTrackInfoList(player);
			}
		}
		
		// Runs in every case, even when there is no playlist.
		Audio76418.updateControls(player);
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		player.serviceBound = false;
	}
}
