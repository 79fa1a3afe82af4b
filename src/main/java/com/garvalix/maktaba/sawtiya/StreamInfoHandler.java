/*
 * Receives stream server metadata for an Audio60910 item, turns it into the track-info dialog's
 * fields, then opens that dialog. Clearing the pending item and the info task and setting
 * showingTrackInfo happen on every call, whether metadata arrived or not.
 */
package com.garvalix.maktaba.sawtiya;

final class StreamInfoHandler implements MetadataListener {
	
	final Audio60910 activity;
	final AudioItem item;
	
	StreamInfoHandler(Audio60910 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}
	
    @Override
    public final void applyServerMetadata(StreamInfo info) {
    	activity.removeDialog(3);
    	Audio60910.clearPendingItem(activity);
        // A null result and StreamInfo.empty() both fall back to the item's own title with no
        // stream text.
        if(info != null && info != StreamInfo.empty()) {
        	String lineSeparator = System.getProperty("line.separator");
        	// A non-empty song title is appended after a blank line; for example, title Radio One
        	// and song Intro give Radio One, two line separators, then Intro.
        	if(info.getSongTitle().length() > 0) {
        		activity.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + info.getSongTitle();
        	}
        	else {
        		activity.trackInfoTitle = item.getTitle();
        	}
        	// Five lines: online if status is non-zero, else offline; current and unique
        	// listeners; peak; max; bitrate.
        	activity.trackInfoShoutcast = (info.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)) + lineSeparator + 
        								  activity.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + lineSeparator + 
        								  activity.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + lineSeparator + 
        								  activity.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + lineSeparator + 
        								  activity.getString(R.string.metadata_bitrate, info.getBitrate());
        }
        else {
	    	activity.trackInfoTitle = item.getTitle();
	    	activity.trackInfoShoutcast = "";
        }
    	activity.trackInfoArtist = "";
    	activity.trackInfoAlbum = "";
    	activity.trackInfoYear = "";
    	activity.trackInfoDescription = item.getDetails();
        Audio60910.clearInfoTask(activity);
        activity.showingTrackInfo = true;
        Audio60910.resetTrackInfoScroll(activity);
        activity.showDialog(2);
    }
}
