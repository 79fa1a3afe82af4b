/*
 * Applies the result broadcasts of AudioCacheSaver to its AudioCacheService, acting only when the
 * FILENAME extra equals service.savingFile. SAVED, CANCELLED and ERROR each send the matching
 * service broadcast and clear the save state. Each then starts any load that requestCache queued
 * in pendingLoadFile, so a requested file is loaded whether or not the save succeeded.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
	public AudioCacheSaverReceiver(AudioCacheService service) {
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Cache Save handler
		if("com.garvalix.maktaba.sawtiya.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String filename = intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.FILENAME");
			if(filename != null && filename.equals(service.savingFile)) {
				service.broadcastSaved(filename);
				service.saving = false;
				service.savingFile = "";
				// Example: with a.dat loaded, requestCache("b.dat") sets pendingLoadFile to b.dat
				// and saves a.dat, and this branch then loads b.dat. loadCache already clears
				// pendingLoadFile when it starts, so the reset below only matters when loadCache
				// declined, e.g. when b.dat was already loadingFile, and then the request is
				// dropped.
				if(service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
					service.loadCache(service.pendingLoadFile);
					service.pendingLoadFile = "";
				}
			}
		}
		// Cache Save CANCELLED handler
		else if("com.garvalix.maktaba.sawtiya.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.FILENAME");
			if(filename != null && filename.equals(service.savingFile)) {
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFile = "";
				// A cancelled save still lets the queued load go ahead.
				if(service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
					service.loadCache(service.pendingLoadFile);
					service.pendingLoadFile = "";
				}
			}
		}
		// Cache Save error handler
		else if("com.garvalix.maktaba.sawtiya.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.FILENAME");
			if(filename != null && filename.equals(service.savingFile)) {
				service.broadcastError();
				service.saving = false;
				service.savingFile = "";
				if(service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
					service.loadCache(service.pendingLoadFile);
					service.pendingLoadFile = "";
				}
			}				
		}
	}
}
