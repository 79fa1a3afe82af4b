/*
 * Brings each Audio60410 playlist entry's cache record in line with the network and the player on
 * a background thread, then makes the list redraw on the UI thread if any record changed. activity
 * has to be set before execute, since the constructor leaves it null. With a player service bound,
 * playing marks on non-current entries become STOPPED, queued entries download over Wi-Fi and the
 * current entry mirrors the player; with none, only cached flags are corrected.
 */
package com.garvalix.maktaba.sawtiya;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask {

    CacheRefreshTask() {
    }

    // Brings the cache entries of the playlist items in line with the player state;
    // returns whether anything changed.
    @Override
    protected final Object doInBackground(Object args[]) {
        boolean changed;
        if (activity.playlist != null && activity.cacheService != null) {
            boolean isOnline = NetworkState.isAvailable();
            boolean isWifiConnected = NetworkState.isWifiConnected();
            if (activity.audioService != null) {
                // Whether the player is on this list is decided by matches; if it is not,
                // isCurrentItem is only ever used together with this flag, so the empty item never
                // makes an entry current.
                boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem currentItem;
                if (isPlayingThisPlaylist)
                    currentItem = activity.audioService.getCurrentItem();
                else
                    currentItem = AudioItem.empty();
                int size = activity.playlist.size();
                changed = false;
                // isCancelled is polled once per entry, so cancellation takes effect between
                // entries.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String id = item.getUri();
                        boolean isCurrentItem = AudioItem.isSameTrack(item, currentItem);
                        if (activity.cacheService.hasItem(id)) {
                            CacheItem cacheItem = activity.cacheService.getItem(id);
                            // Example: offline, a cached record is always reset; online, it is
                            // reset only if activity.isCached(id) returns false.
                            if (cacheItem.isCached() && !(isOnline && activity.isCached(id))) {
                                activity.cacheService.setCompleted(id, false);
                                changed = true;
                            }
                            CacheState cacheState = cacheItem.getState();
                            // On Wi-Fi a QUEUED entry is downloaded only when it is downloadable
                            // and missing locally, without setting changed; otherwise QUEUED falls
                            // through both branches untouched.
                            if (isWifiConnected && cacheState == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.getLocalFile().exists())
                                    activity.cacheService.downloadFile(item.getUri(), false, false);
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING || cacheState == CacheState.PAUSED)
                                    && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                // Applies to a PLAYING, STREAMING or PAUSED entry that is not the
                                // player's current one on this list.
                                activity.cacheService.setStatus(id, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This runs whether or not the cache held a record for id, and after the
                        // STOPPED reset, so the current entry ends with the player's live state.
                        if (isPlayingThisPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(id, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.cacheService.setStatus(id, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(id, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no player service, statuses and downloads are left alone.
                int size = activity.playlist.size();
                changed = false;
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String id = item.getUri();
                        if (activity.cacheService.hasItem(id)
                                && activity.cacheService.getItem(id).isCached()
                                && !(isOnline && activity.isCached(id))) {
                            activity.cacheService.setCompleted(id, false);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            changed = false;
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean)result;
        // Skips the redraw when cancelled or when no record changed.
        if(!isCancelled() && changed.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    Audio60410 activity;
}
