package com.garvalix.maktaba.sawtiya;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass over the playlist; the list is refreshed only if the pass changed something and
 * was not cancelled.
 */
final class CacheRefreshTask extends AsyncTask {

    CacheRefreshTask() {
    }

    // Brings the cache entries of the playlist items in line with the player state;
    // returns whether anything changed.
    @Override
    protected final Object doInBackground(Object aobj[]) {
        boolean flag;
        // With no playlist or cache service there is nothing to reconcile, and the result is
        // false.
        if (activity.playlist != null && activity.cacheService != null) {
            // Network state is read once, so the whole pass uses the same snapshot.
            boolean flag1 = NetworkState.isAvailable();
            boolean flag2 = NetworkState.isWifiConnected();
            if (activity.audioService != null) {
                boolean flag3 = activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem audioitem;
                // If the service plays another playlist, the empty item matches nothing, so no
                // entry is treated as current.
                if (flag3)
                    audioitem = activity.audioService.getCurrentItem();
                else
                    audioitem = AudioItem.empty();
                int j1 = activity.playlist.size();
                flag = false;
                // isCancelled is checked on every item, so a cancel stops the pass between items.
                for (int i1 = 0; i1 < j1 && !isCancelled(); i1++) {
                    AudioItem audioitem2 = activity.playlist.getItem(i1);
                    if (audioitem2 != null) {
                        String s = audioitem2.getUri();
                        boolean flag5 = AudioItem.isSameTrack(audioitem2, audioitem);
                        if (activity.cacheService.hasItem(s)) {
                            CacheItem cacheitem1 = activity.cacheService.getItem(s);
                            // The cached mark stays only when online and the item is active;
                            // otherwise it is cleared.
                            if (cacheitem1.isCached() && !(flag1 && activity.isCached(s))) {
                                activity.cacheService.setCompleted(s, false);
                                flag = true;
                            }
                            CacheState cachestate1 = cacheitem1.getState();
                            // On wifi, a queued item with no local file is requested again; this
                            // branch never sets the changed flag.
                            if (flag2 && cachestate1 == CacheState.QUEUED) {
                                if (audioitem2.isDownloadable() && !audioitem2.getLocalFile().exists())
                                    activity.cacheService.downloadFile(audioitem2.getUri(), false, false);
                            } else if ((cachestate1 == CacheState.PLAYING || cachestate1 == CacheState.STREAMING || cachestate1 == CacheState.PAUSED)
                                    && (!flag3 || !flag5)) {
                                activity.cacheService.setStatus(s, CacheState.STOPPED);
                                flag = true;
                            }
                        }
                        // The current item then gets its live state; if the service is neither
                        // playing nor paused, the state is left as is.
                        if (flag3 && flag5) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(s, CacheState.STREAMING);
                                    flag = true;
                                } else {
                                    activity.cacheService.setStatus(s, CacheState.PLAYING);
                                    flag = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(s, CacheState.PAUSED);
                                flag = true;
                            }
                        }
                    }
                }
            } else {
                // Without an audio service only cached marks are cleared; play states are left
                // alone.
                int j1 = activity.playlist.size();
                flag = false;
                for (int i1 = 0; i1 < j1 && !isCancelled(); i1++) {
                    AudioItem audioitem1 = activity.playlist.getItem(i1);
                    if (audioitem1 != null) {
                        String s1 = audioitem1.getUri();
                        if (activity.cacheService.hasItem(s1)
                                && activity.cacheService.getItem(s1).isCached()
                                && !(flag1 && activity.isCached(s1))) {
                            activity.cacheService.setCompleted(s1, false);
                            flag = true;
                        }
                    }
                }
            }
        } else {
            flag = false;
        }
        return new Boolean(flag);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object obj) {
        Boolean boolean1 = (Boolean)obj;
        // A cancelled task or an unchanged pass leaves the list untouched.
        if(!isCancelled() && boolean1.booleanValue()) {
            BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
            if(baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }

    Audio60410 activity;
}
