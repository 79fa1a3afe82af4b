package com.garvalix.maktaba.sawtiya;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Reads the cache index from the private file FILENAME and broadcasts LOADED with FILENAME and
 * AUDIO_CACHE, or ERROR with FILENAME. A missing file loads as an empty index.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.FILENAME");
		Intent reply = new Intent("com.garvalix.maktaba.sawtiya.AudioCacheLoader.broadcast.LOADED");
		try {
			AudioCacheMap cache = new AudioCacheMap();
			File file = getFileStreamPath(filename);
			if(file.exists()) {
				byte[] data = new byte[(int) file.length()];
				DataInputStream in = new DataInputStream(new FileInputStream(file));
				try {
					in.readFully(data);
				}
				finally {
					in.close();
				}
				cache = AudioCacheMap.fromJson(new String(data, "UTF-8"));
			}
			reply.putExtra("com.garvalix.maktaba.sawtiya.extra.AUDIO_CACHE", cache);
		}
		catch(Exception e) {
			reply.setAction("com.garvalix.maktaba.sawtiya.AudioCacheLoader.broadcast.ERROR");
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.setPackage(getPackageName());
		reply.putExtra("com.garvalix.maktaba.sawtiya.extra.FILENAME", filename);
		sendBroadcast(reply);
	}
}
