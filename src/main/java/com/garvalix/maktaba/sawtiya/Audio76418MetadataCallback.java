/*
 * Handles the stream metadata result for one item and opens the track-info dialog. It first
 * removes the getting-track-info dialog and clears the pending item. It then fills the title and a
 * multi-line status text, or plain values when no metadata came back. Artist, album and year are
 * blanked, the description comes from the item, and the task reference and scroll position are
 * cleared before the dialog is shown.
 */
package com.garvalix.maktaba.sawtiya;

final class Audio76418MetadataCallback implements MetadataListener
{
	final Audio76418 player;
	final AudioItem item;
	
	Audio76418MetadataCallback(final Audio76418 playerActivity,
			final AudioItem audioItem) {
		player = playerActivity;
		item = audioItem;
	}
	
	@Override
	public final void applyServerMetadata(final StreamInfo streamInfo) {
		player.removeDialog(Audio76418.GETTING_TRACK_INFO_DIALOG);
		Audio76418.clearGettingTrackItem(player);
		
		// A null result, or the very StreamInfo.empty() instance, gives the plain item title and
		// an empty metadata text.
		if (streamInfo == null || streamInfo == StreamInfo.empty())
		{
			player.trackInfoTitle = item.getTitle();
			player.trackInfoShoutcast = "";
		}
		else
		{
			final String nl = System.getProperty("line.separator");
			
			// The song title is added after a blank line only when it is non-empty, e.g. "Title"
			// + nl + nl + "Song".
			if (streamInfo.getSongTitle().length() > 0)
			{
				player.trackInfoTitle = item.getTitle() + nl + nl + 
						streamInfo.getSongTitle();
			}
			else
				player.trackInfoTitle = item.getTitle();
			
			final String status;
			
			// Any nonzero status counts as online; only 0 gives the offline string.
			if (streamInfo.getStatus() != 0)
				status = player.getString(R.string.metadata_status_online); 
			else
				status = player.getString(R.string.metadata_status_offline);
			
			// Five lines joined by the system line separator, with no trailing one: status,
			// current and unique listeners, peak, maximum and bitrate, each from a formatted
			// string resource.
			String metadataText = status + nl + 
					player.getString(R.string.metadata_current_listeners, 
							streamInfo.getCurrentListeners(), 
							streamInfo.getUniqueListeners()) + nl +
					player.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()) + nl +
					player.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()) + nl +
					player.getString(R.string.metadata_bitrate, streamInfo.getBitrate());
			
			player.trackInfoShoutcast = metadataText;
		}
		
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoDescription = item.getDetails();
		
		// The lookup has finished, so the activity's task reference is cleared before the dialog
		// opens.
		Audio76418.clearTrackInfoTask(player);
				
		player.showingTrackInfo = true;
		Audio76418.clearTrackInfoScrollY(player);
		
		player.showDialog(Audio76418.TRACK_INFO_DIALOG);
	}
}
