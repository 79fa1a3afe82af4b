/*
 * Applies a TrackInfo lookup result for one item. It removes the progress dialog, clears the
 * pending item, fills title, artist, album and year, and clears the metadata text. It then clears
 * the task reference and scroll position and opens the track-info dialog.
 */
package com.garvalix.maktaba.sawtiya;

final class Audio76418TrackInfoCallback implements TrackInfoListener
{
	final Audio76418 player;
	final AudioItem item;
	
	Audio76418TrackInfoCallback(final Audio76418 playerActivity, final AudioItem audioItem) {
		player = playerActivity;
		item = audioItem;
	}
	
	@Override
	public final void applyTrackInfo(final TrackInfo trackInfo) {
		player.removeDialog(Audio76418.GETTING_TRACK_INFO_DIALOG);
		Audio76418.clearGettingTrackItem(player);
		
		player.trackInfoTitle = item.getTitle();
		
		// A null result leaves artist, album and year as empty strings rather than null.
		if (trackInfo != null)
		{
			player.trackInfoArtist = trackInfo.getArtist();
			player.trackInfoAlbum = trackInfo.getAlbum();
			player.trackInfoYear = trackInfo.getYear();
		}
		else
		{
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.getDetails();
		
		// The lookup has finished, so the task reference is dropped before the dialog is shown.
		Audio76418.clearTrackInfoTask(player);
				
		player.showingTrackInfo = true;
		Audio76418.clearTrackInfoScrollY(player);
		
		player.showDialog(Audio76418.TRACK_INFO_DIALOG);
	}
}
