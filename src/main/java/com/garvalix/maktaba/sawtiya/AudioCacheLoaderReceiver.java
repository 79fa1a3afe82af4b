/*
 * Applies the result broadcasts of AudioCacheLoader to the AudioCacheService it was built with,
 * reading and writing the service's package-visible fields directly. Every branch acts only when
 * the FILENAME extra equals service.loadingFile, so a result for a file no longer being loaded is
 * dropped. LOADED swaps in the received map and resets the load state; CANCELLED and ERROR only
 * send a broadcast and reset it.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
	public AudioCacheLoaderReceiver(AudioCacheService service) {
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Cache Load handler
		if("com.garvalix.maktaba.sawtiya.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.FILENAME");
			if(filename != null && filename.equals(service.loadingFile)) {
				// The loaded file becomes the one that requestCache and onDestroy save back to
				// before switching files or stopping.
				service.pendingSaveFile = filename;
				AudioCacheMap cacheMap = intent.getParcelableExtra("com.garvalix.maktaba.sawtiya.extra.AUDIO_CACHE");
				service.cache = cacheMap;
				if(filename.equals(service.pendingLoadFile)) {
					service.pendingLoadFile = "";						
				}
				// The received map replaces the old one, so it needs its own listener; it gets one
				// bound to this receiver rather than the ServiceCacheListener attached in
				// onCreate.
				service.cache.setListener(new LoadedCacheListener(this));
				service.broadcastLoaded(filename);
				service.loading = false;
				service.loadingFile = "";
			}
		}
		// Cache Load CANCELLED handler
		else if("com.garvalix.maktaba.sawtiya.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.FILENAME");
			if(filename != null && filename.equals(service.loadingFile)) {
				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFile = "";
			}
		}
		// Cache load error handler
		else if("com.garvalix.maktaba.sawtiya.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.FILENAME");
			if(filename != null && filename.equals(service.loadingFile)) {
				service.broadcastError();
				service.loading = false;
				service.loadingFile = "";
			}				
		}
	}
}
