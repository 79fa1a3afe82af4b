/*
 * Runs MediaMetadataRetriever off the UI thread on the first given path or URL and passes artist,
 * album and year to its TrackInfoListener from onPostExecute.
 */
package com.garvalix.maktaba.sawtiya;

import java.io.IOException;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track at a file path or URL; gives null when they can't be read.
 */
final class LocalTrackInfoTask extends InfoTask<String, TrackInfo> {

	private final TrackInfoListener listener;

	LocalTrackInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0]);
			// extractMetadata gives null for a tag the file lacks, so TrackInfo fields can be
			// null.
			return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// The retriever is released in finally whether or not the read succeeded; an
				// IOException from release is ignored.
				retriever.release();
			} catch (IOException e) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.applyTrackInfo(info);
	}
}
