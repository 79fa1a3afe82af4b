/*
 * Takes fetched track info for one item and shows it in Audio60911's dialog 2, after removing
 * dialog 3 and clearing the pending item; the title and description always come from the item.
 */
package com.garvalix.maktaba.sawtiya;

final class Audio60911TrackInfoCallback implements TrackInfoListener {

    Audio60911TrackInfoCallback(Audio60911 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void applyTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.clearPendingItem();
        activity.trackInfoTitle = item.getTitle();
        // With null info, artist, album and year become empty strings and the dialog still opens.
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
        // All fields are assigned before clearLoadTask and showDialog(2) run.
        activity.clearLoadTask();
        activity.showingTrackInfo = true;
        activity.resetTrackInfoScroll();
        activity.showDialog(2);
    }

    final Audio60911 activity;
    final AudioItem item;
}
