/*
 * Relays player-service broadcasts into the owning activity's views, acting only while the
 * activity's playlist is the one the service plays. State changes drive the seek bar, the play and
 * pause buttons, the blinking time label and the title. Position broadcasts move the seek bar,
 * now-playing text sets the title, and error messages replace it.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.SeekBar;

/**
 * The player activity's broadcast receiver.
 *
 */
public class Audio60893AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The activity that owns this receiver.
     */
     final Audio60893 activity;

	/**
	 * Default constructor.
	 */
	public Audio60893AudioServiceReceiver(final Audio60893 act) {
		super();
		activity = act;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();

		// Every broadcast is ignored unless isPlayingPlaylist holds, so a service busy with
		// another playlist leaves these views alone.
		if (activity.isPlayingPlaylist() == true) {
			if (Audio60893.INTENT_PLAYER_STATE_CHANGED.equals(action) == true) {

				final String stateString = intent.getStringExtra(Audio60893.EXTRA_PLAYER_STATE);
				// A missing or unknown state name makes valueOf throw.
				final PlayerState state = PlayerState.valueOf(stateString);

				switch (state) {
				case Playing:

				    // Playing resyncs the seek bar, which also posts the progress updater, and
				    // stops the blinking with the time left visible.
				    activity.updateSeekBar();

				    activity.updatePlayPauseButtons(true);

					if (activity.timeBlinker != null && activity.currentTimeView != null) {
						activity.timeBlinker.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				case Paused:

				    activity.updatePlayPauseButtons(false);

					if (activity.timeBlinker != null) {
						// Paused leaves the time label blinking.
						activity.timeBlinker.start();
					}
					break;

				case Stopped: {
					/*
					 * Clear the seek bar.
					 */
					if (activity.seekBar == null) {
						activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
					}

					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}

					activity.setCurrentTime("0:00");

					activity.updatePlayPauseButtons(false);

					if (activity.timeBlinker != null && activity.currentTimeView != null) {
						activity.timeBlinker.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}

					// After a stop, the title is blanked unless it already shows the no_track
					// text.
					if (activity.statusText != null && activity.statusText.equals(activity.getString(R.string.no_track)) == false) {
					    activity.setTrackTitle("");
					}
				}
				break;

				// Preparing shows the new now-playing text and the pause button before playback
				// starts, with the bar reset to zero.
				case Preparing:

				    if (activity.audioService != null) {
				        activity.setTrackTitle(activity.audioService.getNowPlayingText());
				    }

				    activity.updatePlayPauseButtons(true);

					if (activity.timeBlinker != null && activity.currentTimeView != null) {
						activity.timeBlinker.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}

					/*
					 * Clear the seek bar.
					 */
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}

					activity.setCurrentTime("0:00");
					break;

				default:
					break;
				}

				// The rows are redrawn after any state change.
				final ListAdapter adapter = activity.getListAdapter();
				if (adapter != null) {
					((BaseAdapter) adapter).notifyDataSetChanged();
				}
			}
			else if (Audio60893.INTENT_POSITION_CHANGED.equals(action) == true ) {

				if (activity.seekBar != null) {
					final int seekPosition = intent.getIntExtra(Audio60893.EXTRA_SEEK_POSITION, 0);
					activity.seekBar.setProgress(seekPosition);
					activity.setCurrentTime(TimeFormatter.format(seekPosition));
				}

			}
			else if (Audio60893.INTENT_NOW_PLAYING_TEXT_CHANGED.equals(action) == true) {

				String nowPlayingText = intent.getStringExtra(Audio60893.EXTRA_NOW_PLAYING_TEXT);
				// Empty text becomes the no_track string. Otherwise, a stopped service blanks the
				// title instead of showing stale text, unless the title already reads no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = activity.getString(R.string.no_track); 
				}
				else if (activity.audioService != null
						&& activity.audioService.getState() == PlayerState.Stopped
						&& activity.statusText != null
						&& activity.statusText.equals(activity.getString(R.string.no_track)) == false) {

					nowPlayingText = "";
				}

				activity.setTrackTitle(nowPlayingText);
			}
			else if (Audio60893.INTENT_TRACK_CHANGED.equals(action) == true) {

			}
			else if (Audio60893.ACTION_PLAYER_ERROR.equals(action) == true) {

				String message = intent.getStringExtra(Audio60893.EXTRA_ERROR_MESSAGE);
				// A null message leaves the current title in place.
				if (message != null) {
					activity.setTrackTitle(message);
				}
			}

		}

	}

}
