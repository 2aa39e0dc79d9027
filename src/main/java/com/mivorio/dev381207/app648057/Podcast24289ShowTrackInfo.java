/*
 * Replaces waiting dialog 3 with track info dialog 2 on Podcast24289 for one item.
 */
package com.mivorio.dev381207.app648057;

/**
 * Shows the track info dialog without lookup data. Only title and description are filled from the
 * item; every other field is empty.
 */
final class Podcast24289ShowTrackInfo implements Runnable {

    final Podcast24289 podcast;
    final AudioItem item;

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        // Runs before the fields are set. The listener instead calls it after
        // updateTrackInfoViews.
        podcast.prepareTrackInfoDialog();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The views update only after all six fields are written, so none keeps a value from a
        // previous item.
        podcast.updateTrackInfoViews();
        // The flag is already true when showDialog(2) runs.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    Podcast24289ShowTrackInfo(Podcast24289 podcast, AudioItem audioitem)
    {
        this.podcast = podcast;
        item = audioitem;
    }
}
