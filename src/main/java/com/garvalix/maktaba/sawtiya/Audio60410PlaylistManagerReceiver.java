/*
 * Reacts to the playlist manager service's broadcasts by installing the list it holds in
 * Audio60410_PlaylistManager.getCurrentPlaylist into the activity. On a load or an expansion it
 * applies the stored repeat and shuffle modes and passes the list to the audio service. It then
 * redraws the list, the indicators and the seek bar. A failed load starts an expansion, and an
 * expansion result or error clears the refresh progress indicator.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio60410PlaylistManagerReceiver extends BroadcastReceiver
	{
		
		final Audio60410 activity;
		
		public Audio60410PlaylistManagerReceiver(Audio60410 activity)
		{
			super();
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent data)
		{

			String action = data.getAction();
			if ("com.garvalix.maktaba.sawtiya.Audio60410.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before activity.playlist is replaced, so it compares the service's list
				// with the old one; it is true when the service holds no list or the old one
				// matches, and false while no service is bound.
				boolean same_list = (activity.audioService != null) && ((activity.audioService.getPlaylist() == null)
						|| (activity.audioService.getPlaylist().matches(activity.playlist)));
				
				// Modes come from preferences first, so they override whatever modes the loaded
				// list carried.
				RepeatMode repeatMode = activity.getRepeatMode();
				PlaylistMode playlistMode = activity.getPlaylistMode();
				
				Playlist newPlaylist = Audio60410_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					activity.playlist = newPlaylist;
					
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);

					// updateServicePlaylist can return early for an unrelated list; same_list
					// below still hands the new list over when the old one matched.
					activity.updateServicePlaylist(activity.playlist);
					
					// refresh the overall list
					activity.refreshList(activity.getListView());
					
					activity.updateShuffleIndicator(activity.getPlaylistMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					
					// Writes the list back through the manager's SAVE action with the preference
					// modes applied.
					activity.savePlaylist();
					
					if (same_list)
					{
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}

					// update the seek bar
					activity.updateSeekBar();
				    
				    // No STATE_CHANGED arrives for an already paused track, so blinking is started
				    // here.
				    if ((activity.audioService != null) && (activity.isPlayingPlaylist())
				    		&& (activity.audioService.getState() == PlayerState.Paused))
				    {
				    	if (activity.timeBlinker != null)
				    	{
				    		// blink the current time while paused
				    		activity.timeBlinker.start();
				    	}
				    }
	
				}
			}
			else if ("com.garvalix.maktaba.sawtiya.Audio60410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Falls back to building the list from the resource arrays; expandPlaylist also
				// shows the progress indicator.
				activity.expandPlaylist();
			}
			else if ("com.garvalix.maktaba.sawtiya.Audio60410.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean same_list = (activity.audioService != null) && ((activity.audioService.getPlaylist() == null)
						|| (activity.audioService.getPlaylist().matches(activity.playlist)));
								
				RepeatMode repeatMode = activity.getRepeatMode();
				PlaylistMode playlistMode = activity.getPlaylistMode();
				
				// If the manager holds no list, nothing is replaced, but the indicator is still
				// hidden below.
				Playlist newPlaylist = Audio60410_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					activity.playlist = newPlaylist;
					
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);

					activity.updateServicePlaylist(activity.playlist);
					
					// refresh the overall list
					activity.refreshList(activity.getListView());
					
					activity.updateShuffleIndicator(activity.getPlaylistMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					
					if (same_list)
					{
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}

				}
				
				// hide the progress indicator if necessary
				activity.hideProgressIndicator();
			}
			else if ("com.garvalix.maktaba.sawtiya.Audio60410.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// nothing to do once the playlist is saved
			}
			else if ("com.garvalix.maktaba.sawtiya.Audio60410.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// A missing status is ignored, and statuses other than ERROR_EXPANDING change
				// nothing.
				String statusName = data.getStringExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
					case ERROR_EXPANDING:
						activity.hideProgressIndicator();
						break;
					default:
					}
				}
			}
			
		}
		
	}
