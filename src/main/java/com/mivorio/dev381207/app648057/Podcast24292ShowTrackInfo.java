/*
 * Used on Podcast24292 when an item is shown without lookup data. It closes waiting dialog 3 and
 * opens dialog 2.
 */
package com.mivorio.dev381207.app648057;

/**
 * Shows the same result as null track info: title and description come from the item, the other
 * fields are blanked, then dialog 2 opens.
 */
final class Podcast24292ShowTrackInfo implements Runnable {
    final AudioItem item;
    final Podcast24292 podcast;

    Podcast24292ShowTrackInfo(Podcast24292 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        item = audioItem;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.clearTrackInfo();
        // Runs before the fields are filled. The listener calls it after updateTrackInfoViews
        // instead.
        this.podcast.prepareTrackInfoDialog();
        this.podcast.trackInfoTitle = item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = item.description;
        // Runs after all six fields are set, so the views get the blanks rather than an earlier
        // item's values.
        this.podcast.updateTrackInfoViews();
        // The flag is already true when dialog 2 is shown.
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
