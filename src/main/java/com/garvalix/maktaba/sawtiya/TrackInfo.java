/*
 * Holds a track's artist, album and year; the constructor turns any null into an empty string, so
 * the getters never return null.
 */
package com.garvalix.maktaba.sawtiya;

/**
 * The tags of a track; a missing tag is "".
 */
final class TrackInfo {

	private final String artist;
	private final String album;
	private final String year;

	TrackInfo(String artist, String album, String year) {
		this.artist = artist != null ? artist : "";
		this.album = album != null ? album : "";
		this.year = year != null ? year : "";
	}

	String getArtist() {
		return artist;
	}

	String getAlbum() {
		return album;
	}

	String getYear() {
		return year;
	}
}
