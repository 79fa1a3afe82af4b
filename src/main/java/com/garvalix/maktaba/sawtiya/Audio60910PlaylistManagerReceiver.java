/*
 * Applies the playlist manager's results to the activity. A loaded or expanded playlist replaces
 * activity.playlist, takes the stored repeat and shuffle modes, is synced to the service and
 * redrawn; a failed load starts an expansion; the end of an expansion or an expansion error hides
 * the refresh spinner. Only a loaded playlist is saved again from here.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio60910PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio60910 activity;
    
    public Audio60910PlaylistManagerReceiver(Audio60910 activity) {
        super();

        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Whether the service should also take the new playlist, decided before the local playlist
        // is replaced.
        boolean replacePlayingList = true;
        String action = intent.getAction();
        
        if ("com.garvalix.maktaba.sawtiya.Audio60910.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // The service is not switched when it is missing or already plays a playlist that does
            // not match the current local one; for example, a service on another screen's list
            // keeps it.
            if (activity.audioService == null
                || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().matches(activity.playlist)) {
                replacePlayingList = false;
            }
            
            RepeatMode repeatMode = activity.getRepeatMode();

            PlaylistMode shuffleMode = activity.getShuffleMode();

            Playlist pl = Audio60910_PlaylistManager.getCurrentPlaylist();
            // A null playlist from the manager changes nothing.
            if (pl != null) {
                activity.playlist = pl;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);
                
                Audio60910.syncServicePlaylist(activity, activity.playlist);
                Audio60910.refreshListFor(activity, activity.getListView());
                Audio60910.updateModeIcons(activity);
                
                // The loaded playlist is saved back through savePlaylist.
                activity.savePlaylist();

                // The flag is true only when audioService is non-null, so the call below cannot
                // hit a missing service.
                if (replacePlayingList) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                
                Audio60910.isTraceEnabled();
                activity.updateSeekBar();
                Audio60910.isSeekTraceEnabled();
                // A service paused on this playlist restarts the blinking time, which the new
                // views would otherwise not show.
                if (activity.audioService != null && activity.isPlayingPlaylist()
                    && activity.audioService.getState() == PlayerState.Paused) {
                    Audio60910.startBlinking(activity);
                }
                Audio60910.isCacheTraceEnabled();
            }
        }
        else if ("com.garvalix.maktaba.sawtiya.Audio60910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // A saved playlist that could not be loaded is rebuilt by expanding.
            activity.expandPlaylist();
        }
        else if ("com.garvalix.maktaba.sawtiya.Audio60910.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            if (activity.audioService == null
                || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().matches(activity.playlist)) {
                replacePlayingList = false;
            }
            
            RepeatMode repeatMode = activity.getRepeatMode();

            PlaylistMode shuffleMode = activity.getShuffleMode();

            Playlist pl = Audio60910_PlaylistManager.getCurrentPlaylist();
            if (pl != null) {
                activity.playlist = pl;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);
                
                Audio60910.syncServicePlaylist(activity, activity.playlist);
                Audio60910.refreshListFor(activity, activity.getListView());
                Audio60910.updateModeIcons(activity);
                
                if (replacePlayingList) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }

                Audio60910.isCacheTraceEnabled();
            }
            
            // The spinner is hidden even when the manager returned no playlist.
            activity.hideRefreshProgress();
        }
        else if ("com.garvalix.maktaba.sawtiya.Audio60910.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        }
        else if ("com.garvalix.maktaba.sawtiya.Audio60910.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String statusMessage = intent.getStringExtra("com.garvalix.maktaba.sawtiya.PlaylistManager.extra.STATUS");
            if (statusMessage != null) {
                // The status extra is an enum constant's name; only ERROR_EXPANDING hides the
                // spinner.
                PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                switch (status)
                {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
