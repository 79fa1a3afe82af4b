/*
 * Turns a finished track-info lookup into the track-info dialog for an Audio60893 item: the
 * loading dialog and pending item are cleared, the fields are set from the item and the result,
 * and the dialog is shown.
 */
package com.garvalix.maktaba.sawtiya;

final class TrackInfoHandler implements TrackInfoListener {
	
	final Audio60893 activity;
	final AudioItem item;
	
	TrackInfoHandler(Audio60893 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}
	
    @Override
    public final void applyTrackInfo(TrackInfo info) {
        activity.removeDialog(Audio60893.DIALOG_GETTING_TRACK_INFO);
        activity.clearPendingTrackInfoItem();
        activity.trackInfoTitle = item.getTitle();
        // A null result leaves artist, album and year blank rather than null.
        if(info != null) {
        	activity.trackInfoArtist = info.getArtist();
        	activity.trackInfoAlbum = info.getAlbum();
        	activity.trackInfoYear = info.getYear();
        }
        else {
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDetails();
        activity.clearTrackInfoTask();
        activity.showingTrackInfo = true;
        activity.resetTrackInfoScroll();
        activity.showDialog(Audio60893.DIALOG_TRACK_INFO);
    }
}
