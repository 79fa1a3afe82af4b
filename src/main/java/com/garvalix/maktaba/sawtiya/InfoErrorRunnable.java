/*
 * Removes dialog 3, clears Audio60910's pending item, scroll position and info task, then shows
 * dialog 2 with only the item's title and details. Artist, album, year and shoutcast are empty.
 */
package com.garvalix.maktaba.sawtiya;

final class InfoErrorRunnable implements Runnable {

    InfoErrorRunnable(Audio60910 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio60910.clearPendingItem(activity);
        Audio60910.resetTrackInfoScroll(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDetails();
        Audio60910.clearInfoTask(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio60910 activity;
    final AudioItem item;
}
