/*
 * Handles the playlist manager's broadcasts for the activity. LOADED and EXPANDED both take the
 * manager's current playlist, reapply the saved repeat and shuffle modes, sync it into the audio
 * service and refill the list. LOADED also saves the list back and refreshes the seek bar and
 * blinking, while EXPANDED hides the spinner. NOT_LOADED falls back to expanding, and an ERROR
 * whose status is ERROR_EXPANDING hides the spinner.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio60911PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio60911 activity;

	public Audio60911PlaylistManagerReceiver(Audio60911 a) {
		activity = a;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.garvalix.maktaba.sawtiya.Audio60911.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Tested before activity.playlist is replaced, so it compares the service with the old
			// list: a service with no playlist, or one holding a match, is given the new list
			// below.
			boolean playlistLoaded = false;
			if (activity.audioService != null && (activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().matches(activity.playlist))) {
				playlistLoaded = true;
			}
			
			// Modes are read from the preferences, so the user's saved choice overrides whatever
			// the loaded file holds.
			RepeatMode repeat = activity.getRepeatMode();
			PlaylistMode mode = activity.getPlaylistMode();

			Playlist p = Audio60911_PlaylistManager.getCurrentPlaylist();
			if (p != null) {
				activity.playlist = p;
				
				activity.playlist.setRepeatMode(repeat);
				activity.playlist.setPlaylistMode(mode);
				
				activity.syncServicePlaylist(activity.playlist);
				
				activity.populateList(activity.getListView());
				
				activity.updateIndicators();

				// The loaded list is written back at once, with the modes just applied.
				activity.savePlaylist();

				if (playlistLoaded) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				Audio60911.isProgressRefreshEnabled();
				activity.updateSeekBar();
				Audio60911.isSeekBarFallbackEnabled();
				if (activity.audioService != null) {
					// Blinking resumes if the service is paused on this list.
					if (activity.isPlayingPlaylist() &&
								activity.audioService.getState() == PlayerState.Paused) {
						activity.startBlinking();
					}
				}
				Audio60911.isCacheRefreshEnabled();
			}
		}
		else if ("com.garvalix.maktaba.sawtiya.Audio60911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			activity.expandPlaylist();
		}
		else if ("com.garvalix.maktaba.sawtiya.Audio60911.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean playlistLoaded = false;
			if (activity.audioService != null && (activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().matches(activity.playlist)))
				playlistLoaded = true;
			
			RepeatMode repeat = activity.getRepeatMode();
			PlaylistMode mode = activity.getPlaylistMode();

			Playlist p = Audio60911_PlaylistManager.getCurrentPlaylist();
			if (p != null) {
				activity.playlist = p;
		
				activity.playlist.setRepeatMode(repeat);
				activity.playlist.setPlaylistMode(mode);
				
				activity.syncServicePlaylist(activity.playlist);
				
				activity.populateList(activity.getListView());

				activity.updateIndicators();

				if (playlistLoaded) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				
				Audio60911.isCacheRefreshEnabled();
			}
			// Outside the null check, so the spinner is hidden even when the manager has no
			// playlist to hand over.
			activity.hideProgressAction();
		}
		else if ("com.garvalix.maktaba.sawtiya.Audio60911.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do once the playlist has been saved
		}
		else if ("com.garvalix.maktaba.sawtiya.Audio60911.PlaylistManager.broadcast.ERROR".equals(action)) {
			String s = intent.getStringExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.STATUS");
			if (s != null) {
				// The status arrives as an enum constant name; only ERROR_EXPANDING changes
				// anything here.
				PlaylistStatus status = PlaylistStatus.valueOf(s);
				switch (status) {
					case ERROR_EXPANDING:
						activity.hideProgressAction();
						break;
					default:
						break;
				}
			}
		}
	}

}
