/*
 * Fills the track-info fields from the item alone, title and details with every other field empty.
 * It first removes the progress dialog and clears the pending item and scroll position, then drops
 * the task reference and opens the track-info dialog.
 */
package com.garvalix.maktaba.sawtiya;

final class Audio76418TrackInfoRunnable implements Runnable
{
	final Audio76418 player;
	final AudioItem item;
	
	Audio76418TrackInfoRunnable(final Audio76418 playerActivity, final AudioItem audioItem) {
		player = playerActivity;
		item = audioItem;
	}
	
	@Override public final void run() {
		player.removeDialog(Audio76418.GETTING_TRACK_INFO_DIALOG);
		Audio76418.clearGettingTrackItem(player);
		Audio76418.clearTrackInfoScrollY(player);
		
		player.trackInfoTitle = item.getTitle();
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.getDetails();
		
		Audio76418.clearTrackInfoTask(player);
				
		player.showingTrackInfo = true;
		player.showDialog(Audio76418.TRACK_INFO_DIALOG);
	}
}
