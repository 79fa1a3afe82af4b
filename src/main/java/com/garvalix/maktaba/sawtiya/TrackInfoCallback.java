/*
 * Takes fetched track info for one item and shows it in Audio60410's dialog 2, after removing
 * dialog 3 and calling clearGettingTrackInfo; the title and description always come from the item.
 */
package com.garvalix.maktaba.sawtiya;

final class TrackInfoCallback implements TrackInfoListener {

    TrackInfoCallback(Audio60410 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void applyTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.clearGettingTrackInfo();
        activity.trackInfoTitle = item.getTitle();
        // Null info blanks artist, album and year instead of failing, so the dialog still opens.
        if (info != null) {
            activity.trackInfoArtist = info.getArtist();
            activity.trackInfoAlbum = info.getAlbum();
            activity.trackInfoYear = info.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Track info carries no stream data, so the shoutcast field is blanked.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDetails();
        // All fields are assigned before clearTrackInfoLoader and showDialog(2) run.
        activity.clearTrackInfoLoader();
        activity.showingTrackInfo = true;
        activity.resetTrackInfoScroll();
        activity.showDialog(2);
    }

    final Audio60410 activity;
    final AudioItem item;
}
