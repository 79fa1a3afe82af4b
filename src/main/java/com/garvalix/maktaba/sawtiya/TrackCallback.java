/*
 * Turns a tag lookup result for one item into the track-info dialog. It drops dialog 3 and the
 * pending item, and fills the activity's title, tag, shoutcast and description fields. It then
 * clears the info task, resets the scroll, marks the dialog as showing and opens dialog 2.
 */
package com.garvalix.maktaba.sawtiya;

final class TrackCallback implements TrackInfoListener {

    TrackCallback(Audio60910 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void applyTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        Audio60910.clearPendingItem(activity);
        activity.trackInfoTitle = item.getTitle();
        if (info != null) {
            activity.trackInfoArtist = info.getArtist();
            activity.trackInfoAlbum = info.getAlbum();
            activity.trackInfoYear = info.getYear();
        } else {
            // A null result still opens the dialog, with blank tags.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDetails();
        Audio60910.clearInfoTask(activity);
        activity.showingTrackInfo = true;
        Audio60910.resetTrackInfoScroll(activity);
        activity.showDialog(2);
    }

    final Audio60910 activity;
    final AudioItem item;
}
