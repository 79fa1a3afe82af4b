/*
 * Shows the track-info dialog for an item from its own title and details alone, after clearing the
 * loading dialog and the pending item.
 */
package com.garvalix.maktaba.sawtiya;

final class ShowTrackInfoRunnable implements Runnable {
	
	final Audio60893 activity;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio60893 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}
	
    @Override
    public final void run() {
    	activity.removeDialog(Audio60893.DIALOG_GETTING_TRACK_INFO);
        activity.clearPendingTrackInfoItem();
        // Unlike TrackInfoHandler, resetTrackInfoScroll runs before the fields are set.
        activity.resetTrackInfoScroll();
        
        activity.trackInfoTitle = item.getTitle();
    	// Artist, album, year and stream fields are blanked so that values from an earlier track
    	// do not show.
    	activity.trackInfoArtist = "";
    	activity.trackInfoAlbum = "";
    	activity.trackInfoYear = "";
    	activity.trackInfoShoutcast = "";
    	activity.trackInfoDescription = item.getDetails();
        
        activity.clearTrackInfoTask();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio60893.DIALOG_TRACK_INFO);
    }
}
