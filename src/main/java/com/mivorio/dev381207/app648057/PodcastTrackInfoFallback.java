/*
 * Runnable that clears the lookup task and pending item, then opens dialog 2 showing only the
 * item's title and description.
 */
package com.mivorio.dev381207.app648057;

final class PodcastTrackInfoFallback implements Runnable {
    final Podcast30506 outer;
    final AudioItem item;

    PodcastTrackInfoFallback(Podcast30506 podcast, AudioItem audioitem) {
        outer = podcast;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearInfoTask();
        outer.clearPendingInfoItem();
        outer.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so details from an earlier track stay out
        // of the dialog.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
