package com.mivorio.dev381207.app648057;

final class Podcast30271$17
    implements Runnable
{

    Podcast30271$17(Podcast30271 podcast, AudioItem audioitem)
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
        Podcast30271.access$4700(podcast);
        Podcast30271.access$4900(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast30271.access$4500(podcast);
        // Set before showDialog(2), as in Podcast30271$16.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    private final Podcast30271 podcast;
    private final AudioItem item;
}
