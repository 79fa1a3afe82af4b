/*
 * Applies the playlist manager's results to Audio76418. LOADED and EXPANDED both install the
 * manager's current playlist with the persisted repeat and shuffle modes, reconcile it with the
 * service, and redraw the list and mode indicators. LOADED also saves the playlist back and syncs
 * the seek bar and blink, while EXPANDED ends the refresh spinner. NOT_LOADED starts an expansion,
 * and an ERROR with status ERROR_EXPANDING ends the spinner.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio76418PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio76418 activity;
	
	public Audio76418PlaylistManagerReceiver(Audio76418 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.garvalix.maktaba.sawtiya.Audio76418.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Measured before the swap, against the activity's old playlist. It is true when the
			// service has no playlist or its playlist matches that old one.
			boolean serviceMatches = false;
			if (this.activity.audioService != null) {
				if (this.activity.audioService.getPlaylist() == null 
						|| this.activity.audioService.getPlaylist().matches(this.activity.playlist)) {
					serviceMatches = true;
				}
			}
			
			Playlist currentPlaylist;
			RepeatMode currentRepeatMode = this.activity.getRepeatMode();
			PlaylistMode currentPlaylistMode = this.activity.getPlaylistMode();
			currentPlaylist = Audio76418_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				this.activity.playlist = currentPlaylist;
				this.activity.playlist.setRepeatMode(currentRepeatMode);
				this.activity.playlist.setPlaylistMode(currentPlaylistMode);
				Audio76418.syncServicePlaylist(this.activity, this.activity.playlist);
				Audio76418.refreshListFor(this.activity, this.activity.getListView());
				
				Audio76418.updateModeIndicators(this.activity);
				
				// Writes the freshly loaded playlist back through the manager.
				this.activity.savePlaylist();
				// The service is switched only when it had no playlist or was on the old one, so a
				// service on another playlist keeps it.
				if (serviceMatches) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.refresh();
				}
				this.activity.updateSeekBar();
				if (this.activity.audioService != null 
						&& this.activity.isPlaylistPlaying()) {
					// A paused service makes the time blink.
					if (this.activity.audioService.getState() == PlayerState.Paused) {
						Audio76418.startBlinking(this.activity);
					}
				}
			}
		} else if ("com.garvalix.maktaba.sawtiya.Audio76418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// A failed load falls back to expanding the playlist from the track arrays.
			this.activity.expandPlaylist();
		} else if ("com.garvalix.maktaba.sawtiya.Audio76418.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean serviceMatches = false;
			if (this.activity.audioService != null) {
				if (this.activity.audioService.getPlaylist() == null 
						|| this.activity.audioService.getPlaylist().matches(this.activity.playlist)) {
					serviceMatches = true;
				}
			}
			
			Playlist currentPlaylist;
			RepeatMode currentRepeatMode = this.activity.getRepeatMode();
			PlaylistMode currentPlaylistMode = this.activity.getPlaylistMode();
			currentPlaylist = Audio76418_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				this.activity.playlist = currentPlaylist;
				this.activity.playlist.setRepeatMode(currentRepeatMode);
				this.activity.playlist.setPlaylistMode(currentPlaylistMode);
				Audio76418.syncServicePlaylist(this.activity, this.activity.playlist);
				Audio76418.refreshListFor(this.activity, this.activity.getListView());
				
				Audio76418.updateModeIndicators(this.activity);
				
				if (serviceMatches) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.refresh();
				}
			}
			// The spinner is hidden even when the manager had no playlist to give.
			this.activity.hideRefreshProgress();
		} else if ("com.garvalix.maktaba.sawtiya.Audio76418.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.garvalix.maktaba.sawtiya.Audio76418.PlaylistManager.broadcast.ERROR".equals(action)) {
			PlaylistStatus status;
			String sPlaylistStatus = 
				intent.getStringExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.STATUS");
			if (sPlaylistStatus != null) {
				// A status name that is not a PlaylistStatus constant makes valueOf throw.
				status = PlaylistStatus.valueOf(sPlaylistStatus);
				switch (status) {
				case ERROR_EXPANDING:
					this.activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
