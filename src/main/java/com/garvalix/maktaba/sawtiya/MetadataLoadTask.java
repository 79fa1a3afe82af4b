/*
 * Reads artist, album and year from one asset in the background and hands them, or null, to its
 * TrackInfoListener in onPostExecute.
 */
package com.garvalix.maktaba.sawtiya;

import java.io.IOException;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track; gives null when they can't be read. Closes the descriptor.
 */
final class MetadataLoadTask extends InfoTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoListener listener;

	MetadataLoadTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length are needed because an asset descriptor can point into a larger
			// file; they limit reading to this asset's bytes.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
				// The descriptor is closed here, so the caller must not use it after passing it to
				// this task.
				file.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.applyTrackInfo(info);
	}
}
