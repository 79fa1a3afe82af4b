/*
 * Handles stream-server metadata for one item on Audio60893. It removes DIALOG_GETTING_TRACK_INFO,
 * clears the pending item, builds a title and a server summary, blanks artist, album and year, and
 * copies the item's details. It then clears the track-info task, resets the scroll and shows
 * DIALOG_TRACK_INFO.
 */
package com.garvalix.maktaba.sawtiya;

final class StreamServerMetadataCallback implements MetadataListener {

    StreamServerMetadataCallback(Audio60893 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void applyServerMetadata(StreamInfo streamInfo) {
        activity.removeDialog(Audio60893.DIALOG_GETTING_TRACK_INFO);
        activity.clearPendingTrackInfoItem();
        // A null StreamInfo or the very StreamInfo.empty() object counts as no data; the check is
        // by reference.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title follows the item title after two separators, leaving one
            // blank line between: Evening and Blue show as Evening, blank, Blue.
            if (streamInfo.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }
            String status;
            // Zero status picks the offline text, and any other value the online text.
            if (streamInfo.getStatus() != 0) {
                status = activity.getString(R.string.metadata_status_online);
            } else {
                status = activity.getString(R.string.metadata_status_offline);
            }
            // The summary lists status, then current and unique listeners together, then peak
            // listeners, max listeners and bitrate, one per line.
            activity.trackInfoShoutcast = status + lineSeparator + activity.getString(
                    R.string.metadata_current_listeners,
                    new Object[]{
                            Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners())
                    })
                    + lineSeparator + activity.getString(
                            R.string.metadata_peak_listeners,
                            new Object[]{
                                Integer.valueOf(streamInfo.getPeakListeners())
                            })
                    + lineSeparator + activity.getString(
                            R.string.metadata_max_listeners,
                            new Object[]{
                                Integer.valueOf(streamInfo.getMaxListeners())
                            }) + lineSeparator + activity.getString(
                            R.string.metadata_bitrate,
                            new Object[]{
                                Integer.valueOf(streamInfo.getBitrate())
                            });
        } else {
            // No data leaves only the item's title and an empty summary.
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDetails();
        activity.clearTrackInfoTask();
        activity.showingTrackInfo = true;
        activity.resetTrackInfoScroll();
        activity.showDialog(Audio60893.DIALOG_TRACK_INFO);
    }

    final Audio60893 activity;
    final AudioItem item;
}
