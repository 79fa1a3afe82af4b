/*
 * Applies the playlist manager's broadcasts to the activity. It is registered in the activity's
 * onStart and unregistered in onStop. The manager passes the playlist itself through its static
 * getCurrentPlaylist, not in the intent, so the receiver reads it from there.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * LOADED and EXPANDED both take the manager's playlist, apply the stored repeat and shuffle modes
 * over it, sync the service, and refresh the list and indicators. LOADED also saves at once and
 * restarts the time blinker when paused. EXPANDED hides the progress indicator even when no
 * playlist came back. NOT_LOADED falls back to a full expansion. Of the error statuses, only
 * ERROR_EXPANDING is acted on.
 */
public class Audio76572PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio76572 activity;
	
	public Audio76572PlaylistManagerReceiver(Audio76572 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if ("com.garvalix.maktaba.sawtiya.Audio76572.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Computed before the playlist is replaced, so it compares the service's list with the
			// activity's old playlist. A service without a playlist counts as the same, and no
			// service counts as different.
			boolean playingSamePlaylist = ((activity.audioService != null) ? ((activity.audioService.getPlaylist() != null) ? activity.audioService.getPlaylist().matches(activity.playlist) : true) : false);

			// Modes are read from the stored preferences, so any modes saved in the file are
			// overridden.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			
			Playlist loadedPlaylist = Audio76572_PlaylistManager.getCurrentPlaylist();
			
			if (loadedPlaylist != null)
			{
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				
				activity.syncServicePlaylist(activity.playlist);
				
				activity.updateListAdapter(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				
				// The file is rewritten at once, with the stored modes applied.
				activity.savePlaylist();
				
				if (playingSamePlaylist)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				
				activity.updateSeekBar();
				
				if ((activity.audioService != null) && activity.isPlayingPlaylist())
				{
					if (activity.audioService.getState() == PlayerState.Paused)
					{
						if (activity.timeBlinker != null)
						{
							activity.timeBlinker.start();
						}
					}
				}
			}
		}
		else if ("com.garvalix.maktaba.sawtiya.Audio76572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// A file that is missing or too old leads to a rebuild from the resource arrays.
			activity.expandPlaylist();
		}
		else if ("com.garvalix.maktaba.sawtiya.Audio76572.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			boolean playingSamePlaylist = ((activity.audioService != null) ? ((activity.audioService.getPlaylist() != null) ? activity.audioService.getPlaylist().matches(activity.playlist) : true) : false);

			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			
			Playlist expandedPlaylist = Audio76572_PlaylistManager.getCurrentPlaylist();
			
			if (expandedPlaylist != null)
			{
				activity.playlist = expandedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				
				activity.syncServicePlaylist(activity.playlist);
				
				activity.updateListAdapter(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				
				if (playingSamePlaylist)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			
			// Runs even when no playlist came back, so the indicator never stays on after an
			// expansion ends.
			activity.hideProgressIndicator();
		}
		else if ("com.garvalix.maktaba.sawtiya.Audio76572.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
		}
		else if ("com.garvalix.maktaba.sawtiya.Audio76572.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String status = intent.getStringExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.STATUS");
			
			if (status != null)
			{
				// valueOf throws when the status is not a PlaylistStatus name.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

				switch (playlistStatus)
				{
					case ERROR_EXPANDING:
					{
						activity.hideProgressIndicator();
						break;
					}
				}
			}
		}
	}
}
