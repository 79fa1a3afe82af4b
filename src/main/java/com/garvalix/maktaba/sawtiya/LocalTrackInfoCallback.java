/*
 * Removes the getting-info dialog, clears both task references and shows the track-info dialog
 * scrolled to the top. The title and description always come from the item; the tags come from the
 * lookup.
 */
package com.garvalix.maktaba.sawtiya;

/**
 * Fills Audio60912's track-info fields from a track's tags and opens dialog 2.
 */
final class LocalTrackInfoCallback implements TrackInfoListener {

	final Audio60912 activity;
	final AudioItem item;

	LocalTrackInfoCallback(Audio60912 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void applyTrackInfo(TrackInfo info) {
		activity.removeDialog(Audio60912.DIALOG_GETTING_TRACK_INFO);
		activity.gettingTrackInfo = null;
		activity.trackInfoTitle = item.getTitle();
		// A null result, meaning the tags could not be read, leaves artist, album and year as
		// empty strings rather than null.
		if (info != null) {
			activity.trackInfoArtist = info.getArtist();
			activity.trackInfoAlbum = info.getAlbum();
			activity.trackInfoYear = info.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDetails();
		activity.trackInfoTask = null;
		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(Audio60912.DIALOG_TRACK_INFO);
	}
}
