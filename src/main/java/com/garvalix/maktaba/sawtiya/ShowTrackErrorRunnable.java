/*
 * Opens Audio60911's dialog 2 for an item using only its title and details, with artist, album,
 * year and shoutcast blanked; dialog 3 is removed and the pending item and load task are cleared
 * first.
 */
package com.garvalix.maktaba.sawtiya;

final class ShowTrackErrorRunnable implements Runnable {

    ShowTrackErrorRunnable(Audio60911 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearPendingItem();
        activity.resetTrackInfoScroll();
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDetails();
        activity.clearLoadTask();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio60911 activity;
    final AudioItem item;
}
