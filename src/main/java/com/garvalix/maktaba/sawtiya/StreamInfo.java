/*
 * Carries one immutable snapshot of a stream server's figures: current, peak, maximum and unique
 * listeners, an online status, the bitrate and the song title. The constructor sets each field
 * once, and package-private getters read them back. empty() returns one shared instance, so a
 * caller tells it apart with == and not by its fields.
 */
package com.garvalix.maktaba.sawtiya;

/**
 * A SHOUTcast server's status. empty() stands for "no status" and is compared by identity.
 */
final class StreamInfo {

	/**
	 * A separately built instance with these same values is not empty().
	 */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String songTitle;

	StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	static StreamInfo empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}

	/** Non-zero when the stream is online. */
	int getStatus() {
		return status;
	}

	int getCurrentListeners() {
		return currentListeners;
	}

	int getUniqueListeners() {
		return uniqueListeners;
	}

	int getPeakListeners() {
		return peakListeners;
	}

	int getMaxListeners() {
		return maxListeners;
	}

	int getBitrate() {
		return bitrate;
	}
}
