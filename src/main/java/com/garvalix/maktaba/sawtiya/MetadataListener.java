/*
 * Callback through which DownloadTask delivers each parsed or empty StreamInfo.
 */
package com.garvalix.maktaba.sawtiya;

interface MetadataListener {

	void applyServerMetadata(StreamInfo info);
}
