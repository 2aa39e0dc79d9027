/*
 * Runnable that, on a Podcast30274 screen, closes dialog 3 and opens dialog 2 from the item alone.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30274ShowTrackInfo
    implements Runnable
{

    /**
     * Shows the same track info dialog as the null-info callback. Only the item's title and
     * description are set, and every other field is empty.
     */
    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        // refreshTrackInfo runs here before any field is set. In Podcast30274TrackInfoLoaded it
        // runs only after the views are updated.
        podcast.refreshTrackInfo();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Runs after all six fields are assigned, so the views get this item's values.
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast30274 podcast;
    final AudioItem item;

    Podcast30274ShowTrackInfo(Podcast30274 podcast30274, AudioItem audioitem)
    {
        podcast = podcast30274;
        item = audioitem;
    }
}
