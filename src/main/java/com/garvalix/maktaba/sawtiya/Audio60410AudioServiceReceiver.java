/*
 * Updates the playback controls of Audio60410 from the audio service's broadcasts, which onStart
 * registers and onStop unregisters. Each action reads or writes the activity's package-level
 * fields (seekbar, statusText, timeBlinker, audioService) directly. It also calls the activity's
 * helpers for the title, play and pause buttons, and seek bar.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio60410AudioServiceReceiver extends BroadcastReceiver
	{
		
		// the activity that shows the playlist
		final Audio60410 activity;
		
		public Audio60410AudioServiceReceiver(Audio60410 activity)
		{
			super();
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent data)
		{
			String action = data.getAction();
			// Every action is dropped unless the activity's playlist matches the one the service
			// holds, so broadcasts about another list never touch this screen.
			if (activity.isPlayingPlaylist())
			{
				if ("com.garvalix.maktaba.sawtiya.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = data.getStringExtra("com.garvalix.maktaba.sawtiya.extra.STATE");
					// valueOf needs an exact enum constant name; a missing or unknown state name
					// throws here instead of reaching the switch.
					PlayerState state = PlayerState.valueOf(stateName);
					switch (state)
					{
					case Preparing:
						if (activity.audioService != null)
						{
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						
						// set play and pause buttons to show pause
						activity.updatePlayPauseButtons(true);
						activity.stopBlinking();
						
						if (activity.seekbar != null) activity.seekbar.setProgress(0);
						activity.setCurrentTime("0:00");
						
						break;
					case Stopped:
						// reset the seekbar and current time
				    	if (activity.seekbar == null) activity.seekbar = (SeekBar) activity.findViewById(R.id.seekbar);
				    	if (activity.seekbar != null) activity.seekbar.setProgress(0);
						activity.setCurrentTime("0:00");
						
						// set play and pause buttons to show play
						activity.updatePlayPauseButtons(false);
						activity.stopBlinking();
						
						// The title is blanked only while it shows a track; a null status or the
						// no_track text is left as it is.
						if ((activity.statusText != null) && (! activity.statusText.equals(activity.getString(R.string.no_track))))
						{
							activity.setTrackTitle("");
						}
						break;
					case Playing:
						// set play and pause buttons to show pause
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);
						activity.stopBlinking();
						
						break;
					case Paused:
						// just show the play button
						activity.updatePlayPauseButtons(false);
						
						// Only Paused starts the blinker; the other handled states call
						// stopBlinking, which also makes the time visible again.
						if (activity.timeBlinker != null)
						{
							activity.timeBlinker.start();
						}
						
						break;
					default:
						break;
					}
					// Rows are redrawn after every state change so the list can show the new state
					// of the playing track.
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.garvalix.maktaba.sawtiya.broadcast.POSITION_CHANGED".equals(action))
				{
					if (activity.seekbar != null)
					{
						int progress = data.getIntExtra("com.garvalix.maktaba.sawtiya.extra.SEEK_POSITION", 0);
						activity.seekbar.setProgress(progress);
						activity.setCurrentTime(TimeFormatter.format(progress));
					}
				}
				else if ("com.garvalix.maktaba.sawtiya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String currentTrack = data.getStringExtra("com.garvalix.maktaba.sawtiya.extra.NOW_PLAYING_TEXT");
					if ((currentTrack == null) || (currentTrack.length() == 0))
					{
						currentTrack = activity.getString(R.string.no_track);
					}
					else if (activity.audioService != null)
					{
						// While the service is stopped, new text is replaced by "" unless the
						// status is null or no_track; e.g. statusText "Song A" and new text "Song
						// B" give an empty title.
						if (activity.audioService.getState() == PlayerState.Stopped)
						{
							if ((activity.statusText == null) || (activity.statusText.equals(activity.getString(R.string.no_track))))
							{
								// do nothing
							}
							else
							{
								// wipe the previous status text
								currentTrack = "";
							}
						}
					}
					activity.setTrackTitle(currentTrack);
				}
				else if ("com.garvalix.maktaba.sawtiya.broadcast.TRACK_CHANGED".equals(action))
				{
					// nothing to do for a track change
				}
				else if ("com.garvalix.maktaba.sawtiya.broadcast.ERROR".equals(action))
				{
					String error = data.getStringExtra("com.garvalix.maktaba.sawtiya.extra.ERROR_MESSAGE");
					// A null error message leaves the title unchanged.
					if (error != null) activity.setTrackTitle(error);
				}
			}
		}
		
	}
