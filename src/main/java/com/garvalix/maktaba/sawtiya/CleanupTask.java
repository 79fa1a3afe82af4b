/*
 * Background pass that brings the cache service's per-item records in line with the activity's
 * playlist and player. Each item's completed mark is cleared unless Wi-Fi is connected and the
 * activity reports the file cached. With the player bound, queued items are downloaded on
 * mobile-only data, stale playing marks become STOPPED, and the current track gets the service's
 * live state. onPostExecute refreshes the list when anything changed.
 */
package com.garvalix.maktaba.sawtiya;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CleanupTask extends AsyncTask {
    
	/**
	 * Must be set before execute; doInBackground dereferences it first thing.
	 */
	Audio60893 activity;
	
	@Override
	protected final void onCancelled() {
	}
	
    @Override
    protected final Object doInBackground(Object[] params)
    {
    	boolean cacheChanged = false;
    	
    	// Without a playlist or a cache service the pass reports no change.
    	if(activity.playlist == null || activity.audioCacheService == null) {
    		return new Boolean(cacheChanged);
    	}
    	
    	boolean wifiEnabled = NetworkState.isWifiConnected();
    	boolean mobileEnabled = NetworkState.isMobileDataOnly();
    	
    	if(activity.audioService != null) {
    		boolean playlistPlaying = activity.playlist.matches(this.activity.audioService.getPlaylist());
    		// When the service plays a different playlist, each item is compared with
    		// AudioItem.empty() rather than the service's current item.
    		AudioItem playingItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
    		
    		int itemCount = activity.playlist.size();
    		// Cancellation is checked between items, so a cancelled pass stops partway and keeps
    		// the updates already made.
    		for(int index=0; index<itemCount && !isCancelled(); ++index) {
    			AudioItem item = activity.playlist.getItem(index);
    			if(item == null) {
    				continue;
    			}
    			String uri = item.getUri();
    			boolean isCurrentItem = AudioItem.isSameTrack(item, playingItem);
    			
    			if(activity.audioCacheService.hasItem(uri)) {
    				CacheItem cacheItem = activity.audioCacheService.getItem(uri);
    				if(cacheItem.isCached()) {
	    				if(!(wifiEnabled && activity.isCached(uri))) {
	    					activity.audioCacheService.setCompleted(uri, false);
	    					cacheChanged = true;
	    				}
    				}
    				
    				CacheState cacheState = cacheItem.getState();
    				// Queued items download on mobile-only data only when they are downloadable
    				// and not already on disk; any other state goes to the stale-mark check.
    				if(mobileEnabled && cacheState == CacheState.QUEUED) {
    					if(item.isDownloadable() && !item.getLocalFile().exists()) {
    						activity.audioCacheService.downloadFile(item.getUri(), false, false);
    					}
    				}
    				else if(cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING || cacheState == CacheState.PAUSED) {
    					// A PLAYING, STREAMING or PAUSED mark on any item other than the current one
    					// becomes STOPPED.
    					if(!playlistPlaying || !isCurrentItem) {
    						activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
    						cacheChanged = true;
    					}
    				}
    			}
    			
    			// Example: when the current item is playing over the network it is marked
    			// STREAMING here; when the service is neither playing nor paused, its mark stays
    			// as it was.
    			if(playlistPlaying && isCurrentItem) {
    				if(activity.audioService.isPlaying()) {
	    				if(activity.audioService.isStreaming()) {
		    				activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
		    				cacheChanged = true;
	    				}
		    			else {
		    				activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
		    				cacheChanged = true;
		    			}
    				}
    				else if(activity.audioService.isPaused()) {
    					activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
    					cacheChanged = true;
    				}
    			}
    		}
    	}
    	else {
    		// With no player bound, only the completed-mark check runs.
    		int itemCount = activity.playlist.size();
    		for(int index=0; index<itemCount && !isCancelled(); ++index) {
    			AudioItem item = activity.playlist.getItem(index);
    			if(item == null) {
    				continue;
    			}
    			String uri = item.getUri();
    			if(activity.audioCacheService.hasItem(uri)) {
    				CacheItem cacheItem = activity.audioCacheService.getItem(uri);
    				if(cacheItem.isCached()) {
	    				if(!(wifiEnabled && activity.isCached(uri))) {
	    					activity.audioCacheService.setCompleted(uri, false);
	    					cacheChanged = true;
	    				}
    				}
    			}
    		}
    	}
    	
        return new Boolean(cacheChanged);
    }
    
    @Override
    protected final void onPostExecute(Object result) {
    	// A cancelled task, or a pass with no changes, leaves the list untouched.
    	if(!isCancelled()) {
    		Boolean cacheChanged = (Boolean)result;
    		if(cacheChanged) {
    			BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
    			if(adapter != null) {
	    			adapter.notifyDataSetChanged();
    			}
    		}
    	}
    }
}
