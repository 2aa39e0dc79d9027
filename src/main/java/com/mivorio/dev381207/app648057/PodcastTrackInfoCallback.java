/*
 * Fills the owner's track-info fields from a looked-up TrackInfo and the stored item, then opens
 * dialog 2 after removing dialog 3.
 */
package com.mivorio.dev381207.app648057;

final class PodcastTrackInfoCallback implements TrackInfoListener {
    final Podcast30506 outer;
    final AudioItem item;

    PodcastTrackInfoCallback(Podcast30506 podcast, AudioItem audioitem) {
        outer = podcast;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.clearInfoTask();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked so values from
        // an earlier track are not shown.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.clearPendingInfoItem();
        outer.showDialog(2);
    }
}
