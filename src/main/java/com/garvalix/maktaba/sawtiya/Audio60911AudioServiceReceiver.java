/*
 * Passes AudioService broadcasts on to the activity, but acts on them only while the service plays
 * the activity's own playlist. State changes drive the seek bar, play/pause buttons and time
 * blinking, and then redraw the list rows. Position and now-playing text updates go to the seek
 * bar, time and title, and an error message replaces the title.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio60911AudioServiceReceiver extends BroadcastReceiver {
	final Audio60911 activity;

	public Audio60911AudioServiceReceiver(Audio60911 a) {
		activity = a;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (activity.isPlayingPlaylist()) {
			if ("com.garvalix.maktaba.sawtiya.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.STATE");
				// The state arrives as an enum constant name in a string extra.
				PlayerState state = PlayerState.valueOf(stateStr);
				switch (state)  {
					case Playing:
						Audio60911.isProgressRefreshEnabled();
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);
						activity.stopBlinking();
						break;
					case Paused:
						activity.updatePlayPauseButtons(false);
						activity.startBlinking();
						break;
					// Preparing shows the title and resets the time to 0:00; the duration and
					// progress loop wait for the Playing broadcast, which calls updateSeekBar.
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						activity.stopBlinking();
						if (activity.seekBar != null)
							activity.seekBar.setProgress(0);
						activity.setCurrentTime("0:00");
						break;
					case Stopped:
						activity.resetSeekBar();
						activity.updatePlayPauseButtons(false);
						activity.stopBlinking();
						
						// Clear the track title unless it already shows that there is no track
						if (activity.statusText != null &&
								!activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change, so the row markers follow play, pause
				// and stop.
				BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
				if (listAdapter != null)
					listAdapter.notifyDataSetChanged();
			}
			else if ("com.garvalix.maktaba.sawtiya.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// An absent extra gives position 0, shown as the start of the track.
					int pos = intent.getIntExtra("com.garvalix.maktaba.sawtiya.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(pos);
					activity.setCurrentTime(TimeFormatter.format(pos));
				}
				else {
					Audio60911.isSeekBarFallbackEnabled();
				}
			}
			else if ("com.garvalix.maktaba.sawtiya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				Audio60911.isNowPlayingRefreshEnabled();
				String npText = intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder.
				if (npText == null || npText.length() == 0) {
					npText = activity.getString(R.string.no_track);
				}
				else if (activity.audioService != null &&
						activity.audioService.getState() == PlayerState.Stopped) {
					// A stopped player shows no title unless it already shows that there is no track
					if (activity.statusText != null &&
							!activity.statusText.equals(activity.getString(R.string.no_track))) {
						npText = "";
					}
				}
				activity.setTrackTitle(npText);
			}
			else if ("com.garvalix.maktaba.sawtiya.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do when the track changes
			}
			else if ("com.garvalix.maktaba.sawtiya.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}

}
