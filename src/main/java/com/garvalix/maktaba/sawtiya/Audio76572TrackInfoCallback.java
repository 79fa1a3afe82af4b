/*
 * Runs once the tags of one item arrive, possibly as null. It clears pendingInfoItem and
 * infoLoadTask on the activity, fills every track-info field, marks the info as showing and only
 * then calls showDialog.
 */
package com.garvalix.maktaba.sawtiya;

/**
 * Fills the track-info fields from a track's tags. It removes dialog 3 first and shows dialog 2
 * last.
 */
final class Audio76572TrackInfoCallback implements TrackInfoListener
{
	final Audio76572 player;
	final AudioItem item;
	
	Audio76572TrackInfoCallback(final Audio76572 playerActivity, final AudioItem audioItem) {
		player = playerActivity;
		item = audioItem;
	}
	
	@Override
	public final void applyTrackInfo(final TrackInfo info) {
		player.removeDialog(Audio76572.TRACK_INFO_PROGRESS_DIALOG);
		player.pendingInfoItem = null;
		player.trackInfoTitle = item.getTitle();
		
		if (info != null)
		{
			player.trackInfoArtist = info.getArtist();
			player.trackInfoAlbum = info.getAlbum();
			player.trackInfoYear = info.getYear();
		}
		else
		{
			// Without tags, artist, album and year are blanked, so no values from a previously
			// shown track remain.
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		
		// The description always comes from the item, never from the tags, and the shoutcast field
		// is always empty.
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.getDetails();
		player.infoLoadTask = null;
		player.showingTrackInfo = true;
		player.trackInfoScrollY = 0;
		player.showDialog(Audio76572.TRACK_INFO_DIALOG);
	}
}
