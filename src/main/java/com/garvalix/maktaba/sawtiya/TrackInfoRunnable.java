/*
 * Opens Audio60410's dialog 2 for an item from its title and details alone, blanking artist,
 * album, year and shoutcast, after removing dialog 3, calling clearGettingTrackInfo and resetting
 * the scroll.
 */
package com.garvalix.maktaba.sawtiya;

final class TrackInfoRunnable implements Runnable {

    TrackInfoRunnable(Audio60410 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearGettingTrackInfo();
        activity.resetTrackInfoScroll();
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDetails();
        activity.clearTrackInfoLoader();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio60410 activity;
    final AudioItem item;
}
