package com.mivorio.dev381207.app648057;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * cleared.
 */
final class Podcast24290$17 implements Runnable
{
    final Podcast24290             activity;
    final AudioItem                item;

    Podcast24290$17(Podcast24290 parent, AudioItem audioitem)
    {
        activity = parent;
        item = audioitem;
    }

    @Override
    public final void run()
    {
            activity.removeDialog(3);
            Podcast24290.access$4700(activity);
            Podcast24290.access$4900(activity);
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            Podcast24290.access$4500(activity);
            activity.showingTrackInfo = true;
            activity.showDialog(2);
    }
}
