/*
 * Reacts to the playlist manager's broadcasts on behalf of the activity it is built with. LOADED
 * and EXPANDED both take the manager's static current playlist, reapply the stored repeat and
 * shuffle modes, pass it through adoptPlaylist, and refresh the list and the mode indicators.
 * LOADED also saves the playlist and resyncs the seek bar and blinker, while EXPANDED hides the
 * refresh spinner. NOT_LOADED starts an expansion, and an ERROR broadcast hides the spinner only
 * when the status is an expansion failure.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio60893PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio60893 activity;

    public Audio60893PlaylistManagerReceiver(final Audio60893 act) {
        activity = act;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (Audio60893.ACTION_PLAYLIST_LOADED.equals(action) == true) {
            // updatePlaylist is decided before activity.playlist is replaced, so it compares the
            // service's playlist with the one shown before this load. It is true when the service
            // has no playlist or the two match.
            boolean updatePlaylist = false;

            if (activity.audioService != null) {
                if (activity.audioService.getPlaylist() == null ||
                        activity.audioService.getPlaylist().matches(activity.playlist) == true) {
                    updatePlaylist = true;
                }
            }

            // The modes are read before the swap, so the loaded playlist takes the stored modes.
            final RepeatMode mode = activity.getRepeatMode();
            final PlaylistMode playlistMode = activity.getPlaylistMode();

            // Copy the playlist maintained by PlaylistManager to the variable used by the activity.
            final Playlist currentPlaylist = Audio60893_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {

                activity.playlist = currentPlaylist;
                activity.playlist.setRepeatMode(mode);
                activity.playlist.setPlaylistMode(playlistMode);

                Audio60893.adoptPlaylist(activity, activity.playlist);

                activity.updateList(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());

                // The loaded playlist is saved again right away.
                activity.savePlaylist();

                // updatePlaylist can only be true when a service is present, so audioService is
                // non-null here.
                if (updatePlaylist == true) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }

                activity.updateSeekBar();

                if (activity.audioService != null) {
                    if (activity.isPlayingPlaylist() == true) {
                        final PlayerState playerState = activity.audioService.getState();
                        // A paused player restarts the time blinker, as the Paused state broadcast
                        // does.
                        if (playerState == PlayerState.Paused) {

                            if (activity.timeBlinker != null) {
                                activity.timeBlinker.start();
                            }

                        }
                    }
                }

            }
        }
        else if (Audio60893.ACTION_PLAYLIST_NOT_LOADED.equals(action) == true) {
            // When nothing was loaded, the playlist is expanded from the resource arrays instead.
            activity.expandPlaylist();
        }
        else if (Audio60893.ACTION_PLAYLIST_EXPANDED.equals(action) == true) {
            boolean updatePlaylist = false;

            if (activity.audioService != null) {
                if (activity.audioService.getPlaylist() == null ||
                        activity.audioService.getPlaylist().matches(activity.playlist) == true) {
                    updatePlaylist = true;
                }
            }

            final RepeatMode mode = activity.getRepeatMode();
            final PlaylistMode playlistMode = activity.getPlaylistMode();

            // Copy the playlist maintained by PlaylistManager to the variable used by the activity.
            final Playlist currentPlaylist = Audio60893_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {

                activity.playlist = currentPlaylist;
                activity.playlist.setRepeatMode(mode);
                activity.playlist.setPlaylistMode(playlistMode);

                Audio60893.adoptPlaylist(activity, activity.playlist);

                activity.updateList(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());

                if (updatePlaylist == true) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }

            // The spinner is hidden even when no playlist came back.
            activity.hideProgressAction();
        }
        else if (Audio60893.ACTION_PLAYLIST_SAVED.equals(action) == true) {
        }
        else if (Audio60893.ACTION_PLAYLIST_ERROR.equals(action) == true) {

            final String statusString = intent.getStringExtra(Audio60893.EXTRA_PLAYLIST_STATUS);
            if (statusString != null) {
                // Only ERROR_EXPANDING hides the spinner; an unknown status name makes valueOf
                // throw.
                final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

                switch (playlistStatus) {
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
