/*
 * Reconciles each playlist entry's cache record with the current network and playback state in the
 * background, then refreshes the list on the UI thread if anything changed. doInBackground reads
 * the activity's playlist, cacheService and audioService, walks the playlist once and returns a
 * Boolean change flag. onPostExecute casts that flag back and notifies the list adapter.
 */
package com.garvalix.maktaba.sawtiya;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio60912CacheSyncTask extends AsyncTask<Object, Object, Object>
{
	/**
	 * Activity whose playlist, services and adapter the task reads and updates; it is never
	 * assigned here, so it must be set before execute.
	 */
	Audio60912 player;
	
	@Override
	protected final void onCancelled() {}
	
	@Override
	protected final Object doInBackground(final Object[] args) {
		boolean changed = false;
		
		// Without a playlist or a cache service there is nothing to reconcile, so the task reports
		// no change.
		if (player.playlist == null || player.cacheService == null)
		{
			return new Boolean(changed);
		}
		
		// Network state is sampled once before the loop, so every entry is judged against the same
		// snapshot.
		final boolean isWifiConnected = NetworkState.isWifiConnected();
		final boolean isMobileData = NetworkState.isMobileDataOnly();
		
		if (player.audioService != null)
		{
			final boolean isPlayingThisPlaylist = 
					player.playlist.matches(player.audioService.getPlaylist());
			
			// When another playlist is playing, the current-item checks below compare against
			// AudioItem.empty() rather than the service's current item.
			final AudioItem item = isPlayingThisPlaylist ? 
					player.audioService.getCurrentItem() : AudioItem.empty();
			
			final int size = player.playlist.size();
			
			for (int i = 0; i < size; i++)
			{
				// Cancellation is checked per entry, so a cancelled run stops partway through the
				// list; changes already made stay.
				if (isCancelled())
					break;
				
				final AudioItem rec = player.playlist.getItem(i);
				
				if (rec == null)
					continue;
				
				final String id = rec.getUri();
				final boolean isCurrentItem = AudioItem.isSameTrack(rec, item);
				
				if (player.cacheService.hasItem(id))
				{
					CacheItem cacheItem = player.cacheService.getItem(id);
					
					if (cacheItem.isCached())
					{
						// A completed entry stays completed only on Wi-Fi and only when
						// isCached agrees; otherwise it is unmarked.
						final boolean isKeepInCache = 
								isWifiConnected && player.isCached(id);
						
						if (!isKeepInCache)
						{
							player.cacheService.setCompleted(id, false);
							changed = true;
						}
					}
					
					final CacheState curState = cacheItem.getState();
						
					// On mobile data, a QUEUED entry that is downloadable and has no local file
					// gets a downloadFile request; every other state falls through to the next
					// check.
					if (isMobileData && curState == CacheState.QUEUED)
					{
						if (rec.isDownloadable())
						{
							if (!rec.getLocalFile().exists())
								player.cacheService.downloadFile(rec.getUri(), false, false);
						}
					}
					else if (curState == CacheState.PLAYING || curState == CacheState.STREAMING || curState == CacheState.PAUSED)
					{
						// An entry still marked PLAYING, STREAMING or PAUSED is reset to STOPPED
						// unless it is the current item of the playing playlist, for example a
						// track that was left behind after a skip.
						if (!isPlayingThisPlaylist || !isCurrentItem)
						{
							player.cacheService.setStatus(id, CacheState.STOPPED);
							changed = true;
						}
					}
				}
				
				// This runs even when hasItem was false. Playing and streaming gives STREAMING,
				// playing otherwise gives PLAYING, and paused gives PAUSED. Any other service
				// state leaves the status untouched.
				if (isPlayingThisPlaylist && isCurrentItem)
				{
					if (player.audioService.isPlaying())
					{
						if (player.audioService.isStreaming())
						{
							player.cacheService.setStatus(id, CacheState.STREAMING);
							changed = true;
						}
						else
						{
							player.cacheService.setStatus(id, CacheState.PLAYING);
							changed = true;
						}
					}
					else if (player.audioService.isPaused())
					{
						player.cacheService.setStatus(id, CacheState.PAUSED);
						changed = true;
					}
				}
			}
		}
		else
		{
			// With no audio service, only the completed-flag check runs; status values are left as
			// they are.
			final int size = player.playlist.size();
			
			// Sync with cache service only
			for (int i = 0; i < size; i++)
			{
				if (isCancelled())
					break;
				
				final AudioItem rec = player.playlist.getItem(i);
				
				if (rec == null)
					continue;
				
				final String id = rec.getUri();
				
				if (player.cacheService.hasItem(id))
				{
					final CacheItem item = player.cacheService.getItem(id);
					
					if (item.isCached())
					{
						final boolean isKeepInCache = 
								isWifiConnected && player.isCached(id);
						
						if (!isKeepInCache)
						{
							player.cacheService.setCompleted(id, false);
							changed = true;
						}
					}
				}
			}
		}
		
		return new Boolean(changed);
	}
	
	@Override
	protected final void onPostExecute(final Object result) {		
		final Boolean changed = (Boolean) result;
		
		if (!isCancelled() && changed)
		{
			// The cast assumes the list adapter is a BaseAdapter; a null adapter is skipped.
			BaseAdapter adapter = (BaseAdapter) player.getListAdapter();
			
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
}
