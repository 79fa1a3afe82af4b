package com.garvalix.maktaba.sawtiya;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass over the playlist; the list is refreshed only if the pass changed something and
 * was not cancelled.
 */
final class PlaybackCacheRefreshTask extends AsyncTask {

    PlaybackCacheRefreshTask() {
    }

    // Brings the cache entries of the playlist items in line with the player state;
    // returns whether anything changed.
    @Override
    protected final Object doInBackground(Object aobj[]) {
        boolean flag;
        // With no playlist or cache service there is nothing to reconcile, and the result is
        // false.
        if (activity.playlist != null && activity.audioCacheService != null) {
            // Network state is read once, so the whole pass uses the same snapshot.
            boolean flag1 = NetworkState.isConnected();
            boolean flag2 = NetworkState.isWifiConnected();
            if (activity.audioService != null) {
                boolean flag3 = activity.playlist.sameAs(activity.audioService.getPlaylist());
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
                    AudioItem audioitem2 = activity.playlist.get(i1);
                    if (audioitem2 != null) {
                        String s = audioitem2.getKey();
                        boolean flag4 = audioitem2.matches(audioitem);
                        if (activity.audioCacheService.contains(s)) {
                            CacheItem cacheitem = activity.audioCacheService.get(s);
                            // The cached mark stays only when online and the item is active;
                            // otherwise it is cleared.
                            if (cacheitem.isCached() && !(flag1 && activity.isItemActive(s))) {
                                activity.audioCacheService.setCached(s, false);
                                flag = true;
                            }
                            CacheState cachestate = cacheitem.getState();
                            // On wifi, a queued item with no local file is requested again; this
                            // branch never sets the changed flag.
                            if (flag2 && cachestate == CacheState.QUEUED) {
                                if (audioitem2.isDownloadable() && !audioitem2.getLocalFile().exists())
                                    activity.audioCacheService.requestDownload(audioitem2.getKey(), false, false);
                            } else if ((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING)
                                    && (!flag3 || !flag4)) {
                                activity.audioCacheService.setState(s, CacheState.STOPPED);
                                flag = true;
                            }
                        }
                        // The current item then gets its live state; if the service is neither
                        // playing nor paused, the state is left as is.
                        if (flag3 && flag4) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(s, CacheState.STREAMING);
                                    flag = true;
                                } else {
                                    activity.audioCacheService.setState(s, CacheState.PLAYING);
                                    flag = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(s, CacheState.PAUSED);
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
                for (int l = 0; l < j1 && !isCancelled(); l++) {
                    AudioItem audioitem1 = activity.playlist.get(l);
                    if (audioitem1 != null) {
                        String s1 = audioitem1.getKey();
                        if (activity.audioCacheService.contains(s1)
                                && activity.audioCacheService.get(s1).isCached()
                                && !(flag1 && activity.isItemActive(s1))) {
                            activity.audioCacheService.setCached(s1, false);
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

    Audio60872 activity;
}
