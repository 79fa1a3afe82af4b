package com.garvalix.maktaba.sawtiya;

/**
 * Opens Audio60912's track-info dialog with the title and details alone, when the asset could not
 * be opened.
 */
final class ShowTrackInfoErrorRunnable implements Runnable {

	final Audio60912 activity;
	final AudioItem item;

	ShowTrackInfoErrorRunnable(Audio60912 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		activity.removeDialog(Audio60912.DIALOG_GETTING_TRACK_INFO);
		activity.gettingTrackInfo = null;
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDetails();
		activity.trackInfoTask = null;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio60912.DIALOG_TRACK_INFO);
	}
}
