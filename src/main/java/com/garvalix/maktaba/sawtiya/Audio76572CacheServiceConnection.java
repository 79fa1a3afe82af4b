/*
 * Bind callbacks for the cache service. On connect, they store the service on the activity, set
 * cacheBound and request the "Audio76572_cache.dat" cache. On disconnect, they clear cacheBound
 * and set cacheStore to null.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio76572CacheServiceConnection implements ServiceConnection
{				
	final Audio76572 player;
	
	Audio76572CacheServiceConnection(final Audio76572 playerActivity) {
		player = playerActivity;
	}
	
	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder binder) {
		player.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		player.cacheBound = true;
		// The cache is requested only after the service and bound flag are stored on the activity.
		player.audioCacheService.requestCache("Audio76572_cache.dat");					
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		player.cacheBound = false;
		player.cacheStore = null;
	}
}
