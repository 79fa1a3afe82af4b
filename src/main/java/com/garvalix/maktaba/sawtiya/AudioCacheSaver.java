/*
 * Runs on the IntentService worker thread, one intent at a time. Every request gets a reply
 * broadcast restricted to this package, and FILENAME lets the requester match the reply.
 */
package com.garvalix.maktaba.sawtiya;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileOutputStream;

/**
 * Writes the cache index (extra AUDIO_CACHE) as JSON to the private file FILENAME, then broadcasts
 * SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.garvalix.maktaba.sawtiya.extra.AUDIO_CACHE");
		// Any failure inside the try, including a missing AUDIO_CACHE extra or an open or write
		// error, turns the reply into ERROR.
		String result = "SAVED";
		try {
			FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
			try {
				out.write(cache.toJson().getBytes("UTF-8"));
			}
			finally {
				out.close();
			}
		}
		catch(Exception e) {
			result = "ERROR";
		}
		Intent reply = new Intent("com.garvalix.maktaba.sawtiya.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.setPackage(getPackageName());
		reply.putExtra("com.garvalix.maktaba.sawtiya.extra.FILENAME", filename);
		sendBroadcast(reply);
	}
}
