/*
 * Runnable bound to one Podcast30271 and one AudioItem, both fixed at construction in private
 * final fields. It replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30271ShowTrackInfo
    implements Runnable
{

    Podcast30271ShowTrackInfo(Podcast30271 podcast, AudioItem audioitem)
    {
        this.podcast = podcast;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the dialog with only the item's title and description. All fetched fields are
        // blank.
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        // Runs before the fields are written here. In Podcast30271TrackInfoLoaded it runs after
        // showingTrackInfo is set.
        podcast.refreshTrackInfo();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Views are updated once all six fields hold this item's values.
        podcast.updateTrackInfoViews();
        // Set before showDialog(2), as in Podcast30271TrackInfoLoaded.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    private final Podcast30271 podcast;
    private final AudioItem item;
}
