package com.garvalix.maktaba.sawtiya;

/**
 * Shows the track-info dialog with the title and details alone, when the asset could not be
 * opened.
 */
final class Audio76572TrackInfoErrorRunnable implements Runnable
{
	final Audio76572 player;
	final AudioItem item;
	
	Audio76572TrackInfoErrorRunnable(final Audio76572 playerActivity, final AudioItem audioItem) {
		player = playerActivity;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		player.removeDialog(Audio76572.TRACK_INFO_PROGRESS_DIALOG);
		player.pendingInfoItem = null;
		player.trackInfoScrollY = 0;
		player.trackInfoTitle = item.getTitle();
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.getDetails();
		player.infoLoadTask = null;
		player.showingTrackInfo = true;
		player.showDialog(Audio76572.TRACK_INFO_DIALOG);
	}
}
