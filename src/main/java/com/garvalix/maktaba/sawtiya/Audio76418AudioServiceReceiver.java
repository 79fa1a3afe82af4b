/*
 * Updates the list screen from the playback service's broadcasts, ignoring all of them unless the
 * service holds the activity's playlist. State changes set the play/pause buttons, the time blink
 * and the seek bar, then redraw the rows. Position changes move the seek bar and time text, and
 * now-playing text and error messages go to the title.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio76418AudioServiceReceiver extends BroadcastReceiver {

	final Audio76418 activity;
	
	public Audio76418AudioServiceReceiver(Audio76418 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (!this.activity.isPlaylistPlaying()) {
			return;
		}
		if ("com.garvalix.maktaba.sawtiya.broadcast.STATE_CHANGED".equals(action)) {
			String sPlayerState = 
				intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.STATE");
			// A missing or unknown state extra makes valueOf throw.
			PlayerState playerState = PlayerState.valueOf(sPlayerState);
			switch (playerState) {
				// A new track is starting, so the title is taken from the service and progress and
				// time are reset to zero while pause is shown.
				case Preparing:
					if (this.activity.audioService != null) {
						this.activity.setTrackTitle(
								this.activity.audioService.getNowPlayingText());
					}
					Audio76418.updatePlayButtonsFor(this.activity, true);
					Audio76418.stopBlinking(this.activity);
					if (this.activity.seekBar != null) {
						this.activity.seekBar.setProgress(0);
					}
					Audio76418.setCurrentTimeFor(this.activity, "0:00");
					break;
				case Playing:
					this.activity.updateSeekBar();
					Audio76418.updatePlayButtonsFor(this.activity, true);
					Audio76418.stopBlinking(this.activity);
					break;
				case Paused:
					Audio76418.updatePlayButtonsFor(this.activity, false);
					Audio76418.startBlinking(this.activity);
					break;
				// The title is cleared unless it already shows the no_track text.
				case Stopped:
					Audio76418.resetSeekBar(this.activity);
					Audio76418.updatePlayButtonsFor(this.activity, false);
					Audio76418.stopBlinking(this.activity);
					if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
						this.activity.setTrackTitle("");
					}
					break;
				default:
					break;
			}
			BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.garvalix.maktaba.sawtiya.broadcast.POSITION_CHANGED".equals(action)) {
			if (this.activity.seekBar != null) {
				int seekPosition = 
					intent.getIntExtra("com.garvalix.maktaba.sawtiya.extra.SEEK_POSITION", 0);
				this.activity.seekBar.setProgress(seekPosition);
				Audio76418.setCurrentTimeFor(this.activity, Audio76418.formatTime(seekPosition));
			}
		} else if ("com.garvalix.maktaba.sawtiya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			String statusText = 
				intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.NOW_PLAYING_TEXT");
			// Empty text becomes no_track. Non-empty text that arrives while the service is
			// stopped blanks the title, unless the title already reads no_track or was never set.
			if (statusText == null || statusText.length() == 0) {
				statusText = this.activity.getString(R.string.no_track);
			} else if (this.activity.audioService != null 
					&& this.activity.audioService.getState() == PlayerState.Stopped
					&& this.activity.statusText != null 
					&& !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
				statusText = "";
			}
			this.activity.setTrackTitle(statusText);
		} else if ("com.garvalix.maktaba.sawtiya.broadcast.TRACK_CHANGED".equals(action)) {
		} else if ("com.garvalix.maktaba.sawtiya.broadcast.ERROR".equals(action)) {
			String errorMessage = 
				intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.ERROR_MESSAGE");
			if (errorMessage != null) {
				this.activity.setTrackTitle(errorMessage);
			}
		}
	}
	
}
