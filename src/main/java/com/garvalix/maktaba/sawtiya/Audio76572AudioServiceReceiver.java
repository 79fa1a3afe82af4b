/*
 * Turns AudioService broadcasts into updates of the activity's views. It is registered in the
 * activity's onStart and unregistered in onStop, and it reads and writes the activity's
 * package-private fields, such as seekBar, timeBlinker and statusText, directly.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Ignores every broadcast unless the service is playing this activity's playlist. STATE_CHANGED
 * updates the seek bar, the buttons, the time blinker and the title, then redraws the list.
 * POSITION_CHANGED moves the bar only when the bar is known. NOW_PLAYING_TEXT_CHANGED shows "no
 * track" for empty text. While stopped it blanks new text unless the title already reads "no
 * track". ERROR shows the message as the title.
 */
public class Audio76572AudioServiceReceiver extends BroadcastReceiver
{
	final Audio76572 activity;
	
	public Audio76572AudioServiceReceiver(Audio76572 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		// A single check covers every action, so broadcasts about another playlist are dropped.
		if (activity.isPlayingPlaylist())
		{
			if ("com.garvalix.maktaba.sawtiya.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.STATE");
				// valueOf throws when the state extra is missing or is not a PlayerState name.
				PlayerState playerState = PlayerState.valueOf(state);
				switch (playerState)
				{
					case Playing:
					{
						activity.updateSeekBar();
						 		
						activity.updatePlayPauseButtons(true);
						
						// Both steps need the time view. If it has not been looked up yet, the
						// blinker keeps running.
						if ((activity.timeBlinker != null) && (activity.timeCurrentView != null))
						{
							activity.timeBlinker.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Paused:
					{
						activity.updatePlayPauseButtons(false);
						
						if (activity.timeBlinker != null)
						{
							activity.timeBlinker.start();
						}
						break;
					}
					case Stopped:
					{
						// The seek bar is looked up here because onStop may have cleared the
						// field.
						if (activity.seekBar == null)
						{
							activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null)
						{
							activity.seekBar.setProgress(0);
						}
						
						activity.setCurrentTimeText("0:00");
						
						activity.updatePlayPauseButtons(false);
						
						if ((activity.timeBlinker != null) && (activity.timeCurrentView != null))
						{
							activity.timeBlinker.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						
						// A title already reading "no track" is left alone; any other title is
						// blanked.
						if ((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track)))
						{
							activity.setTrackTitle("");
						}
						break;
					}
					case Preparing:
					{
						if (activity.audioService != null)
						{
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						
						activity.updatePlayPauseButtons(true);
						
						if ((activity.timeBlinker != null) && (activity.timeCurrentView != null))
						{
							activity.timeBlinker.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						
						if (activity.seekBar != null)
						{
							activity.seekBar.setProgress(0);
						}

						activity.setCurrentTimeText("0:00");
						
						break;
					}
				}
				
				// Runs for every state, including ones not listed in the switch, so the rows
				// always redraw.
				BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
				
				if (listAdapter != null)
				{
					listAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.garvalix.maktaba.sawtiya.broadcast.POSITION_CHANGED".equals(action))
			{
				if (activity.seekBar != null)
				{
					// Uses 0 when the extra is missing.
					int position = intent.getIntExtra("com.garvalix.maktaba.sawtiya.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.garvalix.maktaba.sawtiya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.NOW_PLAYING_TEXT");
				
				if ((title == null) || (title.length() == 0))
				{
					title = activity.getString(R.string.no_track);
				}
				else if ((activity.audioService != null) && (activity.audioService.getState() == PlayerState.Stopped) && (activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track)))
				{
					title = "";
				}
				
				activity.setTrackTitle(title);
			}
			else if ("com.garvalix.maktaba.sawtiya.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.garvalix.maktaba.sawtiya.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
