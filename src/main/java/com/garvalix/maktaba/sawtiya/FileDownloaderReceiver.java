/*
 * Applies FileDownloader's progress broadcasts to the entries of its service's current cache map
 * and relays some of them as the service's own broadcasts. Each branch needs a non-empty FROM_URI
 * that the map already holds, so reports for other uris are ignored. DOWNLOADING and DOWNLOADED
 * update the status and rebroadcast with the downloader's TO_PATH. CANCELLED and ERROR set the
 * matching status, and ERROR also reports the error.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
	public FileDownloaderReceiver(AudioCacheService service) {
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Cache item status change DOWNLOADING handler
		if("com.garvalix.maktaba.sawtiya.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String fromUri = intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI");
			// The map is read through service.cache each time, so after a load has replaced it,
			// only uris present in the new map are updated.
			if(fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
				String toPath = intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.TO_PATH");
				service.cache.setStatus(fromUri, CacheState.DOWNLOADING);
				service.broadcastDownloading(fromUri, toPath);
			}
		}
		// Cache item status change DOWNLOADED handler
		if("com.garvalix.maktaba.sawtiya.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String fromUri = intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
				String toPath = intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.TO_PATH");
				// The entry is marked completed before its status becomes DOWNLOADED.
				service.cache.setCompleted(fromUri, true);
				service.cache.setStatus(fromUri, CacheState.DOWNLOADED);
				boolean autoplay = intent.getBooleanExtra("com.garvalix.maktaba.sawtiya.extra.AUTOPLAY", false);
				service.broadcastDownloaded(fromUri, toPath, autoplay);
			}
		}
		// Cache item status change CANCELLED handler
		else if("com.garvalix.maktaba.sawtiya.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
				// Only the status changes here; no service broadcast is sent for a cancelled
				// download.
				service.cache.setStatus(fromUri, CacheState.CANCELLED);
			}				
		}
		// Cache item status change ERROR handler
		else if("com.garvalix.maktaba.sawtiya.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
				service.cache.setStatus(fromUri, CacheState.ERROR);
				String errorMessage = intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.ERROR_MESSAGE");
				// A non-empty error message goes out with the item's id. Otherwise the generic
				// error goes out with an empty FILE.
				if(errorMessage != null && errorMessage.length() > 0) {
					service.broadcastErrorMessage(fromUri, errorMessage);
				}
				else {
					service.broadcastError();
				}
			}				
		}
	}
}
