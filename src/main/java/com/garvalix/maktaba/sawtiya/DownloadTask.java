/*
 * Fetches a stream's status page in the background, splits it into seven fields and builds a
 * StreamInfo, which onPostExecute passes to the MetadataListener on the UI thread.
 */
package com.garvalix.maktaba.sawtiya;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, scheme://host:port/7.html of the stream URL, whose
 * body is "current,status,peak,max,unique,bitrate,songtitle". Gives StreamInfo.empty() when it
 * can't be read.
 */
final class DownloadTask extends InfoTask<String, StreamInfo> {

	private final MetadataListener listener;

	DownloadTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		try {
			URL stream = new URL(urls[0]);
			// Only the path changes, so the stream's scheme, host and port are kept; a URL with no
			// port has -1, which URL takes as the scheme's default port.
			URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) status.openConnection();
			// SHOUTcast servers send the status page only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			String page;
			try {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
				page = out.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
			// Tags are stripped before splitting, and the limit of 7 keeps commas inside the song
			// title in the last field: "3,1,5,100,2,128,A, B" gives the title "A, B". Fewer than
			// seven fields or a non-number throws.
			String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
			return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		} catch (IOException | RuntimeException e) {
			// Connection failures, timeouts and malformed pages all end here.
			return StreamInfo.empty();
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		listener.applyServerMetadata(info);
	}
}
