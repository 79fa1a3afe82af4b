package com.garvalix.maktaba.sawtiya;

/**
 * Fills the track-info fields from stream server metadata and opens dialog 2.
 */
final class StatusUpdateCallback implements MetadataListener {

    StatusUpdateCallback(Audio60410 activity1, AudioItem item1) {
        activity = activity1;
        item = item1;
    }

    @Override
    public final void applyServerMetadata(StreamInfo streaminfo) {
        activity.removeDialog(3);
        activity.clearGettingTrackInfo();
        // StreamInfo.empty() is compared by reference, so only that exact instance counts as no
        // data.
        if (streaminfo != null && streaminfo != StreamInfo.empty()) {
            String s = System.getProperty("line.separator");
            if (streaminfo.getSongTitle().length() > 0) {
                // Example: title T and song S give T, a blank line, then S.
                activity.trackInfoTitle = item.getTitle() + s + s + streaminfo.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }
            String s1;
            // Any non-zero status counts as online.
            if (streaminfo.getStatus() != 0) {
                s1 = activity.getString(R.string.metadata_status_online);
            } else {
                s1 = activity.getString(R.string.metadata_status_offline);
            }
            // Builds five lines joined by the line separator: status, current and unique
            // listeners, peak, maximum, bitrate.
            activity.trackInfoShoutcast = s1 + s + activity.getString(
                    R.string.metadata_current_listeners,
                    new Object[]{
                            Integer.valueOf(streaminfo.getCurrentListeners()), Integer.valueOf(streaminfo.getUniqueListeners())
                    })
                    + s + activity.getString(
                            R.string.metadata_peak_listeners,
                            new Object[]{
                                Integer.valueOf(streaminfo.getPeakListeners())
                            })
                    + s + activity.getString(
                            R.string.metadata_max_listeners,
                            new Object[]{
                                Integer.valueOf(streaminfo.getMaxListeners())
                            }) + s + activity.getString(
                            R.string.metadata_bitrate,
                            new Object[]{
                                Integer.valueOf(streaminfo.getBitrate())
                            });
        } else {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        // Artist, album and year are always empty for stream metadata.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDetails();
        activity.clearTrackInfoLoader();
        activity.showingTrackInfo = true;
        activity.resetTrackInfoScroll();
        activity.showDialog(2);
    }

    final Audio60410 activity;
    final AudioItem item;
}
