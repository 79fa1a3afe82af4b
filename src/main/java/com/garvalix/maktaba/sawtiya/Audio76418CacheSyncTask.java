/*
 * Background pass that brings each playlist entry's cache record in line with Wi-Fi and
 * mobile-data state and with what the audio service is playing. doInBackground reads the
 * activity's playlist, audioCacheService and audioService and returns a Boolean that says whether
 * anything changed. When it did, onPostExecute refreshes the list adapter.
 */
package com.garvalix.maktaba.sawtiya;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio76418CacheSyncTask extends AsyncTask<Object, Object, Object>
{
	/**
	 * Activity read and written by the task; it is not set here and must be assigned before
	 * execute.
	 */
	Audio76418 player;
	
	@Override
	protected final void onCancelled() {}
	
	@Override
	protected final Object doInBackground(final Object[] args) {
		boolean changed = false;
		
		// A missing playlist or cache service means no work is done, and false is returned.
		if (player.playlist == null || player.audioCacheService == null)
		{
			return new Boolean(changed);
		}
		
		// Both network flags are read once, so all entries in the pass see the same state.
		final boolean isWifiConnected = NetworkState.isWifiConnected();
		final boolean isMobileData = NetworkState.isMobileDataOnly();
		
		if (player.audioService != null)
		{
			final boolean isPlayingThisPlaylist = 
					player.playlist.matches(player.audioService.getPlaylist());
			
			// If the service is playing a different playlist, entries are compared against
			// AudioItem.empty() instead of the service's current item.
			final AudioItem item = isPlayingThisPlaylist ? 
					player.audioService.getCurrentItem() : AudioItem.empty();
			
			final int size = player.playlist.size();
			
			for (int i = 0; i < size; i++)
			{
				// Checked once per entry; a cancelled pass exits early and keeps the updates it
				// has already made.
				if (isCancelled())
					break;
				
				AudioItem rec = player.playlist.getItem(i);
				
				if (rec == null)
					continue;
				
				final String id = rec.getUri();
				final boolean isCurrentItem = AudioItem.isSameTrack(rec, item);
				
				if (player.audioCacheService.hasItem(id))
				{
					final CacheItem cacheItem = 
							player.audioCacheService.getItem(id);
					
					if (cacheItem.isCached())
					{
						// A completed entry keeps its completed mark only on Wi-Fi and only when
						// Audio76418.isCached agrees; otherwise setCompleted(id, false) unmarks
						// it.
						final boolean isKeptInCache = 
								isWifiConnected && Audio76418.isCached(player, id);
						
						if (!isKeptInCache)
						{
							player.audioCacheService.setCompleted(id, false);
							changed = true;
						}
					}
						
					final CacheState curState = cacheItem.getState();
						
					// A queued entry on mobile data triggers downloadFile only if it is
					// downloadable and its local file is absent.
					if (isMobileData && curState == CacheState.QUEUED)
					{
						if (rec.isDownloadable())
						{
							if (!rec.getLocalFile().exists())
								player.audioCacheService.downloadFile(rec.getUri(), false, false);
						}	
					}
					else if (curState == CacheState.PLAYING || curState == CacheState.STREAMING || curState == CacheState.PAUSED)
					{
						// Leftover PLAYING, STREAMING or PAUSED marks are cleared to STOPPED on
						// every entry except the current item of the playing playlist.
						if (!isPlayingThisPlaylist || !isCurrentItem)
						{
							player.audioCacheService.setStatus(id, CacheState.STOPPED);
							changed = true;
						}
					}
				}
				
				// The current item's status mirrors the service: STREAMING or PLAYING while
				// playing, PAUSED while paused, and unchanged in any other state. This also
				// applies when the cache has no record for it yet.
				if (isPlayingThisPlaylist && isCurrentItem)
				{
					if (player.audioService.isPlaying())
					{
						if (player.audioService.isStreaming())
						{
							player.audioCacheService.setStatus(id, CacheState.STREAMING);
							changed = true;
						}
						else
						{
							player.audioCacheService.setStatus(id, CacheState.PLAYING);
							changed = true;
						}
					}
					else if (player.audioService.isPaused())
					{
						player.audioCacheService.setStatus(id, CacheState.PAUSED);
						changed = true;
					}
				}
			}
		}
		else
		{
			// With no audio service bound, only completed marks are rechecked.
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
				
				if (player.audioCacheService.hasItem(id))
				{
					final CacheItem item = player.audioCacheService.getItem(id);
					
					if (item.isCached())
					{
						final boolean isKeptInCache = 
								isWifiConnected && Audio76418.isCached(player, id);
						
						if (!isKeptInCache)
						{
							player.audioCacheService.setCompleted(id, false);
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
			// The adapter is assumed to be a BaseAdapter; if it is null, nothing is refreshed.
			BaseAdapter adapter = (BaseAdapter) player.getListAdapter();
			
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
}
