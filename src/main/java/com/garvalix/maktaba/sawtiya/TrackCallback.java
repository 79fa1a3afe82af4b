package com.garvalix.maktaba.sawtiya;

final class TrackCallback implements TrackInfoListener {

    TrackCallback(Audio60910 activity1, AudioItem item1) {
        activity = activity1;
        item = item1;
    }

    @Override
    public final void applyTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio60910.clearPendingItem(activity);
        activity.trackInfoTitle = item.getTitle();
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.getArtist();
            activity.trackInfoAlbum = trackinfo.getAlbum();
            activity.trackInfoYear = trackinfo.getYear();
        } else {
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
