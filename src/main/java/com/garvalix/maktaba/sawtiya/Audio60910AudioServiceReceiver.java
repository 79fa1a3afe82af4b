/*
 * Updates the activity's player controls from the audio service's broadcasts: state changes switch
 * the play/pause buttons, blinking and title, position changes move the seek bar and elapsed time,
 * now-playing text sets the title, and errors show their message. Every broadcast is ignored while
 * the service is not on this activity's playlist. The activity registers it in onStart and
 * unregisters it in onStop, so it acts only while the screen is started.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio60910AudioServiceReceiver extends BroadcastReceiver
    {
    final Audio60910 activity;

    public Audio60910AudioServiceReceiver(Audio60910 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // The empty first branch drops all broadcasts for other playlists.
        if (!activity.isPlayingPlaylist()) {
        } else if ("com.garvalix.maktaba.sawtiya.broadcast.STATE_CHANGED".equals(action)) {

            String stateName = intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.STATE");
            // The state extra is the enum constant's name.
            switch (PlayerState.valueOf(stateName)) {
            // Preparing shows the pause button early and resets progress and time to the start.
            case Preparing:
                if (activity.audioService != null) {
                    activity.setTrackTitle(activity.audioService.getNowPlayingText());
                }

                Audio60910.updatePlayPauseButtonsFor(activity, true);
                Audio60910.stopBlinking(activity);

                if (activity.seekBar != null) {
                    activity.seekBar.setProgress(0);
                }
                Audio60910.setElapsedTimeFor(activity, "0:00");

                break;
            case Stopped:
                Audio60910.resetSeekBar(activity);
                Audio60910.updatePlayPauseButtonsFor(activity, false);
                Audio60910.stopBlinking(activity);
                // Stopping clears the title, unless it already shows the no-track placeholder.
                if (activity.statusText != null
                        && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    activity.setTrackTitle("");
                }
                break;
            case Playing:
                Audio60910.isTraceEnabled();
                activity.updateSeekBar();
                Audio60910.updatePlayPauseButtonsFor(activity, true);
                Audio60910.stopBlinking(activity);
                break;
            // While paused, the time blinks.
            case Paused:
                Audio60910.updatePlayPauseButtonsFor(activity, false);
                Audio60910.startBlinking(activity);
                break;
            default:
                break;
            }

            // The list is redrawn after every state broadcast, including unknown states, so row
            // indicators follow the player.
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else if ("com.garvalix.maktaba.sawtiya.broadcast.POSITION_CHANGED".equals(action)) {

            // The position is dropped when the seek bar is not looked up, as after onStop.
            if (activity.seekBar != null) {
                int seekPosition = intent.getIntExtra("com.garvalix.maktaba.sawtiya.extra.SEEK_POSITION", 0);

                activity.seekBar.setProgress(seekPosition);

                Audio60910.setElapsedTimeFor(activity, Audio60910.formatTime(seekPosition));
            }
            else {
                Audio60910.isSeekTraceEnabled();
            }
        }
        else if ("com.garvalix.maktaba.sawtiya.broadcast.TRACK_CHANGED".equals(action)) {
        }
        else if ("com.garvalix.maktaba.sawtiya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            Audio60910.isTextTraceEnabled();

            String text = intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.NOW_PLAYING_TEXT");
            // Empty text shows the no-track placeholder. Text arriving while stopped clears a
            // title that is not the placeholder; for example, a stopped player with title "Song"
            // gets "".
            if (text == null || text.length() == 0) {
                text = activity.getString(R.string.no_track);
            }
            else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped
                    && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                text = "";
            }
            activity.setTrackTitle(text);
        }
        else if ("com.garvalix.maktaba.sawtiya.broadcast.ERROR".equals(action)) {

            String text = intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.ERROR_MESSAGE");
            // Errors without a message leave the title as it is.
            if (text != null) {
                activity.setTrackTitle(text);
            }
        }
    }
}
