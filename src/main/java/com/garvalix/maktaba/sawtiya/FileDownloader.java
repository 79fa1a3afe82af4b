/*
 * Each start intent either begins a download of FROM_URI on a new thread or, with action CANCEL,
 * raises the cancel flag of the running one. The downloads map, locked on itself, is shared
 * between onStartCommand on the main thread and the workers. A worker streams the body into the
 * part file, checks its flag between reads, then renames or deletes the file and broadcasts the
 * outcome to this package only. When the last download leaves the map, the service stops with the
 * latest start id.
 */
package com.garvalix.maktaba.sawtiya;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI to TO_PATH on a worker thread, through TO_PATH + ".part", and reports
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. A plain Service, so that action CANCEL reaches a
 * running download. It stops itself when no download runs.
 */
public class FileDownloader extends Service {

	/** The cancel flag of each running download, by uri. */
	private final HashMap<String, AtomicBoolean> downloads = new HashMap<String, AtomicBoolean>();
	/**
	 * Latest start id seen; stopSelf with it stops the service only if no newer start request has
	 * come in.
	 */
	private int lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		String uri = intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI");
		synchronized(downloads) {
			lastStartId = startId;
			// A cancel for a uri that is not running changes nothing, but when nothing runs it
			// still stops the service, which this start request would otherwise keep alive.
			if("com.garvalix.maktaba.sawtiya.FileDownloader.action.CANCEL".equals(intent.getAction())) {
				if(downloads.containsKey(uri)) {
					downloads.get(uri).set(true);
				}
				else if(downloads.isEmpty()) {
					stopSelf(startId);
				}
			}
			else if(!downloads.containsKey(uri)) {
				// A second start for a uri already in the map is ignored, so a uri never has two
				// workers.
				final AtomicBoolean cancelled = new AtomicBoolean();
				downloads.put(uri, cancelled);
				new Thread() {
					@Override
					public void run() {
						download(intent, cancelled);
					}
				}.start();
			}
		}
		// If the process is killed, the system does not restart these downloads.
		return START_NOT_STICKY;
	}

	private void download(Intent intent, AtomicBoolean cancelled) {
		String uri = intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.TO_PATH");
		List<String> unacceptable = intent.getStringArrayListExtra("com.garvalix.maktaba.sawtiya.extra.UNACCEPTABLE_MIME_TYPES");
		File part = new File(toPath + ".part");
		sendBroadcast(reply("DOWNLOADING", uri).putExtra("com.garvalix.maktaba.sawtiya.extra.TO_PATH", toPath));
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.garvalix.maktaba.sawtiya.extra.ACCEPT_HEADER"));
			try {
				// Any status outside 200 to 299 is an error: 404 / 100 gives 4.
				if(connection.getResponseCode() / 100 != 2) {
					throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
				}
				String type = connection.getContentType();
				// Only the media type before any ';' is compared, so "audio/x-mpegurl;
				// charset=utf-8" matches "audio/x-mpegurl" in the list.
				if(type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
					throw new IOException("Unacceptable content type " + type);
				}
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[8192];
					int n;
					// The flag is checked before each read, so a cancel stops the copy once the
					// read in progress returns.
					while(!cancelled.get() && (n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				}
				finally {
					out.close();
					in.close();
				}
			}
			finally {
				connection.disconnect();
			}
			// A cancelled copy ends early, so its part file is deleted and never renamed.
			if(cancelled.get()) {
				part.delete();
				sendBroadcast(reply("CANCELLED", uri));
			}
			else if(part.renameTo(new File(toPath))) {
				sendBroadcast(reply("DOWNLOADED", uri).putExtra("com.garvalix.maktaba.sawtiya.extra.TO_PATH", toPath)
						.putExtra("com.garvalix.maktaba.sawtiya.extra.AUTOPLAY", intent.getBooleanExtra("com.garvalix.maktaba.sawtiya.extra.AUTOPLAY", false)));
			}
			else {
				throw new IOException("Unable to rename " + part);
			}
		}
		catch(Exception e) {
			// Every failure, a failed rename included, deletes the part file and reports
			// e.toString().
			part.delete();
			sendBroadcast(reply("ERROR", uri).putExtra("com.garvalix.maktaba.sawtiya.extra.ERROR_MESSAGE", e.toString()));
		}
		// Removal takes the same lock as onStartCommand, so a start arriving now either finds the
		// uri still running or registers a new download.
		synchronized(downloads) {
			downloads.remove(uri);
			if(downloads.isEmpty()) {
				stopSelf(lastStartId);
			}
		}
	}

	private Intent reply(String broadcast, String uri) {
		// The action is the broadcast prefix plus the outcome name; setPackage keeps delivery
		// inside this app.
		Intent reply = new Intent("com.garvalix.maktaba.sawtiya.FileDownloader.broadcast." + broadcast);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.setPackage(getPackageName());
		reply.putExtra("com.garvalix.maktaba.sawtiya.extra.FROM_URI", uri);
		return reply;
	}
}
